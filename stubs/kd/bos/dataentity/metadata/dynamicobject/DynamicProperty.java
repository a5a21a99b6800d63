// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field: its name, its type (a simple type or the referenced entity) and its default value. */
public class DynamicProperty implements IDataEntityProperty {
    private static final Set<String> SIMPLE_TYPES = Set.of("String", "Integer", "Long", "BigDecimal", "Boolean", "Date");

    private final String name;
    private final String type;
    private final Object defaultValue;

    /** Creates a field of the given type with its default value. */
    public DynamicProperty(String name, String type, Object defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /** The field name. */
    @Override
    public String getName() {
        return name;
    }

    /** The simple type name, or the name of the referenced entity. */
    public String getType() {
        return type;
    }

    /** The value a new object starts with. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    /** True when the field refers to another entity (its type is not a simple type). */
    public boolean isReference() {
        return !SIMPLE_TYPES.contains(type);
    }
}
