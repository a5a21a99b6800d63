// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

/**
 * Form metadata read once from the classpath resource metadata/&lt;formId&gt;.json: entity type, fields, tabs.
 */
public final class EntityMetadataCache {
    /**
     * Reads a form's metadata once from the classpath resource metadata/<formId>.json and caches
     * it under a lock. Header fields form the entity type, and each entry adds an EntryProp with
     * its own type. All fields share one map by key, so a later duplicate key replaces the earlier
     * one. Number and boolean fields default to zero or false, and other fields to null unless
     * written as String=default.
     */
    private static final Map<String, Form> FORMS = new HashMap<>();

    private record Form(DynamicObjectType type, Map<String, DynamicProperty> fields, Map<String, List<String>> tabs) {
    }

    private EntityMetadataCache() {
    }

    /** The form's entity type: header fields, then one EntryProp per entry. */
    public static DynamicObjectType getDataEntityType(String formId) {
        return form(formId).type();
    }

    /** Every header and entry field of the form by key. */
    public static Map<String, DynamicProperty> getFields(String formId) {
        return form(formId).fields();
    }

    /** The form's tabs: tab key to its page keys. */
    public static Map<String, List<String>> getTabs(String formId) {
        return form(formId).tabs();
    }

    private static synchronized Form form(String formId) {
        return FORMS.computeIfAbsent(formId, EntityMetadataCache::read);
    }

    private static Form read(String formId) {
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getClassLoader()
                .getResourceAsStream("metadata/" + formId + ".json")) {
            json = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        DynamicObjectType type = type(formId, json.getJSONObject("fields"), fields);
        JSONObject entries = json.getJSONObject("entries");
        for (String entry : entries.keySet()) {
            type.addProperty(new EntryProp(entry, type(entry, entries.getJSONObject(entry), fields)));
        }
        Map<String, List<String>> tabs = new LinkedHashMap<>();
        JSONObject tabJson = json.getJSONObject("tabs");
        for (String tab : tabJson.keySet()) {
            tabs.put(tab, tabJson.getJSONArray(tab).toJavaList(String.class));
        }
        return new Form(type, fields, tabs);
    }

    /** A type named name with one property per "field": "type" or "String=default" entry. */
    private static DynamicObjectType type(String name, JSONObject json, Map<String, DynamicProperty> fields) {
        DynamicObjectType type = new DynamicObjectType(name);
        for (String key : json.keySet()) {
            String[] spec = json.getString(key).split("=", 2);
            Object defaultValue = switch (spec[0]) {
                case "String" -> spec.length > 1 ? spec[1] : null;
                case "Integer" -> 0;
                case "Long" -> 0L;
                case "BigDecimal" -> BigDecimal.ZERO;
                case "Boolean" -> Boolean.FALSE;
                default -> null;
            };
            DynamicProperty property = new DynamicProperty(key, spec[0], defaultValue);
            type.addProperty(property);
            fields.put(key, property);
        }
        return type;
    }
}
