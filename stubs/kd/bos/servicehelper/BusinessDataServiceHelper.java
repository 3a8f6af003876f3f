// Stand-in for the host platform API (kd.bos): loading and creating records.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Meta;
import kd.bos.host.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return Store.load(entity, pk);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return Meta.require(entity).newObject();
    }
}
