// Stand-in for the host platform API (kd.bos): the type of a record, made from its metadata.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.host.EntityMeta;
import kd.bos.host.FieldMeta;

public class DynamicObjectType implements Serializable {
    private final String name;
    private final transient EntityMeta meta;
    private final String entryKey;
    private final Map<String, FieldMeta> fields = new LinkedHashMap<>();

    /** A type without metadata (query rows): any property, no conversion. */
    public DynamicObjectType(String name) {
        this(name, null, null);
    }

    public DynamicObjectType(String name, EntityMeta meta, String entryKey) {
        this.name = name;
        this.meta = meta;
        this.entryKey = entryKey;
        if (meta == null) {
            return;
        }
        FieldMeta multiField = entryKey == null ? null : meta.fields.get(entryKey);
        if (multiField != null && "mulbasedata".equals(multiField.type)) {
            FieldMeta ref = new FieldMeta();
            ref.key = "fbasedataid";
            ref.type = "basedata";
            ref.ref = multiField.ref;
            fields.put(ref.key, ref);
        } else {
            for (FieldMeta f : meta.fields.values()) {
                if (entryKey == null ? f.entry == null : entryKey.equals(f.entry)) {
                    fields.put(f.key, f);
                }
            }
        }
        if (!fields.containsKey("id")) {
            FieldMeta id = new FieldMeta();
            id.key = "id";
            id.type = "long";
            fields.put("id", id);
        }
        if (entryKey != null && !fields.containsKey("seq")) {
            FieldMeta seq = new FieldMeta();
            seq.key = "seq";
            seq.type = "int";
            fields.put("seq", seq);
        }
    }

    public String getName() {
        return name;
    }

    public EntityMeta getMeta() {
        return meta;
    }

    public Map<String, FieldMeta> getFields() {
        return fields;
    }

    public FieldMeta getField(String key) {
        return fields.get(key);
    }

    /** a property of this level or of the entity's entries, or null */
    public IDataEntityProperty findProperty(String name) {
        FieldMeta f = fields.get(name);
        return f != null || meta == null ? f : meta.fields.get(name);
    }

    public boolean isFree() {
        return meta == null;
    }

    /** A typed record serializes its type by name, so copies share the metadata. */
    private Object writeReplace() {
        return meta == null ? this : new Named(meta.name, entryKey);
    }

    private static final class Named implements Serializable {
        private final String metaName;
        private final String entryKey;

        Named(String metaName, String entryKey) {
            this.metaName = metaName;
            this.entryKey = entryKey;
        }

        private Object readResolve() {
            EntityMeta m = kd.bos.host.Meta.require(metaName);
            return entryKey == null ? m.type() : m.rowType(entryKey);
        }
    }
}
