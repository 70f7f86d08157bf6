// Stand-in for the host platform's report column style.
package kd.bos.entity.report;

public class ColumnStyle {

    private String textAlign;

    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }
}
