package kd.fi.bcm.common.dynamicObjectModel;

/**
 * How adjustment rows are read from the database: as plain query rows (DataSetRow) or as full
 * business objects (DynamicObject).
 */
public enum AdjustLoadTypeEnum {
    DataSetRow,
    DynamicObject
}
