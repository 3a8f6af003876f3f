/*
 * Shows the change history of a credit limit by supplying the bill-version tab base class with its
 * tabs, history fields, hidden buttons and title. When opened with an "openHistoryId" parameter,
 * it loads that history record and deserializes the stored version. It then compares the org, type
 * and multi entries with the next version, or with the current bill passed in "bizBillInfo" when
 * this is the latest version. Tabs with differences are flagged, and changed rows are highlighted.
 */
package kd.tmc.creditm.formplugin.creditlimit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.EntryGrid;
import kd.tmc.creditm.formplugin.helper.CreditlimitFormHelper;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.formplugin.common.billversion.AbstractBillVersionTabEdit;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 授信额度变更详情
 */
public class CreditlimitHistoryEdit extends AbstractBillVersionTabEdit {

    /**
     * 行背景色
     */
    private static final String COLOR_THEMECOLOR = "rgba(85, 130, 243, .2)";

    @Override
    protected Map<String, String> getEntryNameAndEntryKey() {
        // No entry-name to entry-key mappings are supplied.
        return new HashMap<>();
    }

    @Override
    protected Map<String, String> getEntryPropAndTabPage() {
        // Maps each compared entry to the tab page that gets flagged when that entry differs.
        Map<String, String> entryPropAndTabPage = new HashMap<>();
        entryPropAndTabPage.put("entry_org", "tabentry_org");
        entryPropAndTabPage.put("entry_type", "tabentry_type");
        entryPropAndTabPage.put("entry_mult", "tabentry_mult");
        return entryPropAndTabPage;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Without "openHistoryId" the form is not showing a history version, so the comparison is
        // skipped.
        if (!this.getView().getFormShowParameter().getCustomParams().containsKey("openHistoryId")) {
            return;
        }
        // A history version is read-only, so the advanced panel and attachments are disabled and
        // the unrelated tabs are hidden.
        this.getView().setEnable(false, new String[]{"advconap1", "attachmentpanelap"});
        this.getView().setVisible(false, new String[]{"tabfeedetail", "tabpage_guarantee"});
        // The parameter is cast directly, so it must be passed as a Long.
        Long historyId = (Long) this.getView().getFormShowParameter().getCustomParams().get("openHistoryId");
        DynamicObject historyBill = BillChangeHistoryHelper.getChangeHistoryById(historyId, this.getHistoryEntity());
        DynamicObject limitBill = BillChangeHistoryHelper.deserializeBillInfo(historyBill);
        //get dest version bill
        Pair<Boolean, DynamicObject> pairBill = BillChangeHistoryHelper.getNextChangeHistory(historyBill, this.getHistoryEntity());
        DynamicObject compare = pairBill.getRight();
        // The latest history record has no next version. It is then compared with the current
        // bill, serialized into "bizBillInfo" by getBizBillInfo.
        if(compare == null){
            String bizBillInfo = (String)this.getView().getFormShowParameter().getCustomParams().get("bizBillInfo");
            compare = (DynamicObject)SerializationUtils.deSerializeFromBase64(bizBillInfo);
        }
        compareLimitEntry(limitBill, compare, "entry_org");
        compareLimitEntry(limitBill, compare, "entry_type");
        compareLimitEntry(limitBill, compare, "entry_mult");

    }

    private void compareLimitEntry(DynamicObject limitBill, DynamicObject compare, String entry) {
        Set<Integer> rowIdxs = CreditlimitFormHelper.compareEntry(limitBill, compare, entry);
        // A null result still flags the entry's tab, but only a non-null set of row indexes gets
        // colored.
        if(rowIdxs == null || rowIdxs.size() > 0) {
            showTabMessage(entry);
        }
        if (rowIdxs != null) {
            EntryGrid entryGrid = this.getView().getControl(entry);
            entryGrid.setRowBackcolor(COLOR_THEMECOLOR, rowIdxs.stream().mapToInt(Integer::intValue).toArray());
        }

    }

    @Override
    protected String getModifyTabName() {
        return "tabpageap_history";
    }

    @Override
    protected String getModifyEntryName() {
        return "entry_history";
    }

    @Override
    protected List<String> getShowFieldProp() {
        // History field names are built from the "z_" prefix plus an optional ".id" suffix, for
        // example "z_org.id"; the "h_" fields carry version and apply-bill data.
        String prefix = "z_";
        String suffix = ".id";
        List<String> show = new ArrayList<>(30);
        show.add(prefix + "org" + suffix);
        show.add("h_version");
        show.add(prefix + "contractno");
        show.add(prefix + "bank" + ".name");
        show.add(prefix + "startdate");
        show.add(prefix + "enddate");
        show.add(prefix + "totalamt");
        show.add(prefix + "creator" + suffix);
        show.add(prefix + "modifier" + suffix);
        show.add(prefix + "modifytime");

        show.add("h_applybillno");
        show.add("h_id");
        show.add("h_applyid");
        return show;
    }

    @Override
    protected String getClickVersion() {
        return "h_version";
    }

    @Override
    protected String getClickApplyNo() {
        return "h_applybillno";
    }

    @Override
    protected String getBizBillInfo(){
        // Serializes the live credit limit so that the latest history version can be compared with
        // it.
        return SerializationUtils.serializeToBase64(TmcDataServiceHelper.loadSingle(this.getModel().getValue("id"), "cfm_creditlimit"));
    }

    @Override
    protected String getApplyBillEntity(){
        return "creditm_apply";
    }

    @Override
    protected List<String> getHiddenButton() {
        // Buttons hidden because a history version is viewed only.
        return Arrays.asList("bar_new","bar_save","bar_submit","bar_delete","barunaudit","bar_print","barchangesave",
                "newrow","insertrow","delrow");
    }

    @Override
    protected LocaleString getFormTitle() {
        return new LocaleString(ResManager.loadKDString("授信额度变更历史版本","CreditlimitHistoryEdit_0", "tmc-creditm-formplugin", new Object[0]));
    }
}
