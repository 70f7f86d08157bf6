/*
 * Converts report field type codes to algo DataTypes and turns a list of maps into an in-memory
 * DataSet whose rows follow a given RowMeta.
 */
package kd.swc.hsas.report.helper;

import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.orm.util.CollectionUtils;

/**
 * 薪酬报表算法帮助类
 */
public class SalaryRptAlgoHelper {

    public static DataType getAlgoDataType(String fieldType) {
        // A null fieldType throws NullPointerException from the String switch; any unlisted code
        // falls back to StringType.
        return switch (fieldType) {
            case "amount", "decimal" -> DataType.BigDecimalType;
            case "integer" -> DataType.IntegerType;
            case "date" -> DataType.DateType;
            case "currency" -> DataType.LongType;
            default -> DataType.StringType;
        };
    }

    public static DataSet buildDataSet(RowMeta rowMeta, List<Map<String, Object>> dataList, String algoKey) {
        String[] fieldNames = rowMeta.getFieldNames();
        DataSetBuilder dataSetBuilder = Algo.create(algoKey).createDataSetBuilder(rowMeta);
        // A null or empty list yields an empty DataSet that still has the row meta's fields.
        if (!CollectionUtils.isEmpty(dataList)) {
            for (Map<String, Object> valueMap : dataList) {
                Object[] values = new Object[fieldNames.length];
                for (int i = 0; i < fieldNames.length; i++) {
                    // Values are taken by field name in row-meta order; a key missing from the map
                    // becomes null.
                    values[i] = valueMap.get(fieldNames[i]);
                }
                dataSetBuilder.append(values);
            }
        }
        return dataSetBuilder.build();
    }
}
