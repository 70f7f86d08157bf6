// Stand-in for the host platform's decimal report column (scale and zero display live on ReportColumn).
package kd.bos.entity.report;

public class DecimalReportColumn extends ReportColumn {
}
