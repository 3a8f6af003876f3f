/*
 * Validates the credit selection form when the user confirms it, records the credit usage and
 * hands the chosen values back to the calling view. execute runs its checks in this order: a list
 * row and at least one entry row exist, each entry stays within its available amount, the entry
 * amounts add up to the converted amount, the actual amount is above zero and not above the bean's
 * maximum, and a credit limit is selected. Any failed check shows a tip and returns FAIL before
 * anything is written. Only once every check passes does createCreditUse send per-type details to
 * the service, after which the result bean is serialized to JSON, returned to the parent and the
 * view closed.
 */
package kd.tmc.creditm.formplugin.creditlimit.action.f7;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.creditm.business.service.creditlimit.CreditLimitService;
import kd.tmc.creditm.common.action.FormActionResult;
import kd.tmc.creditm.common.helper.RateHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ConfirmCreditAction extends CreditF7Action {

    private static final Log logger = LogFactory.getLog(ConfirmCreditAction.class);
    /**
     * Supplies the maximum amount and its currency for the over-limit check, and is passed to the
     * service as the usage context.
     */
    private CreditLimitUseBean useBean;

    private CreditLimitService service = new CreditLimitService();

    public ConfirmCreditAction(CreditLimitUseBean useBean) {
        this.useBean = useBean;
    }

    @Override
    protected FormActionResult execute() {
        DynamicObjectCollection entryList = getModel().getEntryEntity("entryentity");
        BillList billList = getView().getControl("billlistap");
        if (billList.getSelectedRows().size() == 0 || entryList.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择一行数据。", "ConfirmCreditAction_0", "tmc-creditm-formplugin"));
            return FormActionResult.FAIL;
        }
        // Sums et_useamt over all entries, e.g. 300 and 200 give 500. An empty collection would
        // give zero, but that case has already been rejected above.
        BigDecimal totalAmt = entryList.stream().map(o ->
                o.getBigDecimal("et_useamt")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        BigDecimal exAmt = (BigDecimal) getModel().getValue("examt");
        //校验类别是否超过
        for (DynamicObject entry : entryList) {
            DynamicObject currCreditType = entry.getDynamicObject("et_credittype");
            BigDecimal avaAmt = entry.getBigDecimal("et_avaamt");
            BigDecimal useAmt = entry.getBigDecimal("et_useamt");
            // Each credit type is checked on its own before the total, so a single-type overrun is
            // reported even when the total matches.
            if (useAmt.compareTo(avaAmt) > 0) {
                getView().showTipNotification(String.format(ResManager.loadKDString("授信类别[%s]占用金额大于可用金额, 请检查。",
                        "ConfirmCreditAction_1", "tmc-creditm-formplugin"), EmptyUtil.isNoEmpty(currCreditType) ? currCreditType.getString("name") : ""));
                return FormActionResult.FAIL;
            }
        }

        // compareTo ignores scale, so 500.0 and 500.00 count as equal here.
        if (exAmt.compareTo(totalAmt) != 0) {
            getView().showTipNotification(ResManager.loadKDString("占用金额总和与折授信币种金额不等, 请检查。"
                    , "ConfirmCreditAction_3", "tmc-creditm-formplugin"));
            return FormActionResult.FAIL;
        }
        //校验超额
        BigDecimal amt = (BigDecimal) getModel().getValue("amount");
        // The maximum is rounded half-up to the amtprecision of the bean's currency before
        // comparing and before showing it, e.g. 1000.005 with precision 2 becomes 1000.01, so an
        // amount of 1000.01 passes.
        BigDecimal maxAmt = useBean.getMaxAmt().setScale(RateHelper.getCurrency(useBean.getCurrencyId())
                .getInt("amtprecision"), RoundingMode.HALF_UP);
        if (amt.compareTo(maxAmt) > 0) {
            getView().showTipNotification(String.format(
                    ResManager.loadKDString("实际占用授信金额不能大于%s", "ConfirmCreditAction_4", "tmc-creditm-formplugin"), maxAmt));
            return FormActionResult.FAIL;
        }

        //占用金额为0
        if (BigDecimal.ZERO.compareTo(amt) >= 0) {
            getView().showTipNotification(ResManager.loadKDString("选择授信界面，“实际占用授信金额”不能等于0。",
                    "ConfirmCreditAction_7", "tmc-creditm-formplugin"));
            return FormActionResult.FAIL;
        }

        DynamicObject creditLimit = getCurrSelectCreditLimit();
        if (EmptyUtil.isEmpty(creditLimit)) {
            getView().showTipNotification(ResManager.loadKDString("请选择授信额度单。",
                    "ConfirmCreditAction_6", "tmc-creditm-formplugin"));
            return FormActionResult.FAIL;
        }

        // 创建授信占用单
        createCreditUse(creditLimit);

        CreditLimitF7ResBean returnDataBean = new CreditLimitF7ResBean();
        returnDataBean.setCreditLimitId((Long) creditLimit.getPkValue());
        returnDataBean.setTransScale((BigDecimal) getModel().getValue("exchangerate"));
        returnDataBean.setRealBizAmt(amt);
        returnDataBean.setCreditRatio((BigDecimal) getModel().getValue("creditratio"));
        returnDataBean.setExchangeAmt((BigDecimal) getModel().getValue("examt"));
        DynamicObject tarCurrency = (DynamicObject) getModel().getValue("targetcurrency");
        // The target currency id is only set when a currency is chosen; otherwise it is left unset
        // on the bean.
        Optional.ofNullable(tarCurrency).ifPresent(ccy -> {
            returnDataBean.setTargetCurrencyId(ccy.getLong("id"));
        });
        getView().returnDataToParent(SerializationUtils.toJsonString(returnDataBean));
        getView().close();
        return FormActionResult.SUCCESS;
    }

    private void createCreditUse(DynamicObject creditLimit) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The mere presence of the key skips recording, whatever its value.
        if (customParams.containsKey("notCredituse")) {
            logger.info("notCredituse exist");
            return;
        }
        DynamicObjectCollection chooseEntry = getModel().getEntryEntity("entryentity");
        // 汇率
        Object rate = getModel().getValue("exchangerate");
        Object creditRatio = getModel().getValue("creditratio");
        Object amount = getModel().getValue("amount");
        // Only entries with a positive use amount become detail maps. Each map repeats the
        // header's rate, ratio and amount, plus the bean's unrounded maximum as bizamount. A
        // missing credit type is recorded as 0L.
        List<Map<String, Object>> useDetailList = chooseEntry.stream()
                .filter(o -> o.getBigDecimal("et_useamt").compareTo(BigDecimal.ZERO) > 0)
                .map(o -> {
                    Map<String, Object> useDetail = new HashMap<>();
                    DynamicObject creditType = o.getDynamicObject("et_credittype");
                    useDetail.put("et_credittype", creditType != null ? creditType.getPkValue() : 0L);
                    useDetail.put("et_ctrltype", o.get("et_ctrltype"));
                    useDetail.put("et_useamt", o.get("et_useamt"));
                    useDetail.put("exchangerate", rate);
                    useDetail.put("creditratio", creditRatio);
                    useDetail.put("amount", amount);
                    useDetail.put("bizamount", useBean.getMaxAmt());
                    return useDetail;
                })
                .collect(Collectors.toList());
        service.useCreditLimit(useBean, creditLimit, useDetailList);
    }
}
