// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** An entity type: a name and its properties. */
public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    /** Creates an empty type with the given entity name. */
    public DynamicObjectType(String name) {
        this.name = name;
    }

    /** The entity name. */
    public String getName() {
        return name;
    }

    /** The properties, in the order they were added. */
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property with that name, or null. */
    public IDataEntityProperty getProperty(String name) {
        for (IDataEntityProperty p : properties) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** Appends a property. */
    public void addProperty(IDataEntityProperty p) {
        properties.add(p);
    }
}
