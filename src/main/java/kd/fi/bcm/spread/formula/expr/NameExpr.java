package kd.fi.bcm.spread.formula.expr;

/**
 * A bare name in a formula (a word that is neither a function call nor a text in quotes); its text is the name.
 */
public class NameExpr implements Expression {

    private final String name;

    public NameExpr(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
