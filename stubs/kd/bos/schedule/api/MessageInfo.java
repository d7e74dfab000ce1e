// Stand-in for the host platform's task message (kd.bos), written from its callers.
package kd.bos.schedule.api;

public class MessageInfo {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
