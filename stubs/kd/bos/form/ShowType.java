// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form;

/**
 * How a form is shown.
 */
public enum ShowType {
    MainNewTabPage, Modal, NonModal
}
