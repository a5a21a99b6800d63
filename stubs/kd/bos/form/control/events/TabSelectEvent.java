// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * A tab page was chosen.
 */
public class TabSelectEvent extends EventObject {
    private final String tabKey;

    /** The event for the page key. */
    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    /** The chosen page key. */
    public String getTabKey() {
        return tabKey;
    }
}
