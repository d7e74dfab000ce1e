package kd.fi.bcm.formplugin.impexport;

import java.util.HashMap;
import java.util.Map;

/**
 * The outcome of one imported bill, as the import reports it back: its position in the import,
 * the id it was saved under, its number, success and message, and the row data.
 */
public class BillResult {

    private int index;

    private long id;

    private String number;

    private boolean sucess;

    private String message = "";

    private Map<String, Object> data;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isSucess() {
        return sucess;
    }

    public void setSucess(boolean sucess) {
        this.sucess = sucess;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>(8);
        map.put("index", index);
        map.put("id", id);
        map.put("number", number);
        map.put("success", sucess);
        map.put("message", message);
        map.put("data", data);
        return map;
    }
}
