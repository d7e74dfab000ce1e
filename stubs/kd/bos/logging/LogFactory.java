// Stand-in for the host platform's logger factory (kd.bos): loggers that write to standard error.
package kd.bos.logging;

import java.util.List;

public class LogFactory {
    /** Level shown: "debug", "info" (default), "warn" or "error", from the system property kd.log.level. */
    private static final int LEVEL = List.of("debug", "info", "warn", "error")
            .indexOf(System.getProperty("kd.log.level", "warn"));

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(int level, String msg, Throwable e) {
                if (level >= LEVEL) {
                    System.err.println("[" + new String[] {"DEBUG", "INFO", "WARN", "ERROR"}[level] + "] " + name + " - " + msg);
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void debug(String msg) {
                write(0, msg, null);
            }

            @Override
            public void info(String msg) {
                write(1, msg, null);
            }

            @Override
            public void info(String msg, Object arg) {
                write(1, msg != null && msg.contains("{}") ? msg.replace("{}", String.valueOf(arg)) : msg + " " + arg, null);
            }

            @Override
            public void warn(String msg) {
                write(2, msg, null);
            }

            @Override
            public void warn(String msg, Throwable e) {
                write(2, msg, e);
            }

            @Override
            public void error(String msg) {
                write(3, msg, null);
            }

            @Override
            public void error(Throwable e) {
                write(3, String.valueOf(e), e);
            }

            @Override
            public void error(String msg, Throwable e) {
                write(3, msg, e);
            }

            @Override
            public boolean isDebugEnabled() {
                return LEVEL <= 0;
            }

            @Override
            public boolean isInfoEnabled() {
                return LEVEL <= 1;
            }
        };
    }
}
