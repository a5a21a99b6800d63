// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.operate.FormOperate;

/**
 * Before an operation runs; the source is the operation, which a plug-in may cancel.
 */
public class BeforeDoOperationEventArgs extends EventObject {
    private boolean cancel;

    /** The event for the operation. */
    public BeforeDoOperationEventArgs(FormOperate source) {
        super(source);
    }

    /** Cancels the operation or not. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    /** Whether the operation is cancelled. */
    public boolean isCancel() {
        return cancel;
    }
}
