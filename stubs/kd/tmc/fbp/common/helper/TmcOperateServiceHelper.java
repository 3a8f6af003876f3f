// Stand-in for the treasury base library (kd.tmc.fbp): runs operations on records.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;
import kd.bos.host.Store;

public class TmcOperateServiceHelper {
    /** a failed operation throws, so that callers stop (UseCreditDynamicPlugin rethrows it) */
    public static OperationResult execOperate(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        OperationResult result = Operations.execute(opKey, entity, data, option);
        if (!result.isSuccess()) {
            throw new IllegalStateException(result.getMessage());
        }
        return result;
    }

    public static OperationResult execOperate(String opKey, String entity, Object[] pks, OperateOption option) {
        return execOperate(opKey, entity, Arrays.stream(pks).map(pk -> Store.load(entity, pk)).filter(Objects::nonNull).toArray(DynamicObject[]::new), option);
    }
}
