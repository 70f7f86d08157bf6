// Stand-in for the host platform's data service of one entity: queries the in-memory entity.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {
    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DataSet queryDataSet(String algoKey, String selectFields, QFilter[] filters) {
        return entity().queryDataSet(algoKey, selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        return entity().query(selectFields, filters, orderBy, 0, -1);
    }

    /** The whole row with this id, entry lists included, or null. */
    public DynamicObject queryOne(Object pk) {
        return entity().queryOne(pk);
    }

    private QueryEntityType entity() {
        return EntityMetadataCache.getDataEntityType(entityName);
    }
}
