// Stand-in for the treasury base library (kd.tmc.fbp): organisation permission helpers.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class TmcOrgDataHelper {
    /**
     * appId, entity and permItem are ignored in this stub, so only the user's permorgs decide; the
     * library also checks the given permission item.
     */
    public static boolean hasPermission(String appId, long userId, long orgId, String entity, String permItem) {
        return permOrgs(userId).stream().anyMatch(o -> o.getLong("id") == orgId);
    }

    public static DynamicObject getCurrentPermOrg(String appId, String entity, String permItem) {
        List<DynamicObject> orgs = permOrgs(RequestContext.get().getCurrUserId());
        return orgs.isEmpty() ? null : orgs.get(0);
    }

    public static List<Long> getNewAuthorizedBankOrgIdList(long userId, String appId, String entity, String permItem) {
        List<Long> ids = new ArrayList<>();
        permOrgs(userId).forEach(o -> ids.add(o.getLong("id")));
        return ids;
    }

    public static List<Long> getNewAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        return getNewAuthorizedBankOrgIdList(userId, appId, entity, permItem);
    }

    /** the orgs that the user's bos_user record permits, in their order */
    private static List<DynamicObject> permOrgs(long userId) {
        List<DynamicObject> orgs = new ArrayList<>();
        DynamicObject user = Store.load("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("permorgs")) {
                DynamicObject org = row.getDynamicObject("fbasedataid");
                if (org != null) {
                    orgs.add(org);
                }
            }
        }
        return orgs;
    }
}
