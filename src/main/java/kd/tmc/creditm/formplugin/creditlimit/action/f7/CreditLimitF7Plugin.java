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
        return (CreditLimitUseBean) getView().getFormShowParameter().getCustomParam("KEY_F7PARAM");
    }

    @Override
    public void registerListener(EventObject e) {
        BillList billList = getControl("billlistap");
        billList.addListRowClickListener(this);
        addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        CreditLimitUseBean useBean = getUseBean();
        getModel().setValue("curencybiz", useBean.getCurrencyId());
        getModel().setValue("creditratio", useBean.getCreditRatio());
        getModel().setValue("amount", useBean.getBizAmt());
        // 已审核、非框架协议、占用组织在授信组织中的额度；指定了授信机构时只取该机构的
        QFilter filter = new QFilter("status", "=", BillStatusEnum.AUDIT.getValue()).and("isframework", "=", false)
                .and(new QFilter("entry_org.o_org", "=", useBean.getOrgId()).or(new QFilter("org", "=", useBean.getOrgId())));
        if (EmptyUtil.isNoEmpty(useBean.getFinOrgId())) {
            filter.and("bank", "=", useBean.getFinOrgId());
        }
        BillList billList = getControl("billlistap");
        billList.setFilter(filter);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        new CreditChooseAction(getUseBean(), (BigDecimal) getModel().getValue("amount")).execute(getView());
    }

    @Override
    public void click(EventObject evt) {
        new ConfirmCreditAction(getUseBean()).execute(getView());
    }
}
