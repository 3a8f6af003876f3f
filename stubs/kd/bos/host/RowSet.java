// Stand-in for the host platform: an in-memory data set with its small expression language.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;

public class RowSet implements DataSet {
    private final List<Map<String, Object>> rows;

    public RowSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public List<Map<String, Object>> rows() {
        return rows;
    }

    @Override
    public DataSet copy() {
        List<Map<String, Object>> list = new ArrayList<>();
        rows.forEach(r -> list.add(new LinkedHashMap<>(r)));
        return new RowSet(list);
    }

    @Override
    public DataSet filter(String expr) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            if (truth(eval(expr, lookup(r, null)))) {
                list.add(r);
            }
        }
        return new RowSet(list);
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public DataSet addField(String expr, String alias) {
        for (Map<String, Object> r : rows) {
            r.put(alias, eval(expr, lookup(r, null)));
        }
        return this;
    }

    @Override
    public DataSet removeFields(String... fields) {
        rows.forEach(r -> r.keySet().removeAll(Arrays.asList(fields)));
        return this;
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new Join((RowSet) right);
    }

    /**
     * Each call builds a new iterator over the same rows, so this stub can be read any number of
     * times, whereas a platform DataSet can be iterated only once and needs copy() before a second
     * pass.
     */
    @Override
    public Iterator<Row> iterator() {
        List<Row> list = new ArrayList<>();
        rows.forEach(r -> list.add(new MapRow(r)));
        return list.iterator();
    }

    private class Join implements JoinDataSet {
        private final RowSet right;
        private String leftKey;
        private String rightKey;
        private String[] leftFields;
        private String[] rightFields;

        Join(RowSet right) {
            this.right = right;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            leftKey = leftField;
            rightKey = rightField;
            return this;
        }

        @Override
        public JoinDataSet select(String[] fields) {
            leftFields = fields;
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            this.leftFields = leftFields;
            this.rightFields = rightFields;
            return this;
        }

        @Override
        public DataSet finish() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map<String, Object> l : rows) {
                List<Map<String, Object>> matches = new ArrayList<>();
                for (Map<String, Object> r : right.rows) {
                    if (l.get(leftKey) != null && QFilter.same(l.get(leftKey), r.get(rightKey))) {
                        matches.add(r);
                    }
                }
                if (matches.isEmpty()) {
                    matches.add(null);
                }
                for (Map<String, Object> r : matches) {
                    Map<String, Object> out = new LinkedHashMap<>();
                    for (String item : leftFields) {
                        select(out, item, rightFields == null ? lookup(l, r == null ? new LinkedHashMap<>() : r) : lookup(l, null));
                    }
                    if (rightFields != null) {
                        for (String item : rightFields) {
                            select(out, item, lookup(r == null ? new LinkedHashMap<>() : r, null));
                        }
                    }
                    list.add(out);
                }
            }
            return new RowSet(list);
        }

        private void select(Map<String, Object> out, String item, Function<String, Object> env) {
            List<String> tokens = tokens(item);
            String alias = tokens.get(tokens.size() - 1);
            String expr = item;
            if (tokens.size() > 1 && alias.matches("\\w+") && !isKeyword(alias)) {
                String before = tokens.get(tokens.size() - 2);
                if ("end".equalsIgnoreCase(before) || before.matches("\\w+") && !isKeyword(before)) {
                    expr = item.substring(0, item.lastIndexOf(alias)).trim();
                }
            }
            out.put(expr.equals(item) ? item.trim() : alias, eval(expr, env));
        }
    }

    /** names resolve in the row, then in the second row when given; a name in neither is null there */
    private static Function<String, Object> lookup(Map<String, Object> row, Map<String, Object> second) {
        return name -> {
            if (row.containsKey(name)) {
                return row.get(name);
            }
            if (second != null && second.containsKey(name)) {
                return second.get(name);
            }
            if (second != null || row.isEmpty()) {
                return null;
            }
            throw new IllegalArgumentException("no field " + name + " in " + row.keySet());
        };
    }

    private static boolean isKeyword(String t) {
        return Arrays.asList("and", "or", "not", "in", "case", "when", "then", "else", "end", "null", "true", "false")
                .contains(t.toLowerCase());
    }

    private static boolean truth(Object v) {
        return Boolean.TRUE.equals(v);
    }

    private static List<String> tokens(String expr) {
        List<String> list = new ArrayList<>();
        int i = 0;
        while (i < expr.length()) {
            char c = expr.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                int end = expr.indexOf('\'', i + 1);
                list.add(expr.substring(i, end + 1));
                i = end + 1;
            } else if ("!<>=".indexOf(c) >= 0) {
                int end = i + 1;
                if (end < expr.length() && "=>".indexOf(expr.charAt(end)) >= 0) {
                    end++;
                }
                list.add(expr.substring(i, end));
                i = end;
            } else if ("(),".indexOf(c) >= 0) {
                list.add(String.valueOf(c));
                i++;
            } else {
                int end = i;
                while (end < expr.length() && (Character.isLetterOrDigit(expr.charAt(end)) || "_.-".indexOf(expr.charAt(end)) >= 0)) {
                    end++;
                }
                list.add(expr.substring(i, end));
                i = end;
            }
        }
        return list;
    }

    /**
     * The reader here takes only literals, field names, comparisons, in lists, and, or and case
     * when ... then ... else ... end, with no arithmetic or function calls, both of which the
     * platform's DataSet expressions accept.
     */
    public static Object eval(String expr, Function<String, Object> env) {
        Parser p = new Parser(tokens(expr), env);
        Object v = p.or();
        if (p.pos != p.tokens.size()) {
            throw new IllegalArgumentException("cannot read " + expr);
        }
        return v;
    }

    private static final class Parser {
        private final List<String> tokens;
        private final Function<String, Object> env;
        private int pos;

        Parser(List<String> tokens, Function<String, Object> env) {
            this.tokens = tokens;
            this.env = env;
        }

        private boolean accept(String t) {
            if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(t)) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(String t) {
            if (!accept(t)) {
                throw new IllegalArgumentException("expected " + t + " in " + tokens);
            }
        }

        Object or() {
            Object v = and();
            while (accept("or")) {
                Object r = and();
                v = truth(v) || truth(r);
            }
            return v;
        }

        Object and() {
            Object v = compare();
            while (accept("and")) {
                Object r = compare();
                v = truth(v) && truth(r);
            }
            return v;
        }

        Object compare() {
            Object left = primary();
            boolean not = accept("not");
            if (accept("in")) {
                expect("(");
                boolean found = false;
                do {
                    found |= QFilter.same(left, primary());
                } while (accept(","));
                expect(")");
                return found != not;
            }
            if (pos >= tokens.size()) {
                return left;
            }
            String op = tokens.get(pos);
            if (!op.matches("!=|<>|=|>=|<=|>|<")) {
                return left;
            }
            pos++;
            Object right = primary();
            if (left == null || right == null) {
                boolean bothNull = left == null && right == null;
                return "=".equals(op) ? bothNull : (op.equals("!=") || op.equals("<>")) && !bothNull;
            }
            switch (op) {
                case "=": return QFilter.same(left, right);
                case "!=":
                case "<>": return !QFilter.same(left, right);
                case ">": return QFilter.order(left, right) > 0;
                case ">=": return QFilter.order(left, right) >= 0;
                case "<": return QFilter.order(left, right) < 0;
                default: return QFilter.order(left, right) <= 0;
            }
        }

        Object primary() {
            String t = tokens.get(pos++);
            if ("(".equals(t)) {
                Object v = or();
                expect(")");
                return v;
            }
            if ("case".equalsIgnoreCase(t)) {
                expect("when");
                Object cond = or();
                expect("then");
                Object then = or();
                expect("else");
                Object other = or();
                expect("end");
                return truth(cond) ? then : other;
            }
            if (t.startsWith("'")) {
                return t.substring(1, t.length() - 1);
            }
            if ("null".equalsIgnoreCase(t)) {
                return null;
            }
            if ("true".equalsIgnoreCase(t) || "false".equalsIgnoreCase(t)) {
                return Boolean.valueOf(t.toLowerCase());
            }
            if (t.matches("-?\\d+")) {
                return Long.valueOf(t);
            }
            if (t.matches("-?\\d+\\.\\d+")) {
                return new BigDecimal(t);
            }
            return env.apply(t);
        }
    }

    private static final class MapRow implements Row {
        private final Map<String, Object> values;

        MapRow(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values.get(field);
        }

        @Override
        public Long getLong(String field) {
            Object v = values.get(field);
            return v == null ? null : new BigDecimal(String.valueOf(QFilter.plain(v))).longValue();
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            Object v = values.get(field);
            return v == null ? null : new BigDecimal(String.valueOf(QFilter.plain(v)));
        }

        @Override
        public String getString(String field) {
            Object v = values.get(field);
            return v == null ? null : String.valueOf(v);
        }
    }
}
