// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

/** The rows of an entry (or of a query result); each added row gets the collection's parent. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final Object parent;

    /** Creates an empty collection without a parent. */
    public DynamicObjectCollection() {
        this(null);
    }

    /** Creates an empty collection whose rows belong to parent. */
    public DynamicObjectCollection(Object parent) {
        this.parent = parent;
    }

    /** Appends a row and sets its parent. */
    @Override
    public boolean add(DynamicObject row) {
        row.setParent(parent);
        return super.add(row);
    }

    /** Appends the rows and sets their parent. */
    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(r -> r.setParent(parent));
        return super.addAll(rows);
    }
}
