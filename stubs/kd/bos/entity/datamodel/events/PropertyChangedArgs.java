// Stand-in for the host platform API (kd.bos): event of a changed field value.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.PropertyInfo;

public class PropertyChangedArgs {
    private final PropertyInfo property;

    public PropertyChangedArgs(PropertyInfo property) {
        this.property = property;
    }

    public PropertyInfo getProperty() {
        return property;
    }
}
