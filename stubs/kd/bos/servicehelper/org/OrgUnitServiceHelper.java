// Stand-in for the host platform API (kd.bos): the org tree of bos_org records.
package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgUnitServiceHelper {

    /** whether parentOrgId is orgId itself or one of its ancestors through bos_org.parent */
    public static boolean isParentOrg(String view, long parentOrgId, long orgId) {
        DynamicObject org = Store.load("bos_org", orgId);
        for (int depth = 0; org != null && depth < 100; depth++) {
            if (org.getLong("id") == parentOrgId) {
                return true;
            }
            org = org.getDynamicObject("parent");
        }
        return false;
    }
}
