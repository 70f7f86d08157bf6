/*
 * Copies a query entity's properties from the metadata cache into a new case-insensitive TreeMap.
 * Field paths can then be looked up whatever their case, and two keys that differ only in case
 * keep a single entry.
 */
package kd.swc.hsas.business.salaryrpt;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * 报表查询实体帮助类
 */
public class RptQueryEntityHelper {

    /**
     * 查询实体的字段属性，键为字段路径（不区分大小写）
     */
    public static Map<String, DynamicProperty> getQueryEntityDynPropMap(String queryEntityCode) {
        Map<String, DynamicProperty> propMap = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        propMap.putAll(EntityMetadataCache.getDataEntityType(queryEntityCode).getProperties());
        return propMap;
    }
}
