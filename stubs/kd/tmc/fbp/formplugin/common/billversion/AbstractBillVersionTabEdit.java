// Stand-in for the treasury base library (kd.tmc.fbp): base of plug-ins showing a stored bill version.
package kd.tmc.fbp.formplugin.common.billversion;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;

public abstract class AbstractBillVersionTabEdit extends AbstractBillPlugIn {
    protected abstract Map<String, String> getEntryNameAndEntryKey();

    protected abstract Map<String, String> getEntryPropAndTabPage();

    protected abstract String getModifyTabName();

    protected abstract String getModifyEntryName();

    protected abstract List<String> getShowFieldProp();

    protected abstract String getClickVersion();

    protected abstract String getClickApplyNo();

    protected abstract String getBizBillInfo();

    protected abstract String getApplyBillEntity();

    protected abstract List<String> getHiddenButton();

    protected abstract LocaleString getFormTitle();

    /** opened with openHistoryId: shows that stored version read-only */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter sp = getView().getFormShowParameter();
        Object historyId = sp.getCustomParam("openHistoryId");
        if (historyId == null) {
            return;
        }
        DynamicObject bill = BillChangeHistoryHelper.deserializeBillInfo(
                BillChangeHistoryHelper.getChangeHistoryById(Long.valueOf(String.valueOf(historyId)), getHistoryEntity()));
        IDataModel model = getModel();
        List<String> keys = new ArrayList<>();
        model.beginInit();
        model.getDataEntity().set("id", bill.getPkValue());
        for (String key : bill.getDynamicObjectType().getFields().keySet()) {
            if (!"id".equals(key) && model.getDataEntity().getDynamicObjectType().getField(key) != null) {
                model.setValue(key, bill.get(key));
                keys.add(key);
            }
        }
        model.endInit();
        model.setDataChanged(false);
        keys.forEach(getView()::updateView);
        if (sp.getCustomParam("bizBillInfo") == null) {
            sp.setCustomParam("bizBillInfo", getBizBillInfo());
        }
        getView().setFormTitle(getFormTitle());
        getView().setVisible(false, getHiddenButton().toArray(new String[0]));
        getView().setEnable(false, keys.toArray(new String[0]));
    }

    protected String getHistoryEntity() {
        return "cfm_creditlimit_his";
    }

    protected void showTabMessage(String entryProp) {
        String tab = getEntryPropAndTabPage().get(entryProp);
        Control control = tab == null ? null : getView().getControl(tab);
        if (control != null) {
            control.setFlagged(true);
        }
    }
}
