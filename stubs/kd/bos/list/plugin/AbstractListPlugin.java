// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

/**
 * Base of list plug-ins.
 */
public class AbstractListPlugin extends AbstractFormPlugin {
    /** A bill is about to be shown from the list; does nothing. */
    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
