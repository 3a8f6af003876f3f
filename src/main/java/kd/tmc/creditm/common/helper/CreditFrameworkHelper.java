package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 授信框架协议相关计算
 */
public class CreditFrameworkHelper {

    /**
     * 可选框架协议的过滤条件
     */
    public static QFilter getFrameLimitFilter(long orgId, DynamicObject bank, String bankType, DynamicObject creditType,
            long currencyId, BigDecimal totalAmt) {
        // 组织可在表头或主组织分录上；各组织、品种的可用额度在列表选择时再校验
        QFilter orgFilter = new QFilter("org", "=", orgId).or(new QFilter("entry_org.o_org", "=", orgId));
        return new QFilter("isframework", "=", true)
                .and("status", "=", kd.tmc.fbp.common.enums.BillStatusEnum.AUDIT.getValue())
                .and("banktype", "=", bankType)
                .and("bank", "=", bank.getPkValue())
                .and("currency", "=", currencyId)
                .and(orgFilter)
                .and("entry_type.t_credittype", "=", creditType.getPkValue())
                .and("avaramt", ">=", totalAmt);
    }

    /**
     * 框架协议对组织、授信类别（0 表示不限）的可用额度
     */
    public static BigDecimal getOrgTypeAmount(DynamicObject frameWork, long orgId, long creditTypeId) {
        throw new UnsupportedOperationException("Jobs B1–B5");
    }

    /**
     * 占用这些框架额度的授信额度id（含协议链）
     */
    public static Set<Long> getFrameWorkUse(Set<Long> limitIds, Set<Long> result, boolean recursive) {
        throw new UnsupportedOperationException("Jobs B1–B5");
    }

    /**
     * 每个授信额度一行：id, horg, htype, isframework, framework
     */
    public static DataSet getCreditLimitOrgtypeDs(Set<Long> creditLimitIds) {
        throw new UnsupportedOperationException("Jobs B1–B5");
    }

    /**
     * 按 keyField 汇总：左 = 已用额度(amount)，右 = 预占额度(preamount)
     */
    public static Map<Long, Pair<BigDecimal, BigDecimal>> getEntryAmtMap(DataSet useDs, String keyField) {
        throw new UnsupportedOperationException("Jobs B1–B5");
    }

    /**
     * 按 "组织id#类别id" 汇总：左 = 已用额度，右 = 预占额度
     */
    public static Map<String, Pair<BigDecimal, BigDecimal>> getEntryMultAmtMap(DataSet useDs) {
        throw new UnsupportedOperationException("Jobs B1–B5");
    }
}
