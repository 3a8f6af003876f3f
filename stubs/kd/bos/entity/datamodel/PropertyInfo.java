// Stand-in for the host platform API (kd.bos): the field or entry an event is about.
package kd.bos.entity.datamodel;

public class PropertyInfo {
    private final String name;

    public PropertyInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
