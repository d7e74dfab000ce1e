package kd.fi.bcm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Texts describing exceptions and call stacks, for logs and messages.
 */
public class ThrowableHelper {

    private ThrowableHelper() {
    }

    /**
     * The full stack trace of the throwable.
     */
    public static String toString(Throwable e) {
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The text to show for an error: its message (the innermost cause's when it has none), else its class.
     */
    public static String printError(Throwable e) {
        Throwable t = e;
        while (t.getMessage() == null && t.getCause() != null) {
            t = t.getCause();
        }
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }

    /**
     * The throwable's own message followed by at most depth frames of its stack.
     */
    public static String generatekernelMessageInfo(Throwable e, int depth) {
        StringBuilder sb = new StringBuilder(String.valueOf(e));
        appendFrames(sb, e.getStackTrace(), 0, depth);
        return sb.toString();
    }

    /**
     * The message of the innermost cause followed by at most depth frames of its stack.
     */
    public static String generateFirstThreadCauseMessageInfo(Throwable e, int depth) {
        Throwable cause = e;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return generatekernelMessageInfo(cause, depth);
    }

    /**
     * At most depth frames of the current thread's stack, leaving out this helper's own frames.
     */
    public static String generateThreadStackTraceMessageInfo(int depth) {
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder("thread stack:");
        // frame 0 is getStackTrace, frame 1 this method
        appendFrames(sb, frames, 2, depth);
        return sb.toString();
    }

    /**
     * At most depth frames of the current thread's stack, as text.
     */
    public static StringBuilder generateThreadStackTraceMessage(int depth) {
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        StringBuilder sb = new StringBuilder("thread stack:");
        appendFrames(sb, frames, 2, depth);
        return sb;
    }

    private static void appendFrames(StringBuilder sb, StackTraceElement[] frames, int from, int depth) {
        for (int i = from; i < frames.length && i < from + depth; i++) {
            sb.append("\n\tat ").append(frames[i]);
        }
    }
}
