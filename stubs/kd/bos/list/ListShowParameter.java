// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * What list to open, with its filters.
 */
public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    /** The list's filters. */
    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
