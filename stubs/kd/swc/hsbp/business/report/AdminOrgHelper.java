// Stand-in for the host platform's admin-org helper: reads the org entity bos_adminorg
// (id, name, number, structlongnumber such as "100!110!111") from the in-memory data.
package kd.swc.hsbp.business.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class AdminOrgHelper {
    private AdminOrgHelper() {
    }

    /** The org and all orgs below it (orgId, orgName, orgNumber, structLongNumber), by structlongnumber. */
    public static List<Map<String, Object>> getAllSubAdminOrg(Long id) {
        List<Map<String, Object>> result = new ArrayList<>();
        DynamicObjectCollection own = queryOrgs(new QFilter("id", "=", id));
        if (id == null || own.isEmpty()) {
            return result;
        }
        String longNumber = own.get(0).getString("structlongnumber");
        QFilter filter = new QFilter("id", "=", id).or("structlongnumber", "like", longNumber + "!%");
        for (DynamicObject org : queryOrgs(filter)) {
            Map<String, Object> map = new HashMap<>();
            map.put("orgId", org.getLong("id"));
            map.put("orgName", org.getString("name"));
            map.put("orgNumber", org.getString("number"));
            map.put("structLongNumber", org.getString("structlongnumber"));
            result.add(map);
        }
        return result;
    }

    /** id, name, number and longnumber (its structlongnumber) of the org; empty when unknown. */
    public static Map<String, Object> getAdminOrgDataMap(long id) {
        Map<String, Object> map = new HashMap<>();
        for (DynamicObject org : queryOrgs(new QFilter("id", "=", id))) {
            map.put("id", org.getLong("id"));
            map.put("name", org.getString("name"));
            map.put("number", org.getString("number"));
            map.put("longnumber", org.getString("structlongnumber"));
        }
        return map;
    }

    /** The number of segments between '!' (0 for null or empty). */
    public static Integer getAdminOrgLevel(String longNumber) {
        return segments(longNumber).size();
    }

    /** The first level segments joined by '!', or the whole number when it has fewer. */
    public static String getAdminOrgNumberByLevel(String longNumber, int level) {
        List<String> segments = segments(longNumber);
        return longNumber == null || level >= segments.size() ? longNumber
            : String.join("!", segments.subList(0, Math.max(level, 0)));
    }

    private static List<String> segments(String longNumber) {
        List<String> segments = new ArrayList<>(Arrays.asList(longNumber == null ? new String[0]
            : longNumber.split("!")));
        segments.removeIf(String::isEmpty);
        return segments;
    }

    private static DynamicObjectCollection queryOrgs(QFilter filter) {
        return EntityMetadataCache.getDataEntityType("bos_adminorg").query("id,name,number,structlongnumber",
            new QFilter[] {filter}, "structlongnumber asc", 0, -1);
    }
}
