/*
 * Limits the agreement lookup on a credit limit bill to agreements that match the bill's header
 * values, and clears the chosen agreement when the bank changes. registerListener attaches this
 * plugin to the framework field, so beforeF7Select sends that field's lookup to frameWorkF7.
 * frameWorkF7 first requires org, bank type, bank, credit type, currency and total amount to be
 * filled. It then builds a list filter from those values and passes the total, the org id and the
 * credit type id to the list form.
 */
package kd.tmc.creditm.formplugin.common;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * <p>授信与框架协议授信：授信额度/框架协议授信</p>
 */
public class CreditLimitFrameWorkEdit extends AbstractTmcBillEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration beforeF7Select is not called for framework, and the lookup
        // would open without the filter below.
        BasedataEdit creditF7 = this.getControl("framework");
        creditF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // Only the framework field is handled here; lookups on other fields pass through
        // unchanged.
        switch (name) {
            case "framework":
                frameWorkF7(evt);
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        switch (prop) {
            // A new bank invalidates the agreement, because the lookup filter depends on the bank
            // value.
            case "bank":
                // 清空授信协议字段
                this.getModel().setValue("framework", null);
                break;
        }
    }

    /**
     * 授信协议字段弹框
     * @param evt
     */
    private void frameWorkF7(BeforeF7SelectEvent evt) {
        // If any listed field is empty, the check fails and the lookup is cancelled before it
        // opens. This also means org, currency and credittype are filled when their ids are read
        // below.
        boolean isCheck = TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false,
                new String[] { "org", "banktype", "bank", "credittype", "currency", "totalamt" });

        if (!isCheck) {
            evt.setCancel(true);
            return;
        }

        DynamicObject creditType = (DynamicObject) this.getModel().getValue("credittype");
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        String bankType = (String) this.getModel().getValue("banktype");
        DynamicObject bank = (DynamicObject) this.getModel().getValue("bank");
        DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
        BigDecimal totalAmt = (BigDecimal) this.getModel().getValue("totalamt");
        // 授信额度/授信协议
        QFilter frameFilter = CreditFrameworkHelper.getFrameLimitFilter(org.getLong("id"), bank, bankType, creditType,
                currency.getLong("id"), totalAmt);

        // If the bill itself is marked as framework, the list is narrowed further to agreements
        // with isamountcheck set.
        if ((Boolean) this.getModel().getValue("isframework")) {
            frameFilter.and("isamountcheck", "=", true);
        }

        ListShowParameter parameter = (ListShowParameter) evt.getFormShowParameter();
        // The filter is added to the list's existing filters rather than replacing them.
        parameter.getListFilterParameter().getQFilters().add(frameFilter);
        // 授信额度总额、归属组织、授信类型用于用信弹框计算占用使用
        parameter.getCustomParams().put("totalamt", totalAmt);
        // The org and the credit type are passed as ids rather than objects.
        parameter.getCustomParams().put("org", org.getLong("id"));
        parameter.getCustomParams().put("credittype", creditType.getLong("id"));
    }
}
