// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.form;

/**
 * Text values a form keeps between events.
 */
public interface IPageCache {
    /** The value under the key, or null. */
    String get(String key);

    /** Keeps the value under the key; null removes it. */
    void put(String key, String value);

    /** Drops the key. */
    void remove(String key);
}
