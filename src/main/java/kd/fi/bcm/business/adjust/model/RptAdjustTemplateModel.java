package kd.fi.bcm.business.adjust.model;

/**
 * An adjustment template being edited (paper template of adjustments): its header fields and the
 * dimensions laid out on its spread and header, as an adjustment has them.
 */
public class RptAdjustTemplateModel extends AdjustModel {

    private static final long serialVersionUID = 1L;
}
