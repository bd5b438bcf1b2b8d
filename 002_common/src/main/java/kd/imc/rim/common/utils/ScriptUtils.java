/*
 * Evaluates boolean expressions with a recursive-descent parser whose levels mirror operator
 * precedence: parseOr calls parseAnd, which calls parseUnary, and parseUnary calls back into
 * parseOr for parentheses. Each level reads tokens only through accept, which skips whitespace and
 * advances the shared pos. eval then requires that nothing but whitespace remains.
 */
package kd.imc.rim.common.utils;

/**
 * 计算校验规则拼出的布尔表达式，如 "(true&&false)||!false"：
 * 支持 true/false、!、&&、||、括号，&& 优先于 ||（同 JavaScript）
 */
public class ScriptUtils {

    public static Object eval(String expression) {
        Parser parser = new Parser(expression);
        boolean result = parser.parseOr();
        parser.skipSpace();
        // Leftover text is rejected: "true false" parses the first true, finds "false" still
        // unread, and throws.
        if (parser.pos != parser.text.length()) {
            throw new IllegalArgumentException("表达式有误：" + expression);
        }
        // The boolean is autoboxed, so callers receive a Boolean.
        return result;
    }

    private static class Parser {
        private final String text;
        private int pos;

        Parser(String text) {
            if (text == null) {
                throw new IllegalArgumentException("表达式为空");
            }
            this.text = text;
        }

        boolean parseOr() {
            boolean value = parseAnd();
            while (accept("||")) {
                // 两侧都要解析，不能短路跳过
                boolean right = parseAnd();
                value = value || right;
            }
            return value;
        }

        boolean parseAnd() {
            boolean value = parseUnary();
            while (accept("&&")) {
                boolean right = parseUnary();
                value = value && right;
            }
            return value;
        }

        boolean parseUnary() {
            if (accept("!")) {
                // The recursion lets negations stack, so "!!true" gives true.
                return !parseUnary();
            }
            if (accept("(")) {
                boolean value = parseOr();
                if (!accept(")")) {
                    throw new IllegalArgumentException("缺少右括号：" + text);
                }
                return value;
            }
            // Tokens match by prefix and case: "trueX" consumes "true" and then fails the end
            // check in eval, while "TRUE" is rejected here.
            if (accept("true")) {
                return true;
            }
            if (accept("false")) {
                return false;
            }
            // The message shows the unread remainder starting at pos.
            throw new IllegalArgumentException("无法识别的表达式：" + text.substring(Math.min(pos, text.length())));
        }

        /**
         * Because whitespace is skipped before every token, spaces are allowed between any tokens.
         * Example: "(true&&false)||!false" gives false for the group and true for !false, so the
         * result is true.
         */
        boolean accept(String token) {
            skipSpace();
            if (text.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }
    }
}
