// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** A typed bag of values by name, with a parent (the owning object of an entry row). */
public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    /** Creates an empty object of the given type. */
    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    /** The entity type. */
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The owner of this row, or null. */
    public Object getParent() {
        return parent;
    }

    /** Sets the owner of this row. */
    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** The stored value; a dotted name that is not stored is followed through references. */
    public Object get(String name) {
        if (values.containsKey(name) || name.indexOf('.') < 0) {
            return values.get(name);
        }
        Object value = this;
        for (String step : name.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).values.get(step);
        }
        return value;
    }

    /** Stores a value. */
    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** True when a value is stored under name. */
    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    /** The value as text; a reference gives its id text. */
    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : String.valueOf(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
    }

    /** The value as long: null or blank text 0, a number, numeric text, a reference's id. */
    public long getLong(String name) {
        return toLong(get(name));
    }

    /** The value as int, by the rules of getLong. */
    public int getInt(String name) {
        return (int) getLong(name);
    }

    /** The value as boolean: Boolean, or text "true"/"1"; null is false. */
    public boolean getBoolean(String name) {
        Object v = get(name);
        String s = String.valueOf(v);
        return v instanceof Boolean ? (Boolean) v : "true".equals(s) || "1".equals(s);
    }

    /** The value as BigDecimal; null is zero. */
    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(String.valueOf(v));
    }

    /** The value as Date, or null. */
    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** The referenced object, or null when the value is not one. */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** The entry rows; a missing entry becomes a new empty collection stored under name. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            v = new DynamicObjectCollection(this);
            set(name, v);
        }
        return (DynamicObjectCollection) v;
    }

    /** The value as LocaleString (text is wrapped), or null. */
    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof String ? new LocaleString((String) v) : (LocaleString) v;
    }

    /** The primary key, the value of "id". */
    public Object getPkValue() {
        return get("id");
    }

    /** Entity name and id, e.g. bd_material[101]. */
    @Override
    public String toString() {
        return type.getName() + "[" + getPkValue() + "]";
    }

    private static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof String) {
            return ((String) v).isBlank() ? 0L : Long.parseLong((String) v);
        }
        return ((Number) v).longValue();
    }
}
