// Stand-in for the host platform's in-memory data set engine: the column types of a data set.
package kd.bos.algo;

/**
 * Column types. An enum, so it is Serializable and keeps its identity when deserialized.
 */
public enum DataType {
    StringType,
    IntegerType,
    LongType,
    BigDecimalType,
    DateType,
    BooleanType
}
