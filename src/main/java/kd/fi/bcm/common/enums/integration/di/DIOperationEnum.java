package kd.fi.bcm.common.enums.integration.di;

/**
 * Operations of a data integration scheme.
 */
public enum DIOperationEnum {

    OpConvert,
    OpExport,
    OpExecuteAll;
}
