// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * A field's value changed.
 */
public class PropertyChangedArgs {
    private final IDataEntityProperty property;
    private final ChangeData[] changeSet;

    /** The changes of the field. */
    public PropertyChangedArgs(IDataEntityProperty property, ChangeData[] changeSet) {
        this.property = property;
        this.changeSet = changeSet;
    }

    /** The changed field. */
    public IDataEntityProperty getProperty() {
        return property;
    }

    /** The changes. */
    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
