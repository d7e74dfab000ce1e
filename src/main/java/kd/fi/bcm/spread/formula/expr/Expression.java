package kd.fi.bcm.spread.formula.expr;

/**
 * A part of a parsed cell formula; its text is the part as written.
 */
public interface Expression {
}
