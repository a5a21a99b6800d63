// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One value change: row index (-1 for a header field), the changed object, old and new value.
 */
public class ChangeData {
    private final int rowIndex;
    private final DynamicObject dataEntity;
    private final Object oldValue;
    private final Object newValue;

    /** The change of one value. */
    public ChangeData(int rowIndex, DynamicObject dataEntity, Object oldValue, Object newValue) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    /** The row index, -1 for a header field. */
    public int getRowIndex() {
        return rowIndex;
    }

    /** The header object or the entry row. */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** The value before. */
    public Object getOldValue() {
        return oldValue;
    }

    /** The value after. */
    public Object getNewValue() {
        return newValue;
    }
}
