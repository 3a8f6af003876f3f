/*
 * Start plug-in of the credit selection form (cfm_creditlimit_f7): reads the use bean from
 * KEY_F7PARAM, fills the form and filters the limit list from it, runs CreditChooseAction when a
 * limit row is clicked and ConfirmCreditAction on OK.
 */
package kd.tmc.creditm.formplugin.creditlimit.action.f7;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.model.CreditLimitUseBean;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 选择授信界面：按占用参数列出可选授信额度，选中行时带出授信，确定时占用并返回
 */
public class CreditLimitF7Plugin extends AbstractFormPlugin implements ListRowClickListener {

    private CreditLimitUseBean getUseBean() {
        return (CreditLimitUseBean) this.getView().getFormShowParameter().getCustomParam("KEY_F7PARAM");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl("billlistap");
        billList.addListRowClickListener(this);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        CreditLimitUseBean useBean = this.getUseBean();
        this.getModel().setValue("curencybiz", useBean.getCurrencyId());
        this.getModel().setValue("creditratio", useBean.getCreditRatio());
        this.getModel().setValue("amount", useBean.getBizAmt());
        // Audited limits that are not framework agreements, with the bean's org among their orgs;
        // with an institution given, only that institution's.
        QFilter filter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()).and("isframework", "=", false)
                .and(new QFilter("entry_org.o_org", "=", useBean.getOrgId()).or(new QFilter("org", "=", useBean.getOrgId())));
        if (EmptyUtil.isNoEmpty(useBean.getFinOrgId())) {
            filter.and("bank", "=", useBean.getFinOrgId());
        }
        BillList billList = this.getControl("billlistap");
        billList.setFilter(filter);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        new CreditChooseAction(this.getUseBean(), (BigDecimal) this.getModel().getValue("amount")).execute(this.getView());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        new ConfirmCreditAction(this.getUseBean()).execute(this.getView());
    }
}
