// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.logging;

/** A logger. */
public interface Log {
    /** Logs a message at info level. */
    void info(String msg);
}
