// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.logging;

import java.util.logging.Logger;

/** Makes loggers over java.util.logging. */
public class LogFactory {

    /** The logger named after the class. */
    public static Log getLog(Class<?> c) {
        return Logger.getLogger(c.getName())::info;
    }
}
