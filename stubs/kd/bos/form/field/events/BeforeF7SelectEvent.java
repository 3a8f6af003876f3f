// Stand-in for the host platform API (kd.bos): event before a lookup list opens.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.PropertyInfo;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;

public class BeforeF7SelectEvent extends EventObject {
    private final PropertyInfo property;
    private final int row;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Control source, PropertyInfo property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public PropertyInfo getProperty() {
        return property;
    }

    public int getRow() {
        return row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
