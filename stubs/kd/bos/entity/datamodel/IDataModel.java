// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * A form's data as the plug-ins see it: header values and entry rows by field key.
 */
public interface IDataModel {
    /** The value of a header field, or of an entry field on the entry's current row. */
    Object getValue(String key);

    /** The value of a field on an entry row (a header field ignores the row). */
    Object getValue(String key, int row);

    /** Sets a header field, or an entry field on the entry's current row. */
    void setValue(String key, Object value);

    /** Sets a field on an entry row (-1: the current row; a header field ignores the row). */
    void setValue(String key, Object value, int row);

    /** The rows of the entry. */
    DynamicObjectCollection getEntryEntity(String entry);

    /** One row of the entry. */
    DynamicObject getEntryRowEntity(String entry, int row);

    /** The number of rows of the entry. */
    int getEntryRowCount(String entry);

    /** The entry's current row, -1 when none. */
    int getEntryCurrentRowIndex(String entry);

    /** Makes a row of the entry current. */
    void setEntryCurrentRowIndex(String entry, int row);

    /** Removes every row of the entry. */
    void deleteEntryData(String entry);

    /** Removes the rows at these indexes. */
    void deleteEntryRows(String entry, int[] rows);

    /** Starts writing values without change events. */
    void beginInit();

    /** Ends writing values without change events. */
    void endInit();

    /** The form's entity type. */
    DynamicObjectType getDataEntityType();

    /** The header object. */
    DynamicObject getDataEntity();
}
