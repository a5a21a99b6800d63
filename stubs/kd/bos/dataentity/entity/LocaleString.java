// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.dataentity.entity;

/** A text value as shown in the current language. */
public class LocaleString {
    private final String value;

    /** Wraps a text. */
    public LocaleString(String value) {
        this.value = value;
    }

    /** The text in the current language. */
    public String getLocaleValue() {
        return value;
    }

    /** The text. */
    @Override
    public String toString() {
        return value;
    }
}
