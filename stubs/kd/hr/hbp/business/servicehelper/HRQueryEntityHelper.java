// Stand-in for the host platform's query-entity service: queries the in-memory entities.
package kd.hr.hbp.business.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;

public class HRQueryEntityHelper {
    private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

    public static HRQueryEntityHelper getInstance() {
        return INSTANCE;
    }

    /** The "id" values of the matching rows, ordered by orderBy (null or empty: row order). */
    public List<Object> queryAllPkByKSql(QueryEntityType entityType, QFilter[] filters, String orderBy) {
        return entityType.queryPks(filters, orderBy);
    }

    public DynamicObjectCollection getQueryDyoColl(QueryEntityType entityType, String selectFields,
        QFilter[] filters, String orderBy) {
        return entityType.query(selectFields, filters, orderBy, 0, -1);
    }

    /** Rows start .. start + limit - 1 of the ordered result; a limit of 0 or less gives all. */
    public DynamicObjectCollection getQueryDyoColl(QueryEntityType entityType, String selectFields,
        QFilter[] filters, String orderBy, int start, int limit) {
        return entityType.query(selectFields, filters, orderBy, start, limit);
    }

    public DataSet getQueryDataSet(QueryEntityType entityType, String selectFields, QFilter[] filters,
        String orderBy) {
        return entityType.queryDataSet(getClass().getName() + "." + entityType.getName(), selectFields, filters,
            orderBy);
    }
}
