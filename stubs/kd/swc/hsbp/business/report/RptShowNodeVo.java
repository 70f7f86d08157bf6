// Stand-in for the HR base library's report display node value object.
package kd.swc.hsbp.business.report;

public class RptShowNodeVo {

    private String name;

    public RptShowNodeVo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
