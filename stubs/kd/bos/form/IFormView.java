// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * A form's view as the plug-ins see it.
 */
public interface IFormView {
    /** The control of that key, or null. */
    <T extends Control> T getControl(String key);

    /** The data model. */
    IDataModel getModel();

    /** The page cache. */
    IPageCache getPageCache();

    /** The parameter the form was opened with. */
    FormShowParameter getFormShowParameter();

    /** The open view of that page id, or null. */
    IFormView getViewNoPlugin(String pageId);

    /** This view's page id. */
    String getPageId();

    /** Enables or disables the header fields or controls. */
    void setEnable(Boolean enable, String... keys);

    /** Enables or disables the fields of one entry row. */
    void setEnable(Boolean enable, int row, String... keys);

    /** Shows or hides the controls. */
    void setVisible(Boolean visible, String... keys);

    /** Sets the view's status. */
    void setStatus(OperationStatus status);

    /** Refreshes a field or entry on the client. */
    void updateView(String key);

    /** Refreshes a field of one entry row on the client. */
    void updateView(String key, int row);

    /** Shows a tip. */
    void showTipNotification(String message);

    /** Shows an error. */
    void showErrorNotification(String message);

    /** Asks for a confirmation; the answer goes to the listener's plug-in. */
    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);
}
