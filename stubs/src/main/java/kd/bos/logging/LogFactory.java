// 苍穹平台(Cosmic)的替身：日志工厂，日志写到标准错误输出（INFO 只在 -Dstandin.debug=true 时输出）。
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    private static class StderrLog implements Log {
        private static final boolean DEBUG = Boolean.getBoolean("standin.debug");
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, boolean on, String msg, Object... args) {
            if (!on) {
                return;
            }
            StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
            int argIdx = 0;
            String text = String.valueOf(msg);
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && args != null && argIdx < args.length) {
                sb.append(text, from, at).append(args[argIdx++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            System.err.println(sb);
            if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace(System.err);
            }
        }

        public void info(String msg, Object... args) { write("INFO", DEBUG, msg, args); }
        public void error(String msg, Object... args) { write("ERROR", true, msg, args); }
        public void error(Throwable t) { write("ERROR", true, String.valueOf(t), t); }
    }
}
