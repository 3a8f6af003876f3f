/*
 * Shows the audited credit-usage records (cfm_credituse) of one credit limit, whose id arrives in
 * the form's custom parameter "id". The header is filled from that limit, and the list is filtered
 * to it; for a framework limit the filter also takes in the limits the framework covers. Releasing
 * or removing a usage goes through a fixed order of calls: clickRelease checks the focused row and
 * asks for confirmation, then confirmCallBack runs releaseCreditAmount on Yes. That method returns
 * the amount in a new transaction, and on success it refreshes the list and the header. Clicking
 * the source bill number opens the business bill behind a usage row.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.CreditFrameworkRerunHelper;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.ReturnCreditLimitInfo;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 授信额度占用情况表单插件
 */
public class CreditLimitUsePlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Used both as the confirm callback id and as the mode flag that clickRelease uses to tell a
     * release from a remove.
     */
    private static final String CONFIRM_TBRELEASE = "CONFIRM_TBRELEASE";

    /**
     * Callback id for remove. A remove also clears the credit-limit field on the business bill
     * before returning the amount.
     */
    private static final String CONFIRM_TBREMOVE = "CONFIRM_TBREMOVE";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 初始化数据
        this.initDefaultVal();
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册监听
        this.addItemClickListeners("toolbarap");
        BillList billlistap = this.getView().getControl("billlistap");
        billlistap.addHyperClickListener(this);
        // The filter is applied here so that the list's first load is already limited to this
        // credit limit.
        this.setFilter();
    }

    /**
     * 列表超链接单击事件
     * @param event
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();

        if ("sourcebillno".equals(fieldName)) {
            //页签列表
            BillList billList = (BillList) event.getSource();
            if (billList == null || billList.getCurrentSelectedRowInfo() == null){
                return;
            }
            ListSelectedRow selectRow = billList.getCurrentSelectedRowInfo();
            Object creditUseId = selectRow.getPrimaryKeyValue();
            // The usage row holds the id and entity type of the business bill that occupies the
            // credit, so the row itself is never the form that gets opened.
            DynamicObject creditUseBill = QueryServiceHelper.queryOne("cfm_credituse", "sourcebillid,sourcetype", new QFilter[]{new QFilter("id", "=", creditUseId)});
            if(EmptyUtil.isEmpty(creditUseBill)){
                return;
            }
            long billId = creditUseBill.getLong("sourcebillid");
            String billType = creditUseBill.getString("sourcetype");
            // For a usage letter, the usage row stores the letter's bindid rather than its id, so
            // the letter is looked up by bindid; if none is found, the stored id is used
            // unchanged.
            if("cfm_use_credit".equals(billType)){
                creditUseBill = QueryServiceHelper.queryOne("cfm_use_credit", "id",
                        new QFilter[]{new QFilter("bindid", "=", String.valueOf(billId))});
                billId = EmptyUtil.isNoEmpty(creditUseBill) ? creditUseBill.getLong("id") : billId;
            }else if ("cfm_loanbill".equals(billType) || "cfm_loancontractbill".equals(billType)){
                // Loan bills open in the form matching their loan type. For example,
                // cfm_loancontractbill with loantype "ec" maps first to cfm_loancontract_bl_l and
                // then to cfm_loancontract_ic_l.
                creditUseBill = QueryServiceHelper.queryOne(billType, "loantype", new QFilter[]{new QFilter("id", "=", billId)});
                billType = "cfm_loanbill".equals(billType) ? "cfm_loanbill_b_l" : "cfm_loancontract_bl_l";
                if(EmptyUtil.isNoEmpty(creditUseBill) && ("entrust".equals(creditUseBill.getString("loantype")) || "ec".equals(creditUseBill.getString("loantype")))){
                    billType = "cfm_loanbill_b_l".equals(billType) ? "cfm_loanbill_e_l" : "cfm_loancontract_ic_l";
                }
            }
            // The resolved bill opens read-only in a new main tab.
            BillShowParameter parameter = new BillShowParameter();
            parameter.setPkId(billId);
            parameter.setFormId(billType);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(parameter);
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case "refresh":
                // Refresh re-reads the header and filter from the custom parameters before
                // reloading the list, so the amounts on the limit are current.
                this.initDefaultVal();
                this.refreshBillList();
                break;
            case "tbrelease":
                this.clickRelease(CONFIRM_TBRELEASE);
                break;
            case "tbremove":
                this.clickRelease(CONFIRM_TBREMOVE);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Only Yes acts. The selected id is read again from the focused row at callback time, not
        // carried over from clickRelease.
        if (MessageBoxResult.Yes.equals(evt.getResult())) {
            switch (callBackId) {
                case CONFIRM_TBRELEASE:
                    this.releaseCreditAmount(this.getSelectId(), false);
                    break;
                case CONFIRM_TBREMOVE:
                    this.releaseCreditAmount(this.getSelectId(), true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Checks run in this order before any confirmation: the row must be audited, the limit must
     * not be fixed, and the source must not be a usage letter. An empty realamt blocks only a
     * release; a remove may go ahead with it.
     */
    private void clickRelease(String closeBackKey) {
        Object focusRowPkId = this.getSelectId();
        if (EmptyUtil.isEmpty(focusRowPkId)) {
            return;
        }
        DynamicObject creditUse = TmcDataServiceHelper.loadSingle(focusRowPkId, "cfm_credituse", "creditlimit,sourcetype,sourcebillentryid,realamt,billstatus,sourcename,sourcebillno");
        if (!BillStatusEnum.AUDIT.getValue().equals(creditUse.getString("billstatus"))) {
            this.getView().showTipNotification(CreditmFormResourceEnum.CreditLimitUsePlugin_0.loadKDString());
            return;
        }
        // 若当前授信额度拆分项为固定额度，则不可释放
        if (CreditPropEnum.FIX.getValue().equals(creditUse.getDynamicObject("creditlimit").getString("creditprop"))) {
            this.getView().showTipNotification(CreditmFormResourceEnum.CreditLimitUsePlugin_6.loadKDString());
            return;
        }
        // 若占用业务为使用函，则不可释放
        if ("cfm_use_credit".equals(creditUse.getString("sourcetype"))) {
            this.getView().showTipNotification(CreditmFormResourceEnum.CreditLimitUsePlugin_7.loadKDString());
            return;
        }
        if (CONFIRM_TBRELEASE.equals(closeBackKey) && EmptyUtil.isEmpty(creditUse.getBigDecimal("realamt"))) {
            this.getView().showTipNotification(CreditmFormResourceEnum.CreditLimitUsePlugin_1.loadKDString(creditUse.getString("sourcename"), creditUse.getString("sourcebillno")));
            return;
        }
        String billNo = creditUse.getString("sourcebillno");
        // The confirm text depends on the mode, and the callback id is the same key, so
        // confirmCallBack knows which action was confirmed.
        this.getView().showConfirm(CONFIRM_TBRELEASE.equals(closeBackKey) ? CreditmFormResourceEnum.CreditLimitUsePlugin_2.loadKDString(billNo)
                        : CreditmFormResourceEnum.CreditLimitUsePlugin_8.loadKDString(billNo)
                , MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(closeBackKey, this));

    }

    private void releaseCreditAmount(Object creditUsePkId, boolean isRemove) {
        if (EmptyUtil.isEmpty(creditUsePkId)) {
            return;
        }
        DynamicObject creditUse = TmcDataServiceHelper.loadSingle(creditUsePkId, "cfm_credituse",
                "creditlimit,sourcetype,sourcebillentryid,sourcebillid,amount,realamt,billstatus,sourcename,sourcebillno");
        // Both the return bill id and the business bill id are the usage row's own id; the source
        // bill id and type identify the business bill.
        ReturnCreditLimitInfo param = new ReturnCreditLimitInfo();
        param.setId(creditUse.getLong("sourcebillid"));
        param.setEntityName(creditUse.getString("sourcetype"));
        param.setPreEntityName(creditUse.getDynamicObjectType().getName());
        param.setReturnBillId(creditUse.getLong("id"));
        param.setBizBillId(creditUse.getLong("id"));
        param.setReturnTime(new Date());
        param.setReturnAmt(creditUse.getBigDecimal("realamt"));
        // An occupied amount of zero marks this as a pre-occupation. For example, amount 0 with
        // realamt 500 returns 500 as pre-occupied credit.
        param.setPreOccupy(creditUse.getBigDecimal("amount").compareTo(BigDecimal.ZERO) == 0);
        // When the entry id differs from the bill id, the usage belongs to one entry line, so the
        // amount to return is keyed by that entry id.
        if(creditUse.getLong("sourcebillid") != creditUse.getLong("sourcebillentryid")){
            Map<Long, BigDecimal> entryReturnAmtMap = new HashMap<>(8);
            entryReturnAmtMap.put(creditUse.getLong("sourcebillentryid"), creditUse.getBigDecimal("realamt"));
            param.setEntryReturnAmtMap(entryReturnAmtMap);
        }
        param.setLast(true);
        ReturnCreditLimitInfo returnInfo = null;
        String errorMsg = CreditmFormResourceEnum.CreditLimitUsePlugin_5.loadKDString();
        // The bill-field clear and the credit return share a new transaction. An exception or an
        // unsuccessful return marks it for rollback, so a failed return also undoes the cleared
        // business bill field.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 移除时清空业务单据上的授信额度字段
                if (isRemove) {
                    // A non-empty message means the business bill could not be cleared, so the
                    // credit return is never called.
                    String res = this.updateBizCreditProp(creditUse);
                    if (EmptyUtil.isNoEmpty(res)) {
                        this.getView().showTipNotification(res);
                        return;
                    }
                }
                // With a zero real amount there is nothing to return, so the success message is
                // shown without calling the credit service.
                if (BigDecimal.ZERO.compareTo(creditUse.getBigDecimal("realamt")) != 0) {
                    returnInfo = CreditLimitServiceHelper.returnCreditLimit(param);
                    if (!returnInfo.isSuccess()) {
                        tx.markRollback();
                    }
                } else {
                    this.getView().showSuccessNotification(CreditmFormResourceEnum.CreditLimitUsePlugin_9.loadKDString());
                    return;
                }
            } catch (Exception ex) {
                tx.markRollback();
                errorMsg = ExceptionUtils.getExceptionStackTraceMessage(ex);
            }
        }
        // returnInfo stays null after an exception, and then the stack-trace message, or the
        // default message 5, is shown.
        if (returnInfo != null) {
            if (returnInfo.isSuccess()) {
                // On success the filter is reapplied and the list reloaded, and the header is
                // refilled from the limit the form shows, so the used and available amounts
                // reflect the return.
                this.setFilter();
                BillList useList = getControl("billlistap");
                useList.refresh();
                this.getView().showSuccessNotification(isRemove ? CreditmFormResourceEnum.CreditLimitUsePlugin_9.loadKDString() : CreditmFormResourceEnum.CreditLimitUsePlugin_4.loadKDString());
                this.fillCreditLimitData(this.getView().getFormShowParameter().getCustomParams().get("id"));
                return;
            }
            errorMsg = returnInfo.getMessage();
        }
        this.getView().showTipNotification(errorMsg);
    }

    /**
     * Returns null when the field was cleared and saved, or when the business bill no longer
     * exists. Otherwise it returns a message, and the caller shows it and stops.
     */
    private String updateBizCreditProp(DynamicObject creditUse){
        String entityName = creditUse.getString("sourcetype");
        Long billId = creditUse.getLong("sourcebillid");
        Long entryId = creditUse.getLong("sourcebillentryid");
        // The usage config for the source type names, in creditprop, the field that holds the
        // credit limit on the business bill; without a config there is nothing to clear.
        DynamicObject config = UseCreditHelper.getUseConfigFromType(entityName);
        if(EmptyUtil.isEmpty(config)){
            return CreditmFormResourceEnum.CreditLimitUsePlugin_10.loadKDString(creditUse.getString("sourcename"));
        }
        Set<String> selFields = new HashSet<>();
        selFields.add(config.getString("creditprop"));
        // Loan bills load loantype with both the header and the syndicate-entry limit fields,
        // because which field gets cleared depends on loantype.
        if("cfm_loancontractbill".equals(entityName)){
            selFields.add("loantype");
            selFields.add("creditlimit");
            selFields.add("banksyndicate_entry.e_creditlimit");
        }
        if("cfm_loanbill".equals(entityName)){
            selFields.add("loantype");
            selFields.add("creditlimit");
            selFields.add("banksyndicate_entry.e_bankcreditlimit");
        }

        DynamicObject[] bizBillArr = TmcDataServiceHelper.load(entityName, selFields.stream().collect(Collectors.joining(",")), new QFilter[]{new QFilter("id", "=", billId)});
        if(EmptyUtil.isEmpty(bizBillArr)){
            return null;
        }
        DynamicObject bizBill = bizBillArr[0];
        String entryField = "";
        String limitField = config.getString("creditprop");
        if("cfm_loancontractbill".equals(entityName) || "cfm_loanbill".equals(entityName)){

            // Syndicated ("sl") loans hold the limit on each banksyndicate_entry row; all other
            // loan types use the header field creditlimit, which overrides the configured field.
            if("sl".equals(bizBill.getString("loantype"))){
                entryField = "banksyndicate_entry";
                limitField = "cfm_loancontractbill".equals(entityName) ? "e_creditlimit" : "e_bankcreditlimit";
            }else{
                limitField = "creditlimit";
            }

        }
        // For bonds, the configured creditprop is a path through the entry. Stripping the entry
        // name and the dots leaves the field name inside the entry; for example, creditentry "x"
        // with creditprop "x.f" gives "f".
        if("cfm_loanbill_bond".equals(entityName)){
            entryField = config.getString("creditentry");
            limitField = limitField.replace(entryField, "").replace(".", "");
        }

        // Only the entry row whose id equals the usage's source entry id is cleared. If no row
        // matches, nothing is changed, but the bill is still saved.
        if(EmptyUtil.isNoEmpty(entryField)){
            DynamicObjectCollection banksyndicateEntrys = bizBill.getDynamicObjectCollection(entryField);
            for (DynamicObject banksyndicateEntry : banksyndicateEntrys) {
                if(entryId == banksyndicateEntry.getLong("id")){
                    if(EmptyUtil.isEmpty(banksyndicateEntry.get(limitField))){
                        return CreditmFormResourceEnum.CreditLimitUsePlugin_11.loadKDString(creditUse.getString("sourcebillno"));
                    }
                    banksyndicateEntry.set(limitField, null);
                    break;
                }
            }
        }else{
            // An already-empty field gives message 11, so the same usage cannot be removed twice.
            if(EmptyUtil.isEmpty(bizBill.get(limitField))){
                return CreditmFormResourceEnum.CreditLimitUsePlugin_11.loadKDString(creditUse.getString("sourcebillno"));
            }
            bizBill.set(limitField, null);
        }

        // The save runs inside the caller's transaction and rolls back with it if the credit
        // return throws.
        SaveServiceHelper.save(new DynamicObject[] {bizBill});
        return null;
    }

    /**
     * 初始化参数数据
     */
    private void initDefaultVal() {
        // The "isrelease" parameter controls the release button. A missing value becomes the
        // string "null", which parses as false and hides the button.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object creditLimitId = customParams.get("id");
        this.getView().setVisible(Boolean.valueOf(String.valueOf(customParams.get("isrelease"))), new String[]{"tbrelease"});
        this.fillCreditLimitData(creditLimitId);
        this.setFilter();
    }

    /*
     * 设置过滤
     */
    private void setFilter() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object creditLimitId = customParams.get("id");
        Object isFrameWork =customParams.get("isframework");
        Set<Long> creditLimitIds = new HashSet<>();
        // The "id" parameter must parse as a long; a missing id makes this throw.
        creditLimitIds.add(Long.parseLong(String.valueOf(creditLimitId)));
        // Any non-empty "isframework" parameter switches to framework mode.
        if (EmptyUtil.isNoEmpty(isFrameWork)) {
            Long frameWorkId = Long.valueOf(String.valueOf(creditLimitId));
            // 获取框架授信下包含的其他授信
            DynamicObjectCollection frameWorks = QueryServiceHelper.query("cfm_creditlimit",
                    "id,number,banktype,bank,currency,totalamt,sourcebillids.fbasedataid sourcebillids",
                    new QFilter[]{new QFilter("id", "=", frameWorkId)});
            // Querying the multi-valued sourcebillids field returns one row per value, so this set
            // collects every source bill id of the framework.
            Set<Long> srcBillIds = frameWorks.stream().map(o -> o.getLong("sourcebillids")).collect(Collectors.toSet());
            Set<Long> allLimitIds = CreditFrameworkRerunHelper.getMergeSrcbillIds(Collections.singletonList(frameWorkId).stream().collect(Collectors.toSet()), srcBillIds);
            // The ids of the limits the framework covers are added to the limit's own id, so the
            // list shows usage on all of them.
            creditLimitIds.addAll(CreditFrameworkHelper.getFrameWorkUse(allLimitIds, new HashSet<>(), true));
        }

        BillList useList = this.getControl("billlistap");
        // Only audited usage rows on the collected limits are listed.
        useList.setFilter(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("creditlimit", "in", creditLimitIds)));
    }


    /**
     * 授信额度信息带入
     * @param creditLimitId
     */
    private void fillCreditLimitData(Object creditLimitId) {

        DynamicObject creditLimit = TmcDataServiceHelper.loadSingle(creditLimitId, "cfm_creditlimit");
        boolean isFrameWork = creditLimit.getBoolean("isframework");
        // A framework limit hides the used, pre-occupied and available amounts, and the method
        // returns before setting them.
        getView().setVisible(!isFrameWork, new String[]{"useamt", "preamt", "avaramt"});

        this.getModel().setValue("billno", creditLimit.getString("number")); // 编号
        this.getModel().setValue("banktype", creditLimit.getString("banktype")); // 业务银行类型
        // Bank and currency are dereferenced without a null check, so the limit must have both.
        this.getModel().setValue("bank", creditLimit.getDynamicObject("bank").getPkValue()); // 银行
        this.getModel().setValue("currency", creditLimit.getDynamicObject("currency").getPkValue()); // 币种
        this.getModel().setValue("totalamt", creditLimit.getString("totalamt")); // 总额度
        if (isFrameWork){
            return;
        }
        this.getModel().setValue("useamt", creditLimit.getBigDecimal("useamt")); // 已使用额度
        this.getModel().setValue("preamt", creditLimit.getBigDecimal("preuseamt")); // 预占用额度
        this.getModel().setValue("avaramt", creditLimit.getString("avaramt")); // 可用额度
        // The forex quote is optional, and the field is cleared when it is absent.
        DynamicObject forexQuote = creditLimit.getDynamicObject("forexquote");
        this.getModel().setValue("forexquote", forexQuote == null ? null : forexQuote.getPkValue()); // 外币汇率
    }


    /**
     * 获取所选行id
     *
     * @return Object
     */
    private Object getSelectId() {
        BillList billSel = this.getControl("billlistap");
        Object focusRowPkId = billSel.getFocusRowPkId();
        // Shows the tip itself when no row is focused, so callers only need to return on null.
        if (EmptyUtil.isEmpty(focusRowPkId)) {
            this.getView().showTipNotification(CreditmFormResourceEnum.CreditLimitUsePlugin_3.loadKDString());
            return null;
        }
        return focusRowPkId;
    }

    /**
     * 刷新列表数据
     */
    private void refreshBillList() {
        BillList useList = this.getControl("billlistap");
        useList.refreshData();
    }
}
