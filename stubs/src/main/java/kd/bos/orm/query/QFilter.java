// Stand-in for the host platform's kd.bos API: a filter on a property path, through references and
// entries (an entry path matches when any row does), chained with and/or.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();
    private final List<QFilter> ors = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        ors.add(filter);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** Whether the data entity passes this filter and its and/or chain. */
    public boolean test(DynamicObject data) {
        boolean result = matchPath(data, property.toLowerCase().split("\\."), 0);
        for (QFilter filter : ands) {
            result = result && filter.test(data);
        }
        for (QFilter filter : ors) {
            result = result || filter.test(data);
        }
        return result;
    }

    public static boolean testAll(DynamicObject data, QFilter... filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(data)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matchPath(Object current, String[] parts, int index) {
        if (index == parts.length) {
            return compare(current);
        }
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                if (matchPath(row, parts, index)) {
                    return true;
                }
            }
            return false;
        }
        if (!(current instanceof DynamicObject)) {
            return index == parts.length - 1 && "id".equals(parts[index]) && compare(current);
        }
        DynamicObject data = (DynamicObject) current;
        String rest = String.join(".", Arrays.copyOfRange(parts, index, parts.length));
        if (index < parts.length - 1 && data.containsProperty(rest)) {
            return compare(data.get(rest));
        }
        return matchPath(data.get(parts[index]), parts, index + 1);
    }

    private boolean compare(Object field) {
        if (field instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) field) {
                if (compare(row)) {
                    return true;
                }
            }
            return false;
        }
        switch (cp) {
            case "=":
                return same(field, value);
            case "!=":
            case "<>":
                return !same(field, value);
            case "in":
                return in(field);
            case "not in":
                return !in(field);
            case "like":
                // Only % acts as a wildcard here; in the SQL LIKE that the host's query runs, _
                // also matches any single character.
                return field != null && Pattern.compile(Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q"),
                        Pattern.DOTALL).matcher(text(field)).matches();
            case ">":
                return order(field) > 0;
            case ">=":
                return order(field) >= 0;
            case "<":
                return order(field) < 0;
            case "<=":
                return order(field) <= 0;
            default:
                throw new IllegalArgumentException("unknown compare operator " + cp);
        }
    }

    private boolean in(Object field) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value)
                : value instanceof long[] ? Arrays.asList(Arrays.stream((long[]) value).boxed().toArray())
                : Arrays.asList(value);
        for (Object item : values) {
            if (same(field, item)) {
                return true;
            }
        }
        return false;
    }

    private int order(Object field) {
        Object left = key(field);
        Object right = key(value);
        if (left == null || right == null) {
            return left == right ? 0 : left == null ? -1 : 1;
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).compareTo((Date) right);
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString()));
        }
        return text(left).compareTo(text(right));
    }

    private static boolean same(Object field, Object expected) {
        Object left = key(field);
        Object right = key(expected);
        if (left == null || right == null) {
            return left == right;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        if (left instanceof Date && right instanceof Date) {
            return ((Date) left).getTime() == ((Date) right).getTime();
        }
        return text(left).equals(text(right));
    }

    /** A reference compares by its id, an enum by its text. */
    private static Object key(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Enum) {
            DynamicObject holder = new DynamicObject(null);
            holder.set("v", value);
            return holder.get("v");
        }
        return value;
    }

    private static String text(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return String.valueOf(value);
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
