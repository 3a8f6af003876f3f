package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/**
 * 授信额度相关
 */
public class CreditLimitHelper {

    /**
     * 币种金额精度
     */
    public static int getAmtPrecision(DynamicObject currency) {
        throw new UnsupportedOperationException("Jobs A1–A10");
    }

    /**
     * 分录行上基础资料字段的id
     */
    public static Set<Long> getMultiPorpIds(DynamicObjectCollection rows, String prop) {
        throw new UnsupportedOperationException("Jobs A1–A10");
    }

    /**
     * 多选基础资料的id
     */
    public static Set<Long> getCollIds(DynamicObjectCollection coll) {
        return coll.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
    }

    /**
     * 按授信类别的预占金额
     */
    public static Map<String, BigDecimal> getPreAmountByCreditType(CreditLimitUseBean bean) {
        throw new UnsupportedOperationException("Jobs D1–D2");
    }

    /**
     * 授信额度可用总额（授信币种）
     */
    public static BigDecimal getCanUseCreditLimitAmt(CreditLimitUseBean bean, DynamicObject creditLimit,
            Map<String, BigDecimal> preAmountMap) {
        throw new UnsupportedOperationException("Jobs D1–D2");
    }

    /**
     * 按授信类别自动分配占用金额，每个类别一行
     */
    public static List<Map<String, Object>> autoFillCreditLimitType(DynamicObject creditLimit, CreditLimitUseBean bean,
            BigDecimal rate, BigDecimal bizAmt) {
        throw new UnsupportedOperationException("Jobs D1–D2");
    }

    /**
     * 保证金合作时取对应的实际授信额度
     */
    public static DynamicObject getRealCreditLimit(DynamicObject creditLimit) {
        throw new UnsupportedOperationException("Jobs E1–E7");
    }

    /**
     * 业务绑定id对应的授信占用记录
     */
    public static DynamicObjectCollection queryCreditUses(long bindId, Long creditLimitId, Long bizEntryId, String selectFields) {
        throw new UnsupportedOperationException("Jobs E1–E7");
    }

    /**
     * 业务单据的授信占用记录
     */
    public static DynamicObject getCreditUseBill(Long bizId, String entityName, Long bizEntryId) {
        throw new UnsupportedOperationException("Jobs E1–E7");
    }
}
