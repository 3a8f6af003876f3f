/*
 * Backs the list of credit frameworks: when the list is opened as a lookup, it checks each clicked
 * framework against the amount the caller needs, and from the list it opens allocation tracking
 * and usage details. Row clicks arrive through a listener registered on the "billlistap" control
 * and go to rowClick. There, the caller's custom parameters ("totalamt", "org", "credittype") are
 * compared with the framework's amount for that org and type. After the "trackallocation" or
 * "framecheckuse" operation succeeds, the selected row's id is passed as the "id" parameter of a
 * form opened in a new main tab.
 */
package kd.tmc.creditm.formplugin.creditframe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.tmc.creditm.common.helper.CreditFrameworkHelper;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;

/**
 * @description: 框架额度查询
 */
public class CreditFrameWorkList extends AbstractTmcDataBaseList {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is registered on the "billlistap" control, so only clicks on that list
        // reach rowClick.
        BillList billList = this.getControl("billlistap");
        billList.addListRowClickListener(
                new ListRowClickListener() {

                    /**
                     * 当给定坐标的一行被点击时触发。
                     */
                    public void listRowClick(ListRowClickEvent evt) {
                        CreditFrameWorkList.this.rowClick(evt);
                    }
                });
    }

    /**
     * 操作执行完成后触发。
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result stops here, so no form opens when the operation was refused.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        switch(operateKey) {
            case "trackallocation":
                this.showAllocationView();
                break;
            case "framecheckuse":
                this.checkUse();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
        });
    }

    private void rowClick(ListRowClickEvent evt) {
        ListShowParameter sp = (ListShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = sp.getCustomParams();
        // The check runs only when the list was opened as a lookup and a row is selected; plain
        // browsing passes through untouched.
        if (!sp.isLookUp() || EmptyUtil.isEmpty(evt.getCurrentListSelectedRow())) {
            return;
        } else if (customParams.containsValue("isamountcheck")) {
            return;
        }
        Object pkId = evt.getCurrentListSelectedRow().getPrimaryKeyValue();
        DynamicObject frameWork = TmcDataServiceHelper.loadSingle(pkId, "creditm_limit_framework");
        // "totalamt" may arrive as a BigDecimal or in another form; anything else is parsed from
        // its string text.
        Object totalAmtObj = customParams.get("totalamt");
        BigDecimal totalAmt = BigDecimal.ZERO;
        if (totalAmtObj instanceof BigDecimal) {
            totalAmt = (BigDecimal) totalAmtObj;
        } else {
            totalAmt = new BigDecimal(String.valueOf(totalAmtObj));
        }
        Object orgParam = customParams.get("org");
        // An empty org or credit type becomes 0, and that 0 is passed to getOrgTypeAmount.
        long orgId = EmptyUtil.isEmpty(orgParam) ? 0 : Long.parseLong(String.valueOf(orgParam));

        Object typeParam = customParams.get("credittype");
        long creditType = EmptyUtil.isEmpty(typeParam) ? 0 : Long.parseLong(String.valueOf(typeParam));

        BigDecimal orgTypeAmount = CreditFrameworkHelper.getOrgTypeAmount(frameWork, orgId, creditType);
        // The selection is refused only when the required amount is strictly greater. For example,
        // totalamt 1000 against 800 available cancels the click, while 800 against 800 lets it
        // through.
        if (totalAmt.compareTo(orgTypeAmount) > 0) {
            evt.setCancel(true);
            BillList useList = this.getControl("billlistap");
            // Clearing the selection as well as cancelling the event keeps the over-limit
            // framework from staying picked in the lookup.
            useList.clearSelection();
            // The names in the message come from the parent form's org, credittype and currency
            // fields, not from this list. Both amounts are rounded half up to that currency's
            // precision before they are shown.
            IDataModel model = this.getView().getParentView().getModel();
            DynamicObject org = (DynamicObject)model.getValue("org");
            DynamicObject type = (DynamicObject)model.getValue("credittype");
            DynamicObject currency = (DynamicObject)model.getValue("currency");
            int amtPrecision = CreditLimitHelper.getAmtPrecision(currency);
            this.getView().showTipNotification(CreditmFormResourceEnum.CreditFrameWorkList_0.loadKDString(org.getString("name"), type.getString("name"), orgTypeAmount.setScale(amtPrecision, RoundingMode.HALF_UP), totalAmt.setScale(amtPrecision, RoundingMode.HALF_UP)));
        }
    }

    private void showAllocationView() {
        // Returns without opening anything when no row is selected.
        Long selectedId = this.getSelectedId();
        if (EmptyUtil.isEmpty(selectedId)) {
            return;
        }
        FormShowParameter form = new FormShowParameter();
        form.setFormId("creditm_allocation");
        form.setCustomParam("id", selectedId);
        form.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(form);
    }

    private void checkUse() {
        Long selectedId = this.getSelectedId();
        if (selectedId == null) {
            return;
        }

        FormShowParameter sp = new FormShowParameter();
        // Opens the same usage-detail form as the credit limit edit page, but flags it with
        // "isframework" so it is given a framework id.
        sp.setFormId("cfm_creditusedetail");
        sp.setCustomParam("id", selectedId);
        sp.setCustomParam("isframework", true);
        sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(sp);
    }
}
