/*
 * Compares an entry of two versions of a credit limit, row by row, for the version history view.
 */
package kd.tmc.creditm.formplugin.helper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.creditm.common.helper.CreditLimitHelper;

/**
 * 授信额度界面辅助
 */
public class CreditlimitFormHelper {

    /**
     * 两个版本分录的差异行号（从0开始）；null 表示整个分录不同
     */
    public static Set<Integer> compareEntry(DynamicObject shownBill, DynamicObject compareBill, String entryKey) {
        // The shown bill is read without a null check, so it must be non-null; only the bill it is
        // compared with may be null.
        DynamicObjectCollection rows = shownBill.getDynamicObjectCollection(entryKey);
        // A null compareBill gives null compareRows, which the next check treats as a wholly
        // different entry.
        DynamicObjectCollection compareRows = compareBill == null ? null : compareBill.getDynamicObjectCollection(entryKey);
        // A different row count marks the whole entry as different.
        if (compareRows == null || rows.size() != compareRows.size()) {
            // Callers must tell null (the whole entry differs, or the row counts differ) apart
            // from an empty set (same count and every compared field equal).
            return null;
        }
        Set<Integer> diffRows = new HashSet<>();
        // Rows are paired by position, so a row that only moved is reported at every index where
        // the values no longer line up.
        for (int i = 0; i < rows.size(); i++) {
            // Field keys come from the shown row's type and are read by the same names from the
            // paired row.
            for (String field : rows.get(i).getDynamicObjectType().getFields().keySet()) {
                // id and seq are skipped, so rows that differ only in row id or sequence are never
                // reported.
                if (!"id".equals(field) && !"seq".equals(field)
                        && !Objects.equals(plain(rows.get(i).get(field)), plain(compareRows.get(i).get(field)))) {
                    diffRows.add(i);
                    // One differing field is enough to report the row, so the other fields are not
                    // checked.
                    break;
                }
            }
        }
        return diffRows;
    }

    /**
     * 比较用的值：基础资料取主键，多选基础资料取主键集合，金额去掉末尾的0
     */
    private static Object plain(Object value) {
        // Multi-select values compare by what getCollIds returns for them, base data by primary
        // key, so two loaded copies of the same record compare equal.
        if (value instanceof DynamicObjectCollection) {
            return CreditLimitHelper.getCollIds((DynamicObjectCollection) value);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        // Without stripping, 100.00 and 100 are unequal under BigDecimal.equals because their
        // scales differ; after stripTrailingZeros both become 1E+2 and compare equal.
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value;
    }
}
