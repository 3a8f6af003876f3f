/*
 * Edit page for a credit limit. It narrows the agreement, credit type and bank pickers according
 * to values already entered, and it switches the page into change mode when opened with an
 * "ischanging" parameter. In change mode, the existing entry rows are marked as original and
 * buttons that don't apply are hidden. For a saved limit created by merging, the group-limit field
 * is enabled only when the first source limit is not a group limit. After operations, it refreshes
 * the page, shows the submit button, or opens the close-date dialog or the usage-detail form. When
 * the close-date dialog closes, the page is refreshed.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import java.util.Date;
import java.util.EventObject;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 授信额度
 */
public class CreditLimitEdit extends AbstractBasePlugIn implements RowClickEventListener, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same plugin serves as the before-select listener for all three pickers;
        // beforeF7Select tells them apart by property name.
        BasedataEdit creditF7 = this.getControl("creditlimitagree");
        creditF7.addBeforeF7SelectListener(this);
        BasedataEdit creditTypeF7 = this.getControl("credittype");
        creditTypeF7.addBeforeF7SelectListener(this);
        BasedataEdit bankF7 = this.getControl("bank");
        bankF7.addBeforeF7SelectListener(this);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter sp = this.getView().getFormShowParameter();
        // The custom parameter decides the mode. The second write, which leaves the dirty flag
        // untouched, sets the final value: true whenever the parameter exists at all, even when it
        // is empty.
        Object isChanging = sp.getCustomParam("ischanging");
        if (EmptyUtil.isNoEmpty(isChanging)){
            this.getModel().setValue("ischanging", "1");
        }
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "ischanging", isChanging != null);
    }

    public void beforeF7Select(BeforeF7SelectEvent event){
        String prop = event.getProperty().getName();
        ListShowParameter sp = (ListShowParameter) event.getFormShowParameter();
        switch(prop){
            case "creditlimitagree":
                // Agreements are tied to an org, so the agreement picker is blocked until an org
                // is chosen.
                Object org = this.getModel().getValue("org");
                if (org == null) {
                    event.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("请选择授信主体。", "CreditLimitEdit_2", "tmc-creditm-formplugin", new Object[0]));
                    return;
                }

                // Lists only audited agreements whose org entries include the chosen org and whose
                // end date is still in the future.
                QFilter filter = new QFilter("entryentityorg.et_org", QCP.equals, ((DynamicObject)org).getPkValue())
                        .and(new QFilter("status", QCP.equals, BillStatusEnum.AUDIT.getValue()))
                        .and(new QFilter("enddate",QCP.large_than, new Date()));
                sp.getListFilterParameter().getQFilters().add(filter);
                break;
            case "credittype":
                Object creditObj = this.getModel().getValue("creditlimitagree");
                // With no agreement chosen, the credit type picker stays unfiltered.
                if (creditObj != null) {
                    DynamicObject creditAgree = (DynamicObject)creditObj;
                    DynamicObjectCollection entryTypes = creditAgree.getDynamicObjectCollection("entryentity");
                    Set<Long> creditTypes = CreditLimitHelper.getMultiPorpIds(entryTypes, "e_credittype");
                    // Offers the credit types listed on the agreement's type entries, and also any
                    // comprehensive type whether it is listed or not.
                    QFilter typeFilter = new QFilter("id", QCP.in, creditTypes).or(new QFilter("iscomprehensive", QCP.equals, "1"));
                    sp.getListFilterParameter().getQFilters().add(typeFilter);
                }
                break;
            case "bank":
                Object credit = this.getModel().getValue("creditlimitagree");
                if (credit != null) {
                    DynamicObject bank = ((DynamicObject)credit).getDynamicObject("bank");
                    if (bank != null) {
                        // The bank is matched by category rather than by identity: any bank
                        // sharing the agreement bank's category is offered.
                        DynamicObject finorgInfo = TmcDataServiceHelper.loadSingle(bank.getPkValue(), "bd_finorginfo", "id,bank_cate");
                        QFilter bankFilter = new QFilter("bank_cate", QCP.equals, finorgInfo.getDynamicObject("bank_cate").getPkValue());
                        sp.getListFilterParameter().getQFilters().add(bankFilter);
                    }
                }
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 变更
        boolean isChanging =  (boolean)this.getModel().getValue("ischanging");
        this.getView().setVisible(isChanging, "barchangesave");
        if (isChanging){
            // 隐藏反审核、关闭和打印按钮
            this.getView().setVisible(false, "barunaudit", "barclosecredit", "barprint");
            // 标记原有分录
            setOrgin("entry_org", "orgorgin");
            setOrgin("entry_type", "typeorgin");
            setOrgin("entry_mult", "multorgin");
        }

        boolean isMergeNew = (Boolean) this.getModel().getValue("ismergenew");
        String status = (String)this.getModel().getValue("status");
        DynamicObjectCollection srcLimits = (DynamicObjectCollection)this.getModel().getValue("sourcebillids");
        // The isgrouplimit check applies only to a merged limit that is still in saved status and
        // has at least one source limit.
        if (isMergeNew && EmptyUtil.isNoEmpty(srcLimits) && BillStatusEnum.isSave(status)) {
            DynamicObject limit = srcLimits.get(0);
            // Only the first source limit is consulted; if it can't be found, or isn't a group
            // limit, the isgrouplimit field stays editable.
            DynamicObject creditLimit = QueryServiceHelper.queryOne("cfm_creditlimit", "isgrouplimit", new QFilter[]{new QFilter("id", QCP.equals, limit.getDynamicObject("fbasedataid").getLong("id"))});
            this.getView().setEnable(EmptyUtil.isEmpty(creditLimit) || !creditLimit.getBoolean("isgrouplimit"), new String[]{"isgrouplimit"});
        }
    }

    private void setOrgin(String entry, String orgin){
        DynamicObjectCollection orgEntrys = this.getModel().getEntryEntity(entry);
        // The dirty flag is saved and restored so that marking rows as original doesn't count as
        // an unsaved user edit.
        boolean isChanged = this.getModel().getDataChanged();
        for (DynamicObject detail : orgEntrys) {
            detail.set(orgin, true);
        }
        getModel().setDataChanged(isChanged);
    }

    /**
     * 操作执行完成后触发。
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult res = args.getOperationResult();
        if (res == null || !res.isSuccess()) {
            return;
        }
        switch(opKey){
            case "audit":
            case "unaudit":
            case "submit":
            case "unsubmit":
                // The dirty flag is cleared first, so the refresh treats the page as unchanged
                // after the status change.
                getModel().setDataChanged(false);
                this.getView().invokeOperation("refresh");
                break;
            case "save":
                boolean isMergeNew = (Boolean) this.getModel().getValue("ismergenew");
                // The submit button appears only after a merged limit has been saved successfully.
                if (isMergeNew){
                    // 提交按钮显示
                    this.getView().setVisible(true, "bar_submit");
                }
                break;
            case "closecreditbtn":
                showCloseDate();
                break;
            case "checkuse":
                showCreditUse();
                break;
            default:
                break;
        }
    }

    private void showCreditUse() {
        // With no id there is no stored limit to show usage for, so nothing opens.
        Long id = (Long) this.getModel().getValue("id");
        if (id == null) {
            return;
        }
        FormShowParameter sp = new FormShowParameter();
        sp.setFormId("cfm_creditusedetail");
        sp.setCustomParam("id", id);
        // "isrelease" is passed as the string "false", not as a boolean.
        sp.setCustomParam("isrelease", String.valueOf(false));
        sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(sp);
    }

    private void showCloseDate() {
        Long id = (Long) this.getModel().getValue("id");
        if (id == null) {
            return;
        }
        FormShowParameter sp = new FormShowParameter();
        // CreditLimitCloseDatePlugin reads the id of the limit to close from this "selectedId"
        // parameter.
        sp.setCustomParam("selectedId", id);
        sp.setFormId("creditm_closedate");
        sp.getOpenStyle().setShowType(ShowType.Modal);
        // The "closedate" action id is what closedCallBack matches to refresh this page after the
        // dialog closes.
        CloseCallBack closeCallBack = new CloseCallBack(this,"closedate");
        sp.setCloseCallBack(closeCallBack);
        this.getView().showForm(sp);
    }

    /**
     * 当二级页面关闭时触发。
     * 二级页面包括模态页面或普通页面。对于显示模态页面而言，此回调先于模态页面 afterClosed 事件；
     * 对于显示普通页面而言，点击关闭按钮会将焦点切到上一个页面，同时伴随产生此回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The page is refreshed however the dialog was closed, whether the limit was closed or the
        // dialog was just dismissed.
        if ("closedate".equals(actionId)) {
            this.getView().invokeOperation("refresh");
        }
    }
}
