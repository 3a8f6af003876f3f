// Stand-in for the treasury base library (kd.tmc.fbp): business base data helpers.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TmcBusinessBaseHelper {
    public static DynamicObject getCasBaseCurrency(Long orgId) {
        DynamicObject org = Store.load("bos_org", orgId);
        return org == null ? null : org.getDynamicObject("basecurrency");
    }
}
