/*
 * Base of the actions on the credit selection form (choose a limit, confirm): bound to the form when
 * run, with access to its model, page cache and selected limit, and a way to clear the filled data.
 */
package kd.tmc.creditm.formplugin.creditlimit.action.f7;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.BillList;
import kd.tmc.creditm.common.action.FormActionResult;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 选择授信界面上的动作，执行时绑定该界面
 */
public abstract class CreditF7Action {

    private IFormView view;

    public FormActionResult execute(IFormView view) {
        this.view = view;
        return execute();
    }

    protected abstract FormActionResult execute();

    protected IFormView getView() {
        return view;
    }

    protected IDataModel getModel() {
        return view.getModel();
    }

    protected IPageCache getPageCache() {
        return view.getPageCache();
    }

    /**
     * 列表当前选中的授信额度，未选中时为 null
     */
    protected DynamicObject getCurrSelectCreditLimit() {
        BillList list = view.getControl("billlistap");
        ListSelectedRowCollection rows = list.getSelectedRows();
        return rows.isEmpty() ? null : TmcDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "cfm_creditlimit");
    }

    /**
     * 清空已带出的授信数据
     */
    protected void clearCreditLimitData() {
        for (String key : new String[]{"targetcurrency", "exchangerate", "examt"}) {
            getModel().setValue(key, null);
        }
        getModel().deleteEntryData("entryentity");
    }
}
