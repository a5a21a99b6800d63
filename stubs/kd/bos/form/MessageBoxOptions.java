// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form;

/**
 * The buttons of a message box.
 */
public enum MessageBoxOptions {
    OK, OKCancel, YesNo
}
