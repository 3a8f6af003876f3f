// Stand-in for the treasury base library (kd.tmc.fbp): base of list plug-ins.
package kd.tmc.fbp.formplugin.list;

import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcDataBaseList extends AbstractListPlugin {
    /** the pk of the single selected row of billlistap, else of its focus row, else null */
    protected Long getSelectedId() {
        BillList list = getControl("billlistap");
        Object pk = list.getSelectedRows().size() == 1 ? list.getSelectedRows().get(0).getPrimaryKeyValue() : list.getFocusRowPkId();
        return pk == null ? null : Long.valueOf(String.valueOf(pk));
    }
}
