// Stand-in for the definition of a function of the application's formula calculation engine (the engine and its
// function definitions are not in this tree): the function's number, description and parameter names.
package kd.fi.bcm.business.model.formula;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    /**
     * The function's parameters in order, each as {number, name} (the name is the parameter's
     * number, the only text the definitions hold).
     */
    public List<Map<String, Object>> getParam() {
        List<Map<String, Object>> params = new ArrayList<>(param.size());
        for (String p : param) {
            Map<String, Object> m = new LinkedHashMap<>(2);
            m.put("number", p);
            m.put("name", p);
            params.add(m);
        }
        return params;
    }

    /** The least number of arguments; null, as the definitions name none (every parameter may be left out). */
    public Integer getMinArgs() {
        return null;
    }
}
