// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Base of bill form plug-ins.
 */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
