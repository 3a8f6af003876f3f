// Stand-in for the host platform: the records of every entity, kept in memory.
package kd.bos.host;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;

public class Store {
    private static HashMap<String, LinkedHashMap<String, DynamicObject>> data = new HashMap<>();

    public static synchronized void clear() {
        data = new HashMap<>();
    }

    /** the entity whose records a form or entity holds */
    public static String key(String entity) {
        EntityMeta meta = Meta.get(entity);
        return meta == null || meta.entity == null ? entity : meta.entity;
    }

    public static synchronized DynamicObject[] save(DynamicObject... objs) {
        for (DynamicObject obj : objs) {
            assignIds(obj);
            DynamicObject stored = copy(obj);
            unload(stored);
            data.computeIfAbsent(key(obj.getDynamicObjectType().getName()), k -> new LinkedHashMap<>())
                    .put(String.valueOf(obj.getPkValue()), stored);
        }
        return objs;
    }

    public static synchronized DynamicObject load(String entity, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        DynamicObject stored = data.getOrDefault(key(entity), new LinkedHashMap<>()).get(String.valueOf(pk));
        return stored == null ? null : retype(copy(stored), entity);
    }

    public static synchronized List<DynamicObject> all(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject stored : data.getOrDefault(key(entity), new LinkedHashMap<>()).values()) {
            list.add(retype(copy(stored), entity));
        }
        return list;
    }

    public static synchronized void delete(String entity, Object pk) {
        data.getOrDefault(key(entity), new LinkedHashMap<>()).remove(String.valueOf(pk));
    }

    public static synchronized Object snapshot() {
        return copy(data);
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        data = (HashMap<String, LinkedHashMap<String, DynamicObject>>) copy((Serializable) snapshot);
    }

    private static void assignIds(DynamicObject obj) {
        if (obj.getDynamicObjectType().getField("id") != null && "long".equals(obj.getDynamicObjectType().getField("id").type)
                && obj.getLong("id") == 0L) {
            obj.set("id", DB.genLongId(obj.getDynamicObjectType().getName()));
        }
        for (Object v : obj.getRawValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                }
            }
        }
    }

    /** basedata values are stored as references, loaded again when read */
    private static void unload(DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.getRawValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                e.setValue(new DynamicObject.Ref(ref.getDynamicObjectType().getName(), ref.getPkValue()));
            } else if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    unload(row);
                }
            }
        }
    }

    /** the record as the given form or entity sees it */
    private static DynamicObject retype(DynamicObject obj, String entity) {
        EntityMeta meta = Meta.get(entity);
        if (meta == null || obj.getDynamicObjectType().getName().equals(entity)) {
            return obj;
        }
        DynamicObject target = meta.newObject();
        copyValues(obj, target, meta);
        return target;
    }

    private static void copyValues(DynamicObject from, DynamicObject to, EntityMeta meta) {
        for (Map.Entry<String, Object> e : from.getRawValues().entrySet()) {
            FieldMeta f = to.getDynamicObjectType().getField(e.getKey());
            if (f == null) {
                continue;
            }
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(meta.rowType(f.key));
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject r = new DynamicObject(rows.getRowType());
                    copyValues(row, r, meta);
                    rows.add(r);
                }
                v = rows;
            }
            to.getRawValues().put(e.getKey(), v);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends Serializable> T copy(T obj) {
        return (T) fromBytes(bytes(obj));
    }

    public static byte[] bytes(Serializable obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    public static Object fromBytes(byte[] data) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
