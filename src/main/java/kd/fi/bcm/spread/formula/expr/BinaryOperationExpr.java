package kd.fi.bcm.spread.formula.expr;

/**
 * Two parts of a cell formula joined by an operator (+, -, *, /, ...); its text is left, operator,
 * right.
 */
public class BinaryOperationExpr implements Expression {

    private final Expression left;

    private final String operator;

    private final Expression right;

    public BinaryOperationExpr(Expression left, String operator, Expression right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Expression getLeft() {
        return left;
    }

    public String getOperator() {
        return operator;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public String toString() {
        return left + operator + right;
    }
}
