package kd.mpscmm.msplan.mrp.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

/**
 * Writes to fields and controls that must not raise change events.
 */
public final class ControlUtil {

    private ControlUtil() {
    }

    /**
     * Writes a header value back without change events and refreshes the field.
     */
    public static void setOldValue(IFormView view, IDataModel model, DynamicObject entity, String key, Object value) {
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        view.updateView(key);
    }

    /**
     * Writes an entry row value back without change events and refreshes the cell.
     */
    public static void setOldValue(IFormView view, IDataModel model, DynamicObject entity, String key, Object value,
        int row) {
        model.beginInit();
        model.setValue(key, value, row);
        model.endInit();
        view.updateView(key, row);
    }

    /**
     * Sets the mandatory flag of the field's control.
     */
    public static void setControlMustInput(IFormView view, String key, String entryKey, boolean mustInput) {
        FieldEdit edit = view.getControl(key);
        edit.setMustInput(mustInput);
    }
}
