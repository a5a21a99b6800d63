// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.dataentity.resource;

/** Localised texts; the stand-in keeps the text given in the code. */
public class ResManager {

    /** The text itself. */
    public static String loadKDString(String text, String resId, String system, Object... args) {
        return text;
    }
}
