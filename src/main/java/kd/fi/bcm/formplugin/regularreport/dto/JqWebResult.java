/*
 * A web result envelope holding a success flag, a message and a list of JqItem. The constructor
 * that is used sets the success flag: a message alone means failure, items with or without a
 * message mean success, and a Pair copies its flag and message.
 */
package kd.fi.bcm.formplugin.regularreport.dto;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.Pair;

public class JqWebResult {

    private boolean success;

    private String message;

    private List<JqItem> items = new ArrayList<>(16);

    public JqWebResult() {
    }

    public JqWebResult(String message) {
        this.success = false;
        this.message = message;
    }

    public JqWebResult(List<JqItem> items) {
        this.success = true;
        // A null items argument becomes an empty list, so these constructors never leave getItems
        // returning null.
        this.items = items == null ? new ArrayList(0) : items;
    }

    public JqWebResult(List<JqItem> items, String message) {
        this.success = true;
        this.message = message;
        this.items = items == null ? new ArrayList(0) : items;
    }

    /**
     * Here p1 is unboxed, so it must not be null. Items stay at the default empty list.
     */
    public JqWebResult(Pair<Boolean, String> result) {
        this.success = result.p1;
        this.message = result.p2;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<JqItem> getItems() {
        return items;
    }

    public void setItems(List<JqItem> items) {
        this.items = items;
    }
}
