// Stand-in for the host platform's task message channel (kd.bos), written from its callers.
package kd.bos.schedule.api;

public class MessageHandler {
}
