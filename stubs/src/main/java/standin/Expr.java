// 替身自有：取数字段与条件里的小表达式——字段路径、常量、+ - * /、比较、in/like/is null、and/or/not、
// 函数 round/substring/to_char/to_date/concat/abs 与聚合 sum/count/max/min/avg（对一组行求值）。
package standin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a small SQL-like expression language into Node lambdas by recursive descent (or, and,
 * not, comparison, additive, multiplicative, unary, primary) and evaluates them on one row or, for
 * aggregates, over a group of rows. Only the operators in compare and the functions in function
 * are understood. Other SQL syntax such as between or case leaves unread tokens, and parse then
 * rejects the text.
 */
public final class Expr {
    private static final Pattern TOKEN = Pattern.compile(
        "\\s*(?:('(?:[^']|'')*')|(\\d+(?:\\.\\d+)?)|([A-Za-z_][A-Za-z0-9_.]*)|(<>|!=|>=|<=|[-+*/(),=<>]))");
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_][A-Za-z0-9_.]*)\\s*$");

    /** 求值时取字段值的环境；一组行的聚合用 rows。 */
    public interface Node {
        Object eval(Function<String, Object> row);

        default Object evalGroup(List<Function<String, Object>> rows) {
            return rows.isEmpty() ? null : eval(rows.get(0));
        }

        default boolean isAggregate() {
            return false;
        }
    }

    /** 一个选出的字段：表达式与列名（"expr as alias"，无别名时简单路径即列名）。 */
    public static final class Column {
        public final Node expr;
        public final String name;
        public final String path;

        public Column(Node expr, String name, String path) {
            this.expr = expr;
            this.name = name;
            this.path = path;
        }
    }

    private final List<String> tokens = new ArrayList<>();
    private int pos;

    private Expr(String text) {
        Matcher m = TOKEN.matcher(text);
        int at = 0;
        while (at < text.length() && m.find(at) && m.start() == at) {
            tokens.add(m.group().trim());
            at = m.end();
        }
        if (!text.substring(at).trim().isEmpty()) {
            throw new IllegalArgumentException("无法解析的表达式: " + text);
        }
    }

    public static Node parse(String text) {
        Expr p = new Expr(text);
        Node n = p.or();
        if (p.pos < p.tokens.size()) {
            throw new IllegalArgumentException("无法解析的表达式: " + text);
        }
        return n;
    }

    /** 解析 "a, b.c as d, round(x,2) * 100 as e"。 */
    public static List<Column> columns(String fields) {
        List<Column> out = new ArrayList<>();
        for (String f : splitTop(fields)) {
            if (f.trim().isEmpty()) {
                continue;
            }
            Matcher m = ALIAS.matcher(f);
            String expr = m.matches() ? m.group(1).trim() : f.trim();
            boolean simple = expr.matches("[A-Za-z_][A-Za-z0-9_.]*");
            out.add(new Column(parse(expr), m.matches() ? m.group(2) : expr, simple ? expr : null));
        }
        return out;
    }

    public static List<Column> columns(String[] fields) {
        return columns(String.join(",", fields));
    }

    /** 按顶层逗号切分（括号与引号内的逗号不算）。 */
    static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int from = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                parts.add(s.substring(from, i));
                from = i + 1;
            }
        }
        parts.add(s.substring(from));
        return parts;
    }

    private String peek() {
        return pos < tokens.size() ? tokens.get(pos) : "";
    }

    private boolean accept(String t) {
        if (peek().equalsIgnoreCase(t)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String t) {
        if (!accept(t)) {
            throw new IllegalArgumentException("表达式缺少 " + t + ": " + String.join(" ", tokens));
        }
    }

    private Node or() {
        Node l = and();
        while (accept("or")) {
            Node a = l;
            Node b = and();
            l = r -> Values.toBoolean(a.eval(r)) || Values.toBoolean(b.eval(r));
        }
        return l;
    }

    private Node and() {
        Node l = not();
        while (accept("and")) {
            Node a = l;
            Node b = not();
            l = r -> Values.toBoolean(a.eval(r)) && Values.toBoolean(b.eval(r));
        }
        return l;
    }

    private Node not() {
        if (accept("not")) {
            Node n = not();
            return r -> !Values.toBoolean(n.eval(r));
        }
        return compare();
    }

    private Node compare() {
        Node l = additive();
        String op = peek().toLowerCase(Locale.ROOT);
        if (accept("is")) {
            boolean neg = accept("not");
            expect("null");
            return r -> (l.eval(r) == null) != neg;
        }
        boolean neg = accept("not");
        if (accept("in")) {
            expect("(");
            List<Node> items = new ArrayList<>();
            do {
                items.add(additive());
            } while (accept(","));
            expect(")");
            return r -> {
                Object v = l.eval(r);
                return items.stream().anyMatch(i -> Values.same(v, i.eval(r))) != neg;
            };
        }
        if (accept("like")) {
            Node p = additive();
            return r -> like(l.eval(r), p.eval(r)) != neg;
        }
        if (neg) {
            throw new IllegalArgumentException("not 之后应为 in 或 like");
        }
        if (!op.matches("=|<>|!=|>|>=|<|<=")) {
            return l;
        }
        pos++;
        Node b = additive();
        return r -> test(l.eval(r), op, b.eval(r));
    }

    /** 比较运算，与 QFilter 的比较符同义。 */
    public static boolean test(Object a, String op, Object b) {
        switch (op) {
            case "=":
                return Values.same(a, b);
            case "<>":
            case "!=":
                return !Values.same(a, b);
            default:
                if (a == null || b == null) {
                    return false;
                }
                int c = Values.compare(a, b);
                return ">".equals(op) ? c > 0 : ">=".equals(op) ? c >= 0 : "<".equals(op) ? c < 0 : c <= 0;
        }
    }

    /** SQL 的 like：% 任意串，_ 任一字符。 */
    public static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char c : Values.toString(pattern).toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(Values.toString(v)).matches();
    }

    private Node additive() {
        Node l = multiplicative();
        while (peek().equals("+") || peek().equals("-")) {
            String op = tokens.get(pos++);
            Node a = l;
            Node b = multiplicative();
            l = arith(a, op, b);
        }
        return l;
    }

    private Node multiplicative() {
        Node l = unary();
        while (peek().equals("*") || peek().equals("/")) {
            String op = tokens.get(pos++);
            Node a = l;
            Node b = unary();
            l = arith(a, op, b);
        }
        return l;
    }

    private static Node arith(Node a, String op, Node b) {
        return new Node() {
            public Object eval(Function<String, Object> r) {
                return calc(a.eval(r), op, b.eval(r));
            }

            public Object evalGroup(List<Function<String, Object>> rows) {
                return calc(a.evalGroup(rows), op, b.evalGroup(rows));
            }

            public boolean isAggregate() {
                return a.isAggregate() || b.isAggregate();
            }
        };
    }

    private static Object calc(Object x, String op, Object y) {
        BigDecimal a = Values.toBigDecimal(x);
        BigDecimal b = Values.toBigDecimal(y);
        if (a == null || b == null) {
            return null;
        }
        switch (op) {
            case "+":
                return a.add(b);
            case "-":
                return a.subtract(b);
            case "*":
                return a.multiply(b);
            default:
                // Division by zero yields null here, whereas SQL databases raise a division error.
                // Other quotients keep at most 10 decimal places, so 1/3 gives 0.3333333333.
                return b.signum() == 0 ? null : a.divide(b, 10, RoundingMode.HALF_UP).stripTrailingZeros();
        }
    }

    private Node unary() {
        if (accept("-")) {
            Node n = unary();
            return r -> calc(BigDecimal.ZERO, "-", n.eval(r));
        }
        return primary();
    }

    private Node primary() {
        String t = peek();
        pos++;
        if (t.equals("(")) {
            Node n = or();
            expect(")");
            return n;
        }
        if (t.startsWith("'")) {
            String s = t.substring(1, t.length() - 1).replace("''", "'");
            return r -> s;
        }
        if (!t.isEmpty() && Character.isDigit(t.charAt(0))) {
            BigDecimal d = new BigDecimal(t);
            return r -> d;
        }
        if (t.equalsIgnoreCase("null")) {
            return r -> null;
        }
        if (!t.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
            throw new IllegalArgumentException("表达式中意外的 " + t);
        }
        if (!accept("(")) {
            return r -> r.apply(t);
        }
        List<Node> args = new ArrayList<>();
        if (!accept(")")) {
            do {
                args.add(or());
            } while (accept(","));
            expect(")");
        }
        return function(t.toLowerCase(Locale.ROOT), args);
    }

    private static Node function(String name, List<Node> args) {
        switch (name) {
            case "sum":
            case "count":
            case "max":
            case "min":
            case "avg":
                return aggregate(name, args.isEmpty() ? r -> 1 : args.get(0));
            case "round":
                return r -> {
                    BigDecimal d = Values.toBigDecimal(args.get(0).eval(r));
                    int scale = args.size() > 1 ? (int) Values.toLong(args.get(1).eval(r)) : 0;
                    return d == null ? null : d.setScale(scale, RoundingMode.HALF_UP);
                };
            case "abs":
                return r -> {
                    BigDecimal d = Values.toBigDecimal(args.get(0).eval(r));
                    return d == null ? null : d.abs();
                };
            case "substring":
            case "substr":
                return r -> {
                    String s = Values.toString(args.get(0).eval(r));
                    if (s == null) {
                        return null;
                    }
                    // Unlike SQL SUBSTRING, which counts from 1, the start here is a 0-based Java
                    // index: substring('abcdef', 1, 2) gives 'bc', not 'ab'.
                    int from = Math.min(s.length(), (int) Values.toLong(args.get(1).eval(r)));
                    int len = args.size() > 2 ? (int) Values.toLong(args.get(2).eval(r)) : s.length();
                    return s.substring(from, Math.min(s.length(), from + len));
                };
            case "to_char":
                return r -> {
                    Date d = Values.toDate(args.get(0).eval(r));
                    return d == null ? null : new SimpleDateFormat(javaFormat(args.get(1).eval(r))).format(d);
                };
            case "to_date":
                return r -> {
                    Object v = args.get(0).eval(r);
                    try {
                        return v == null ? null : new SimpleDateFormat(javaFormat(args.get(1).eval(r))).parse(v.toString());
                    } catch (java.text.ParseException e) {
                        return Values.toDate(v);
                    }
                };
            case "concat":
                return r -> {
                    StringBuilder sb = new StringBuilder();
                    for (Node a : args) {
                        Object v = a.eval(r);
                        // A null argument adds nothing, so concat('a', null) gives 'a'; the SQL ||
                        // operator would yield null instead.
                        sb.append(v == null ? "" : Values.toString(v));
                    }
                    return sb.toString();
                };
            default:
                throw new IllegalArgumentException("不支持的函数: " + name);
        }
    }

    /**
     * Only HH24, mi, YYYY and DD are rewritten. Every other format element reaches
     * SimpleDateFormat unchanged and is read with that class's pattern letters.
     */
    private static String javaFormat(Object sqlFormat) {
        return String.valueOf(sqlFormat).replace("HH24", "HH").replace("mi", "mm").replace("YYYY", "yyyy")
            .replace("DD", "dd");
    }

    private static Node aggregate(String name, Node arg) {
        return new Node() {
            public Object eval(Function<String, Object> r) {
                return evalGroup(Collections.singletonList(r));
            }

            public boolean isAggregate() {
                return true;
            }

            public Object evalGroup(List<Function<String, Object>> rows) {
                List<Object> vals = new ArrayList<>();
                for (Function<String, Object> r : rows) {
                    Object v = arg.eval(r);
                    if (v != null) {
                        vals.add(v);
                    }
                }
                if ("count".equals(name)) {
                    return (long) vals.size();
                }
                if ("max".equals(name) || "min".equals(name)) {
                    Object best = null;
                    for (Object v : vals) {
                        if (best == null || Values.compare(v, best) * ("max".equals(name) ? 1 : -1) > 0) {
                            best = v;
                        }
                    }
                    return best;
                }
                BigDecimal sum = BigDecimal.ZERO;
                for (Object v : vals) {
                    BigDecimal d = Values.toBigDecimal(v);
                    sum = d == null ? sum : sum.add(d);
                }
                if ("avg".equals(name)) {
                    return vals.isEmpty() ? null : sum.divide(BigDecimal.valueOf(vals.size()), 10, RoundingMode.HALF_UP);
                }
                return vals.isEmpty() ? null : sum;
            }
        };
    }
}
