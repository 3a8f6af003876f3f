// Stand-in for the host platform API (kd.bos): a filter over records, evaluated in memory.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Filters are evaluated in memory against records already loaded in this stub, whereas the
 * platform's QFilter becomes a condition of a database query.
 */
public class QFilter implements Serializable {
    private final String prop;
    private final String op;
    private final Object value;
    private final List<Object[]> nest = new ArrayList<>();

    public QFilter(String prop, String op, Object value) {
        this.prop = prop;
        this.op = op.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nest.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String prop, String op, Object value) {
        return and(new QFilter(prop, op, value));
    }

    public QFilter or(QFilter filter) {
        nest.add(new Object[]{"or", filter});
        return this;
    }

    /** whether the record passes, conditions chained left to right */
    public boolean test(DynamicObject obj) {
        boolean result = matches(obj);
        for (Object[] n : nest) {
            QFilter f = (QFilter) n[1];
            result = "and".equals(n[0]) ? result && f.test(obj) : result || f.test(obj);
        }
        return result;
    }

    public static boolean testAll(DynamicObject obj, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(obj)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean matches(DynamicObject obj) {
        List<Object> found = new ArrayList<>();
        collect(obj, prop, found);
        if (found.isEmpty()) {
            found.add(null);
        }
        boolean negated = "not in".equals(op) || "!=".equals(op) || "<>".equals(op);
        for (Object v : found) {
            if (compareOne(v) != negated) {
                return true;
            }
        }
        return false;
    }

    private boolean compareOne(Object v) {
        switch (op) {
            case "=":
            case "!=":
            case "<>":
                return same(v, value);
            case "in":
            case "not in":
                for (Object item : items(value)) {
                    if (same(v, item)) {
                        return true;
                    }
                }
                return false;
            case ">": return order(v, value) > 0;
            case ">=": return order(v, value) >= 0;
            case "<": return order(v, value) < 0;
            case "<=": return order(v, value) <= 0;
            default: throw new IllegalArgumentException("operator " + op);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(java.util.stream.Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    /** the values at a property path: basedata references are walked, entries and multi-basedata give every row */
    public static void collect(Object obj, String path, List<Object> out) {
        if (obj instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) obj) {
                collect(row, path, out);
            }
            return;
        }
        if (!(obj instanceof DynamicObject)) {
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object v = ((DynamicObject) obj).get(head);
        if (dot >= 0) {
            collect(v, path.substring(dot + 1), out);
        } else if (v instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                out.add(row.getDynamicObjectType().getField("fbasedataid") != null ? row.get("fbasedataid") : row);
            }
        } else {
            out.add(v);
        }
    }

    /** a value as compared: a record by its pk, a boolean as 1/0, a number as BigDecimal */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Number) {
            return new BigDecimal(String.valueOf(v));
        }
        if (v instanceof String && ((String) v).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) v);
        }
        if ("true".equals(v) || "false".equals(v)) {
            return "true".equals(v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return v;
    }

    public static boolean same(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return (x == null || "".equals(x)) && (y == null || "".equals(y));
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y) == 0;
        }
        return String.valueOf(x).equals(String.valueOf(y));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int order(Object a, Object b) {
        Object x = plain(a);
        Object y = plain(b);
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Date && y instanceof Date || x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((Comparable) x).compareTo(y);
        }
        return String.valueOf(x).compareTo(String.valueOf(y));
    }

    @Override
    public String toString() {
        return prop + " " + op + " " + value + (nest.isEmpty() ? "" : " " + nest.size() + " more");
    }
}
