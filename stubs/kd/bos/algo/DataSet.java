// Stand-in for the host platform's in-memory data set engine: the data set interface.
package kd.bos.algo;

/**
 * A data set. Every operation returns a new data set computed eagerly from all rows of this one;
 * hasNext/next and iterator() walk one shared cursor; close() releases nothing, so a closed data
 * set stays readable. Field names match case-insensitively.
 */
public interface DataSet extends Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    @Override
    void close();

    /** The same rows with a fresh cursor. */
    DataSet copy();

    /** Adds a column computed by an expression; an existing name is replaced in place. */
    DataSet addField(String expression, String alias);

    /** Adds several columns, each computed from the rows of this data set. */
    DataSet addFields(String[] expressions, String[] aliases);

    /** Adds null columns (text unless they replace an existing column, which keeps its type). */
    DataSet addNullField(String... fieldNames);

    DataSet removeFields(String... fieldNames);

    /** Sets an existing column to an expression's value, converted to the column's type. */
    DataSet updateField(String fieldName, String expression);

    /** Items are expressions with an optional alias: "f", "a + b total", "'x' as label". */
    DataSet select(String... items);

    /** Keeps the rows for which the condition is true (not false or null). */
    DataSet where(String condition);

    /** One group: one output row, even for no input. */
    GroupbyDataSet groupBy();

    /** Groups by the fields; null or an empty array gives one group. */
    GroupbyDataSet groupBy(String[] fieldNames);

    /** Appends rows by position; the result has this data set's meta. */
    DataSet union(DataSet... others);

    JoinDataSet join(DataSet right);

    JoinDataSet leftJoin(DataSet right);

    HashTable toHashTable(String keyField);

    HashJoinDataSet hashJoin(HashTable table, String leftKey, String[] fields, boolean keepUnmatchedLeft);

    /** Items are "f", "f asc" or "f desc"; stable; nulls first in either direction. */
    DataSet orderBy(String... items);

    /** Appends (or replaces) a running sum of a field. */
    DataSet addBalanceField(String fieldName, String alias);

    /** Stores a snapshot under the hint's cache id (one is made up when unset) for Algo.getCacheDataSet. */
    CachedDataSet cache(CacheHint hint);
}
