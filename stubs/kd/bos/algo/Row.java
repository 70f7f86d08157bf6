// Stand-in for the host platform's in-memory data set engine: one read-only row of a data set.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * A row. Getters look names up case-insensitively (an unknown name throws) and convert leniently,
 * e.g. getBigDecimal of an Integer, getString of a Long, getLong of "101".
 */
public class Row {
    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(String name) {
        return (Long) Values.convert(get(name), DataType.LongType);
    }

    public Integer getInteger(String name) {
        return (Integer) Values.convert(get(name), DataType.IntegerType);
    }

    public String getString(String name) {
        return (String) Values.convert(get(name), DataType.StringType);
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) Values.convert(get(name), DataType.BigDecimalType);
    }

    public Date getDate(String name) {
        return (Date) Values.convert(get(name), DataType.DateType);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(meta.fieldAt(i).getName()).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
