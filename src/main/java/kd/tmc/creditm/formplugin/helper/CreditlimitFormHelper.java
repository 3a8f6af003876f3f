package kd.tmc.creditm.formplugin.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 授信额度界面辅助
 */
public class CreditlimitFormHelper {

    /**
     * 两个版本分录的差异行号（从0开始）；null 表示整个分录不同
     */
    public static Set<Integer> compareEntry(DynamicObject shownBill, DynamicObject compareBill, String entryKey) {
        throw new UnsupportedOperationException("Jobs A1–A10");
    }
}
