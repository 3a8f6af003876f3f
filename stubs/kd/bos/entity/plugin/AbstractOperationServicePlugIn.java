// Stand-in for the host platform API (kd.bos): base of the operation plug-ins that an entity's metadata names.
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    /** called by an operation before it stores its data entities */
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
