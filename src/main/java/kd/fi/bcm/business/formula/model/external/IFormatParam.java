package kd.fi.bcm.business.formula.model.external;

import java.util.List;

/**
 * A part of a parsed formula that gives its parameters as written, text parameters without their quotes
 * (V("E.A01","A.1001") gives E.A01 and A.1001).
 */
public interface IFormatParam {

    List<Object> formatParam();
}
