// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * An entry row with its index.
 */
public class RowDataEntity {
    private final int rowIndex;
    private final DynamicObject dataEntity;

    /** The row at the index. */
    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    /** The row index. */
    public int getRowIndex() {
        return rowIndex;
    }

    /** The row. */
    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
