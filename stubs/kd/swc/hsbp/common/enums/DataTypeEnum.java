// Stand-in for the HR base library's salary item data type enum (only the types the data uses).
package kd.swc.hsbp.common.enums;

public enum DataTypeEnum {

    NUMBERIC(1010L),
    AMOUNT(1050L);

    private final long dbId;

    DataTypeEnum(long dbId) {
        this.dbId = dbId;
    }

    public long getDbId() {
        return dbId;
    }
}
