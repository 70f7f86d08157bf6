// Stand-in for the HR base library's permission service: the user may see every org, no data
// rules apply and no admin-org limit is set.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;

public final class SWCPermissionServiceHelper {

    private SWCPermissionServiceHelper() {
    }

    public static HasPermOrgResult getPermOrgs(String appId, String entityNumber) {
        return new HasPermOrgResult(true, new ArrayList<>());
    }

    public static List<QFilter> getAuthorizedDataRuleQFilter(String appId, String entityNumber, String permItemId) {
        return new ArrayList<>();
    }

    public static boolean isSuperUser() {
        return true;
    }

    /** null: no restriction. */
    public static Set<Long> getAdminOrgSetByPermItem(String appId, String entityNumber, String permItemId,
        String field) {
        return null;
    }
}
