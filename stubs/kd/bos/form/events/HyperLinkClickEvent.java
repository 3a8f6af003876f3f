// Stand-in for the host platform API (kd.bos): event of a clicked hyperlink in a list or an entry row.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Control source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** the entry row clicked; -1 in a list */
    public int getRowIndex() {
        return rowIndex;
    }
}
