/*
 * Base of the credit limit bill's plug-ins that handle its entries: the single amount check and
 * default of org and type rows, the default org row that follows the header org, the detail rows
 * built from org and type rows, and the order numbers of rows.
 */
package kd.tmc.creditm.formplugin.common;

import java.math.BigDecimal;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.tmc.creditm.common.helper.CreditLimitHelper;
import kd.tmc.creditm.formplugin.resources.CreditmFormResourceEnum;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 授信额度分录金额处理的公共基类
 */
public abstract class AbstracCreditmEdit extends AbstractTmcBillEdit {

    /**
     * 校验分录行单笔额度不超过总额度
     */
    protected void checkDetailSingleAmt(String entry, String totalField, String singleField) {
        // Rows are checked in order. Only the first row whose single amount exceeds its total gets
        // a tip, with its number counted from 1, and checking stops there. For example, if rows 2
        // and 4 both exceed, the tip names row 2. Only a tip is shown; no operation is cancelled
        // here.
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entry);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getBigDecimal(singleField).compareTo(rows.get(i).getBigDecimal(totalField)) > 0) {
                this.getView().showTipNotification(CreditmFormResourceEnum.AbstracCreditmEdit_3.loadKDString(i + 1));
                return;
            }
        }
    }

    /**
     * 按表头组织生成默认组织分录
     */
    protected void setDetaultOrgEntry() {
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no header org, no default org row is created or changed.
        if (org == null) {
            return;
        }
        if (this.getModel().getEntryRowCount("entry_org") == 0) {
            this.getModel().createNewEntryRow("entry_org");
        }
        // A single row is the default row and follows the header org; once split into several rows
        // it is left alone.
        if (this.getModel().getEntryRowCount("entry_org") == 1) {
            // Row 0 is the only row here. o_org takes several orgs, so the id is passed in an
            // array.
            this.getModel().setValue("o_org", new Object[]{org.getPkValue()}, 0);
        }
    }

    /**
     * 新增行的单笔额度默认取该行总额度，该行未录总额度时取表头授信额度
     */
    protected void setSingleAmt(String entry, int rowIndex, String totalField, String singleField) {
        BigDecimal amt = (BigDecimal) this.getModel().getValue(totalField, rowIndex);
        // A zero total on the row falls back to the header totalamt. For example, a row total of
        // 300 gives 300, while a row total of 0 with a header of 1,000 gives 1,000.
        this.getModel().setValue(singleField, amt.signum() != 0 ? amt : this.getModel().getValue("totalamt"), rowIndex);
    }

    /**
     * 按主组织分录的组织和品种分录的品种生成组合明细，已有的组合不重复生成
     */
    protected void createDetail(String entry, BeforeDoOperationEventArgs args) {
        // The ids of every org row and every type row, without duplicates, in row order.
        Set<Long> orgIds = getIds("entry_org", "o_org");
        Set<Long> typeIds = getIds("entry_type", "t_credittype");
        if (orgIds.isEmpty() || typeIds.isEmpty()) {
            // If either side is empty, no pair can be formed, so the operation is cancelled and a
            // tip is shown.
            args.setCancel(true);
            this.getView().showTipNotification(CreditmFormResourceEnum.AbstracCreditmEdit_4.loadKDString());
            return;
        }
        // Each existing detail row adds every org-type pair it holds, keyed "orgId#typeId". For
        // example, a row with two orgs and one type adds two pairs.
        Set<String> exists = new LinkedHashSet<>();
        for (DynamicObject row : this.getModel().getEntryEntity(entry)) {
            for (Long orgId : CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("m_org"))) {
                for (Long typeId : CreditLimitHelper.getCollIds(row.getDynamicObjectCollection("m_credittype"))) {
                    exists.add(orgId + "#" + typeId);
                }
            }
        }
        for (Long orgId : orgIds) {
            for (Long typeId : typeIds) {
                // add returns false for a pair already present, so one new single-pair row is
                // created for each missing pair. For example, orgs {1,2}, types {7} and an
                // existing 1#7 create one row for 2#7.
                if (exists.add(orgId + "#" + typeId)) {
                    int row = this.getModel().createNewEntryRow(entry);
                    this.getModel().setValue("m_org", new Object[]{orgId}, row);
                    this.getModel().setValue("m_credittype", new Object[]{typeId}, row);
                }
            }
        }
    }

    /**
     * 按行顺序重排序号，不计为页面修改
     */
    protected void refeshOrderNum(String entry, String orderNumField) {
        // The changed flag is read before renumbering and set back afterwards, so that renumbering
        // alone leaves the flag as it was.
        boolean isChanged = this.getModel().getDataChanged();
        this.getModel().beginInit();
        for (int i = 0; i < this.getModel().getEntryRowCount(entry); i++) {
            this.getModel().setValue(orderNumField, i + 1, i);
        }
        this.getModel().endInit();
        this.getModel().setDataChanged(isChanged);
        // The entry is refreshed on the view once, after all numbers are set.
        this.getView().updateView(entry);
    }

    private Set<Long> getIds(String entry, String field) {
        // Multi-select ids from all rows are joined, keeping first-seen order, so that detail rows
        // are created in entry order.
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : this.getModel().getEntryEntity(entry)) {
            ids.addAll(CreditLimitHelper.getCollIds(row.getDynamicObjectCollection(field)));
        }
        return ids;
    }
}
