// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/** Flat queries over the store: one result row per stored row, or per entry row when an entry is used. */
public class QueryServiceHelper {

    /** Rows of entity passing all filters, holding the selected fields ("path" or "path alias"); references as ids. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String[]> fields = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            fields.add(new String[] {parts[0], parts[parts.length - 1]});
            paths.add(parts[0]);
        }
        for (QFilter f : filters) {
            paths.add(f.getProperty());
        }
        List<DynamicObject> stored = DataStore.rows(entity);
        String entry = findEntry(stored, paths);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : stored) {
            if (entry == null) {
                if (DataStore.passes(filters, row, null, null)) {
                    result.add(resultRow(entity, fields, row, null, null));
                }
                continue;
            }
            for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                if (DataStore.passes(filters, row, entry, entryRow)) {
                    result.add(resultRow(entity, fields, row, entry, entryRow));
                }
            }
        }
        return result;
    }

    /** The first row of query, or null. */
    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** True when some row of entity passes all filters. */
    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters).isEmpty();
    }

    /** The first path segment that holds entry rows on some stored row, or null. */
    private static String findEntry(List<DynamicObject> stored, List<String> paths) {
        for (String path : paths) {
            String first = path.split("\\.")[0];
            for (DynamicObject row : stored) {
                if (row.get(first) instanceof DynamicObjectCollection) {
                    return first;
                }
            }
        }
        return null;
    }

    private static DynamicObject resultRow(String entity, List<String[]> fields, DynamicObject row, String entry,
        DynamicObject entryRow) {
        DynamicObject out = new DynamicObject(DataStore.type(entity));
        for (String[] field : fields) {
            String path = field[0];
            Object value = entry != null && path.startsWith(entry + ".")
                ? entryRow.get(path.substring(entry.length() + 1)) : row.get(path);
            out.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return out;
    }
}
