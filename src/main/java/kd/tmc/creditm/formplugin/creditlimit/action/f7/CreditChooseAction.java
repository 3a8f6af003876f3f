/*
 * Reacts to a credit limit being picked in the F7 list by checking the header inputs, working out
 * the available amount and exchange rate, and then either refusing the pick or filling the header
 * and credit-type entries from the chosen limit. getRate supplies the rate, either entered by hand
 * or looked up from the rate table. fill writes the target currency, rate, converted amount and
 * entry rows. The result values run against their names: rejections after the availability, rate
 * and shortfall steps return SUCCESS, while a completed fill, a missing selection and blank inputs
 * return FAIL.
 */
package kd.tmc.creditm.formplugin.creditlimit.action.f7;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.BillList;
import kd.tmc.creditm.common.action.FormActionResult;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.common.helper.RateHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class CreditChooseAction extends CreditF7Action {

    private CreditLimitUseBean useBean;
    /**
     * Business amount in the business currency; it is multiplied by the rate and rounded to the
     * credit currency's precision wherever it is converted.
     */
    private BigDecimal bizAmt;

    public CreditChooseAction(CreditLimitUseBean useBean, BigDecimal bizAmt) {
        this.useBean = useBean;
        this.bizAmt = bizAmt;
    }

    @Override
    public FormActionResult execute() {
        // 当前选中的授信
        DynamicObject creditLimit = getCurrSelectCreditLimit();
        // With no selection, previously filled limit data is cleared so stale values do not
        // remain.
        if (creditLimit == null) {
            clearCreditLimitData();
            return FormActionResult.FAIL;
        }
        BillList billList = getView().getControl("billlistap");
        BigDecimal creditRatio = (BigDecimal) getModel().getValue("creditratio");
        BigDecimal amount = (BigDecimal) getModel().getValue("amount");
        // Blank inputs clear the list selection so the rejected row does not stay picked.
        if (EmptyUtil.isEmpty(creditRatio)) {
            billList.clearSelection();
            getView().showTipNotification(ResManager.loadKDString("授信占比不能为空。",
                    "CreditChooseAction_9", "tmc-creditm-formplugin"));
            return FormActionResult.FAIL;
        }
        if (EmptyUtil.isEmpty(amount)) {
            billList.clearSelection();
            getView().showTipNotification(ResManager.loadKDString("实际占用授信金额必须大于0。",
                    "CreditChooseAction_10", "tmc-creditm-formplugin"));
            return FormActionResult.FAIL;
        }
        // 依赖于真实占用金额，判断各种条件
        Map<String, BigDecimal> preAmountMap = CreditLimitHelper.getPreAmountByCreditType(useBean);
        BigDecimal totalAvaAmt = CreditLimitHelper.getCanUseCreditLimitAmt(useBean, creditLimit, preAmountMap);
        // 可用额度为0
        if (totalAvaAmt.compareTo(BigDecimal.ZERO) <= 0) {
            billList.clearSelection();
            getView().showTipNotification(ResManager.loadKDString("当前选择授信额度单可用额度为0, 请重新选择。",
                    "CreditChooseAction_0", "tmc-creditm-formplugin"), 6000);
            return FormActionResult.SUCCESS;
        }

        // 获取的汇率
        BigDecimal rate = getRate(creditLimit);
        // A null rate clears the rate and converted amount without firing change events, so no
        // dependent recalculation runs on empty values.
        if (rate == null) {
            TmcViewInputHelper.clearValWithoutPropChgEvt(getView(), getModel(), new String[]{"exchangerate", "examt"});
            getView().showTipNotification(ResManager.loadKDString("获取异币种汇率失败，请前往汇率表中维护汇率。",
                    "CreditChooseAction_2", "tmc-creditm-formplugin"));
            return FormActionResult.SUCCESS;
        }

        //折算后授信占用金额
        DynamicObject creditCurr = creditLimit.getDynamicObject("currency");// 授信币种
        int currencyScale = CreditLimitHelper.getAmtPrecision(creditCurr);
        // Example: bizAmt 1000, rate 0.14 and precision 2 give 140.00.
        BigDecimal bizAmtTrans = bizAmt.multiply(rate).setScale(currencyScale, RoundingMode.HALF_UP);
        // A shortfall, e.g. 100 available against 140.00 needed, is only rejected when the page
        // cache has no KEY_IS_FULL_USE. The currency, rate and converted amount are still written
        // so the user sees them, then the cached real amount, the selection and the entries are
        // cleared.
        if (totalAvaAmt.compareTo(bizAmtTrans) < 0 && getPageCache().get("KEY_IS_FULL_USE") == null) {
            getModel().setValue("targetcurrency", creditLimit.getDynamicObject("currency").getPkValue());
            getModel().setValue("exchangerate", rate);
            getModel().setValue("examt", bizAmtTrans);
            getView().showTipNotification(ResManager.loadKDString("当前选择授信额度单可占用额度为%s, 请重新选择。",
                    "CreditChooseAction_8", "tmc-creditm-formplugin", totalAvaAmt.setScale(currencyScale, RoundingMode.HALF_UP)));
            getPageCache().remove("KEY_REAL_BIZ_AMT");
            billList.clearSelection();
            getModel().deleteEntryData("entryentity");
            return FormActionResult.SUCCESS;
        }

        fill(creditLimit, rate);
        return FormActionResult.FAIL;
    }


    private void fill(DynamicObject creditLimit, BigDecimal rate) {
        //填充授信币种和折算汇率
        getModel().setValue("targetcurrency", creditLimit.getDynamicObject("currency").getPkValue());
        // Writing the rate without a change event keeps listeners from recomputing while fill sets
        // the remaining fields itself.
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), getModel(), new ParamMap().put("exchangerate", rate).getParams());
        //折算后授信占用金额
        int amtPrecision = CreditLimitHelper.getAmtPrecision(creditLimit.getDynamicObject("currency"));
        getModel().setValue("examt", bizAmt.multiply(rate).setScale(amtPrecision, RoundingMode.HALF_UP));

        //判断异币种
        boolean isCurrencyDiff = !creditLimit.getDynamicObject("currency").getPkValue().equals(useBean.getCurrencyId());
        // The rate is editable only when the credit currency differs from the bean's currency.
        getView().setEnable(isCurrencyDiff, "exchangerate");
        // 填充授信类别
        getModel().beginInit();
        getModel().deleteEntryData("entryentity");
        List<Map<String, Object>> dataList = CreditLimitHelper.autoFillCreditLimitType(creditLimit, useBean, rate, bizAmt);
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> o = dataList.get(i);
            getModel().insertEntryRow("entryentity", i);
            for (Map.Entry<String, Object> entry : o.entrySet()) {
                String key = entry.getKey();
                // These keys are skipped so that only entry fields are written to each row.
                if (key.equals("amount") || key.equals("creditratio") || key.equals("exchangerate")) {
                    continue;
                }
                getModel().setValue(entry.getKey(), entry.getValue(), i);
            }
        }
        getModel().endInit();
        // 刷新授信占用金额
        getView().updateView("entryentity");
    }

    private BigDecimal getRate(DynamicObject creditLimit) {
        // 获取是否手工维护汇率值
        boolean isManualRate = (boolean) getModel().getValue("ismanualrate");
        BigDecimal rate;
        if (isManualRate) {  // 是， 直接取手工维护的汇率值
            // The manually entered value is used as is; if it is blank, the caller's null branch
            // handles it.
            rate = (BigDecimal) getModel().getValue("exchangerate");
        } else {
            // 否, 根据主资料上的报价类型取汇率表中的值（获取不到不填）
            DynamicObject bizCurrency = (DynamicObject) getModel().getValue("curencybiz");
            DynamicObject currency = creditLimit.getDynamicObject("currency");
            // The lookup uses the limit's quote type, business currency to credit currency, the
            // bean's org and today's date. It may return null when no rate is maintained.
            rate = RateHelper.getMdTate(creditLimit.getDynamicObject("forexquote"),
                    bizCurrency, currency, useBean.getOrgId(), DateUtils.getCurrentDate());
        }
        return rate;
    }

}
