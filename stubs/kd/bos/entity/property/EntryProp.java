// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** An entry (a collection of rows) of an entity, with the type of its rows. */
public class EntryProp extends DynamicProperty {
    private final DynamicObjectType itemType;

    /** Creates an entry whose rows have the given type. */
    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, "Entry", null);
        this.itemType = itemType;
    }

    /** The type of the entry's rows. */
    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    /** An entry is not a reference. */
    @Override
    public boolean isReference() {
        return false;
    }
}
