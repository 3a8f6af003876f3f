/*
 * Edits several credit-usage records on one form. Each row of the "usecreditdetails" entry is
 * mapped into its own "cfm_use_credit" record, and save and submit run on those records, not on
 * the form's own data. All records share the form-level "groupid", and each row carries a
 * "uniquecode" UUID and a "bindid" that tie it to its stored record across later saves. After a
 * save or submit, stored records of the same group whose bindid is no longer in the entry are
 * deleted, and toolbar state follows the status reached. Audit, unaudit and unsubmit find each
 * row's stored record by uniquecode and run on those primary keys.
 */
package kd.tmc.creditm.formplugin.usecredit;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.annotation.SdkDeprecated;
import kd.tmc.creditm.common.enums.UseCreditChangeTypeEnum;
import kd.tmc.creditm.common.enums.UseCreditOperateTypeEnum;
import kd.tmc.creditm.common.helper.UseCreditHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.CreditFinTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * Implements BeforeF7SelectListener so the same instance can be registered on every picker in
 * registerListener; beforeF7Select then dispatches on the control key.
 */
public class UseCreditDynamicPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * Used only by the two-argument execOperate, to log a failed save or submit before the
     * exception is rethrown.
     */
    private static Log logger = LogFactory.getLog(UseCreditDynamicPlugin.class);
    private static final String SAVE = "save";
    /**
     * Key of the company field; propertyChanged matches it as the literal "companydy", so a rename
     * must change both places.
     */
    private static final String COMPANY_DY = "companydy";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Pickers registered here but without a case in beforeF7Select, and not in its tile list,
        // open unchanged.
        BasedataEdit bank = this.getView().getControl("finorginfo");
        bank.addBeforeF7SelectListener(this);
        // 合同号
        BasedataEdit contractNotileEdit = this.getView().getControl("contractnotile");
        contractNotileEdit.addBeforeF7SelectListener(this);
        // 金融机构
        BasedataEdit finOrgInfoTileEdit = this.getView().getControl("finorginfotile");
        finOrgInfoTileEdit.addBeforeF7SelectListener(this);
        // 授信种类
        BasedataEdit creditTypeTileEdit = this.getView().getControl("credittypetile");
        creditTypeTileEdit.addBeforeF7SelectListener(this);
        // 业务种类
        BasedataEdit creditBusinessTypeTileEdit = this.getView().getControl("creditbusinesstypetile");
        creditBusinessTypeTileEdit.addBeforeF7SelectListener(this);
        // 币种
        BasedataEdit currencyTileEdit = this.getView().getControl("currencytile");
        currencyTileEdit.addBeforeF7SelectListener(this);
        BasedataEdit company = this.getView().getControl(COMPANY_DY);
        company.addBeforeF7SelectListener(this);

        // Toolbar clicks reach beforeItemClick and itemClick only through this registration.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only a caller that passes the NEW operate type gets the defaults from afterNewPage;
        // otherwise company, group and row values stay as the model holds them.
        Object operType = formShowParameter.getCustomParam("operateType");
        if (Objects.equals(UseCreditOperateTypeEnum.NEW.getValue(), operType)) {
            this.afterNewPage();
        }
        // A page starts with only the saved-state actions visible; controlBotton shows the others
        // once a status is reached.
        getView().setVisible(false,new String[]{"unsubmit","audit","unaudit"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            // These fields decide which credit limit fits the focused row, so the chosen limit and
            // the values derived from it are cleared there, leaving no limit that was picked for
            // other terms.
            case "creditamount":
            case "currency":
            case "finorginfo":
            case "credittype":
            case "startdate":
            case "expiredate":
                int rowIdx = this.getModel().getEntryCurrentRowIndex("usecreditdetails");
                this.getModel().setValue("contractno", null, rowIdx);
                this.getModel().setValue("creditcurrency", null, rowIdx);
                this.getModel().setValue("creditrate", null, rowIdx);
                this.getModel().setValue("discreditamount", null, rowIdx);
                break;
            // Company and business date are header values that affect every row, so every row is
            // cleared; rows whose bizbilltype is "other" keep their business code.
            case "companydy":
            case "bizdate":
                final int entryRowCount = this.getModel().getEntryRowCount("usecreditdetails");
                for (int i = 0; i < entryRowCount; i++) {
                    this.getModel().setValue("contractno", null, i);
                    this.getModel().setValue("creditcurrency", null, i);
                    this.getModel().setValue("creditrate", null, i);
                    this.getModel().setValue("discreditamount", null, i);
                    String bizBillType = (String) this.getModel().getValue("bizbilltype", i);
                    if(!"other".equals(bizBillType)){
                        this.getModel().setValue("businesscode", null, i);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops save and submit when the entry has no rows, by cancelling the click with an error
     * notice before the operation can go on.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();

        if (Objects.equals(itemKey, SAVE) || Objects.equals(itemKey, "submit")) {
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("usecreditdetails");
            if (dynamicObjectCollection.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先录入分录数据。", "UseCreditDynamicPlugin_1", "tmc-creditm-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    @SdkDeprecated
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        IDataModel model = this.getModel();
        DynamicObjectCollection dynamicObjectCollection = model.getEntryEntity("usecreditdetails");
        // Sized to the entry, but filled and used only by the save and submit cases.
        DynamicObject[] dynamicObjectArr = new DynamicObject[dynamicObjectCollection.size()];
        switch (itemKey) {
            case "submit":
                // Order matters: records are built and persisted first, execDelete then compares
                // the stored group with the current bindids, and buttons switch last; an exception
                // from execOperate skips the later steps.
                fillDynamicObjectArr(dynamicObjectArr, dynamicObjectCollection);
                this.execOperate("submit", dynamicObjectArr);
                // Rows removed from the entry since the last save have their stored records
                // deleted here.
                execDelete(dynamicObjectCollection);
                controlBotton(BillStatusEnum.SUBMIT.getValue());
                break;
            case SAVE:
                fillDynamicObjectArr(dynamicObjectArr, dynamicObjectCollection);
                // Save leaves the buttons as they are, since the status stays saved.
                this.execOperate("save", dynamicObjectArr);
                execDelete(dynamicObjectCollection);
                break;
            case "audit":
                // Runs on the stored records found by uniquecode, not on records rebuilt from the
                // form, so edits made since the last save are not part of it.
                this.execOperate("audit");
                controlBotton(BillStatusEnum.AUDIT.getValue());
                break;
            case "unaudit":
                this.execOperate("unaudit");
                // Unaudit and unsubmit both return the buttons to the saved state, which also
                // re-enables the entry.
                controlBotton(BillStatusEnum.SAVE.getValue());
                break;
            case "unsubmit":
                this.execOperate("unsubmit");
                controlBotton(BillStatusEnum.SAVE.getValue());
                break;
        }
    }

    /**
     * 填充 dynamicObjectArr
     *
     * @param dynamicObjectArr
     * @param colls
     */
    private void fillDynamicObjectArr(DynamicObject[] dynamicObjectArr, DynamicObjectCollection colls) {
        // Builds one cfm_use_credit record per row and stores it at that row's index, so the
        // caller must size the array to colls.size().
        IDataModel model = this.getModel();

        for (int i = 0; i < colls.size(); i++) {
            DynamicObject entry = colls.get(i);
            // A row whose uniquecode already has a stored record updates that record, so saving
            // again adds no duplicate; only a new record is stamped with the current user and
            // time, so a stored record keeps its creator.
            DynamicObject loadByUniqueCode = UseCreditHelper.loadUseCreditByUniqueCode(colls.get(i).getString("uniquecode"));
            DynamicObject useCredit = loadByUniqueCode == null ? BusinessDataServiceHelper.newDynamicObject("cfm_use_credit") : loadByUniqueCode;
            if (loadByUniqueCode == null) {
                useCredit.set("creator", RequestContext.get().getCurrUserId());
                useCredit.set("createtime", new Date());
            }
            useCredit.set("bindid", entry.get("bindid"));
            useCredit.set("bizentryid", entry.get("bizentryid"));
            useCredit.set("rootid", entry.get("rootid"));
            // Every built record starts from saved status, whether it is about to be saved or
            // submitted.
            useCredit.set("billstatus", BillStatusEnum.SAVE.getValue());
            // Header values (company, group, business date, registrant, description) are copied
            // into every record, so all records from one form share them.
            useCredit.set("org", model.getValue("companydy"));
            useCredit.set("groupid", model.getValue("groupid"));
            useCredit.set("uniquecode", entry.get("uniquecode"));
            useCredit.set("bizdate", model.getValue("bizdate"));

            useCredit.set("banktype", entry.get("banktype"));
            useCredit.set("finorginfo", entry.get("finorginfo"));
            useCredit.set("credittype", entry.get("credittype"));
            useCredit.set("changetype", entry.get("changetype"));
            useCredit.set("bizbilltype", entry.get("bizbilltype"));
            useCredit.set("businesscode", entry.get("businesscode"));
            useCredit.set("startdate", entry.get("startdate"));
            useCredit.set("expiredate", entry.get("expiredate"));
            useCredit.set("currency", entry.get("currency"));
            useCredit.set("businessamount", entry.get("businessamount"));
            useCredit.set("creditamount", entry.get("creditamount"));
            useCredit.set("contractno", entry.get("contractno"));
            // The credit currency comes from the chosen limit's own currency; with no limit
            // chosen, a loaded record keeps its stored value and a new one leaves it unset.
            DynamicObject creditLimit = entry.getDynamicObject("contractno");
            if (creditLimit != null) {
                useCredit.set("creditcurrency", creditLimit.getDynamicObject("currency"));
            }
            useCredit.set("creditrate", entry.get("creditrate"));
            useCredit.set("discreditamount", entry.get("discreditamount"));
            useCredit.set("registrant", model.getValue("registrant"));


            useCredit.set("creditbusinesstype", entry.get("creditbusinesstype"));
            useCredit.set("creditproduct", entry.get("creditproduct"));
            useCredit.set("remark", entry.get("remark"));
            useCredit.set("description", model.getValue("description"));
            useCredit.set("releaseamount", entry.get("releaseamount"));

            dynamicObjectArr[i] = useCredit;
        }
    }

    /**
     * Sets up each new or copied row: lock change type, fresh bindid and uniquecode, and the
     * company's base currency. beginInit and endInit wrap the writes so they are applied without
     * the change events that propertyChanged handles, and updateView then redraws the row.
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        if (EmptyUtil.isNoEmpty(e.getRowDataEntities())) {
            IFormView view = this.getView();
            IDataModel model = view.getModel();

            // All writes below target the index of the first added row.
            int insertRow = e.getRowDataEntities()[0].getRowIndex();

            int curRowIdx = model.getEntryCurrentRowIndex("usecreditdetails");
            model.beginInit();
            // 设置新增行的变更类型
            model.setValue("changetype", UseCreditChangeTypeEnum.LOCK.getValue(), insertRow);
            // bizbilltype is read from the focused row, not from the inserted one, and decides
            // whether a copy's finance fields are cleared.
            String bizType = (String) model.getValue("bizbilltype", curRowIdx);
            // The "copyentry" flag from beforeDoOperation marks a copied row. Unless its type is
            // "other", the copy drops its finance org, credit type, product and dates, and its
            // amounts go to 0. A plain new row is marked "other" instead.
            if (this.getPageCache().get("copyentry") != null) {
                if(!"other".equals(bizType)){
                    model.setValue("finorginfo", null, insertRow);
                    model.setValue("credittype", null, insertRow);
                    model.setValue("creditproduct", null, insertRow);
                    // 设置起始日期
                    model.setValue("startdate", null, insertRow);
                    // 设置到期日期
                    model.setValue("expiredate", null, insertRow);
                    // 业务金额
                    model.setValue("businessamount", 0, insertRow);
                    // 授信占用金额
                    model.setValue("creditamount", 0, insertRow);
                }
            } else {
                model.setValue("bizbilltype", "other", insertRow);
            }

            // Removed every time, so a later plain add is not taken for a copy.
            this.getPageCache().remove("copyentry");
            // A copied row needs its own bindid and uniquecode; reusing the source's uniquecode
            // would make fillDynamicObjectArr load and overwrite the source's stored record.
            model.setValue("bindid", DB.genLongId("t_cfm_use_credit"), insertRow);

            DynamicObject fundOrg = model.getDataEntity().getDynamicObject(COMPANY_DY);
            // With no company chosen the row currency is set to null.
            DynamicObject standardCurrency = EmptyUtil.isEmpty(fundOrg) ? null : TmcBusinessBaseHelper.getCasBaseCurrency((Long) fundOrg.getPkValue());
            model.setValue("currency", standardCurrency, insertRow);
            model.setValue("uniquecode", UUID.randomUUID().toString(),insertRow);
            model.endInit();
            view.updateView("usecreditdetails", insertRow);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        // The flag lets the following afterAddRow tell a copied row from a newly added one.
        if ("copyentryrow".equals(key)) {
            this.getPageCache().put("copyentry", "1");
        }
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "finorginfo":
                bankF7(evt);
                break;
            case COMPANY_DY:
                companyF7(evt);
                break;
            default:
                break;
        }
        // 单选， 合同号Tile，金融机构Tile，授信种类Tile，业务种类Tile，币种Tile，
        List<String> multiSelectTileField = Arrays.asList("contractnotile", "finorginfotile", "credittypetile", "creditbusinesstypetile", "currencytile");
        // The list is rebuilt on every call; the tile controls have no case in the switch above,
        // so this is the only change made to their pickers.
        if (multiSelectTileField.contains(key)) {
            ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
            sp.setMultiSelect(false);
        }
    }

    /**
     * 授信公司权限过滤
     *
     * @param evt
     */
    private void companyF7(BeforeF7SelectEvent evt) {
        // When the helper returns null the picker is left unfiltered; otherwise only companies
        // whose id is in the returned list can be chosen.
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        List<Long> orgIdList = TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(RequestContext.get().getCurrUserId(), "creditm", "cfm_use_credit",
                "47156aff000000ac");
        if (orgIdList != null) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", orgIdList));
        }
    }

    private void bankF7(BeforeF7SelectEvent evt) {

        // With no bank type set the picker opens unfiltered; otherwise only enabled, audited
        // entries are listed.
        String bankType = (String)this.getModel().getValue("banktype");

        if (EmptyUtil.isEmpty(bankType)) {
            return;
        }

        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();

        QFilter filter = new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()).and(new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()));

        // 金融机构F7
        if (CreditFinTypeEnum.ORG.getValue().equals(bankType)) {
            // Only the ORG bank type also passes an "orgFuncId" custom parameter; other types get
            // just the status filter.
            showParameter.setCustomParam("orgFuncId", "08");
        }

        showParameter.getListFilterParameter().getQFilters().add(filter);

    }

    /**
     * Picks the company as the org from "selectedFilterOrgs" if the user is authorised for it,
     * else the first authorised org; for example "100" with authorised [200, 300] gives 200, and
     * with [100, 200] gives 100. With no authorised orgs the requested id, or 0 when none was
     * passed, is kept.
     */
    protected void afterNewPage() {
        String selectCompany = (String) this.getView().getFormShowParameter().getCustomParam("selectedFilterOrgs");

        long companyId = EmptyUtil.isNoEmpty(selectCompany) ? Long.parseLong(selectCompany) : 0L;
        List<Long> orgIdSet = TmcOrgDataHelper.getNewAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "creditm", "cfm_use_credit",
                "47156aff000000ac");
        if (EmptyUtil.isNoEmpty(orgIdSet) && !orgIdSet.contains(companyId)) {
            companyId = orgIdSet.get(0);
        }
        this.getModel().setValue(COMPANY_DY, companyId);
        // A fresh group id shared by every record saved from this form; execDelete finds stored
        // records of the same group by it.
        this.getModel().setValue("groupid", UUID.randomUUID().toString());
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("usecreditdetails");
        // The company is read back from the data entity after setValue, to look up its base
        // currency for the rows.
        DynamicObject fundOrg = this.getModel().getDataEntity().getDynamicObject(COMPANY_DY);
        DynamicObject standardCurrency = EmptyUtil.isEmpty(fundOrg) ? null : TmcBusinessBaseHelper.getCasBaseCurrency((Long) fundOrg.getPkValue());
        // Rows present when the page opens get the same defaults that afterAddRow gives later
        // rows, written straight onto the entry objects.
        for (DynamicObject dynamicObject : entryEntity) {
            dynamicObject.set("changetype", UseCreditChangeTypeEnum.LOCK.getValue());
            dynamicObject.set("currency", standardCurrency);
            dynamicObject.set("bindid", DB.genLongId("t_cfm_use_credit"));
            dynamicObject.set("uniquecode", UUID.randomUUID().toString());
        }
        // Release amount fields are hidden on a new page.
        getView().setVisible(false,new String[]{"releaseamount","amountreleased"});
    }

    /**
     * 此bindId不存在，则删除查子表该条释放记录
     *
     */
    private void execDelete(DynamicObjectCollection colls) {
        // Nothing is deleted when the first row is a release.
        if(colls == null || Objects.equals(colls.get(0).getString("changetype"), UseCreditChangeTypeEnum.RELEASE.getValue())){
            return;
        }
        // Loads every stored record of this form's group, keeps those whose bindid is not in the
        // entry, and deletes them by primary key; for example, stored bindids {1, 2, 3} with entry
        // bindids {1, 3} delete the record with bindid 2.
        String groupId = (String) this.getModel().getValue("groupid");
        // 查数据库数据
        DynamicObject[] creditGroupObjs = UseCreditHelper.loadUseCreditsByGroupId(groupId);

        Set<Object> currentSubmitBindIdSet = colls.stream().map(d -> d.get("bindid")).collect(Collectors.toSet());
        Set<Object> fromDbDynamicObjectSet = Arrays.stream(creditGroupObjs).collect(Collectors.toSet());

        // 删除
        fromDbDynamicObjectSet.removeIf(r -> currentSubmitBindIdSet.contains(((DynamicObject)r).get("bindid")));

        if (!fromDbDynamicObjectSet.isEmpty()) {
            // distinct makes sure each primary key is passed to delete once.
            TmcOperateServiceHelper.execOperate("delete", "cfm_use_credit", fromDbDynamicObjectSet.stream().map(f -> ((DynamicObject)f).getPkValue()).distinct().toArray(), getOperateOption());
        }
    }

    /**
     * 保存/提交操作，走动态操作
     *
     * @param operationKey
     * @param creditUseArr
     */
    private void execOperate(String operationKey, DynamicObject[] creditUseArr) {
        try {
            TmcOperateServiceHelper.execOperate(operationKey, "cfm_use_credit", creditUseArr, getOperateOption());
        } catch (Exception e) {
            // The exception is logged with its operation key and rethrown, so itemClick's later
            // steps do not run.
            logger.error(operationKey + "异常", e);
            throw e;
        }
    }

    /**
     * 撤销提交/审核/反审核，先根据uniquecode找，再进动态操作。
     *
     * @param operationKey
     */
    private void execOperate(String operationKey) {
        // Each row's stored record is looked up by uniquecode, so every row is expected to have
        // been saved before; the operation then runs on their primary keys in row order.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("usecreditdetails");
        Object[] bindIds = new Object[dynamicObjectCollection.size()];

        for (int i = 0; i < bindIds.length; i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            DynamicObject loadById = UseCreditHelper.loadSingleUseCreditByUniqueCode(dynamicObject.getString("uniquecode"));
            bindIds[i] = loadById.getPkValue();
        }
        TmcOperateServiceHelper.execOperate(operationKey, "cfm_use_credit", bindIds, getOperateOption());
    }

    private OperateOption getOperateOption() {
        // Every operation in this class runs with this option; both variables are passed as the
        // string "true".
        OperateOption option = OperateOption.create();
        option.setVariableValue("strictvalidation", String.valueOf(true));
        option.setVariableValue("isDynamicBillOp", String.valueOf(true));
        return option;
    }

    /**
     * Submitted hides the editing actions, shows unsubmit and audit, and locks the entry and
     * "fieldsetpanelap". Audited swaps the status actions only and leaves enable state alone, so
     * the lock from submit stays. Saved restores editing and unlocks. Any other status changes
     * nothing.
     */
    private void controlBotton(String billStatus) {
        if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
            getView().setVisible(false, new String[]{"submit", SAVE, "unaudit", "newentry", "deleteentry", "copyentryrow"});
            getView().setVisible(true, new String[]{"unsubmit", "audit"});
            getView().setEnable(false,new String[]{"usecreditdetails","fieldsetpanelap"});
            return;
        }

        if (BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            getView().setVisible(true, new String[]{"unaudit"});
            getView().setVisible(false, new String[]{"audit", "unsubmit"});
            return;
        }

        if (BillStatusEnum.SAVE.getValue().equals(billStatus)) {
            getView().setVisible(true, new String[]{SAVE, "submit", "newentry", "deleteentry", "copyentryrow"});
            getView().setVisible(false, new String[]{"unaudit", "unsubmit", "audit"});
            getView().setEnable(true,new String[]{"usecreditdetails","fieldsetpanelap"});
            return;
        }
    }
}
