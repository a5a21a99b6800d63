// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.entity.datamodel.events;

import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.property.EntryProp;

/**
 * Rows were added to an entry.
 */
public class AfterAddRowEventArgs {
    private final EntryProp entryProp;
    private final RowDataEntity[] rows;

    /** The added rows of the entry. */
    public AfterAddRowEventArgs(EntryProp entryProp, RowDataEntity[] rows) {
        this.entryProp = entryProp;
        this.rows = rows;
    }

    /** The entry. */
    public EntryProp getEntryProp() {
        return entryProp;
    }

    /** The added rows. */
    public RowDataEntity[] getRowDataEntities() {
        return rows;
    }
}
