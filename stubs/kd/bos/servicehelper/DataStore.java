// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** The in-memory store of rows by entity and id, standing in for the database. */
public class DataStore {
    private static final Map<String, DynamicObjectType> TYPES = new HashMap<>();
    private static final Map<String, List<DynamicObject>> ROWS = new HashMap<>();

    /** Stores a new row of entity with that id and the name/value pairs (replacing one with the same id). */
    public static DynamicObject add(String entity, long id, Object... keyValues) {
        DynamicObject obj = make(entity, id, keyValues);
        DynamicObject old = get(entity, id);
        List<DynamicObject> rows = ROWS.computeIfAbsent(entity, k -> new ArrayList<>());
        if (old == null) {
            rows.add(obj);
        } else {
            rows.set(rows.indexOf(old), obj);
        }
        return obj;
    }

    /** A new entry row (type "entry") with that id and the name/value pairs; not stored. */
    public static DynamicObject row(long id, Object... keyValues) {
        return make("entry", id, keyValues);
    }

    /** The stored row of entity whose id equals id (a DynamicObject compares as its id), or null. */
    public static DynamicObject get(String entity, Object id) {
        QFilter byId = new QFilter("id", "=", id);
        return rows(entity).stream().filter(byId::test).findFirst().orElse(null);
    }

    /** The stored rows of entity in insertion order. */
    public static List<DynamicObject> rows(String entity) {
        return ROWS.getOrDefault(entity, List.of());
    }

    /** Removes every stored row. */
    public static void clear() {
        ROWS.clear();
    }

    /** The one shared type of that entity name. */
    static DynamicObjectType type(String entity) {
        return TYPES.computeIfAbsent(entity, DynamicObjectType::new);
    }

    /** True when row passes every filter, the entry entryName standing for entryRow. */
    static boolean passes(QFilter[] filters, DynamicObject row, String entryName, DynamicObject entryRow) {
        for (QFilter f : filters) {
            if (!f.test(row, entryName, entryRow)) {
                return false;
            }
        }
        return true;
    }

    private static DynamicObject make(String entity, long id, Object[] keyValues) {
        DynamicObject obj = new DynamicObject(type(entity));
        obj.set("id", id);
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value instanceof DynamicObject[]) {
                DynamicObjectCollection rows = new DynamicObjectCollection(obj);
                rows.addAll(List.of((DynamicObject[]) value));
                value = rows;
            }
            obj.set((String) keyValues[i], value);
        }
        return obj;
    }
}
