// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

/**
 * A tab control and the listeners of page choices.
 */
public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    /** The tab control of that key on the view. */
    public Tab(String key, IFormView view) {
        super(key, view);
    }

    /** Adds a listener told when a page is chosen. */
    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** The listeners, for the host. */
    public List<TabSelectListener> getTabSelectListeners() {
        return listeners;
    }

    /** Shows the page; there is no client to draw it. */
    public void activeTab(String tabKey) {
    }
}
