// Stand-in for the host platform API (kd.bos): a set of rows with named fields.
package kd.bos.algo;

public interface DataSet extends Iterable<Row> {
    DataSet copy();

    DataSet filter(String expr);

    boolean isEmpty();

    DataSet addField(String expr, String alias);

    DataSet removeFields(String... fields);

    JoinDataSet leftJoin(DataSet right);
}
