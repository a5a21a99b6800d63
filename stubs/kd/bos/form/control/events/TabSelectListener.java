// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.control.events;

/**
 * Hears tab page choices.
 */
public interface TabSelectListener {
    /** A tab page was chosen. */
    void tabSelected(TabSelectEvent e);
}
