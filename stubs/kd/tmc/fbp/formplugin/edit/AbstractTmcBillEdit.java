// Stand-in for the treasury base library (kd.tmc.fbp): base of bill edit plug-ins.
package kd.tmc.fbp.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractTmcBillEdit extends AbstractBillPlugIn {
}
