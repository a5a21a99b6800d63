// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entry rows to create in one batch: field names, then rows of values by position.
 */
public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    /** Adds the next field. */
    public void addField(String field) {
        fields.add(field);
    }

    /** Adds a row, values in field order. */
    public void addRow(Object... values) {
        rows.add(values);
    }

    /** The fields. */
    public List<String> getFields() {
        return fields;
    }

    /** The rows. */
    public List<Object[]> getRows() {
        return rows;
    }
}
