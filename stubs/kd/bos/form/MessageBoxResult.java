// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form;

/**
 * The button a message box was closed with.
 */
public enum MessageBoxResult {
    Yes, No, Cancel
}
