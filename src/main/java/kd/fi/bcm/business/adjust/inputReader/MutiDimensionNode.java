package kd.fi.bcm.business.adjust.inputReader;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.business.scheme.Dimension;

/**
 * Several dimensions an input stands for (the float scope of a template line: the dimensions whose
 * member the line leaves open), in the order they were given.
 */
public class MutiDimensionNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Set<Dimension> mutiDimensionSet = new LinkedHashSet<>(8);

    public Set<Dimension> getMutiDimensionSet() {
        return mutiDimensionSet;
    }
}
