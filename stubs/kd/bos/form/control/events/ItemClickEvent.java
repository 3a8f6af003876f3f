// Stand-in for the host platform API (kd.bos): event of a clicked toolbar item.
package kd.bos.form.control.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class ItemClickEvent extends EventObject {
    private final String itemKey;

    public ItemClickEvent(Control source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
