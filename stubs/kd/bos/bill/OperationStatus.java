// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.bill;

/**
 * The status of a bill view.
 */
public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
