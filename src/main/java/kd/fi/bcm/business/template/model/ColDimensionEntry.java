package kd.fi.bcm.business.template.model;


/**
 * A dimension laid out on the columns of a data area.
 */
public class ColDimensionEntry extends MembSettingBaseDetail {

    private static final long serialVersionUID = 1L;

    public ColDimensionEntry(Dimension dimension) {
        super(dimension);
    }
}
