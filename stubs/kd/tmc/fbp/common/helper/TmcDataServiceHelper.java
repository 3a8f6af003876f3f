// Stand-in for the treasury base library (kd.tmc.fbp): data access helpers.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TmcDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /**
     * In this stub selectProps is ignored here and in load, so every field is read; the library
     * reads only the listed properties.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProps) {
        return Store.load(entity, pk);
    }

    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        return Store.all(entity).stream().filter(o -> QFilter.testAll(o, filters)).toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return Arrays.stream(pks).map(pk -> Store.load(type.getName(), pk)).filter(Objects::nonNull).toArray(DynamicObject[]::new);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return load(entity, null, filters).length > 0;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : load(entity, null, filters)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
