package kd.mpscmm.msplan.mrp.common.util;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Typed reads of model values and object fields.
 */
public final class DynamicObjDataUtil {

    private DynamicObjDataUtil() {
    }

    /**
     * Returns the model value as an object, or null when it is not one.
     */
    public static DynamicObject getDataModelDynamicObjectData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /**
     * Returns the model value as text, or null when it is empty.
     */
    public static String getDataModelStringData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value == null ? null : value.toString();
    }

    /**
     * Returns the model value as a number, zero when it is empty.
     */
    public static BigDecimal getDataModelBigDecimalData(IDataModel model, String key) {
        Object value = model.getValue(key);
        return value == null ? BigDecimal.ZERO : (BigDecimal) value;
    }

    /**
     * Returns the model value as a date, or null.
     */
    public static Date getDataModelDateData(IDataModel model, String key) {
        return (Date) model.getValue(key);
    }

    /**
     * Returns the object's field as text, or null when the object is null.
     */
    public static String getDynamicObjectStringData(DynamicObject obj, String key) {
        return obj == null ? null : obj.getString(key);
    }
}
