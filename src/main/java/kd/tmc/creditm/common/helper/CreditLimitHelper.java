/*
 * Credit limit helpers for the usage forms: amount precision, ids of multi-basedata values, a bill's
 * earlier pre-occupation, the amount a limit has available to a bill and its split over credit types,
 * and the usage records of a business bill.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/**
 * 授信额度相关
 */
public class CreditLimitHelper {

    /**
     * 币种金额精度
     */
    public static int getAmtPrecision(DynamicObject currency) {
        // Two decimals when no currency is chosen.
        return currency == null ? 2 : currency.getInt("amtprecision");
    }

    /**
     * 分录行上基础资料字段的id
     */
    public static Set<Long> getMultiPorpIds(DynamicObjectCollection rows, String prop) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject row : rows) {
            DynamicObject value = row.getDynamicObject(prop);
            if (value != null) {
                ids.add(value.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 多选基础资料的id
     */
    public static Set<Long> getCollIds(DynamicObjectCollection coll) {
        return coll.stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 按授信类别的预占金额
     */
    public static Map<String, BigDecimal> getPreAmountByCreditType(CreditLimitUseBean bean) {
        // The bill's existing pre-occupation on its current credit limit, keyed by credit type id.
        Map<String, BigDecimal> preAmountMap = new HashMap<>();
        for (DynamicObject preUse : getPreUses(bean)) {
            preAmountMap.merge(typeKey(preUse), preUse.getBigDecimal("preamount"), BigDecimal::add);
        }
        return preAmountMap;
    }

    /**
     * 占用单据在其当前授信额度上的预占记录
     */
    public static DynamicObject[] getPreUses(CreditLimitUseBean bean) {
        return TmcDataServiceHelper.load("cfm_credituse", "credittype,preamount,realamt", new QFilter[]{
                new QFilter("sourcetype", "=", bean.getEntityName()), new QFilter("sourcebillid", "=", bean.getPkId()),
                new QFilter("creditlimit", "=", bean.getCreditLimitId()), new QFilter("preamount", ">", 0),
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())});
    }

    private static String typeKey(DynamicObject use) {
        DynamicObject creditType = use.getDynamicObject("credittype");
        return String.valueOf(creditType == null ? 0L : creditType.getPkValue());
    }

    /**
     * 授信额度可用总额（授信币种）
     */
    public static BigDecimal getCanUseCreditLimitAmt(CreditLimitUseBean bean, DynamicObject creditLimit,
            Map<String, BigDecimal> preAmountMap) {
        // What this bill has pre-occupied stays available to this bill.
        BigDecimal avaAmt = creditLimit.getBigDecimal("avaramt");
        if (creditLimit.getLong("id") != bean.getCreditLimitId()) {
            return avaAmt;
        }
        for (BigDecimal preAmt : preAmountMap.values()) {
            avaAmt = avaAmt.add(preAmt);
        }
        return avaAmt;
    }

    /**
     * 按授信类别自动分配占用金额，每个类别一行
     */
    public static List<Map<String, Object>> autoFillCreditLimitType(DynamicObject creditLimit, CreditLimitUseBean bean,
            BigDecimal rate, BigDecimal bizAmt) {
        Map<String, BigDecimal> preAmountMap = getPreAmountByCreditType(bean);
        BigDecimal totalAva = getCanUseCreditLimitAmt(bean, creditLimit, preAmountMap);
        BigDecimal left = bizAmt.multiply(rate).setScale(getAmtPrecision(creditLimit.getDynamicObject("currency")), RoundingMode.HALF_UP);
        // Used and pre-occupied amounts per credit type, less this bill's own pre-occupation.
        Map<String, BigDecimal> usedMap = new HashMap<>();
        for (DynamicObject use : TmcDataServiceHelper.load("cfm_credituse", "credittype,amount,preamount", new QFilter[]{
                new QFilter("creditlimit", "=", creditLimit.getPkValue()), new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())})) {
            usedMap.merge(typeKey(use), use.getBigDecimal("amount").add(use.getBigDecimal("preamount")), BigDecimal::add);
        }
        if (creditLimit.getLong("id") == bean.getCreditLimitId()) {
            preAmountMap.forEach((k, v) -> usedMap.merge(k, v.negate(), BigDecimal::add));
        }
        // Each type row is one pool shared by its credit types; without type rows the whole limit
        // is one pool. No type gets more than the limit's total available amount.
        List<Object[]> pools = new ArrayList<>();
        for (DynamicObject row : creditLimit.getDynamicObjectCollection("entry_type")) {
            List<Object> typeIds = new ArrayList<>();
            BigDecimal avaAmt = row.getBigDecimal("t_totalamt");
            for (DynamicObject type : row.getDynamicObjectCollection("t_credittype")) {
                Object typeId = type.getDynamicObject("fbasedataid").getPkValue();
                typeIds.add(typeId);
                avaAmt = avaAmt.subtract(usedMap.getOrDefault(String.valueOf(typeId), BigDecimal.ZERO));
            }
            pools.add(new Object[]{typeIds, avaAmt, "type"});
        }
        if (pools.isEmpty()) {
            DynamicObject type = creditLimit.getDynamicObject("credittype");
            pools.add(new Object[]{Collections.singletonList(type == null ? 0L : type.getPkValue()), totalAva, "total"});
        }
        List<Map<String, Object>> dataList = new ArrayList<>();
        for (Object[] pool : pools) {
            BigDecimal poolAva = (BigDecimal) pool[1];
            for (Object typeId : (List<?>) pool[0]) {
                BigDecimal avaAmt = poolAva.min(totalAva).max(BigDecimal.ZERO);
                BigDecimal useAmt = avaAmt.min(left);
                Map<String, Object> data = new HashMap<>();
                data.put("et_credittype", typeId);
                data.put("et_ctrltype", pool[2]);
                data.put("et_avaamt", avaAmt);
                data.put("et_useamt", useAmt);
                dataList.add(data);
                poolAva = poolAva.subtract(useAmt);
                left = left.subtract(useAmt);
            }
        }
        return dataList;
    }

    /**
     * 保证金合作时取对应的实际授信额度
     */
    public static DynamicObject getRealCreditLimit(DynamicObject creditLimit) {
        // The limit has no linked deposit-cooperation limit, so the real credit limit is the limit
        // itself.
        return creditLimit;
    }

    /**
     * 业务绑定id对应的授信占用记录
     */
    public static DynamicObjectCollection queryCreditUses(long bindId, Long creditLimitId, Long bizEntryId, String selectFields) {
        QFilter filter = new QFilter("sourcebillid", "=", bindId);
        if (creditLimitId != null) {
            filter.and("creditlimit", "=", creditLimitId);
        }
        if (bizEntryId != null) {
            filter.and("sourcebillentryid", "=", bizEntryId);
        }
        return QueryServiceHelper.query("cfm_credituse", selectFields, new QFilter[]{filter});
    }

    /**
     * 业务单据的授信占用记录
     */
    public static DynamicObject getCreditUseBill(Long bizId, String entityName, Long bizEntryId) {
        // Without an entry id there is no filter by entry.
        QFilter filter = new QFilter("sourcebillid", "=", bizId).and("sourcetype", "=", entityName);
        if (bizEntryId != null && bizEntryId != 0L) {
            filter.and("sourcebillentryid", "=", bizEntryId);
        }
        DynamicObject[] uses = TmcDataServiceHelper.load("cfm_credituse",
                "id,creditratio,creditrate,currency,bizamount,bizcreditamount,amount,preamount,realamt", new QFilter[]{filter});
        return uses.length == 0 ? null : uses[0];
    }
}
