// Stand-in for the host platform: a form's or entity's metadata, read from a .meta file.
package kd.bos.host;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;

public class EntityMeta implements Serializable {
    public String name;
    /** the entity whose records this form shows; null for a dynamic form */
    public String entity;
    public String status;
    public List<String> plugins = new ArrayList<>();
    public List<String> listPlugins = new ArrayList<>();
    public List<String> opPlugins = new ArrayList<>();
    public Map<String, FieldMeta> fields = new LinkedHashMap<>();
    public Map<String, String> lists = new LinkedHashMap<>();
    public Map<String, String> ops = new LinkedHashMap<>();
    private transient DynamicObjectType type;
    private transient Map<String, DynamicObjectType> rowTypes;

    public DynamicObjectType type() {
        if (type == null) {
            type = new DynamicObjectType(name, this, null);
        }
        return type;
    }

    /** the row type of an entry or of a multi-basedata field */
    public DynamicObjectType rowType(String entryKey) {
        if (rowTypes == null) {
            rowTypes = new LinkedHashMap<>();
        }
        return rowTypes.computeIfAbsent(entryKey, k -> new DynamicObjectType(k, this, k));
    }

    /** a new record, holding the default values of its header fields */
    public DynamicObject newObject() {
        DynamicObject obj = new DynamicObject(type());
        fields.values().stream().filter(f -> f.dflt != null && f.entry == null).forEach(f -> obj.set(f.key, f.dflt));
        return obj;
    }
}
