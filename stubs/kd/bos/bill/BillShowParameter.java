// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * What bill to open.
 */
public class BillShowParameter extends FormShowParameter {
}
