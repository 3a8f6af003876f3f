// Stand-in for the treasury base library (kd.tmc.fbp): credit limit return service.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.host.Store;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;

public class CreditLimitServiceHelper {
    /**
     * Lowers the usage record's realamt and its amount (preamount when pre-occupied) by the returned amount,
     * and the limit's useamt (preuseamt) by the same, raising its avaramt; both are saved. A refusal marks the
     * caller's open transaction for rollback.
     */
    public static ReturnCreditLimitInfo returnCreditLimit(ReturnCreditLimitInfo info) {
        try (TXHandle tx = TX.required()) {
            ReturnCreditLimitInfo result = doReturn(info);
            if (!result.isSuccess()) {
                tx.markRollback();
            }
            return result;
        }
    }

    private static ReturnCreditLimitInfo doReturn(ReturnCreditLimitInfo info) {
        DynamicObject use = Store.load("cfm_credituse", info.getReturnBillId() != 0 ? info.getReturnBillId() : info.getBizBillId());
        DynamicObject limit = use == null ? null : use.getDynamicObject("creditlimit");
        if (limit == null) {
            return answer(info, ResManager.loadKDString("未找到要归还的授信额度使用记录。", "CreditLimitServiceHelper_0", "tmc-fbp-common"));
        }
        BigDecimal amt = info.getReturnAmt() == null ? BigDecimal.ZERO : info.getReturnAmt();
        if (info.getEntryReturnAmtMap() != null) {
            amt = info.getEntryReturnAmtMap().getOrDefault(use.getLong("sourcebillentryid"), BigDecimal.ZERO);
        }
        String useField = info.isPreOccupy() ? "preamount" : "amount";
        String limitField = info.isPreOccupy() ? "preuseamt" : "useamt";
        BigDecimal held = use.getBigDecimal(useField).min(use.getBigDecimal("realamt"));
        if (amt.compareTo(held) > 0) {
            return answer(info, ResManager.loadKDString("归还金额%s大于已占用金额%s，不能归还。", "CreditLimitServiceHelper_1", "tmc-fbp-common", amt, held));
        }
        use.set("realamt", use.getBigDecimal("realamt").subtract(amt));
        use.set(useField, use.getBigDecimal(useField).subtract(amt));
        limit.set(limitField, limit.getBigDecimal(limitField).subtract(amt));
        limit.set("avaramt", limit.getBigDecimal("avaramt").add(amt));
        Store.save(use, limit);
        return answer(info, null);
    }

    private static ReturnCreditLimitInfo answer(ReturnCreditLimitInfo info, String message) {
        info.setSuccess(message == null);
        info.setMessage(message);
        return info;
    }
}
