package kd.fi.bcm.spread.formula.expr;

import java.util.ArrayList;
import java.util.List;

/**
 * A function call of a cell formula: the function's name and its parameters (each a nested call
 * or the parameter's text, quotes kept). Its text is the call as written, e.g. ACCT("1001",2).
 */
public class FunctionExpr implements Expression {

    private final String funcionName;

    private final List<Object> parameters;

    public FunctionExpr(String funcionName, List<Object> parameters) {
        this.funcionName = funcionName;
        this.parameters = new ArrayList<>(parameters);
    }

    public String getFuncionName() {
        return funcionName;
    }

    public List<Object> getParameters() {
        return parameters;
    }

    /**
     * Writes the call as written into the buffer; the host engine's output options (the second parameter) give
     * no other text form here.
     */
    public void output(StringBuffer buffer, Object options) {
        buffer.append(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(funcionName).append('(');
        for (int i = 0; i < parameters.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(parameters.get(i));
        }
        return sb.append(')').toString();
    }
}
