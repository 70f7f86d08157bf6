// Stand-in for the host platform's report column group (a header over child columns).
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

public class ReportColumnGroup extends AbstractReportColumn {

    private final List<AbstractReportColumn> children = new ArrayList<>();

    /** Mutable, in display order. */
    public List<AbstractReportColumn> getChildren() {
        return children;
    }
}
