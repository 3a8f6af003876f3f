// Stand-in for the host platform API (kd.bos): a record typed by its entity's metadata.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.host.FieldMeta;
import kd.bos.host.Store;

public class DynamicObject implements Serializable {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** A basedata value not loaded yet: the referenced entity and pk. */
    public static final class Ref implements Serializable {
        public final String entity;
        public final Object pk;

        public Ref(String entity, Object pk) {
            this.entity = entity;
            this.pk = pk;
        }
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** the values as stored, references unresolved */
    public Map<String, Object> getRawValues() {
        return values;
    }

    public Object getPkValue() {
        return get("id");
    }

    public Object get(String prop) {
        int dot = prop.indexOf('.');
        if (dot > 0 && !(type.isFree() && values.containsKey(prop))) {
            Object head = get(prop.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(prop.substring(dot + 1)) : null;
        }
        if (type.isFree()) {
            return values.get(prop);
        }
        FieldMeta f = field(prop);
        Object v = values.get(prop);
        if (v instanceof Ref) {
            Ref ref = (Ref) v;
            v = Store.load(ref.entity, ref.pk);
            values.put(prop, v);
        }
        if (v == null && !"basedata".equals(f.type) && !"date".equals(f.type)) {
            v = convert(f, f.dflt);
            values.put(prop, v);
        }
        return v;
    }

    public void set(String prop, Object value) {
        if (type.isFree()) {
            values.put(prop, value);
            return;
        }
        values.put(prop, convert(field(prop), value));
    }

    private FieldMeta field(String prop) {
        FieldMeta f = type.getField(prop);
        if (f == null) {
            throw new IllegalArgumentException("no property " + prop + " in " + type.getName());
        }
        return f;
    }

    private Object convert(FieldMeta f, Object v) {
        switch (f.type) {
            case "text":
            case "combo":
                return v == null ? "" : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v);
            case "long":
                return toDecimal(v).longValue();
            case "int":
                return toDecimal(v).intValue();
            case "decimal":
                return toDecimal(v);
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "basedata":
                return toRef(f, v);
            case "mulbasedata":
            case "entry":
                return toCollection(f, v);
            default:
                throw new IllegalArgumentException("unknown field type " + f.type);
        }
    }

    private Object toRef(FieldMeta f, Object v) {
        if (v instanceof DynamicObject || v instanceof Ref) {
            return v;
        }
        if (v == null || "".equals(v) || v instanceof Number && ((Number) v).longValue() == 0L) {
            return null;
        }
        String entity = f.ref.startsWith("@") ? getString(f.ref.substring(1)) : f.ref;
        return new Ref(entity, v instanceof String && isNumber((String) v) ? Long.valueOf((String) v) : v);
    }

    private Object toCollection(FieldMeta f, Object v) {
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getMeta().rowType(f.key));
        if (v instanceof Object[]) {
            v = java.util.Arrays.asList((Object[]) v);
        }
        if (v instanceof Collection) {
            for (Object item : (Collection<?>) v) {
                if (item instanceof DynamicObject && ((DynamicObject) item).type.getName().equals(f.key)) {
                    rows.add((DynamicObject) item);
                } else {
                    rows.addNew().set("fbasedataid", item);
                }
            }
        }
        return rows;
    }

    private static boolean isNumber(String s) {
        return s.matches("-?\\d+");
    }

    private static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(String.valueOf(v));
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        if (v == null || String.valueOf(v).trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(String.valueOf(v).trim());
    }

    private static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        return v != null && ("1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v)));
    }

    private static Date toDate(Object v) {
        if (v == null || v instanceof Date || "".equals(v)) {
            return (Date) (v instanceof Date ? v : null);
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(String.valueOf(v));
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + v);
        }
    }

    public String getString(String prop) {
        Object v = get(prop);
        return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : String.valueOf(v);
    }

    public long getLong(String prop) {
        Object v = get(prop);
        return v == null ? 0L : toDecimal(v).longValue();
    }

    public int getInt(String prop) {
        Object v = get(prop);
        return v == null ? 0 : toDecimal(v).intValue();
    }

    public boolean getBoolean(String prop) {
        return toBoolean(get(prop));
    }

    public BigDecimal getBigDecimal(String prop) {
        Object v = get(prop);
        return v == null ? null : toDecimal(v);
    }

    public Date getDate(String prop) {
        return toDate(get(prop));
    }

    public DynamicObject getDynamicObject(String prop) {
        return (DynamicObject) get(prop);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        return (DynamicObjectCollection) get(prop);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
