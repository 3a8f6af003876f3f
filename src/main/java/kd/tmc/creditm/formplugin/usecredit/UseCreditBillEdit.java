/*
 * Drives the edit form of a credit-use bill, which either locks credit on a contract or limit
 * (change type LOCK) or releases credit that an earlier bill locked (change type RELEASE). Opening
 * a form in release mode pre-fills it from the source bill. Binding a lock bill recomputes the
 * locked amount from existing credit-use records and builds the business-bill-type options from
 * the enabled use configurations. Field edits cascade through propertyChanged: picking a business
 * bill through a list F7 copies its fields by a config-driven property map, and picking a contract
 * recalculates amounts and may write back the stored credit-use record. All instances share the
 * static useConfigMap, which is keyed by entity number and loaded lazily.
 */
package kd.tmc.creditm.formplugin.usecredit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.common.enums.UseCreditOperateTypeEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.creditm.formplugin.usecredit.helper.UseCreditBatchHeper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 占用额度单据编辑页
 */
public class UseCreditBillEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener{

    /**
     * 关闭回调KEY
     */
    private static final String CLOSE_CALLBACK_KEY = "closeCallbackKey";
    /**
     * 占用额度配置MAP
     */
    private static Map<String, DynamicObject> useConfigMap = new ConcurrentHashMap<>();

