// Stand-in for the host platform API (kd.bos): saving records to the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] objs) {
        return Store.save(objs);
    }

    public static void update(DynamicObject obj) {
        Store.save(obj);
    }
}
