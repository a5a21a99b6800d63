// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.events;

/**
 * After an operation ran.
 */
public class AfterDoOperationEventArgs {
    private final String operateKey;

    /** The event for the operation key. */
    public AfterDoOperationEventArgs(String operateKey) {
        this.operateKey = operateKey;
    }

    /** The operation key. */
    public String getOperateKey() {
        return operateKey;
    }
}
