// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * The filters of a list.
 */
public class ListFilterParameter {
    private final List<QFilter> qFilters = new ArrayList<>();

    /** The filters (live list). */
    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
