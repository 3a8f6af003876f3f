// Stand-in for the treasury base library (kd.tmc.fbp): organisation permission helpers.
package kd.tmc.fbp.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class TmcOrgDataHelper {
    public static boolean hasPermission(String appId, long userId, long orgId, String entity, String permItem) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static DynamicObject getCurrentPermOrg(String appId, String entity, String permItem) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static List<Long> getNewAuthorizedBankOrgIdList(long userId, String appId, String entity, String permItem) {
        throw new UnsupportedOperationException("Base library stand-in");
    }

    public static List<Long> getNewAuthorizedBankOrgId(long userId, String appId, String entity, String permItem) {
        throw new UnsupportedOperationException("Base library stand-in");
    }
}
