// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * A form plug-in: the events a view raises; each does nothing unless overridden.
 */
public interface IFormPlugin {
    /** Attaches the plug-in to its view. */
    void setView(IFormView view);

    /** Listeners are registered on the controls. */
    default void registerListener(EventObject e) {
    }

    /** The form is about to open. */
    default void preOpenForm(PreOpenFormEventArgs e) {
    }

    /** A new data entity was made. */
    default void afterCreateNewData(EventObject e) {
    }

    /** The data entity was copied from another. */
    default void afterCopyData(EventObject e) {
    }

    /** The data is about to be bound to the view. */
    default void beforeBindData(EventObject e) {
    }

    /** The data was bound to the view. */
    default void afterBindData(EventObject e) {
    }

    /** A field value changed. */
    default void propertyChanged(PropertyChangedArgs e) {
    }

    /** Entry rows were added. */
    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    /** An operation is about to run. */
    default void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    /** An operation ran. */
    default void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    /** A confirmation was answered. */
    default void confirmCallBack(MessageBoxClosedEvent e) {
    }
}
