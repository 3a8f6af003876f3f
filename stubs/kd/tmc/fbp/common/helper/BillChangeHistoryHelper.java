// Stand-in for the treasury base library (kd.tmc.fbp): bill change history records.
package kd.tmc.fbp.common.helper;

import java.util.Comparator;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.host.Store;

/** history records: billid (the bill), version, billinfo (the bill as it was, Base64) */
public class BillChangeHistoryHelper {
    public static DynamicObject getChangeHistoryById(Long historyId, String historyEntity) {
        return Store.load(historyEntity, historyId);
    }

    public static DynamicObject deserializeBillInfo(DynamicObject history) {
        return (DynamicObject) SerializationUtils.deSerializeFromBase64(history.getString("billinfo"));
    }

    /** the bill of the next higher version of the same bill, or (false, null) for the latest */
    public static Pair<Boolean, DynamicObject> getNextChangeHistory(DynamicObject history, String historyEntity) {
        return Store.all(historyEntity).stream()
                .filter(o -> o.getLong("billid") == history.getLong("billid") && o.getInt("version") > history.getInt("version"))
                .min(Comparator.comparingInt(o -> o.getInt("version")))
                .map(o -> Pair.of(true, deserializeBillInfo(o))).orElse(Pair.of(false, null));
    }
}
