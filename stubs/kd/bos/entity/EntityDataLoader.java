// The host-data stand-in's data loader: reads entities (typed properties and rows) from JSON into
// the in-memory store behind EntityMetadataCache; an entity with the same code is replaced.
package kd.bos.entity;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;

public final class EntityDataLoader {
    private static final int DEFAULT_SCALE = 2;

    private EntityDataLoader() {
    }

    public static void load(Path file) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            load(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read entity data " + file, e);
        }
    }

    /** {code: {"properties": {path: type or {"type", "caption", "scale", "items"}}, "rows": [{path: value}]}} */
    public static void load(Reader reader) {
        JsonElement root = JsonParser.parseReader(reader);
        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("Entity data must be a JSON object of entity code to entity");
        }
        List<QueryEntityType> entities = new ArrayList<>();
        for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject().entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                throw new IllegalArgumentException("Entity '" + entry.getKey() + "' must be a JSON object");
            }
            entities.add(buildEntity(entry.getKey(), entry.getValue().getAsJsonObject()));
        }
        entities.forEach(EntityMetadataCache::put);
    }

    private static QueryEntityType buildEntity(String code, JsonObject json) {
        QueryEntityType entity = new QueryEntityType(code);
        Map<String, String> declared = new HashMap<>();
        JsonObject properties = json.has("properties") ? json.getAsJsonObject("properties") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
            declared.put(QueryEntityType.lower(entry.getKey()), addDeclared(entity, code, entry.getKey(),
                entry.getValue()));
        }
        Map<String, String[]> inferred = new LinkedHashMap<>(); // lower name -> {name, type}
        JsonArray rows = json.has("rows") ? json.getAsJsonArray("rows") : new JsonArray();
        for (int index = 0; index < rows.size(); index++) {
            if (!rows.get(index).isJsonObject()) {
                throw new IllegalArgumentException(code + " row " + index + " is not a JSON object");
            }
            Map<String, Object> row = new HashMap<>();
            for (Map.Entry<String, JsonElement> cell : rows.get(index).getAsJsonObject().entrySet()) {
                String key = QueryEntityType.lower(cell.getKey());
                String where = code + " row " + index + " property '" + cell.getKey() + "'";
                String type = declared.get(key);
                Object value = convert(cell.getValue(), type, where);
                if (type == null) {
                    String[] info = inferred.computeIfAbsent(key, k -> new String[] {cell.getKey(), null});
                    String found = value instanceof Long ? "long" : value instanceof BigDecimal ? "decimal"
                        : value instanceof Boolean ? "boolean" : value instanceof String ? "text"
                        : value == null ? null : "entries";
                    if (info[1] == null || "long".equals(info[1]) && "decimal".equals(found)) {
                        info[1] = found;
                    }
                }
                row.put(key, value);
            }
            entity.addRow(row);
        }
        for (String[] info : inferred.values()) {
            String type = info[1] == null ? "text" : info[1];
            entity.addProperty(newProperty(code, info[0], type, info[0], DEFAULT_SCALE, null), type);
        }
        return entity;
    }

    private static String addDeclared(QueryEntityType entity, String code, String name, JsonElement spec) {
        JsonObject object = spec.isJsonObject() ? spec.getAsJsonObject() : new JsonObject();
        if (!spec.isJsonPrimitive() && !object.has("type")) {
            throw new IllegalArgumentException(code + " property '" + name + "': spec is not a type or {type: ...}");
        }
        String type = spec.isJsonPrimitive() ? spec.getAsString() : object.get("type").getAsString();
        List<ValueMapItem> items = new ArrayList<>();
        if (object.has("items")) {
            for (Map.Entry<String, JsonElement> item : object.getAsJsonObject("items").entrySet()) {
                ValueMapItem valueMapItem = new ValueMapItem();
                valueMapItem.setValue(item.getKey());
                valueMapItem.setName(new LocaleString(item.getValue().getAsString()));
                items.add(valueMapItem);
            }
        }
        entity.addProperty(newProperty(code, name, type, object.has("caption") ? object.get("caption").getAsString()
            : name, object.has("scale") ? object.get("scale").getAsInt() : DEFAULT_SCALE, items), type);
        return type;
    }

    private static DynamicProperty newProperty(String code, String name, String type, String caption, int scale,
        List<ValueMapItem> items) {
        switch (type) {
            case "long":
            case "text":
            case "entries":
                return new DynamicProperty(name, caption);
            case "integer":
                return new IntegerProp(name, caption);
            case "decimal":
                return new DecimalProp(name, caption, scale);
            case "date":
                return new DateProp(name, caption);
            case "datetime":
                return new DateTimeProp(name, caption);
            case "boolean":
                return new BooleanProp(name, caption);
            case "combo":
                return new ComboProp(name, caption, items);
            default:
                throw new IllegalArgumentException(code + " property '" + name + "' has unknown type '" + type + "'");
        }
    }

    /** To the property type; with no type (entry fields, undeclared keys) integral numbers become Long,
     * other numbers BigDecimal. A list of objects becomes an entry list. */
    private static Object convert(JsonElement json, String type, String where) {
        if (json.isJsonNull()) {
            return null;
        } else if (json.isJsonObject()) {
            throw new IllegalArgumentException(where + ": an object is not a valid value");
        } else if (json.isJsonArray()) {
            QueryEntityType.EntryRows entries = new QueryEntityType.EntryRows();
            for (JsonElement element : json.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    throw new IllegalArgumentException(where + ": a list must hold JSON objects");
                }
                Map<String, Object> entry = new LinkedHashMap<>();
                element.getAsJsonObject().entrySet().forEach(field ->
                    entry.put(field.getKey(), convert(field.getValue(), null, where + "." + field.getKey())));
                entries.add(entry);
            }
            return entries;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        String text = primitive.getAsString().trim();
        if (type == null) {
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else if (primitive.isNumber()) {
                return text.matches("-?\\d{1,18}") ? (Object) Long.valueOf(text) : new BigDecimal(text);
            }
            return primitive.getAsString();
        } else if (text.isEmpty() && !"text".equals(type) && !"combo".equals(type)) {
            return null;
        }
        try {
            switch (type) {
                case "long":
                    return new BigDecimal(text).longValueExact();
                case "integer":
                    return new BigDecimal(text).intValueExact();
                case "decimal":
                    return new BigDecimal(text);
                case "date":
                case "datetime":
                    return Date.from(LocalDateTime.parse(text.length() == 10 ? text + " 00:00:00" : text,
                        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atZone(ZoneId.systemDefault()).toInstant());
                case "boolean":
                    if (text.matches("(?i)true|false|1|0")) {
                        return "1".equals(text) || "true".equalsIgnoreCase(text);
                    }
                    throw new IllegalArgumentException("not a boolean");
                default:
                    return primitive.getAsString();
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(where + ": cannot read " + primitive + " as " + type, e);
        }
    }
}
