// Stand-in for the treasury base library (kd.tmc.fbp): bill change history records.
package kd.tmc.fbp.common.helper;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;

public class BillChangeHistoryHelper {
    public static DynamicObject getChangeHistoryById(Long historyId, String historyEntity) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static DynamicObject deserializeBillInfo(DynamicObject history) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static Pair<Boolean, DynamicObject> getNextChangeHistory(DynamicObject history, String historyEntity) {
        throw new UnsupportedOperationException("Base library stand-in");
    }
}
