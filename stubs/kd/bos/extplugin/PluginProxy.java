// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

/** Calls the implementations of an extension point: the installed ones, or else the default. */
public class PluginProxy<T> {
    private final T defaultImpl;
    private final Class<T> type;

    private PluginProxy(T defaultImpl, Class<T> type) {
        this.defaultImpl = defaultImpl;
        this.type = type;
    }

    /** A proxy for the extension point with its default implementation. */
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPoint, Object filter) {
        return new PluginProxy<>(defaultImpl, type);
    }

    /** f applied to each implementation ServiceLoader finds for the type, or to the default when none. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> f) {
        List<R> results = new ArrayList<>();
        for (T impl : ServiceLoader.load(type)) {
            results.add(f.apply(impl));
        }
        if (results.isEmpty()) {
            results.add(f.apply(defaultImpl));
        }
        return results;
    }
}
