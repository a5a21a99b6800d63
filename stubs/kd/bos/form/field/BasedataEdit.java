// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * The control of a reference field; keeps the listeners of its lookup (F7).
 */
public class BasedataEdit extends FieldEdit {
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    /** The control of that field on the view. */
    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    /** Adds a listener told before the lookup opens. */
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** The listeners, for the host. */
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return listeners;
    }
}
