package kd.fi.bcm.business.template.model;


/**
 * A dimension laid out on the rows of a data area.
 */
public class RowDimensionEntry extends MembSettingBaseDetail {

    private static final long serialVersionUID = 1L;

    public RowDimensionEntry(Dimension dimension) {
        super(dimension);
    }
}
