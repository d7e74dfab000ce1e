package kd.fi.bcm.common.convert;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.Pair;

/**
 * What the conversion dialog returns to the report pages: the conversion path (currency id and
 * number per step) and the org scope of the conversion.
 */
public class ReportConvertParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ArrayList<Pair<Long, String>> cvtPath;

    private final String cvtScope;

    public ReportConvertParam(List<Pair<Long, String>> cvtPath, String cvtScope) {
        this.cvtPath = new ArrayList<>(cvtPath);
        this.cvtScope = cvtScope;
    }

    public List<Pair<Long, String>> getCvtPath() {
        return cvtPath;
    }

    public String getCvtScope() {
        return cvtScope;
    }
}
