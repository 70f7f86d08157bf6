// Stand-in for the host platform's result of a report query task.
package kd.bos.entity.report;

public class ReportTaskResult {
}
