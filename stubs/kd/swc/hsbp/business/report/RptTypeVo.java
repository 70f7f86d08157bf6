// Stand-in for the HR base library's report type value object.
package kd.swc.hsbp.business.report;

public class RptTypeVo {

    private String permEntityNum;
    private String queryEntityNum;

    public String getPermEntityNum() {
        return permEntityNum;
    }

    public void setPermEntityNum(String permEntityNum) {
        this.permEntityNum = permEntityNum;
    }

    public String getQueryEntityNum() {
        return queryEntityNum;
    }

    public void setQueryEntityNum(String queryEntityNum) {
        this.queryEntityNum = queryEntityNum;
    }
}
