// Stand-in for the host platform's in-memory data set engine: a source of rows for Algo.createDataSet.
package kd.bos.algo;

public interface Input {

    RowMeta getRowMeta();

    /** The raw rows, converted to the meta's types when a data set is made from them. */
    Iterable<Object[]> getRows();
}
