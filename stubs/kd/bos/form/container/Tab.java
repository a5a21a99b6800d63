// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

/**
 * A tab control: its current page and the listeners of page choices.
 */
public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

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

    /** Makes the page current. */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    /** The current page, or null before any. */
    public String getCurrentTab() {
        return currentTab;
    }
}
