/*
 * The limit ids that the usage count of a framework agreement starts from: the agreement itself and,
 * for a merged new one, its source bill.
 */
package kd.tmc.creditm.common.helper;

import java.util.HashSet;
import java.util.Set;

/**
 * 框架协议变更后的额度重算
 */
public class CreditFrameworkRerunHelper {

    /**
     * 统计占用时的起始授信额度id（框架协议及其变更来源单据）
     */
    public static Set<Long> getMergeSrcbillIds(Set<Long> frameWorkIds, Set<Long> srcBillIds) {
        Set<Long> ids = new HashSet<>(frameWorkIds);
        srcBillIds.stream().filter(id -> id != 0L).forEach(ids::add);
        return ids;
    }
}
