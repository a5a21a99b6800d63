// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.field.events;

/**
 * Hears a lookup (F7) about to open.
 */
public interface BeforeF7SelectListener {
    /** The lookup is about to open. */
    void beforeF7Select(BeforeF7SelectEvent e);
}
