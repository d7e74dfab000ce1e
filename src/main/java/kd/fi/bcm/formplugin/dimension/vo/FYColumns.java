package kd.fi.bcm.formplugin.dimension.vo;

/**
 * The year list columns: the base ones without the aggregation, which years do not have.
 */
public class FYColumns extends BaseColumns {

    public FYColumns() {
        removeIf(column -> "aggoprt".equals(column.getListFieldKey()));
    }
}
