// Stand-in for the host platform API (kd.bos): event before a toolbar item click is handled.
package kd.bos.form.control.events;

import kd.bos.form.control.Control;

public class BeforeItemClickEvent extends ItemClickEvent {
    private boolean cancel;

    public BeforeItemClickEvent(Control source, String itemKey) {
        super(source, itemKey);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
