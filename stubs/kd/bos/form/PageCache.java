// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

/**
 * The page cache of a view: a plain map.
 */
public class PageCache implements IPageCache {
    private final Map<String, String> values = new HashMap<>();

    /** The value under the key, or null. */
    @Override
    public String get(String key) {
        return values.get(key);
    }

    /** Keeps the value under the key; null removes it. */
    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** Drops the key. */
    @Override
    public void remove(String key) {
        values.remove(key);
    }
}
