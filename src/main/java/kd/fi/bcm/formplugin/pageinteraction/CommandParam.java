package kd.fi.bcm.formplugin.pageinteraction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A message between the pages of one screen: from the sender form to the receiver form, naming an
 * operation with its parameters. With reFlect the receiver runs its method of that name with the
 * parameters.
 */
public class CommandParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sender;

    private String receiver;

    private final String operation;

    private List<Object> param;

    private boolean reFlect;

    /** whether the message goes through the main page's channel */
    private boolean asMainPage = true;

    public CommandParam(String sender, String receiver, String operation, Object... params) {
        this.sender = sender;
        this.receiver = receiver;
        this.operation = operation;
        this.param = new ArrayList<>(Arrays.asList(params));
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public String getOperation() {
        return operation;
    }

    public List<Object> getParam() {
        return param;
    }

    public void setParam(List<Object> param) {
        this.param = param;
    }

    public boolean isReFlect() {
        return reFlect;
    }

    public void setReFlect(boolean reFlect) {
        this.reFlect = reFlect;
    }

    public boolean isAsMainPage() {
        return asMainPage;
    }

    public void setAsMainPage(boolean asMainPage) {
        this.asMainPage = asMainPage;
    }
}
