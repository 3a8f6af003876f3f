// Stand-in for the treasury base library (kd.tmc.fbp): business base data helpers.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class TmcBusinessBaseHelper {
    public static DynamicObject getCasBaseCurrency(Long orgId) {
        throw new UnsupportedOperationException("Base library stand-in");
    }
}
