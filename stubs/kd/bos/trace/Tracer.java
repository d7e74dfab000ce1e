// Stand-in for the host platform's tracer (kd.bos), written from its callers.
package kd.bos.trace;

public class Tracer {
    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}
