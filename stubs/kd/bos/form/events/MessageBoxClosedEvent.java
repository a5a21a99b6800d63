// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.MessageBoxResult;

/**
 * A confirmation was answered.
 */
public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;

    /** The answer for the callback id. */
    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    /** The callback id given to showConfirm. */
    public String getCallBackId() {
        return callBackId;
    }

    /** The button chosen. */
    public MessageBoxResult getResult() {
        return result;
    }
}
