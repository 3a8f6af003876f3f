/*
 * Records the use of a credit limit chosen on the credit selection form: one audited usage record
 * per credit type row, in amount or pre-amount, and the limit's used (or pre-used) and available
 * amounts. A pre-occupation the same bill held on that limit gives way to the new use.
 */
package kd.tmc.creditm.business.service.creditlimit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;

/**
 * 授信额度服务
 */
public class CreditLimitService {

    /**
     * 按授信类别明细记录授信额度占用
     */
    public void useCreditLimit(CreditLimitUseBean bean, DynamicObject creditLimit, List<Map<String, Object>> details) {
        DynamicObject limit = TmcDataServiceHelper.loadSingle(creditLimit.getPkValue(), "cfm_creditlimit");
        List<DynamicObject> saveList = new ArrayList<>();
        // This bill's earlier pre-occupation of the limit gives way to the use recorded now.
        if (limit.getLong("id") == bean.getCreditLimitId()) {
            for (DynamicObject preUse : CreditLimitHelper.getPreUses(bean)) {
                BigDecimal preAmt = preUse.getBigDecimal("preamount");
                limit.set("preuseamt", limit.getBigDecimal("preuseamt").subtract(preAmt));
                limit.set("avaramt", limit.getBigDecimal("avaramt").add(preAmt));
                preUse.set("preamount", BigDecimal.ZERO);
                preUse.set("realamt", preUse.getBigDecimal("realamt").subtract(preAmt));
                saveList.add(preUse);
            }
        }
        String amtProp = bean.isPreOccupy() ? "preamount" : "amount";
        BigDecimal totalAmt = BigDecimal.ZERO;
        for (Map<String, Object> detail : details) {
            BigDecimal useAmt = (BigDecimal) detail.get("et_useamt");
            DynamicObject use = BusinessDataServiceHelper.newDynamicObject("cfm_credituse");
            use.set("billstatus", BillStatusEnum.AUDIT.getValue());
            use.set("creditlimit", limit.getPkValue());
            use.set("credittype", detail.get("et_credittype"));
            use.set("currency", limit.get("currency"));
            use.set("sourcetype", bean.getEntityName());
            use.set("sourcebillid", bean.getPkId());
            use.set("sourcebillentryid", bean.getSourceBillEntryId() != 0 ? bean.getSourceBillEntryId() : bean.getPkId());
            use.set("bizamount", detail.get("bizamount"));
            use.set("bizcreditamount", detail.get("amount"));
            use.set("creditratio", detail.get("creditratio"));
            use.set("creditrate", detail.get("exchangerate"));
            use.set(amtProp, useAmt);
            use.set("realamt", useAmt);
            use.set("createtime", new Date());
            saveList.add(use);
            totalAmt = totalAmt.add(useAmt);
        }
        String limitProp = bean.isPreOccupy() ? "preuseamt" : "useamt";
        limit.set(limitProp, limit.getBigDecimal(limitProp).add(totalAmt));
        limit.set("avaramt", limit.getBigDecimal("avaramt").subtract(totalAmt));
        saveList.add(limit);
        SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
    }
}
