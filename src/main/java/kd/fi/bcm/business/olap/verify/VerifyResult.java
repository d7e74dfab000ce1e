package kd.fi.bcm.business.olap.verify;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The messages of a check or save: empty when everything passed.
 */
public class VerifyResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<String> verifyMsgs = new ArrayList<>(4);

    public void addVerifyMsg(String msg) {
        verifyMsgs.add(msg);
    }

    public boolean isEmpty() {
        return verifyMsgs.isEmpty();
    }

    /** The messages, one a line. */
    @Override
    public String toString() {
        return String.join(System.lineSeparator(), verifyMsgs);
    }
}