    /**
     * Makes this plugin the before-F7 listener for contractno and finorginfo, so
     * beforeFieldPostBack and beforeF7Select can filter or cancel those lookups. businesscode gets
     * a click listener instead of an F7, because click() opens the business bill list by hand.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit conEdit = this.getView().getControl("contractno");
        conEdit.addBeforeF7SelectListener(this);
        BasedataEdit finEdit = this.getView().getControl("finorginfo");
        finEdit.addBeforeF7SelectListener(this);
        this.addClickListeners("businesscode");
    }

    /**
     * Pre-fills only when the form was opened in release mode. A plain new bill keeps its defaults
     * until afterNewPage runs.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initReleaseValue();
    }

    /**
     * Lock bills refresh lockamount and creditcurrency from stored credit-use records and rebuild
     * the bill type options. Release bills only relabel the amount caption. lockByBillType runs in
     * both cases so field enabling matches the stored bizbilltype.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 设置预计可用金额
        Object changeType = this.getModel().getValue("changetype");
        if (UseCreditChangeTypeEnum.LOCK.getValue().equals(changeType)) {
            // loadConfigMap must run before getBizTypeCombos, which reads useConfigMap and leaves
            // the combo untouched while the map is empty.
            this.setCreditAmt();
            this.loadConfigMap();
            // 初始化业务单据类型
            this.getBizTypeCombos();
        } else {
            // 设置占用金额标签文字为释放金额
            FieldEdit creditAmount = this.getView().getControl("creditamount");
            // Release bills reuse the creditamount field to show the released amount, so only its
            // caption changes.
            creditAmount.setCaption(new LocaleString(CreditmFormResourceEnum.UseCreditBillEdit_0.loadKDString()));
        }
        // 根据业务单据类型锁定字段
        this.lockByBillType();
    }

    /**
     * The bar_new toolbar item sets the defaults for a new lock bill through afterNewPage, after
     * the base class has handled the click.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (Objects.equals(itemKey, "bar_new")) {
            this.afterNewPage();
        }
    }

    /**
     * businesscode is opened as a plain click rather than an F7 because the target list form
     * depends on the chosen bizbilltype.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        switch (source.getKey()) {
            case "businesscode":
                // F7选择业务单号
                this.showBizBillList();
                break;
        }
    }
    /**
     * Changing amount, currency, credit type, org or date makes a chosen contract stale, so
     * clearVal drops it on lock bills. A new financial institution also re-resolves which entry of
     * the bound bill is used. A new bank type rebuilds the type options and falls back to "other",
     * which getBizTypeCombos always appends.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "creditamount":
            case "currency":
            case "credittype":
            case "org":
            case "bizdate":
                this.clearVal();
                break;
            case "finorginfo":
                this.clearVal();
                this.setEntryIdFromFinorg();
                break;
            case "banktype":
                // 更新业务单据类型
                this.getBizTypeCombos();
                // The previous bill type may not exist for the new bank type, so it is reset to
                // "other", which is always offered.
                this.getModel().setValue("bizbilltype", "other");
                break;
            case "businesscode":
                // 业务单号
                this.businessCodeProp();
                break;
            case "bizbilltype":
                // 业务单据类型
                this.bizBillTypeChange();
                // The old business code belongs to the previous bill type. Clearing it reaches
                // businessCodeProp, which for any type other than "other" resets the fields once
                // more.
                this.getModel().setValue("businesscode", "");
                break;
            case "businessamount":
                // 业务金额
                this.businessAmount();
                break;
            case "contractno":
                // 授信合同/额度
                this.contractnoProp();
                break;
        }
    }

    /**
     * Unless the type is "other", a business code may only come from the list F7. A typed
     * non-empty value is cancelled and the field is redrawn with its old value; an empty value
     * passes, so the field can still be cleared.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch (key) {
            case "businesscode":
                if (EmptyUtil.isNoEmpty(e.getValue()) && !"other".equals(this.getModel().getValue("bizbilltype"))) {
                    e.setCancel(true);
                    this.getView().updateView("businesscode");
                    this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_3.loadKDString());
                }
                break;
        }
    }

    /**
     * Routes each F7 to its own filter builder; other keys open without extra filtering.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "contractno":
                this.creditConF7(evt);
                break;
            case "finorginfo":
                this.bankF7(evt);
                break;
        }
    }

    /**
     * Two callback ids come back here: "showBizBillList" from showBizBillList, and
     * CLOSE_CALLBACK_KEY from the contract F7 set up in creditConF7.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case "showBizBillList":
                this.bizBusinessCodeCloseBack(evt);
                break;
            case CLOSE_CALLBACK_KEY:
                this.creditNocloseBack(evt);
                break;
        }
    }

    /**
     * After any successful operation other than refresh or delete, the form invokes refresh to
     * reload the stored values. Refresh is excluded so it cannot trigger itself again, and delete
     * because no record is left to reload. A failed operation changes nothing.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!args.getOperateKey().equals("refresh")){
            if (!args.getOperationResult().isSuccess()) {
                return;
            }
            if (!"delete".equals(args.getOperateKey())) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 初始化释放数据
     */
    public void initReleaseValue(){
        // Needs the custom params operateType and useCreditId; useCreditId must be a Long because
        // it is cast directly.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object operType = customParams.get("operateType");
        if(UseCreditOperateTypeEnum.RELEASE.getValue().equals(operType)){
            // The source lock bill provides every field copied below, so the release stays tied to
            // the same bindid, org, creditor and credit type.
            DynamicObject creBill = UseCreditHelper.loadSingleUseCreditById((Long)customParams.get("useCreditId"));
            IDataModel model = this.getView().getModel();
            model.setValue("bindid", creBill.get("bindid"));
            // rootid records the source lock bill's primary key.
            model.setValue("rootid", creBill.getPkValue());
            model.setValue("org", creBill.get("org"));
            model.setValue("banktype", creBill.getString("banktype"));
            model.setValue("finorginfo", creBill.getDynamicObject("finorginfo"));
            model.setValue("credittype", creBill.getDynamicObject("credittype"));
            model.setValue("changetype", UseCreditChangeTypeEnum.RELEASE.getValue());
            // The releasable amount is what the source bill still holds, for example a
            // businessamount of 1000 with 300 already released gives 700.
            BigDecimal creditAmt = creBill.getBigDecimal("businessamount").subtract(creBill.getBigDecimal("amountreleased"));
            model.setValue("releaseamount", creditAmt);
            model.setValue("creditproduct", creBill.get("creditproduct"));
            model.setValue("bizbilltype", creBill.get("bizbilltype"));
            model.setValue("businesscode", creBill.get("businesscode"));
            model.setValue("startdate", creBill.get("startdate"));
            model.setValue("expiredate", creBill.get("expiredate"));
            model.setValue("currency", creBill.getDynamicObject("currency"));
            model.setValue("businessamount", creBill.get("businessamount"));
            model.setValue("remark", creBill.get("remark"));
            model.setValue("description", creBill.get("description"));
            // Every release bill gets a fresh random uniquecode, even when it comes from the same
            // source bill as an earlier release.
            model.setValue("uniquecode", UUID.randomUUID().toString());

            DynamicObject creditLimit = creBill.getDynamicObject("contractno");
            // 如果是保证金合作,则取对应的实际授信额度
            DynamicObject realCreditLimit = CreditLimitHelper.getRealCreditLimit(creditLimit);
            model.setValue("contractno", realCreditLimit);
            // Fetches the credit-use records tied to the source bill's bindid; only the realamt,
            // currency and creditlimit columns are needed to match the real limit.
            DynamicObjectCollection creditUses = CreditLimitHelper.queryCreditUses(Long.parseLong(creBill.getString("bindid")), null, null, "realamt,currency,creditlimit");
            if (EmptyUtil.isNoEmpty(creditUses) && realCreditLimit != null) {
                // 找到对应的合同额度，设置对应得币种和金额
                DynamicObject creditUse = creditUses.stream().filter(o -> o.getLong("creditlimit") == realCreditLimit.getLong("id")).findFirst().orElse(null);
                // When no record belongs to the real limit, creditcurrency and creditamount stay
                // unset and the rest of the pre-fill stands.
                if(EmptyUtil.isEmpty(creditUse)) {
                    return;
                }
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "creditcurrency", creditUse.get("currency"));
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "creditamount", creditUse.get("realamt"));
            }
        }
    }

    /**
     * 设置可用金额
     */
    private void setCreditAmt() {
        // A new bill has no bindid yet, so one is drawn from the t_cfm_use_credit id generator and
        // nothing else can be looked up. Choosing a business bill later replaces it.
        Object bindId = this.getModel().getValue("bindid");
        if (EmptyUtil.isEmpty(bindId)) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "bindid", DB.genLongId("t_cfm_use_credit"));
            return;
        }
        DynamicObject contractNo = (DynamicObject) this.getModel().getValue("contractno");
        if (EmptyUtil.isEmpty(contractNo)) {
            return;
        }
        // 如果是保证金合作,则取对应的实际授信额度
        DynamicObject realCreditLimit = CreditLimitHelper.getRealCreditLimit(contractNo);
        // The value is cast straight to long, so bizentryid must hold a number. It narrows the
        // query only when non-empty and is otherwise passed as null.
        long bizEntryId = (long)this.getModel().getValue("bizentryid");
        DynamicObjectCollection creditUses = CreditLimitHelper.queryCreditUses(Long.parseLong(String.valueOf(bindId)), null, EmptyUtil.isNoEmpty(bizEntryId) ? Long.valueOf(bizEntryId) : null, "realamt,currency,creditlimit,billstatus");
        if (EmptyUtil.isNoEmpty(creditUses) && realCreditLimit != null) {
            String billStatus = (String)this.getModel().getValue("billstatus");
            // Any status other than an audited one is compared as the saved status. A bill that is
            // not audited therefore matches a record only while that record is still in saved
            // status.
            billStatus = BillStatusEnum.isAudit(billStatus) ? billStatus : BillStatusEnum.SAVE.getValue();
            // 找到对应的合同额度，设置对应得币种和金额
            DynamicObject creditUse = creditUses.stream().filter(o -> o.getLong("creditlimit") == realCreditLimit.getLong("id")).findFirst().orElse(null);
            // If no record belongs to this limit, or its status differs, nothing is locked yet:
            // the limit's own currency is shown and lockamount is zero.
            if(EmptyUtil.isEmpty(creditUse) || !billStatus.equals(creditUse.getString("billstatus"))) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "creditcurrency", realCreditLimit.get("currency"));
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "lockamount", BigDecimal.ZERO);
                return;
            }
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "creditcurrency", creditUse.get("currency"));
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "lockamount", creditUse.get("realamt"));
        }
    }

    /**
     * 业务单据类型改变
     */
    private void bizBillTypeChange() {
        // Clears everything that came from the previously selected business bill. The new bindid
        // unlinks the form from that bill, so credit-use lookups keyed on bindid start empty.
        this.lockByBillType();
        IDataModel model = this.getModel();
        model.setValue("finorginfo", null);
        model.setValue("credittype", null);
        model.setValue("creditproduct", "");
        model.setValue("startdate", null);
        model.setValue("expiredate", null);
        model.setValue("currency", null);
        model.setValue("businessamount", BigDecimal.ZERO);
        model.setValue("creditamount", BigDecimal.ZERO);
        model.setValue("contractno", null);
        model.setValue("bizentryid", 0);
        // The fresh id stands in as bindid until a business bill is picked;
        // bizBusinessCodeCloseBack then writes the bill's primary key here.
        model.setValue("bindid", DB.genLongId("t_cfm_use_credit"));
    }

    /**
     * 根据业务单据类型锁定字段
     */
    private void lockByBillType() {
        // The manual fields can be edited only for "other". For cfm_loanbill_bond and types ending
        // in "#sl", the bill carries several creditors, so finorginfo stays editable for choosing
        // one. bizbilltype must be non-null here, as endsWith is called on it.
        String bizBillType = (String) this.getModel().getValue("bizbilltype");
        this.getView().setEnable("other".equals(bizBillType), "finorginfo", "credittype", "creditproduct", "startdate", "expiredate", "currency", "businessamount");
        // 贷款借据-保证金贷款/银团贷款, 借款单
        if ("cfm_loanbill_bond".equals(bizBillType) || bizBillType.endsWith("#sl")) {
            this.getView().setEnable(true, "finorginfo");
        }
    }

    /**
     * F7选择业务单号
     */
    private void showBizBillList() {
        // Requires an org and a type other than "other". The list is filtered by the type's config
        // plus the org. cfm_creditlimit also filters by bank type and opens in the generic
        // bos_listf7 form. The callback id sends the chosen row to bizBusinessCodeCloseBack.
        String bizBilltype = (String)this.getModel().getValue("bizbilltype");
        if(EmptyUtil.isEmpty(this.getModel().getValue("org"))) {
            this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_2.loadKDString());
            return;
        }
        if("other".equals(bizBilltype)) {
            this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_1.loadKDString());
            return;
        }
        String formId = UseCreditBatchHeper.getFormId(bizBilltype);
        ListShowParameter showListForm = ShowFormHelper.createShowListForm(formId, false);
        QFilter filter = UseCreditHelper.getBizQfilter(this.getConfig(bizBilltype), (DynamicObject)this.getModel().getValue("org"));
        String bankType = (String) this.getModel().getValue("banktype");
        // 授信额度业务单据类型
        if("cfm_creditlimit".equals(bizBilltype)) {
            filter.and("banktype", "=", bankType);
            showListForm.setFormId("bos_listf7");
        }
        // 自定义条件(占用额度额外的附加条件)
        QFilter customQfilter = UseCreditBatchHeper.getCustomQfilter(bankType, bizBilltype);
        if(customQfilter != null) {
            // The helper's extra condition is ANDed in only when it returns one for this bank type
            // and bill type.
            filter.and(customQfilter);
        }
        showListForm.getListFilterParameter().getQFilters().add(filter);
        showListForm.setCloseCallBack(new CloseCallBack(this, "showBizBillList"));
        this.getView().showForm(showListForm);
    }

    /**
     * 授信合同/额度F7关闭回调
     * @param evt
     */
    private void creditNocloseBack(ClosedCallBackEvent evt) {
        // The F7 returns a CreditLimitF7ResBean as JSON text. Anything else, such as no return
        // data when the window is closed, is ignored. creditamount is written before contractno
        // because the creditamount case of propertyChanged runs clearVal, which would empty a
        // contractno and creditcurrency set earlier.
        Object returnData = evt.getReturnData();
        if(returnData instanceof String) {
            CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
            IDataModel model = this.getModel();
            Long creditLimitId = res.getCreditLimitId();
            // 授信额度单据
            DynamicObject creditLimitDynamicObject = this.getCreditLimitById(creditLimitId);
            model.setValue("creditamount", res.getRealBizAmt());
            model.setValue("contractno", creditLimitId);
            // Currency and lockamount are written after contractno, whose change handler sets its
            // own currency and copies creditamount into lockamount, so the F7's exchanged amount
            // is what remains.
            model.setValue("creditcurrency", creditLimitDynamicObject.get("currency"));
            model.setValue("lockamount", res.getExchangeAmt());
            this.calculateCreditAmount();
        }
    }

    /**
     * 业务单据号F7回调
     * @param evt
     */
    private void bizBusinessCodeCloseBack(ClosedCallBackEvent evt) {
        // Only the first selected row is used. Picking the bill that is already bound, where
        // bindid equals its id, changes nothing.
        ListSelectedRowCollection returnDatas = (ListSelectedRowCollection)evt.getReturnData();
        if (EmptyUtil.isNoEmpty(returnDatas)) {
            Object bizId = returnDatas.get(0).getPrimaryKeyValue();
            String bindId = (String) this.getModel().getValue("bindid");
            if (bindId != null && bindId.equals(String.valueOf(bizId))) {
                return;
            }
            // 根据业务单据类型获取配置
            DynamicObject config = this.getConfig((String) this.getModel().getValue("bizbilltype"));
            if(EmptyUtil.isEmpty(config)) {
                return;
            }
            // creditentry names the entry collection that holds one row per creditor. When it is
            // empty the bill has a single creditor on its header, handled in the else branch.
            String creditEntry = config.getString("creditentry");
            // 获取选取映射关系
            Map<String, String> selectProps = UseCreditHelper.getSelectProps(config);
            // 业务单据
            DynamicObject bizBill = UseCreditHelper.getBizBill(config, bizId);
            IDataModel model = this.getModel();
            // If this went through model.setValue, the businesscode case of propertyChanged would
            // call bizBillTypeChange and reset the fields and the bindid that are set next.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "businesscode", bizBill.get(selectProps.get("billnoprop")));
            // 设置BindId
            TmcViewInputHelper.setValWithoutDataChanged(model, "bindid", bizBill.getPkValue());
            model.setValue("currency", bizBill.get(selectProps.get("currencyprop")));
            String startProp = selectProps.get("startdateprop");
            if(EmptyUtil.isNoEmpty(startProp)) {
                model.setValue("startdate", bizBill.get(startProp));
            }
            String endProp = selectProps.get("enddateprop");
            if(EmptyUtil.isNoEmpty(endProp)) {
                model.setValue("expiredate", bizBill.get(endProp));
            }
            String creditorField = selectProps.get("creditot");
            if(EmptyUtil.isNoEmpty(creditEntry)) {
                DynamicObjectCollection entrys = bizBill.getDynamicObjectCollection(creditEntry);
                if(EmptyUtil.isEmpty(entrys)) {
                    return;
                }
                String bankType = (String) this.getModel().getValue("banktype");
                Map<String, String> creditorTypeMap = UseCreditBatchHeper.creditorTypeMap();
                // Collects the creditor-type keys that creditorTypeMap maps to the current bank
                // type; only cfm_loanbill_bond entries are checked against them.
                Set<String> creditTypes = creditorTypeMap.entrySet().stream().filter(o -> o.getValue().equals(bankType)).map(o -> o.getKey()).collect(Collectors.toSet());
                // 获取额度占用金额属性
                String creditProp = selectProps.get("creditprop").replace(creditEntry, "").replace(".", "");
                // Picks the first entry whose credit field is still empty, meaning no credit has
                // been taken for it yet. For cfm_loanbill_bond the entry's investor type must also
                // belong to the current bank type.
                DynamicObject entry = entrys.stream().filter(o -> EmptyUtil.isEmpty(o.get(creditProp))).findFirst().orElse(null);
                if ("cfm_loanbill_bond".equals(bizBill.getDynamicObjectType().getName()))
                    entry = entrys.stream().filter(o -> creditTypes.contains(o.getString("e_investortype")) && EmptyUtil.isEmpty(o.get(creditProp))).findFirst().orElse(null);
                // When every entry already holds credit, the method stops after the code, bindid,
                // currency and dates have been filled.
                if(EmptyUtil.isEmpty(entry)) {
                    return;
                }
                TmcViewInputHelper.setValWithoutDataChanged(model, "bizentryid", entry.getPkValue());

                // 获取各个分录占用金额
                Map<Long, BigDecimal> entryCreditAmount = UseCreditHelper.getEntryCreditAmount(config, bizBill);
                // The creditor path is reduced to an entry-level field in the same way as
                // creditProp.
                Object finOrg = entry != null ? entry.get(creditorField.replace(creditEntry, "").replace(".","")) : null;
                // 分录金融机构+金融机构枚举 兼容金融机构和金融机构枚举
                long finOrgId = 0L;
                // The creditor is either a base data object, whose id is used, or a raw long id. 0
                // is kept when the entry has no creditor.
                if (finOrg != null)
                    if (finOrg instanceof DynamicObject)
                        finOrgId = ((DynamicObject) finOrg).getLong("id");
                    else
                        finOrgId = (long) finOrg;
                // The creditor is written without going through model.setValue, whose finorginfo
                // case would clear the contract and re-resolve bizentryid.
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finorginfo", finOrgId);
                // Takes the amount mapped to this creditor id, or zero when there is no creditor
                // or no mapping. Through businessAmount the same value is then copied into
                // creditamount.
                model.setValue("businessamount", EmptyUtil.isNoEmpty(finOrgId) ? entryCreditAmount.getOrDefault(finOrgId, BigDecimal.ZERO) : BigDecimal.ZERO);
            } else {
                // 授信主体
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "finorginfo", bizBill.get(creditorField));
                // 授信额度
                model.setValue("businessamount", UseCreditHelper.getCreditAmount(config, bizBill));
            }
            // 获取授信品种
            String creditTypeProp = selectProps.get("credittype");
            // When the configured field is a base data type and credittype_P is set, that
            // sub-property becomes credittype and the object's name becomes creditproduct.
            // Otherwise the raw value is used as credittype.
            Object creditProduct = bizBill.get(creditTypeProp);
            if(EmptyUtil.isNoEmpty(creditProduct)) {
                String fieldType = selectProps.get("credittype_T");
                String fieldProp = selectProps.get("credittype_P");
                if(UseCreditBatchHeper.isDynamicObject(fieldType) && EmptyUtil.isNoEmpty(fieldProp)) {
                    model.setValue("credittype", ((DynamicObject)creditProduct).get(fieldProp));
                    model.setValue("creditproduct", ((DynamicObject)creditProduct).get("name"));
                } else {
                    model.setValue("credittype", creditProduct);
                }
            }
        }
    }

    /**
     * 根据金融机构类型获取业务单据类型
     */
    private void getBizTypeCombos() {
        // Keeps the configs whose banktypecoms text contains the current bank type, matched as a
        // substring, and sorts them by their order field. "other" is always added last. The combo
        // is left unchanged while no config is loaded.
        ComboEdit comTypes = this.getView().getControl("bizbilltype");
        List<ComboItem> comboItems = new ArrayList<>();
        if (useConfigMap.size() > 0) {
            List<Map.Entry<String, DynamicObject>> filterConfigs = useConfigMap.entrySet().stream().filter(o -> ((String)o.getValue().get("banktypecoms")).contains((String)this.getModel().getValue("banktype"))).collect(Collectors.toList());
            filterConfigs.sort(Comparator.comparing(o -> o.getValue().getInt("order")));
            for (Map.Entry<String, DynamicObject> config : filterConfigs) {
                ComboItem item = new ComboItem();
                item.setValue(config.getKey());
                item.setCaption(new LocaleString(config.getValue().getString("name")));
                comboItems.add(item);
            }
            comboItems.add(new ComboItem(new LocaleString(CreditmFormResourceEnum.UseCreditBatchEdit_0.loadKDString()), "other"));
            comTypes.setComboItems(comboItems);
        }
    }

    /**
     * 新增时处理默认数据
     */
    protected void afterNewPage() {
        // Defaults org to the user's current permitted org for this app, entity and permission
        // item. It then marks the bill as a lock and hides the fields that only make sense for a
        // release.
        DynamicObject currentPermOrg = TmcOrgDataHelper.getCurrentPermOrg("creditm", "cfm_use_credit_dynamic", "47156aff000000ac");
        this.getModel().setValue("org", currentPermOrg.getPkValue());
        this.getModel().setValue("changetype", UseCreditChangeTypeEnum.LOCK.getValue());
        this.getView().setVisible(false, "releaseamount", "amountreleased");
    }

    /**
     * 选择授信额度/合同F7处理
     */
    private void creditConF7(BeforeF7SelectEvent evt) {
        // checkRow returns a message when required row data is missing, and any message cancels
        // the F7. Bills of type cfm_creditlimit choose a framework agreement instead. Otherwise a
        // null use bean means no limit can be offered.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 校验行数据
        String errorMessage = UseCreditHelper.checkRow(this.getModel().getDataEntity());
        if (errorMessage.length() > 0){
            this.getView().showErrorNotification(errorMessage);
            evt.setCancel(true);
            return;
        }
        // 授信额度业务单据类型
        if("cfm_creditlimit".equals(dataEntity.getString("bizbilltype"))) {
            this.showCreditLimit(evt, dataEntity);
            return;
        }
        DynamicObject company = dataEntity.getDynamicObject("org");
        CreditLimitUseBean useBean = UseCreditBatchHeper.getCreditLimitUseBean(dataEntity, company.getLong("id"));
        if(useBean == null) {
            this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditDynamicPlugin_0.loadKDString());
            evt.setCancel(true);
            return;
        }
        FormShowParameter sp = evt.getFormShowParameter();
        // The use bean travels to the F7 under KEY_F7PARAM. The callback key makes the JSON result
        // come back to creditNocloseBack.
        sp.setCustomParam("KEY_F7PARAM", useBean);
        sp.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_KEY));
    }

    /**
     * 展示授信框架协议F7
     * @param evt
     */
    private void showCreditLimit(BeforeF7SelectEvent evt, DynamicObject dataEntity) {
        // 获取F7参数
        DynamicObject creditType = dataEntity.getDynamicObject("credittype");
        // org, credittype and currency must all be set, since getLong is called on each of them.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        String bankType = dataEntity.getString("banktype");
        DynamicObject bank = dataEntity.getDynamicObject("finorginfo");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        BigDecimal totalAmt = dataEntity.getBigDecimal("creditamount");
        // The framework filter combines org, creditor, bank type, credit type, currency and the
        // requested total, so only agreements matching them can be selected.
        QFilter frameFilter = CreditFrameworkHelper.getFrameLimitFilter(org.getLong("id"), bank, bankType, creditType, currency.getLong("id"), totalAmt);
        ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
        parameter.getListFilterParameter().getQFilters().add(frameFilter);
        parameter.setCaption(CreditmFormResourceEnum.UseCreditDynamicPlugin_2.loadKDString());// 设置选择窗口标题
        parameter.setFormId("bos_listf7");// 设置列表界面
        parameter.setCustomParam("isframework", true);// 用于标识，此时显示的“授信框架协议”
        parameter.getCustomParams().put("totalamt", totalAmt);// 用于判断框架协议的“总可用额度”是否足够占用
        parameter.getCustomParams().put("org", org.getLong("id"));// 用于显示框架协议的“剩余可用额度”
        parameter.getCustomParams().put("credittype", creditType.getLong("id"));// 用于显示框架协议的“剩余可用额度”
    }

    /**
     * 金融机构F7选择
     * 根据金融机构类型过滤金融机构
     */
    private void bankF7(BeforeF7SelectEvent evt) {
        // Without a bank type the institution list opens unfiltered. For any type other than
        // "other", a business code must be chosen first, because creditors may be restricted to
        // those on that bill.
        String bankType = (String)this.getModel().getValue("banktype");
        if (EmptyUtil.isEmpty(bankType))
            return;
        String bizBillType = (String)this.getModel().getValue("bizbilltype");
        String code = (String) this.getModel().getValue("businesscode");
        if (!"other".equals(bizBillType) && EmptyUtil.isEmpty(code)) {
            evt.setCancel(true);
            this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBillEdit_1.loadKDString());
            return;
        }
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();

        // Only enabled and audited institutions are listed.
        QFilter filter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()).and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));

        if (CreditFinTypeEnum.ORG.getValue().equals(bankType))
            showParameter.setCustomParam("orgFuncId", "08");

        // 借款单,贷款借据-保证金贷款或银团贷款
        if ("cfm_loanbill_bond".equals(bizBillType) || bizBillType.endsWith("#sl")) {
            String bindId = (String) this.getModel().getValue("bindid");
            DynamicObject config = this.getConfig((String) this.getModel().getValue("bizbilltype"));
            String creditProp = config.getString("creditprop");
            String creditorId = this.getCreditorField(config);
            QFilter bizQfilter = UseCreditHelper.getBizQfilter(config, (DynamicObject) this.getModel().getValue("org"));
            DynamicObjectCollection bills = QueryServiceHelper.query(config.getDynamicObject("biztype").getString("number"), creditProp + "," + creditorId, new QFilter[]{
                    new QFilter("id", "=", Long.parseLong(bindId)).and(bizQfilter)});
            Set<Long> creditorIds = bills.stream().map(o -> o.getLong(creditorId)).collect(Collectors.toSet());
            if(EmptyUtil.isNoEmpty(creditorIds)) {
                filter.and(new QFilter("id", "in", creditorIds));
            }
        }
        // Preselects the current institution so the list opens on it.
        DynamicObject finOrg = (DynamicObject) this.getModel().getValue("finorginfo");
        if (EmptyUtil.isNoEmpty(finOrg))
            showParameter.setSelectedRow(finOrg.getPkValue());

        showParameter.getListFilterParameter().getQFilters().add(filter);
    }

    /**
     * 根据授信额度id获取对应的授信额度对象
     * @param creditLimitId 授信合同/额度ID
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject getCreditLimitById(Long creditLimitId) {
        // Loads only id, currency and creditprop, which is all that creditNocloseBack reads.
        return BusinessDataServiceHelper.loadSingle(creditLimitId, "cfm_creditlimit", "id, currency.id, creditprop");
    }

    /**
     * 加载各业务单据类型的配置
     */
    private void loadConfigMap(){
        // The key is biztypenum when set, otherwise the number of the biztype base data. Later
        // configs with the same key overwrite earlier ones. This class only adds to the static
        // map, so entries stay for every instance.
        DynamicObject[] useConfigArrs = this.getConfigArrs();
        for(DynamicObject config : useConfigArrs){
            String entityName = config.getString("biztypenum");
            if(EmptyUtil.isEmpty(entityName)){
                entityName = config.getDynamicObject("biztype").getString("number");
            }
            useConfigMap.put(entityName, config);
        }
    }

    /**
     * 获取启用的占用额度配置
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private DynamicObject[] getConfigArrs() {
        // Ids of enabled configs are queried first and then loaded as full objects, so entry
        // collections such as entryentity are available.
        DynamicObjectCollection configs = QueryServiceHelper.query("creditm_useconfig", "id", new QFilter[]{
                new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
        return TmcDataServiceHelper.load(configs.parallelStream().map(o -> o.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("creditm_useconfig"));
    }

    /**
     * 根据业务单据类型获取配置
     * @param bizBilltype 业务单据类型
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private DynamicObject getConfig(String bizBilltype) {
        // Loads the map on first use. Returns null for "other" or any type without an enabled
        // config.
        if(useConfigMap.size() == 0) {
            loadConfigMap();
        }
        return useConfigMap.get(bizBilltype);
    }

    /**
     * 根据修改的字段清除对应的值
     */
    private void clearVal() {
        // Only lock bills are cleared. Clearing contractno reaches contractnoProp, which
        // recalculates amounts with no contract selected.
        Object changeType = this.getModel().getValue("changetype");
        if (UseCreditChangeTypeEnum.LOCK.getValue().equals(changeType)) {
            TmcViewInputHelper.clearValWithoutPropChgEvt(this.getView(), this.getModel(), "creditrate", "discreditamount");
            this.getModel().setValue("contractno", null);
            this.getModel().setValue("creditcurrency", null);
        }
    }

    /**
     * 获取授信单位属性
     * @param config 配置对象
     * @return java.lang.String
     */
    private String getCreditorField(DynamicObject config) {
        // Looks up the config entry whose field is "creditot" and returns its fieldname, the
        // creditor property path. Returns an empty string when no such entry exists.
        DynamicObjectCollection configEntrys = config.getDynamicObjectCollection("entryentity");
        DynamicObject configEntry = configEntrys.stream().filter(o -> "creditot".equals(o.getString("field"))).findFirst().orElse(null);
        return configEntry != null ? configEntry.getString("fieldname") : "";
    }

    /**
     * 统一授信额度贷款单位关联的分录ID
     */
    private void setEntryIdFromFinorg() {
        // Runs only for types with a credit entry. A cleared institution resets bizentryid to 0.
        // Otherwise the bound bill is queried for entries whose creditor is the chosen
        // institution, and the first row's entry id and amount are used. bindid must parse as a
        // long.
        String bizType = (String) this.getModel().getValue("bizbilltype");
        DynamicObject config = this.getConfig(bizType);
        if(EmptyUtil.isEmpty(config)) {
            return;
        }
        String creditEntry = config.getString("creditentry");
        // 无授信分录时不处理
        if (EmptyUtil.isEmpty(creditEntry))
            return;
        String bindId = (String) this.getModel().getValue("bindid");
        DynamicObject finOrg = (DynamicObject)this.getModel().getValue("finorginfo");
        if (EmptyUtil.isEmpty(finOrg)) {
            this.getModel().setValue("bizentryid", 0);
            return;
        }
        String amtProp = config.getString("amtprop");
        String creditorField = this.getCreditorField(config);
        String entityName = config.getDynamicObject("biztype").getString("number");
        DynamicObjectCollection bills = QueryServiceHelper.query(entityName, creditEntry + "," + amtProp,
                new QFilter[]{new QFilter("id", "=", Long.parseLong(bindId)).and(creditorField, "=", finOrg.getPkValue())});
        if (EmptyUtil.isNoEmpty(bills)) {
            DynamicObject bill = bills.get(0);
            this.getModel().setValue("bizentryid", bill.getLong(creditEntry));
            this.getModel().setValue("businessamount", bill.getBigDecimal(amtProp));
        }
    }

    /**
     * 业务金额
     */
    private void businessAmount() {
        // Mirrors businessamount into creditamount; that change then reaches clearVal through
        // propertyChanged.
        BigDecimal amount = (BigDecimal) this.getModel().getValue("businessamount");
        this.getModel().setValue("creditamount", amount);
    }

    /**
     * 业务单号改变清空字段
     */
    private void businessCodeProp() {
        // Under "other" the code is free text and nothing depends on it. For any other type, a
        // changed code invalidates every field copied from the old bill.
        if ("other".equals(this.getModel().getValue("bizbilltype"))) {
            return;
        }
        this.bizBillTypeChange();
    }

    /**
     * 授信额度改变,获取占用金额、占用币种
     */
    private void contractnoProp() {
        // A chosen contract supplies creditcurrency, and lockamount starts equal to creditamount.
        // The recalculation below also runs when the contract was cleared.
        Object creditLimit = this.getModel().getValue("contractno");
        if (EmptyUtil.isNoEmpty(creditLimit)) {
            this.getModel().setValue("creditcurrency", ((DynamicObject)creditLimit).getDynamicObject("currency"));
            this.getModel().setValue("lockamount", this.getModel().getValue("creditamount"));
        }
        this.calculateCreditAmount();
    }

    /**
     * 计算业务金额
     */
    private void calculateCreditAmount() {
        // Derives businessamount, creditamount and lockamount from the bound business bill. When a
        // stored credit-use record exists and its business amount differs, the record is updated
        // and saved directly.
        String billType = (String) this.getModel().getValue("bizbilltype");
        // 若为其他,无法通过业务单据计算总金额
        if ("other".equals(billType)) {
            return;
        }
        DynamicObject config = this.getConfig(billType);
        if(EmptyUtil.isEmpty(config)) {
            return;
        }
        // 部分占用额度的单据才需要重新计算金额
        if(EmptyUtil.isNoEmpty(config.getDynamicObject("biztype")) && UseCreditBatchHeper.isPartCreditBill(config.getDynamicObject("biztype").getString("id"))) {
            Long bizId = Long.parseLong((String) this.getModel().getValue("bindid"));
            // 选中的额度合同/框架协议，圈存勾选/框架协议都走全额占用
            DynamicObject newContractNo = (DynamicObject)this.getModel().getValue("contractno");
            // Without a contract, or with a ring-fenced (circle) contract, the full amount is
            // used; the negated flag is passed to getBillCreditAmount.
            boolean isCircle = EmptyUtil.isEmpty(newContractNo) || CreditPropEnum.isCircle(newContractNo.getString("creditprop"));
            DynamicObject bizBill = UseCreditHelper.getBizBill(config, bizId);
            DynamicObject finorg = (DynamicObject) this.getModel().getValue("finorginfo");
            String creditEntry = config.getString("creditentry");
            // With a credit entry, the selected institution id is passed. Otherwise bizentryid is
            // used, which may be null.
            Long entryId = EmptyUtil.isNoEmpty(creditEntry) ? (EmptyUtil.isNoEmpty(finorg) ? Long.valueOf(finorg.getLong("id")) : null) :
                    (Long) this.getModel().getValue("bizentryid");
            // 获取单据中实际占用合同/额度的金额
            BigDecimal bizBillAmount = UseCreditHelper.getBillCreditAmount(config, bizBill, entryId, !isCircle);
            // 需要更新，获取释放合同/额度的比例和一比一汇率
            String entityName = config.getDynamicObject("biztype").getString("number");
            boolean isPre = config.getBoolean("ispre");
            DynamicObject creditUseBill = CreditLimitHelper.getCreditUseBill(bizId, entityName, bizId);
            // Without a stored record, the ratio defaults to 100 and the rate to 1, so
            // creditamount equals the business amount.
            BigDecimal ratio = Constants.ONE_HUNDRED;
            BigDecimal rate = BigDecimal.ONE;
            if(EmptyUtil.isNoEmpty(creditUseBill)) {
                ratio = creditUseBill.getBigDecimal("creditratio");
                rate = creditUseBill.getBigDecimal("creditrate");
            }
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            // 通过业务单据实际占用的合同/额度金额 -> 业务金额
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "businessamount", bizBillAmount);
            // 授信额度 = 业务金额 * 占用比例， 保留小数点
            BigDecimal creditAmount = bizBillAmount.multiply(ratio).divide(Constants.ONE_HUNDRED, CreditLimitHelper.getAmtPrecision(currency), RoundingMode.HALF_UP);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "creditamount", creditAmount);
            // 占用金额
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "lockamount", creditAmount);
            // 更新占用额度单据
            if(creditUseBill == null || bizBillAmount.compareTo(creditUseBill.getBigDecimal("bizamount")) == 0) {
                return;
            }
            creditUseBill.set("bizamount", bizBillAmount);
            creditUseBill.set("bizcreditamount", creditAmount);
            // The real amount is the credit amount times the stored rate, for example 800 × 0.9 =
            // 720, rounded to the precision of the record's currency. ispre decides whether it
            // goes to preamount or amount.
            BigDecimal realAmount = creditAmount.multiply(rate).setScale(CreditLimitHelper.getAmtPrecision(creditUseBill.getDynamicObject("currency")), RoundingMode.HALF_UP);
            creditUseBill.set(isPre ? "preamount" : "amount", realAmount);
            creditUseBill.set("realamt", realAmount);
            // Saved straight to storage, outside the form's own save operation.
            SaveServiceHelper.update(creditUseBill);
        }
    }
}
