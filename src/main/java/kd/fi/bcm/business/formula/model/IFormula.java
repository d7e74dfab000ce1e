package kd.fi.bcm.business.formula.model;

/**
 * A part of a formula (e.g. one value reference) with an id that names it within the formula; its
 * text is its toString.
 */
public interface IFormula {

    String getUUID();
}
