// Stand-in for the host platform API (kd.bos): event before an entered value reaches the model.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class BeforeFieldPostBackEvent extends EventObject {
    private final Object value;
    private final int rowIndex;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Control source, Object value, int rowIndex) {
        super(source);
        this.value = value;
        this.rowIndex = rowIndex;
    }

    public Object getValue() {
        return value;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
