/*
 * Modal dialog for entering a credit limit's close date. When OK is clicked, the date is required
 * and is checked against the limit's start date and its audited usage bills. The limit is then
 * stamped with the date and run through the "closecredit" operation. The limit's id arrives as the
 * "selectedId" custom parameter, which CreditLimitEdit.showCloseDate sets.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 授信主体关闭日期的录入
 */
public class CreditLimitCloseDatePlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Keys are lowercased so that a button registered as "btnok" matches whatever case the
        // control reports.
        String key = c.getKey().toLowerCase();
        if ("btnok".equals(key)) {
            Date closeDate = (Date) this.getModel().getValue("closedate");
            if (EmptyUtil.isEmpty(closeDate)){
                this.getView().showErrorNotification(ResManager.loadKDString("关闭日期必填", "CreditLimitCloseDatePlugin_1", "tmc-creditm-formplugin", new Object[0]));
                return;
            }
            // "selectedId" is the credit limit id passed by the form that opened this dialog.
            Object id = getView().getFormShowParameter().getCustomParams().get("selectedId");
            DynamicObject creditLimit = TmcDataServiceHelper.loadSingle(id, "cfm_creditlimit");
            // Any failed check has already shown its own message, and the dialog stays open so the
            // date can be corrected.
            if (validate(creditLimit)){
                creditLimit.set("closedate",closeDate);
                TmcOperateServiceHelper.execOperate("closecredit","cfm_creditlimit",new DynamicObject[]{creditLimit}, OperateOption.create());
                this.getView().close();
            }
        }
    }

    /**
     * When no credit limit is loaded, both checks are skipped and the method returns true.
     */
    protected boolean validate(DynamicObject creditLimit) {
        if (null != creditLimit){
            Date startDate = creditLimit.getDate("startdate");
            Date closeDate = (Date) this.getModel().getValue("closedate");
            // The close date must be strictly after the start date, so a close date equal to the
            // start date is rejected.
            if (!closeDate.after(startDate)){
                this.getView().showErrorNotification(ResManager.loadKDString("关闭日期应晚于生效日期。", "CreditLimitCloseDatePlugin_2", "tmc-creditm-formplugin", new Object[0]));
                return false;
            }
            // Closing is blocked when an audited usage bill for this limit was created after the
            // close date. For example, closing on the 10th fails if such a bill was created on the
            // 12th.
            boolean exist = TmcDataServiceHelper.exists("cfm_credituse", new QFilter[]{new QFilter("creditlimit", QCP.equals, creditLimit.getLong("id")),new QFilter("createtime",QCP.large_than,closeDate),new QFilter("billstatus",QCP.equals,BillStatusEnum.AUDIT.getValue())});
            if (exist){
                this.getView().showErrorNotification(ResManager.loadKDString("存在晚于关闭日期的授信额度使用单", "CreditLimitCloseDatePlugin_0", "tmc-creditm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }
}
