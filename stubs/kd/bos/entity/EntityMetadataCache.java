// Stand-in for the host platform's entity metadata cache: the in-memory store of the entities
// loaded by EntityDataLoader.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EntityMetadataCache {
    private static final Map<String, QueryEntityType> ENTITIES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static QueryEntityType getDataEntityType(String code) {
        QueryEntityType entity = code == null ? null : ENTITIES.get(QueryEntityType.lower(code));
        if (entity == null) {
            throw new IllegalArgumentException("Unknown entity '" + code + "': no data has been loaded for it");
        }
        return entity;
    }

    static void put(QueryEntityType entity) {
        ENTITIES.put(QueryEntityType.lower(entity.getName()), entity);
    }
}
