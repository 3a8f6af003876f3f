// Stand-in for the host platform API (kd.bos): event of a clicked hyperlink in a list.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.control.Control;

public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;

    public HyperLinkClickEvent(Control source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
