/*
 * Amounts of framework agreements: the filter of the agreements a bill may pick, the amount available
 * to an org and credit type, the limits under an agreement (nested agreements included), and the used
 * and pre-occupied amounts summed per org, type and org-type pair.
 */
package kd.tmc.creditm.common.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;

/**
 * 授信框架协议相关计算
 */
public class CreditFrameworkHelper {

    /**
     * 可选框架协议的过滤条件
     */
    public static QFilter getFrameLimitFilter(long orgId, DynamicObject bank, String bankType, DynamicObject creditType,
            long currencyId, BigDecimal totalAmt) {
        // The org may be on the header or in the org entry; the available amount per org and type
        // is checked when a row is picked in the list.
        QFilter orgFilter = new QFilter("org", "=", orgId).or(new QFilter("entry_org.o_org", "=", orgId));
        return new QFilter("isframework", "=", true)
                .and("status", "=", BillStatusEnum.AUDIT.getValue())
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
        // The lower of the org row's and the type row's available amounts; with neither restricted,
        // the header's.
        return Stream.of(getRowAmount(frameWork.getDynamicObjectCollection("entry_org"), "o_org", "o_avaramt", orgId),
                getRowAmount(frameWork.getDynamicObjectCollection("entry_type"), "t_credittype", "t_avaramt", creditTypeId))
                .filter(Objects::nonNull).min(BigDecimal::compareTo).orElse(frameWork.getBigDecimal("avaramt"));
    }

    /**
     * 分录中含该id的首行的可用额度：id为0时不限(null)，无此行时为0
     */
    private static BigDecimal getRowAmount(DynamicObjectCollection rows, String field, String amtField, long id) {
        if (id == 0) {
            return null;
        }
        return rows.stream().filter(r -> CreditLimitHelper.getCollIds(r.getDynamicObjectCollection(field)).contains(id))
                .map(r -> r.getBigDecimal(amtField)).findFirst().orElse(BigDecimal.ZERO);
    }

    /**
     * 占用这些框架额度的授信额度id（含协议链）
     */
    public static Set<Long> getFrameWorkUse(Set<Long> limitIds, Set<Long> result, boolean recursive) {
        if (limitIds.isEmpty()) {
            return result;
        }
        Set<Long> ids = new HashSet<>();
        for (DynamicObject limit : QueryServiceHelper.query("cfm_creditlimit", "id",
                new QFilter[] { new QFilter("framework", "in", limitIds) })) {
            if (result.add(limit.getLong("id"))) {
                ids.add(limit.getLong("id"));
            }
        }
        return recursive ? getFrameWorkUse(ids, result, true) : result;
    }

    /**
     * 每个授信额度一行：id, horg, htype, isframework, framework
     */
    public static DataSet getCreditLimitOrgtypeDs(Set<Long> creditLimitIds) {
        DataSet ds = QueryServiceHelper.queryDataSet("CreditFrameworkHelper", "cfm_creditlimit",
                "id,org horg,credittype htype,isframework,framework fw", new QFilter[] { new QFilter("id", "in", creditLimitIds) }, null);
        return ds.addField("case when fw = null then 0 else fw end", "framework").removeFields("fw");
    }

    /**
     * 按 keyField 汇总：左 = 已用额度(amount)，右 = 预占额度(preamount)
     */
    public static Map<Long, Pair<BigDecimal, BigDecimal>> getEntryAmtMap(DataSet useDs, String keyField) {
        Map<Long, Pair<BigDecimal, BigDecimal>> map = new HashMap<>();
        for (Row row : useDs) {
            if (row.getLong(keyField) != null) {
                map.merge(row.getLong(keyField), getAmtPair(row), CreditFrameworkHelper::addPair);
            }
        }
        return map;
    }

    /**
     * 按 "组织id#类别id" 汇总：左 = 已用额度，右 = 预占额度
     */
    public static Map<String, Pair<BigDecimal, BigDecimal>> getEntryMultAmtMap(DataSet useDs) {
        Map<String, Pair<BigDecimal, BigDecimal>> map = new HashMap<>();
        for (Row row : useDs) {
            if (row.getLong("org") != null && row.getLong("credittype") != null) {
                map.merge(row.getLong("org") + "#" + row.getLong("credittype"), getAmtPair(row), CreditFrameworkHelper::addPair);
            }
        }
        return map;
    }

    private static Pair<BigDecimal, BigDecimal> getAmtPair(Row row) {
        return Pair.of(row.getBigDecimal("amount"), row.getBigDecimal("preamount"));
    }

    private static Pair<BigDecimal, BigDecimal> addPair(Pair<BigDecimal, BigDecimal> a, Pair<BigDecimal, BigDecimal> b) {
        return Pair.of(a.getLeft().add(b.getLeft()), a.getRight().add(b.getRight()));
    }
}
