// Stand-in for the host platform API (kd.bos): an added entry row.
package kd.bos.entity.datamodel.events;

public class RowDataEntity {
    private final int rowIndex;

    public RowDataEntity(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
