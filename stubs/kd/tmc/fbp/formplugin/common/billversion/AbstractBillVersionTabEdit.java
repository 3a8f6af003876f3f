// Stand-in for the treasury base library (kd.tmc.fbp): base of plug-ins showing a stored bill version.
package kd.tmc.fbp.formplugin.common.billversion;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.LocaleString;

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

    @Override
    public void afterBindData(EventObject e) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    protected String getHistoryEntity() {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    protected void showTabMessage(String entryProp) {
        throw new UnsupportedOperationException("Base library stand-in");
    }
}
