/*
 * Runs a batch credit-occupation form: every row of the "usecreditdetails" entry records one use
 * of credit, with a funding type (banktype), a business bill type (bizbilltype), a business bill
 * and a credit contract. Bill type choices come from enabled "creditm_useconfig" records. These
 * are kept in a static map keyed by bill type and split into three static maps by the funding
 * types each config allows, and bill type changes are checked against those maps. Clicking
 * businesscode opens a filtered bill list, and its callback copies the bill's credit data into one
 * or more rows. The contract F7 is prepared in beforeF7Select, and its callback recalculates the
 * credit amount, which can also rewrite and save an existing credit-use bill.
 */
package kd.tmc.creditm.formplugin.usecredit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.creditm.common.enums.CreditPropEnum;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.creditm.formplugin.usecredit.helper.UseCreditBatchHeper;
import kd.tmc.creditm.formplugin.usecredit.helper.UseCreditBean;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.CreditLimitF7ResBean;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 授信占用批量编辑界面
 */
public class UseCreditBatchEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {

    /**
     * Static, so every form instance in the process shares it. Keys are each config's biztypenum,
     * or its biztype number when that is empty. loadConfigMap fills it lazily, and this class
     * never clears it.
     */
    private static Map<String, DynamicObject> useConfigMap = new ConcurrentHashMap<>();

