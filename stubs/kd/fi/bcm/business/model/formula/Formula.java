// Stand-in for the definition of a function of the application's formula calculation engine (the engine and its
// function definitions are not in this tree): the function's number, description and parameter names.
package kd.fi.bcm.business.model.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Formula implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;

    private final String description;

    private final List<String> param;

    public Formula(String number, String description, List<String> param) {
        this.number = number;
        this.description = description;
        this.param = new ArrayList<>(param);
    }

    public String getNumber() {
        return number;
    }

    /** The function's name, which is the number it is called by. */
    public String getName() {
        return number;
    }

    public String getDescription() {
        return description;
    }

    public List<String> getParam() {
        return param;
    }
}
