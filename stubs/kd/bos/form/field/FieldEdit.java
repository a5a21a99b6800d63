// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * The control of a field; keeps its mandatory flag.
 */
public class FieldEdit extends Control {
    private boolean mustInput;

    /** The control of that field on the view. */
    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    /** Makes the field mandatory or not. */
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** Whether the field is mandatory. */
    public boolean isMustInput() {
        return mustInput;
    }
}
