// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * A lookup (F7) is about to open; listeners narrow it with filters or cancel it.
 */
public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final ListShowParameter parameter;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private boolean cancel;

    /** The event for the field's property and the list to show. */
    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, ListShowParameter parameter) {
        super(source);
        this.property = property;
        this.parameter = parameter;
    }

    /** The field's property. */
    public IDataEntityProperty getProperty() {
        return property;
    }

    /** The list's show parameter (a ListShowParameter). */
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    /** Adds a filter the list rows must pass. */
    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    /** The added filters. */
    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    /** Cancels the lookup or not. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Whether the lookup is cancelled. */
    public boolean isCancel() {
        return cancel;
    }
}
