// Stand-in for the host platform API (kd.bos): entity types by number.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.Meta;

public class MetadataServiceHelper {

    public static DynamicObjectType getDataEntityType(String entity) {
        return Meta.require(entity).type();
    }
}
