package kd.fi.bcm.spread.formula;

import kd.fi.bcm.spread.formula.expr.Expression;

/**
 * What is done with each part of a formula when the formula is walked.
 */
@FunctionalInterface
public interface IExpressionHandler {

    void handle(Expression expression);
}
