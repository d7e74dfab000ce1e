// Stand-in for the host platform's background task base (kd.bos): progress and feedback are recorded as shown.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    private volatile boolean stopped;
    private final MessageHandler messageHandler = new MessageHandler();
    private Map<String, Object> customData;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int percent) {
        feedbackProgress(percent, null, null);
    }

    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
        if (customData != null) {
            this.customData = customData;
        }
        standin.Shown.add(getClass().getSimpleName(), "progress", percent + "%" + (desc == null ? "" : " " + desc)
                + (customData == null ? "" : " " + standin.Shown.text(customData)));
    }

    public void feedbackCustomdata(Map<String, Object> customData) {
        this.customData = customData;
        standin.Shown.add(getClass().getSimpleName(), "feedback", standin.Shown.text(customData));
    }

    /** The task's last custom feedback, which its progress form hands back to the caller. */
    public Map<String, Object> getFeedbackCustomdata() {
        return customData;
    }

    public boolean isStop() {
        return stopped;
    }

    public void stop() throws KDException {
        stopped = true;
    }

    protected void checkIsStop() {
    }

    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    public MessageHandler getMessageHandle() {
        return messageHandler;
    }
}
