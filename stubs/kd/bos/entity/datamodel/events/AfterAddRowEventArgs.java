// Stand-in for the host platform API (kd.bos): event of rows added to an entry.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.PropertyInfo;

public class AfterAddRowEventArgs {
    private final PropertyInfo entryProp;
    private final RowDataEntity[] rowDataEntities;

    public AfterAddRowEventArgs(PropertyInfo entryProp, RowDataEntity[] rowDataEntities) {
        this.entryProp = entryProp;
        this.rowDataEntities = rowDataEntities;
    }

    public PropertyInfo getEntryProp() {
        return entryProp;
    }

    public RowDataEntity[] getRowDataEntities() {
        return rowDataEntities;
    }
}
