// Stand-in for the host platform API (kd.bos): the rows of an entry, a multi-basedata value or a query.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.db.DB;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObjectType getRowType() {
        return rowType;
    }

    /** a new row with its id and seq, appended */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        if (!rowType.isFree()) {
            row.set("id", DB.genLongId(rowType.getName()));
            if (rowType.getField("seq") != null && "int".equals(rowType.getField("seq").type)) {
                row.set("seq", size() + 1);
            }
        }
        add(row);
        return row;
    }
}
