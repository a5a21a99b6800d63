// Stand-in of the form platform (kd.bos.*), written from the plug-ins' calls.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** A condition on a property path ("=", "in", "like"), chained with and/or in call order. */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Link> links = new ArrayList<>();

    private record Link(boolean and, QFilter filter) {
    }

    /** Creates the condition "property cp value". */
    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** The property path of this condition (not of the chained filters). */
    public String getProperty() {
        return property;
    }

    /** Chains f with AND; returns this. */
    public QFilter and(QFilter f) {
        links.add(new Link(true, f));
        return this;
    }

    /** Chains a new condition with AND; returns this. */
    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Chains f with OR; returns this. */
    public QFilter or(QFilter f) {
        links.add(new Link(false, f));
        return this;
    }

    /** Chains a new condition with OR; returns this. */
    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** True when the row passes this filter and its chain. */
    public boolean test(DynamicObject row) {
        return test(row, null, null);
    }

    /** As test(row), but the entry entryName stands for its single row entryRow. */
    public boolean test(DynamicObject row, String entryName, DynamicObject entryRow) {
        List<Object> candidates = new ArrayList<>();
        collect(row, property.split("\\."), 0, entryName, entryRow, candidates);
        boolean result = candidates.stream().anyMatch(this::accepts);
        for (Link link : links) {
            result = link.and()
                ? result && link.filter().test(row, entryName, entryRow)
                : result || link.filter().test(row, entryName, entryRow);
        }
        return result;
    }

    /** Adds every value the path reaches from obj, fanning out through entry rows. */
    private static void collect(DynamicObject obj, String[] path, int i, String entryName, DynamicObject entryRow,
        List<Object> out) {
        Object v = path[i].equals(entryName) ? entryRow : obj.get(path[i]);
        if (i == path.length - 1) {
            out.add(v);
        } else if (v instanceof DynamicObjectCollection) {
            for (DynamicObject r : (DynamicObjectCollection) v) {
                collect(r, path, i + 1, entryName, entryRow, out);
            }
        } else if (v instanceof DynamicObject) {
            collect((DynamicObject) v, path, i + 1, entryName, entryRow, out);
        } else {
            out.add(null);
        }
    }

    private boolean accepts(Object candidate) {
        if (candidate == null) {
            return "=".equals(cp) && value == null;
        }
        String text = text(candidate);
        switch (cp) {
            case "=":
                return value != null && text.equals(text(value));
            case "in":
                Collection<?> items = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return items.stream().anyMatch(item -> text.equals(text(item)));
            case "like":
                String regex = Arrays.stream(String.valueOf(value).split("%", -1))
                    .map(Pattern::quote).collect(Collectors.joining(".*"));
                return Pattern.compile(regex, Pattern.DOTALL).matcher(text).matches();
            default:
                throw new IllegalArgumentException("Unknown compare type: " + cp);
        }
    }

    private static String text(Object v) {
        if (v instanceof DynamicObject) {
            return text(((DynamicObject) v).getPkValue());
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }
}