    /**
     * Maps each bill type key to its config name, one map per funding type. getBizTypeComItems
     * fills them from each config's banktypecoms text, and beforeFieldPostBack uses them to accept
     * or cancel a bizbilltype choice.
     */
    private static Map<String, String> bankBizType = new ConcurrentHashMap<>();
    private static Map<String, String> orgBizType = new ConcurrentHashMap<>();
    private static Map<String, String> partBizType = new ConcurrentHashMap<>();
    /**
     * Action id that contractChange sets on the contract F7; closedCallBack uses it to route the
     * result to contractCallBack.
     */
    private static final String CLOSE_CALLBACK_KEY = "closeCallbackKey";
    private static final String BIZ_AMOUNTMAP = "bizamountmap";

    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // businesscode opens a list on click instead of accepting typed input, so it needs a click
        // listener. The contract field needs the F7 listener so contractChange can cancel or
        // parametrise its lookup.
        this.addClickListeners("businesscode");
        BasedataEdit contractNofieldEdit = this.getView().getControl("contractno");
        contractNofieldEdit.addBeforeF7SelectListener(this);
        // The contract tile opens the same lookup, so it needs the same listener.
        BasedataEdit contractNotileEdit = this.getView().getControl("contractnotile");
        contractNotileEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        // The config map must be filled first, because getBizTypeComItems builds no combo items
        // while useConfigMap is empty.
        loadConfigMap();
        getBizTypeComItems();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Only these three properties are handled. A change of bill type, or a cleared
        // businesscode, resets the current row. A change of banktype sets the row to "other",
        // which fires this handler again for bizbilltype.
        switch (propName) {
            case "banktype":
                bankTypeChange();
                break;
            case "businesscode":
                businessCodeChange();
                break;
            case "bizbilltype":
                bizTypeChange();
                break;
        }
    }

    /**
     * 单据类型变化时，清空
     */
    private void bizTypeChange() {
        //占用信息分录的行索引
        int idx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
        //清空数据
        Map<String, Object> valMap = new HashMap<>();
        // setValWithoutDataChanged writes these values without firing further property changes.
        // bindid gets a newly generated id, so the row no longer refers to the previous business
        // bill.
        valMap.put("businesscode", "");
        valMap.put("finorginfo", null);
        valMap.put("credittype", null);
        valMap.put("creditproduct", "");
        valMap.put("remark", "");
        valMap.put("startdate", "");
        valMap.put("expiredate", "");
        valMap.put("currency", null);
        valMap.put("businessamount", 0);
        valMap.put("creditamount", 0);
        valMap.put("contractno", null);
        valMap.put("creditcurrency", null);
        valMap.put("creditrate", 0);
        valMap.put("discreditamount", 0);
        valMap.put("bindid", DB.genLongId("t_cfm_use_credit"));
        valMap.put("bizentryid", 0);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), valMap);
        // expiredate is made mandatory when the current row is "other" and optional for any
        // business bill type.
        lockEntry("other".equals(this.getModel().getValue("bizbilltype", idx)));
    }

    /**
     * 单据编号变化
     */
    private void businessCodeChange(){
        int idx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
        String businessCode = (String) this.getModel().getValue("businesscode", idx);
        String billType = (String)this.getModel().getValue("bizbilltype", idx);
        // Only a cleared code on a business-bill row resets the row. On an "other" row the code is
        // free text, so clearing it keeps the other fields.
        if (!"other".equals(billType) && EmptyUtil.isEmpty(businessCode)) {
            bizTypeChange();
        }
    }

    /**
     * 资金方式变化
     */
    private void bankTypeChange() {
        int idx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
        // Setting "other" fires propertyChanged, and through it bizTypeChange, which nulls the
        // currency when the bill type actually changes. That is why the base currency is written
        // after this call.
        this.getModel().setValue("bizbilltype", "other", idx);
        DynamicObject fundOrg = (DynamicObject) this.getModel().getValue("companydy");
        // Without a funding organisation there is no base currency, and the currency stays empty.
        DynamicObject standardCurrency = fundOrg == null ? null : TmcBusinessBaseHelper.getCasBaseCurrency((Long) fundOrg.getPkValue());
        this.getModel().setValue("currency", standardCurrency, idx);
        // The code is cleared last. On an "other" row businessCodeChange then does nothing, so the
        // currency just set is kept.
        this.getModel().setValue("businesscode", "", idx);
    }

    /**
     * F7展开前过滤
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Both contract field keys go through the same preparation.
        String key = ((Control) event.getSource()).getKey();
        switch (key) {
            case "contractno":
            case "contractnotile":
                contractChange(event);
                break;
            default:
                break;
        }
    }

    /**
     * 字段值更新前
     * @param e
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        switch (key) {
            //单据编号
            case "businesscode":
                int idx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
                // On a business-bill row the code may only come from the bill list. Typed input is
                // cancelled, the field is blanked and refreshed, and a tip is shown. "other" rows
                // accept any text.
                if (EmptyUtil.isNoEmpty(e.getValue()) && !"other".equals((this.getModel().getValue("bizbilltype", idx)))) {
                    e.setCancel(true);
                    this.getModel().setValue("businesscode", "", idx);
                    this.getView().updateView("businesscode", idx);
                    this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_3.loadKDString());
                }
                break;
            // 单据类型
            case "bizbilltype":
                int index = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
                String bankType = (String) this.getModel().getValue("banktype", index);
                // 选择为其它类型或额度占用单
                if ("other".equals(e.getValue()) || "cfm_creditlimit".equals(e.getValue())) {
                    return;
                }
                DynamicObject config = getConfig((String) e.getValue());
                // The maps are rebuilt if any of them is empty. getBizTypeComItems also replaces
                // the combo items.
                if (orgBizType.size() == 0 || bankBizType.size() == 0 || partBizType.size() == 0) {
                    getBizTypeComItems();
                }
                // entityName only feeds the tip text; a bill type without a config gives an empty
                // name.
                String entityName = config != null ? config.getString("name") : "";
                // For example, with banktype equal to the ORG value and a bill type missing from
                // orgBizType, the change is cancelled. The row is then refreshed to its old value
                // and tip 4 names the bill type.
                if (CreditFinTypeEnum.ORG.getValue().equals(bankType)) {
                    if (!orgBizType.containsKey(e.getValue())) {
                        e.setCancel(true);
                        this.getView().updateView("bizbilltype", index);
                        this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_4.loadKDString(entityName));
                        return;
                    }
                } else if (CreditFinTypeEnum.FINORG.getValue().equals(bankType)) {
                    if (!bankBizType.containsKey(e.getValue())) {
                        e.setCancel(true);
                        this.getView().updateView("bizbilltype", index);
                        this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_5.loadKDString(entityName));
                    }
                }
                if (CreditFinTypeEnum.BIZPARTNER.getValue().equals(bankType)) {
                    if (!partBizType.containsKey(e.getValue())) {
                        e.setCancel(true);
                        this.getView().updateView("bizbilltype", index);
                        this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_6.loadKDString(entityName));
                    }
                }
                break;
        }
    }

    /**
     * 界面关闭回调
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // "showBizBillList" comes back from the business bill list, and CLOSE_CALLBACK_KEY from
        // the contract F7.
        switch (evt.getActionId()) {
            //单据编号
            case "showBizBillList":
                businessCodeCallBack(evt);
                break;
            //合同变化
            case CLOSE_CALLBACK_KEY:
                contractCallBack(evt);
                break;
            default:
                break;
        }
    }

    private void contractCallBack(ClosedCallBackEvent evt){
        Object returnData = evt.getReturnData();
        // The contract F7 returns a JSON string. Any other return value, such as none on cancel,
        // leaves the row unchanged.
        if (returnData instanceof String) {
            CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String)returnData, CreditLimitF7ResBean.class);
            IDataModel model = this.getModel();
            int rowIndex = model.getEntryCurrentRowIndex("usecreditdetails");
            Long creditLimitId = res.getCreditLimitId();
            // The real business amount and the transfer scale are stored in the page cache as
            // strings under the keys creditamount and creditrate.
            this.getPageCache().put("creditamount", String.valueOf(res.getRealBizAmt()));
            this.getPageCache().put("creditrate", String.valueOf(res.getTransScale()));
            // The contract is set with normal events and the F7 amount without them, and
            // calculateCreditAmount then recalculates from the business bill. On "other" rows that
            // method returns at once, so the F7 amount stays.
            model.setValue("contractno", creditLimitId, rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "creditamount", res.getRealBizAmt(), rowIndex);
            calculateCreditAmount();
        }
    }

    /**
     * 选择业务单据后回填分录
     */
    private void businessCodeCallBack(ClosedCallBackEvent evt) {
        // Only the first returned row's primary key is used as the business bill id.
        ListSelectedRowCollection returnDatas = (ListSelectedRowCollection) evt.getReturnData();
        if (EmptyUtil.isNoEmpty(returnDatas)) {
            int currIdx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
            Object bizId = returnDatas.get(0).getPrimaryKeyValue();
            DynamicObject config = getConfig((String) this.getModel().getValue("bizbilltype"));
            if (EmptyUtil.isEmpty(config)) {
                return;
            }
            IDataModel model = this.getModel();
            String bankType = (String) model.getValue("banktype", currIdx);
            // Entry ids already used on any row are collected so the same bill entry is not added
            // twice. Beans without an entry id are always kept.
            DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("usecreditdetails");
            //已选的授信分录id
            Set<Long> bizEntryIds = entryEntitys.parallelStream()
                    .filter(o -> EmptyUtil.isNoEmpty(o.getLong("bizentryid")))
                    .map(o -> o.getLong("bizentryid")).collect(Collectors.toSet());
            List<UseCreditBean> useCreditBeans = UseCreditBatchHeper.getUseCreditBeans(config,
                    Long.parseLong(String.valueOf(bizId)));
            useCreditBeans = useCreditBeans.stream()
                    .filter(o -> EmptyUtil.isEmpty(o.getBizEntryId()) || !bizEntryIds.contains(o.getBizEntryId()))
                    .collect(Collectors.toList());
            // The first matching bean fills the current row, and each later one appends a new row.
            // For example, three beans with funding types empty, equal and different fill the
            // current row, add one row, and skip the third.
            boolean isNeedNewRow = false;
            for (int i = 0; i < useCreditBeans.size(); i++) {
                UseCreditBean bean = useCreditBeans.get(i);
                //资金方式为空或与当前行一致才回填
                if (!EmptyUtil.isNoEmpty(bean.getBankType()) || bean.getBankType().equals(bankType)) {
                    if (isNeedNewRow) {
                        currIdx = model.createNewEntryRow("usecreditdetails");
                    }
                    if (EmptyUtil.isNoEmpty(bean.getBankType())) {
                        // Type and code are written without property-change events, so
                        // bankTypeChange and bizTypeChange do not clear the row while it is being
                        // filled. The other fields use plain setValue.
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "banktype", bean.getBankType(), currIdx);
                    }
                    if (EmptyUtil.isNoEmpty(bean.getBizBillType())) {
                        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "bizbilltype", bean.getBizBillType(), currIdx);
                    }
                    TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), model, "businesscode", bean.getBusinessCode(), currIdx);
                    model.setValue("bindid", bean.getBindId(), currIdx);
                    model.setValue("currency", Long.valueOf(bean.getCurrencyId()), currIdx);
                    model.setValue("businessamount", bean.getBusinessAmount(), currIdx);
                    model.setValue("startdate", bean.getStartDate(), currIdx);
                    model.setValue("expiredate", bean.getExpireDate(), currIdx);
                    model.setValue("finorginfo", Long.valueOf(bean.getFinorgInfoId()), currIdx);
                    model.setValue("credittype", Long.valueOf(bean.getCreditTypeId()), currIdx);
                    model.setValue("creditproduct", bean.getCreditProduct(), currIdx);
                    model.setValue("bizentryid", Long.valueOf(bean.getBizEntryId()), currIdx);
                    // Refreshes the filled row so each appended row shows its values.
                    this.getView().updateView("usecreditdetails", currIdx);
                    isNeedNewRow = true;
                }
            }
        }
    }

    /**
     * 合同变化
     */
    private void contractChange(BeforeF7SelectEvent evt){
        // The credit lookup needs the header funding organisation, so the F7 is cancelled without
        // it.
        if (EmptyUtil.isEmpty(this.getModel().getValue("companydy"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择资金组织。", "UseCreditDynamicPlugin_0", "tmc-creditm-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        //行索引
        int rowIdx = evt.getRow();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("usecreditdetails");
        DynamicObject entry = entryEntity.get(rowIdx);
        // The code expects a string from checkRow, empty when the row is complete. Any message
        // cancels the lookup.
        String errorMessage = UseCreditHelper.checkRow(entry);
        if (errorMessage.length() > 0) {
            this.getView().showErrorNotification(errorMessage);
            evt.setCancel(true);
            return;
        }
        //额度占用单
        if ("cfm_creditlimit".equals(entry.getString("bizbilltype"))) {
            // Credit-limit bill rows get a list of framework limits instead of the contract F7
            // parameters.
            showCreditLimit(evt, entry);
            return;
        }
        // Every business bill type except "other" needs a use config, or the lookup is cancelled.
        // "other" rows go straight to building the F7 parameter.
        if (!"other".equals(entry.getString("bizbilltype"))) {
            DynamicObject useConfig = UseCreditHelper.getUseConfig(entry.getString("bizbilltype"));
            if (EmptyUtil.isEmpty(useConfig)) {
                evt.setCancel(true);
                this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditDynamicPlugin_0.loadKDString());
                return;
            }
        }
        DynamicObject org = (DynamicObject)this.getModel().getValue("companydy");
        // The bean built from the row and the organisation id is passed as KEY_F7PARAM. The chosen
        // contract comes back through contractCallBack.
        CreditLimitUseBean creditLimitUseBean = UseCreditBatchHeper.getCreditLimitUseBean(entry,org.getLong("id") );
        FormShowParameter sp = evt.getFormShowParameter();
        sp.setCustomParam("KEY_F7PARAM", creditLimitUseBean);
        sp.setCloseCallBack(new CloseCallBack(this, CLOSE_CALLBACK_KEY));
    }

    /**
     * 展示额度f7
     */
    private void showCreditLimit(BeforeF7SelectEvent evt, DynamicObject dataEntity) {
        // credittype, currency and the header organisation are dereferenced directly.
        // contractChange has already run checkRow on this row before calling this method.
        DynamicObject creditType = dataEntity.getDynamicObject("credittype");
        DynamicObject org = (DynamicObject)this.getModel().getValue("companydy");
        String bankType = dataEntity.getString("banktype");
        DynamicObject bank = dataEntity.getDynamicObject("finorginfo");
        DynamicObject currency = dataEntity.getDynamicObject("currency");
        BigDecimal totalAmt = dataEntity.getBigDecimal("creditamount");
        // Limits only framework limits matching the organisation, bank, funding type, credit type,
        // currency and the row's credit amount.
        QFilter frameFilter = CreditFrameworkHelper.getFrameLimitFilter(org.getLong("id"), bank, bankType, creditType, currency.getLong("id"), totalAmt);
        ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
        parameter.getListFilterParameter().getQFilters().add(frameFilter);
        parameter.setCaption(CreditmFormResourceEnum.UseCreditDynamicPlugin_2.loadKDString());
        // Switches the lookup to the generic list F7. The custom params isframework, totalamt, org
        // and credittype are passed to that form.
        parameter.setFormId("bos_listf7");
        parameter.setCustomParam("isframework",true);
        parameter.getCustomParams().put("totalamt",totalAmt);
        parameter.getCustomParams().put("org",org.getLong("id"));
        parameter.getCustomParams().put("credittype",creditType.getLong("id"));
    }

    /**
     * 基础资料编辑单击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            //单据编号
            case "businesscode":
                // Only businesscode has a click action; other controls fall through.
                showBizBillList();
                break;
            default:
                break;
        }
    }

    /**
     * 获取占用单据类型
     */
    private void getBizTypeComItems() {
        ComboEdit comTypes = this.getView().getControl("bizbilltype");
        List<ComboItem> comboItems = new ArrayList<>();
        //key 为单据类型编码，val为授信配置
        if (useConfigMap.size() > 0) {
            List<Map.Entry<String, DynamicObject>> filterConfigs = useConfigMap.entrySet()
                    .stream().collect(Collectors.toList());
            //根据order进行排序
            filterConfigs.sort(Comparator.comparing(o -> o.getValue().getInt("order")));
            for (Map.Entry<String, DynamicObject> config : filterConfigs) {
                if (EmptyUtil.isEmpty(config.getValue())) {
                    continue;
                }
                ComboItem item = new ComboItem();
                item.setValue(config.getKey());
                item.setCaption(new LocaleString(config.getValue().getString("name")));
                comboItems.add(item);
                // banktypecoms is matched with contains, so one config can list several funding
                // types in one string and lands in each matching map. Entries are only ever added
                // here.
                String bankTypeComs = config.getValue().getString("banktypecoms");
                if (bankTypeComs.contains(CreditFinTypeEnum.ORG.getValue())) {
                    orgBizType.put(config.getKey(), config.getValue().getString("name"));
                }
                if (bankTypeComs.contains(CreditFinTypeEnum.FINORG.getValue())) {
                    bankBizType.put(config.getKey(), config.getValue().getString("name"));
                }
                if (bankTypeComs.contains(CreditFinTypeEnum.BIZPARTNER.getValue())) {
                    partBizType.put(config.getKey(), config.getValue().getString("name"));
                }
            }
            // "other" is always appended after the sorted config types.
            comboItems.add(new ComboItem(new LocaleString(CreditmFormResourceEnum.UseCreditBatchEdit_0.loadKDString()), "other"));
            comTypes.setComboItems(comboItems);
            // A current row without a bill type starts at "other"; a chosen bill type is kept.
            if (EmptyUtil.isEmpty(this.getModel().getValue("bizbilltype"))) {
                this.getModel().setValue("bizbilltype", "other");
            }
        }
    }

    /**
     * 获取当前占用信息分录的 占用单据类型
     * @return
     */
    private String getBizType(){
        int idx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
        // String.valueOf turns a null value into the text "null", so callers never receive null.
        return String.valueOf(this.getModel().getValue("bizbilltype", idx));
    }

    /**
     * 展示业务单据类型
     */
    private void showBizBillList() {
        String bizBilltype = getBizType();
        //非空
        if(EmptyUtil.isEmpty( this.getModel().getValue("companydy"))) {
            this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_2.loadKDString());
            return;
        }
        //其它类型，单据编号不能录入
        if ("other".equals(bizBilltype)) {
            this.getView().showTipNotification(CreditmFormResourceEnum.UseCreditBatchEdit_1.loadKDString());
            return;
        }

        // The list form comes from the bill type. Its filter starts with the config and
        // organisation filter, and further conditions are then added to it.
        String formId = UseCreditBatchHeper.getFormId(bizBilltype);
        ListShowParameter showListForm = ShowFormHelper.createShowListForm(formId, false);
        //主体过滤
        QFilter bizFilter = this.getBizFilter(bizBilltype);
        String bankType = (String)this.getModel().getValue("banktype", this.getModel().getEntryCurrentRowIndex("usecreditdetails"));
        //如果是额度占用单
        if ("cfm_creditlimit".equals(bizBilltype)) {
            //根据资金方式过滤额度
            bizFilter.and("banktype", "=", bankType);
        }
        //已选的单据id需要过滤
        QFilter selectedBillFilter = getSelectedBillFilter();
        if (selectedBillFilter != null) {
            bizFilter.and(selectedBillFilter);
        }
        //获取自定义过滤器
        QFilter customQfilter = UseCreditBatchHeper.getCustomQfilter(bankType, bizBilltype);
        if (customQfilter != null) {
            bizFilter.and(customQfilter);
        }
        showListForm.getListFilterParameter().getQFilters().add(bizFilter);
        // This action id is the one closedCallBack routes to businessCodeCallBack.
        showListForm.setCloseCallBack(new CloseCallBack(this, "showBizBillList"));
        //额度占用单使用列表f7
        if ("cfm_creditlimit".equals(bizBilltype)) {
            // Credit-limit bills are shown in the generic list F7, with the filters already set.
            showListForm.setFormId("bos_listf7");
        }
        this.getView().showForm(showListForm);
    }

    /**
     * 已使用的单据
     * @return
     */
    private QFilter getSelectedBillFilter(){
        // When the type's config names a credit entry, getEntryBizFilter excludes by entry id and
        // whole-bill exclusion is skipped. Otherwise this method excludes by bindid among
        // same-type rows that have a code.
        int curIdx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
        String bizType = (String) this.getModel().getValue("bizbilltype", curIdx);
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity("usecreditdetails");
        QFilter entryBizFilter = getEntryBizFilter(entryEntitys, bizType, curIdx);
        if (entryBizFilter != null) {
            return entryBizFilter;
        }
        Set<Long> bizIds = entryEntitys.parallelStream()
                .filter(o -> bizType.equals(o.getString("bizbilltype")) && EmptyUtil.isNoEmpty(o.getString("businesscode")) && EmptyUtil.isNoEmpty(o.getLong("bindid")))
                .map(o -> o.getLong("bindid")).collect(Collectors.toSet());
        // bindid is read as a String here. Removing the current row's own id keeps its bill
        // listed: rows with bindid 11 and 12, current 12, give id not in {11}.
        Long currId = Long.valueOf((String)this.getModel().getValue("bindid", curIdx));
        if (EmptyUtil.isNoEmpty(currId)) {
            //移除掉当前选
            bizIds.remove(currId);
        }
        if (EmptyUtil.isNoEmpty(bizIds)) {
            return new QFilter("id", "not in", bizIds);
        }
        // Null when nothing needs excluding; the caller then adds no filter.
        return null;
    }

    /**
     * 已使用的单据分录
     * @return
     */
    private QFilter getEntryBizFilter(DynamicObjectCollection entryEntitys, String bizType, int curIdx) {
        // Returns null when the type is empty, is "other", has no config or has no credit entry,
        // so getSelectedBillFilter falls back to bill ids.
        if (EmptyUtil.isEmpty(bizType) || "other".equals(bizType)) return null;
        //获取配置
        DynamicObject config = getConfig(bizType);
        if (EmptyUtil.isEmpty(config)) {
            return null;
        }
        String creditEntry = config.getString("creditentry");
        if (EmptyUtil.isEmpty(creditEntry)) {
            return null;
        }
        //单据上的授信分录id
        Set<Long> bizEntryIds = entryEntitys.parallelStream()
                .filter(o -> bizType.equals(o.getString("bizbilltype")) && EmptyUtil.isNoEmpty(o.getLong("bizentryid")))
                .map(o -> o.getLong("bizentryid")).collect(Collectors.toSet());
        // The current row's entry id is dropped so its own entry stays selectable. Entries {5, 7}
        // with current 7 give creditentry not in {5}.
        long currEntryId = (Long)this.getModel().getValue("bizentryid", curIdx);
        if (EmptyUtil.isNoEmpty(currEntryId)) {
            //移除掉当前选
            bizEntryIds.remove(currEntryId);
        }
        if (EmptyUtil.isNoEmpty(bizEntryIds)) {
            return new QFilter(creditEntry, "not in", bizEntryIds);
        }
        return null;
    }

    /**
     * 过滤单据列表
     * 根据配置和组织过滤
     * @param bizBilltype
     * @return
     */
    private QFilter getBizFilter(String bizBilltype) {
        //获取配置
        DynamicObject config = getConfig(bizBilltype);
        // Uses the config for this type and the header funding organisation. showBizBillList adds
        // its further conditions to the returned filter.
        return UseCreditHelper.getBizQfilter(config, (DynamicObject)this.getModel().getValue("companydy"));
    }

    /**
     * 从缓存获取所有配置
     * @return
     */
    private List<DynamicObject> getConfigArrs() {
        // Only enabled configs are read, through the TMC data cache.
        Map<Object, DynamicObject> configMap = TmcDataServiceHelper.loadFromCache("creditm_useconfig", new QFilter[]{new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue())});
        return configMap.values().stream().collect(Collectors.toList());
    }

    /**
     * 获取缓存的单个配置
     * @return
     */
    private DynamicObject getConfig(String bizBilltype) {
        // The map loads on first use. Once it is non-empty, this class never reloads it, so
        // configs enabled later are not seen.
        if (useConfigMap.size() == 0 ) {
            loadConfigMap();
        }
        return useConfigMap.get(bizBilltype);
    }

    private void loadConfigMap() {
        List<DynamicObject> useConfigArrs = getConfigArrs();
        for (DynamicObject config : useConfigArrs) {
            // The key must match the combo values: biztypenum, else the number of the biztype base
            // data. A repeated key overwrites the earlier config.
            String entityName = config.getString("biztypenum");
            if (EmptyUtil.isEmpty(entityName)) {
                entityName = config.getDynamicObject("biztype").getString("number");
            }
            useConfigMap.put(entityName, config);
        }
    }

    /**
     * 设置到期日是否必录
     * @param isLock true 必录 ；false 非必录
     */
    private void lockEntry(boolean isLock) {
        TmcViewInputHelper.registerMustInput(this.getView(), isLock, new String[]{"expiredate"});
    }

    /**
     * 计算占用金额
     */
    private void calculateCreditAmount() {
        // Called only from contractCallBack, for the current row.
        int rowIndex = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
        String billType = (String) this.getModel().getValue("bizbilltype", rowIndex) ;
        // "other" rows have no business bill to calculate from.
        if ("other".equals(billType)) return;
        // String.valueOf lets bindid be parsed whether the model holds it as text or as a number.
        Long bizId = Long.parseLong(String.valueOf(this.getModel().getValue("bindid", rowIndex)));
        //合同上的授信属性
        DynamicObject newContractNo = (DynamicObject) this.getModel().getValue("contractno", rowIndex);
        //获取配置
        DynamicObject config = getConfig(billType);
        // Recalculation only happens for configs whose biztype is a partial-credit bill. Other
        // configs leave the amounts as they are.
        if (EmptyUtil.isEmpty(config)) return;
        //有单据类型且为部分占用单据
        if (EmptyUtil.isNoEmpty(config.getDynamicObject("biztype")) &&
                UseCreditBatchHeper.isPartCreditBill(config.getDynamicObject("biztype").getString("id"))) {
            //未选合同或合同为循环授信
            boolean isCircle = EmptyUtil.isEmpty(newContractNo) || CreditPropEnum.isCircle(newContractNo.getString("creditprop"));
            //获取业务单据
            DynamicObject bizBill = UseCreditHelper.getBizBill(config, bizId);
            DynamicObject finorg = (DynamicObject)this.getModel().getValue("finorginfo", rowIndex);
            //授信分录标识
            String creditEntry = config.getString("creditentry");
            // With a credit entry configured, the finance organisation's id is passed as the entry
            // id, or null when there is none. Without one, bizentryid is read without a row index.
            Long entryId = EmptyUtil.isNoEmpty(creditEntry) ? (EmptyUtil.isNoEmpty(finorg) ? (Long)finorg.getLong("id") : null) : (Long) this.getModel().getValue("bizentryid");
            // The last argument is true only when a contract is chosen and its credit property is
            // not circular.
            BigDecimal bizBillAmount = UseCreditHelper.getBillCreditAmount(config, bizBill, entryId, !isCircle);
            String entityName = config.getDynamicObject("biztype").getString("number");
            boolean isPre = config.getBoolean("ispre");
            //原单
            DynamicObject creditUseBill = CreditLimitHelper.getCreditUseBill(bizId, entityName, (Long) this.getModel().getValue("bizentryid"));
            // Without an existing credit-use bill, ratio 100 and rate 1 make the credit amount
            // equal the business amount.
            BigDecimal ratio = Constants.ONE_HUNDRED;
            BigDecimal rate = BigDecimal.ONE;
            if (EmptyUtil.isNoEmpty(creditUseBill)) {
                ratio = creditUseBill.getBigDecimal("creditratio");
                rate = creditUseBill.getBigDecimal("creditrate");
            }
            DynamicObject currency = (DynamicObject)this.getModel().getValue("currency", rowIndex);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "businessamount", bizBillAmount, rowIndex);
            // For example, a business amount of 1000 with ratio 80 and currency precision 2 gives
            // 1000 × 80 / 100 = 800.00, rounded HALF_UP.
            BigDecimal creditAmount = bizBillAmount.multiply(ratio).divide(Constants.ONE_HUNDRED, CreditLimitHelper.getAmtPrecision(currency), RoundingMode.HALF_UP);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(),
                    "creditamount", creditAmount, rowIndex);
            // The existing credit-use bill is changed only when its bizamount differs. The real
            // amount is the credit amount times the rate at that bill's currency precision, e.g.
            // 800 × 0.5 = 400.00. It goes to preamount when the config is ispre, otherwise to
            // amount, and always to realamt.
            if (creditUseBill != null && bizBillAmount.compareTo(creditUseBill.getBigDecimal("bizamount")) != 0) {
                creditUseBill.set("bizamount", bizBillAmount);
                creditUseBill.set("bizcreditamount", creditAmount);
                BigDecimal realAmount = creditAmount.multiply(rate).setScale(CreditLimitHelper.getAmtPrecision(creditUseBill.getDynamicObject("currency")), RoundingMode.HALF_UP);
                creditUseBill.set(isPre ? "preamount" : "amount", realAmount);
                creditUseBill.set("realamt", realAmount);
                // Saved immediately, whether or not this form is saved later.
                SaveServiceHelper.update(creditUseBill);
            }
        }
    }
}
