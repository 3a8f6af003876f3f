// Stand-in for the treasury base library (kd.tmc.fbp): data access helpers.
package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class TmcDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectProps) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static DynamicObject[] load(String entity, String selectProps, QFilter[] filters) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static boolean exists(String entity, QFilter[] filters) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        throw new UnsupportedOperationException("Base library stand-in");
    }
}
