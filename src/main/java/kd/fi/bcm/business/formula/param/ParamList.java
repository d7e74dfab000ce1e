package kd.fi.bcm.business.formula.param;

import java.util.ArrayList;

/**
 * The parameters of a formula function, in order.
 */
public class ParamList extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
