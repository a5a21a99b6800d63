// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * Named text variables carried by an operation.
 */
public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    /** Sets a variable. */
    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** A variable, or null. */
    public String getVariableValue(String name) {
        return variables.get(name);
    }
}
