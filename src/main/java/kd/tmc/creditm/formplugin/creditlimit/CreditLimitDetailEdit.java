/*
 * Edit page for the entities under a credit limit application: the org, type and combined entries
 * that split the limit. It denies view access to a saved limit whose org the current user lacks
 * permission for, unless the "isIgnoreLicense" parameter is present. Field changes and added rows
 * call the inherited amount helpers, with the entry and field names passed in. Save and submit
 * carry an option flag to the server side. After successful status operations, the order numbers
 * of the org and type entries are refreshed.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.creditm.formplugin.common.AbstracCreditmEdit;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 授信额度申请主体
 */
public class CreditLimitDetailEdit extends AbstracCreditmEdit implements RowClickEventListener {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BillShowParameter parameter = (BillShowParameter) e.getFormShowParameter().getShowParameter();
        // The permission check applies only when an existing record is opened for viewing; new and
        // edit modes skip it.
        if(parameter != null && OperationStatus.VIEW.equals(parameter.getStatus()) && EmptyUtil.isNoEmpty(parameter.getPkId())){
            // Any non-empty "isIgnoreLicense" value bypasses the permission check entirely.
            Object isIgnoreLicense = parameter.getCustomParams().get("isIgnoreLicense");
            if(EmptyUtil.isNoEmpty(isIgnoreLicense)){
                return;
            }
            DynamicObject creditBill = QueryServiceHelper.queryOne("cfm_creditlimit", "org", new QFilter[]{new QFilter("id", QCP.equals, Long.parseLong(String.valueOf(parameter.getPkId())))});
            String appId = parameter.getShowParameter().getAppId();
            long orgId = creditBill.getLong("org");
            // Permission is checked for the current user against the org stored on the limit, in
            // the app the page was opened from.
            boolean hasPermission = TmcOrgDataHelper.hasPermission(appId, RequestContext.get().getCurrUserId(), orgId, "cfm_creditlimit", "47150e89000000ac");
            if(!hasPermission){
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("无授信主体额度查看权限。", "CreditLimitDetailEdit_9", "tmc-creditm-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String prop = e.getProperty().getName();
        switch(prop) {
            // A change to the combined total amount checks the single amounts on the type
            // entry rows against their totals.
            case "m_totalamt":
                checkDetailSingleAmt("entry_type", "t_totalamt", "t_singleamt");
                break;

            case "org":
                setDetaultOrgEntry();
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only the first inserted row's index is used, so the single amount is set on that row
        // alone when several rows are added at once.
        if(EmptyUtil.isNoEmpty(e.getRowDataEntities())){
            String key = e.getEntryProp().getName();
            int insertRow = e.getRowDataEntities()[0].getRowIndex();
            if("entry_org".equals(key)){
                setSingleAmt("entry_org", insertRow, "o_totalamt", "o_singleamt");
            } if("entry_type".equals(key)){
                setSingleAmt("entry_type", insertRow, "t_totalamt", "t_singleamt");
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        switch(operateKey) {
            case "insert_entry_mult":
                createDetail("entry_mult", args);
                break;
            case "save":
            case "submit":
                // Save and submit both set the operation option variable "check" to "1", and the
                // operation reads it on the server side.
                op.getOption().setVariableValue("check", "1");
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        // Order numbers are refreshed only after operations that change the bill's status or save
        // a change, and only when they succeed.
        switch(operateKey){
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "changesave":
                refeshOrderNum("entry_org", "ordernumorg");
                refeshOrderNum("entry_type", "ordernumtype");
                break;
        }
    }
}
