/*
 * Loads item records grouped by item type. Each type code is mapped to its entity through
 * SalaryRptItemTypeEnum, and that type's ids are fetched with one "in" filter. The query selects
 * id, name and number, adds the scale field when the entity has one and adds parent.id for
 * statistics tags. The result is keyed first by the type code as given, then by item id.
 */
package kd.swc.hsas.business.salaryrpt;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 薪酬报表项目服务：读取各类项目的名称、编码与精度。
 */
public class SalaryRptItemService {

    /**
     * 按项目类型查询项目
     *
     * @param typeToIds {项目类型编码: [项目ID]}
     * @return {项目类型编码: {项目ID: 项目}}
     */
    public static Map<String, Map<Long, DynamicObject>> queryItemMap(Map<String, List<Long>> typeToIds) {
        Map<String, Map<Long, DynamicObject>> result = new HashMap<>(8);
        if (typeToIds == null) {
            return result;
        }
        for (Map.Entry<String, List<Long>> entry : typeToIds.entrySet()) {
            SalaryRptItemTypeEnum itemType = SalaryRptItemTypeEnum.getEnumByCode(entry.getKey());
            // Unknown type codes and null or empty id lists are skipped, so they get no key in the
            // result rather than an empty map.
            if (itemType == null || entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            String entityCode = itemType.getEntityCode();
            StringBuilder fields = new StringBuilder("id,name,number");
            String scaleCode = getItemScaleFieldCode(entityCode);
            if (!scaleCode.isEmpty()) {
                fields.append(',').append(scaleCode);
            }
            if (itemType == SalaryRptItemTypeEnum.ITEMTAG) {
                fields.append(",parent.id");
            }
            Map<Long, DynamicObject> itemMap = new HashMap<>(16);
            for (DynamicObject item : new SWCDataServiceHelper(entityCode).queryOriginalCollection(fields.toString(),
                new QFilter[] {new QFilter("id", "in", entry.getValue())})) {
                itemMap.put(item.getLong("id"), item);
            }
            result.put(entry.getKey(), itemMap);
        }
        return result;
    }

    /**
     * 项目实体的精度字段，无精度字段时为空串
     */
    public static String getItemScaleFieldCode(String entityCode) {
        // Only the entity of ITEM has a scale field; every other entity gives the empty string,
        // which queryItemMap checks before appending a field.
        return SalaryRptItemTypeEnum.ITEM.getEntityCode().equals(entityCode) ? "scale" : "";
    }
}
