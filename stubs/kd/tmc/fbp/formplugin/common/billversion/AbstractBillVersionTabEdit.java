// Stand-in for the treasury base library (kd.tmc.fbp): base of plug-ins listing a bill's stored versions and showing one.
package kd.tmc.fbp.formplugin.common.billversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public abstract class AbstractBillVersionTabEdit extends AbstractBillPlugIn implements HyperLinkClickListener {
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

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = getView().getControl(getModifyEntryName());
        grid.addHyperClickListener(this);
    }

    /** opened with openHistoryId: shows that stored version read-only; else lists the bill's stored versions */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter sp = getView().getFormShowParameter();
        Object historyId = sp.getCustomParam("openHistoryId");
        if (historyId == null) {
            showVersions();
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

    /**
     * One row per stored version, by version: a column z_path holds the path of that version's bill
     * (the column key is z_ and the path's first field), a column h_field the field of its history record.
     */
    private void showVersions() {
        DynamicObjectCollection rows = getModel().getEntryEntity(getModifyEntryName());
        rows.clear();
        DynamicObject[] histories = TmcDataServiceHelper.load(getHistoryEntity(), null,
                new QFilter[]{new QFilter("billid", "=", getModel().getDataEntity().getPkValue())});
        Arrays.sort(histories, Comparator.comparingInt(h -> h.getInt("version")));
        for (DynamicObject history : histories) {
            DynamicObject bill = BillChangeHistoryHelper.deserializeBillInfo(history);
            DynamicObject row = rows.addNew();
            for (String prop : getShowFieldProp()) {
                DynamicObject source = prop.startsWith("h_") ? history : bill;
                String path = prop.substring(2);
                if (source.getDynamicObjectType().getField(path.split("\\.")[0]) != null) {
                    row.set(prop.split("\\.")[0], source.get(path));
                }
            }
        }
    }

    /** the version cell opens that version in the bill's form; the apply number opens the change application */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        DynamicObject row = getModel().getEntryRowEntity(getModifyEntryName(), e.getRowIndex());
        BillShowParameter sp = new BillShowParameter();
        if (getClickVersion().equals(e.getFieldName())) {
            sp.setFormId(getView().getFormShowParameter().getFormId());
            sp.setCustomParam("openHistoryId", row.getLong("h_id"));
            sp.setCustomParam("bizBillInfo", getBizBillInfo());
        } else if (getClickApplyNo().equals(e.getFieldName())) {
            sp.setFormId(getApplyBillEntity());
            sp.setPkId(row.getLong("h_applyid"));
            sp.setStatus(OperationStatus.VIEW);
        } else {
            return;
        }
        getView().showForm(sp);
    }

    /** the history records of the bill's entity */
    protected String getHistoryEntity() {
        return getModel().getDataEntity().getDynamicObjectType().getName() + "_his";
    }

    protected void showTabMessage(String entryProp) {
        String tab = getEntryPropAndTabPage().get(entryProp);
        Control control = tab == null ? null : getView().getControl(tab);
        if (control != null) {
            control.setFlagged(true);
        }
    }
}
