// Stand-in for the host platform's job message handler (kd.bos), written from its callers.
package kd.bos.schedule.api;

public abstract class AbstractJobHandler {
    public abstract JobInfo convertMessage(MessageInfo message);
}
