package kd.fi.bcm.formplugin.intergration.di;

import java.io.Serializable;

/**
 * A dimension picked in the dimension picker of a dimension mapping (di_setdimmapping): its id, number, name and
 * type (the kind of list it came from, returned to the mapping list as the row's type).
 */
public class SelectDimDTO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
