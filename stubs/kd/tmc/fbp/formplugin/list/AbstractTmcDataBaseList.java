// Stand-in for the treasury base library (kd.tmc.fbp): base of list plug-ins.
package kd.tmc.fbp.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcDataBaseList extends AbstractListPlugin {
    protected Long getSelectedId() {
        throw new UnsupportedOperationException("Base library stand-in");
    }
}
