// Stand-in for the treasury base library (kd.tmc.fbp): runs operations on records.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static OperationResult execOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        throw new UnsupportedOperationException("Base library stand-in");
    }
}
