// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;

/**
 * A bill is about to be shown from a list.
 */
public class BeforeShowBillFormEvent extends EventObject {
    private final BillShowParameter parameter;

    /** The event for the bill's show parameter. */
    public BeforeShowBillFormEvent(Object source, BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    /** The bill's show parameter. */
    public BillShowParameter getParameter() {
        return parameter;
    }
}
