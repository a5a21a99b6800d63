// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * Names the plug-in and the callback id a confirmation answer goes to.
 */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final IFormPlugin plugin;

    /** A listener for the plug-in under the callback id. */
    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    /** The callback id. */
    public String getCallBackId() {
        return callBackId;
    }

    /** The plug-in that gets the answer. */
    public IFormPlugin getPlugin() {
        return plugin;
    }
}
