// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.control;

import kd.bos.form.IFormView;

/**
 * A control of a view, named by its key.
 */
public class Control {
    private final String key;
    private final IFormView view;

    /** The control of that key on the view. */
    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    /** The key. */
    public String getKey() {
        return key;
    }

    /** The view holding the control. */
    public IFormView getView() {
        return view;
    }
}
