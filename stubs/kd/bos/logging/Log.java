// Stand-in for the host platform's logger (kd.bos): writes to standard error.
package kd.bos.logging;

public interface Log {
    void debug(String msg);

    void info(String msg);

    void info(String msg, Object arg);

    void warn(String msg);

    void warn(String msg, Throwable e);

    void error(String msg);

    void error(Throwable e);

    void error(String msg, Throwable e);

    /** The message with its argument (in place of "{}", else after it). */
    default void error(String msg, Object arg) {
        error(msg != null && msg.contains("{}") ? msg.replace("{}", String.valueOf(arg)) : msg + " " + arg);
    }

    boolean isDebugEnabled();

    boolean isInfoEnabled();
}
