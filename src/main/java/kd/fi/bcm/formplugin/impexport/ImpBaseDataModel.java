package kd.fi.bcm.formplugin.impexport;

import java.util.HashMap;

/**
 * A base data reference of an imported bill: the number given in the file, the entity it belongs
 * to and, once resolved, its id; further facts found on the way (its dimension, the single-org
 * column, an organisation's currency) are kept by name.
 */
public class ImpBaseDataModel extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    private long id;

    private String dataEntityNumber;

    public String getNumber() {
        return (String) get("number");
    }

    public void setNumber(String number) {
        put("number", number);
    }

    public long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id == null ? 0L : id;
    }

    public String getDataEntityNumber() {
        return dataEntityNumber;
    }

    public void setDataEntityNumber(String dataEntityNumber) {
        this.dataEntityNumber = dataEntityNumber;
    }
}
