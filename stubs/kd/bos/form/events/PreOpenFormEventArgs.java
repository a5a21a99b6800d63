// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

/**
 * Before a form opens; the source is its show parameter.
 */
public class PreOpenFormEventArgs extends EventObject {
    /** The event for the show parameter. */
    public PreOpenFormEventArgs(FormShowParameter source) {
        super(source);
    }
}
