// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/** Loads whole stored objects (the selected fields are ignored). */
public class BusinessDataServiceHelper {

    /** The stored object of entity with that id, or null. */
    public static DynamicObject loadSingle(Object pk, String entity, String fields) {
        return DataStore.get(entity, pk);
    }

    /** The first stored object of entity passing all filters, or null. */
    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, fields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The first stored object of entity passing all filters, or null. */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, "id", filters);
    }

    /** All stored objects of entity passing all filters. */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return DataStore.rows(entity).stream()
            .filter(row -> DataStore.passes(filters, row, null, null))
            .toArray(DynamicObject[]::new);
    }

    /** The stored objects of entity with those ids, by their stored id (only the ones found). */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject row = DataStore.get(entity, pk);
            if (row != null) {
                map.put(row.getPkValue(), row);
            }
        }
        return map;
    }

    /** A blank object of the form's entity type. */
    public static DynamicObject newDynamicObject(String formId) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(formId));
    }
}
