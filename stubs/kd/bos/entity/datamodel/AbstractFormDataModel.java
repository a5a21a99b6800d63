// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.servicehelper.DataStore;

/**
 * The data model of a form: converts values by field type, stores them and raises change events.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObjectType type;
    private final DynamicObject dataEntity;
    private final List<IFormPlugin> plugins;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean init;

    /** A model over the header object (missing fields get their defaults), raising events to the plug-ins. */
    protected AbstractFormDataModel(DynamicObjectType type, DynamicObject dataEntity, List<IFormPlugin> plugins) {
        this.type = type;
        this.dataEntity = dataEntity;
        this.plugins = plugins;
        fillDefaults(dataEntity, type);
    }

    /** The value of a header field, or of an entry field on the entry's current row. */
    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    /** The value of a field on an entry row (a header field ignores the row). */
    @Override
    public Object getValue(String key, int row) {
        EntryProp entry = entryOf(key);
        return target(entry, rowOf(entry, row)).get(key);
    }

    /** Sets a header field, or an entry field on the entry's current row. */
    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    /** Converts and stores the value; outside init, a real change goes to every plug-in's propertyChanged. */
    @Override
    public void setValue(String key, Object value, int row) {
        EntryProp entry = entryOf(key);
        int index = rowOf(entry, row);
        DynamicObject target = target(entry, index);
        DynamicProperty property = (DynamicProperty) (entry == null ? type
                : entry.getDynamicCollectionItemPropertyType()).getProperty(key);
        Object oldValue = target.get(key);
        Object newValue = convert(property, value);
        target.set(key, newValue);
        if (init || same(oldValue, newValue)) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(property,
                new ChangeData[] {new ChangeData(index, target, oldValue, newValue)});
        for (IFormPlugin plugin : plugins) {
            plugin.propertyChanged(args);
        }
    }

    /** The rows of the entry. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return dataEntity.getDynamicObjectCollection(entry);
    }

    /** One row of the entry. */
    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    /** The number of rows of the entry. */
    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    /** The entry's current row, -1 when none. */
    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return currentRows.getOrDefault(entry, -1);
    }

    /** Makes a row of the entry current. */
    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    /** Removes every row of the entry. */
    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
    }

    /** Removes the rows at these indexes; the current row stays within the rows left. */
    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        DynamicObjectCollection entryRows = getEntryEntity(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entryRows.remove(sorted[i]);
        }
        currentRows.computeIfPresent(entry, (k, row) -> Math.min(row, entryRows.size() - 1));
    }

    /** Starts writing values without change events. */
    @Override
    public void beginInit() {
        init = true;
    }

    /** Ends writing values without change events. */
    @Override
    public void endInit() {
        init = false;
    }

    /** The form's entity type. */
    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The header object. */
    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** Appends a row with the field defaults, without events; returns its index. */
    public int createNewEntryRow(String entry) {
        DynamicObject row = new DynamicObject(itemType(entry));
        fillDefaults(row, row.getDataEntityType());
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.add(row);
        return rows.size() - 1;
    }

    /** Appends the setter's rows without events, values converted by field (unknown fields kept as given). */
    public void batchCreateNewEntryRow(String entry, TableValueSetter values) {
        DynamicObjectType rowType = itemType(entry);
        for (Object[] rowValues : values.getRows()) {
            DynamicObject row = getEntryRowEntity(entry, createNewEntryRow(entry));
            for (int i = 0; i < rowValues.length; i++) {
                String field = values.getFields().get(i);
                DynamicProperty property = (DynamicProperty) rowType.getProperty(field);
                row.set(field, property == null ? rowValues[i] : convert(property, rowValues[i]));
            }
        }
    }

    private DynamicObjectType itemType(String entry) {
        return ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType();
    }

    /** The entry holding the field, or null for a header field. */
    private EntryProp entryOf(String key) {
        IDataEntityProperty header = type.getProperty(key);
        if (header != null && !(header instanceof EntryProp)) {
            return null;
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp entry && entry.getDynamicCollectionItemPropertyType().getProperty(key) != null) {
                return entry;
            }
        }
        throw new IllegalArgumentException("No field " + key + " on form " + type.getName());
    }

    private int rowOf(EntryProp entry, int row) {
        return entry == null ? -1 : row < 0 ? getEntryCurrentRowIndex(entry.getName()) : row;
    }

    private DynamicObject target(EntryProp entry, int row) {
        return entry == null ? dataEntity : getEntryRowEntity(entry.getName(), row);
    }

    /** The value as the field's type holds it; a reference id loads the stored row (0, "" or unknown: null). */
    private static Object convert(DynamicProperty property, Object value) {
        String fieldType = property.getType();
        if (value == null) {
            return "String".equals(fieldType) ? null : property.getDefaultValue();
        }
        if (value instanceof DynamicObject && property.isReference()) {
            return value;
        }
        String text = String.valueOf(value);
        if (property.isReference()) {
            return text.isEmpty() || "0".equals(text) ? null : DataStore.get(fieldType, value);
        }
        return switch (fieldType) {
            case "Integer" -> new BigDecimal(text).intValue();
            case "Long" -> new BigDecimal(text).longValue();
            case "BigDecimal" -> value instanceof BigDecimal ? value : new BigDecimal(text);
            case "Boolean" -> "true".equalsIgnoreCase(text) || "1".equals(text);
            case "Date" -> value instanceof Date ? value
                    : Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
            default -> text;
        };
    }

    /** Unchanged: both null, the same entity and id, equal BigDecimals, or equal values. */
    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return a.toString().equals(b.toString());
        }
        if (a instanceof BigDecimal x && b instanceof BigDecimal y) {
            return x.compareTo(y) == 0;
        }
        return a.equals(b);
    }

    /** Gives every field the object (and its entry rows) lacks its default value. */
    private static void fillDefaults(DynamicObject object, DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp entry) {
                object.getDynamicObjectCollection(p.getName())
                        .forEach(row -> fillDefaults(row, entry.getDynamicCollectionItemPropertyType()));
            } else if (!object.containsProperty(p.getName())) {
                object.set(p.getName(), ((DynamicProperty) p).getDefaultValue());
            }
        }
    }
}
