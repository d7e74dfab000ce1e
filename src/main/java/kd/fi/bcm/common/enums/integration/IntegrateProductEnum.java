/*
 * Lists the products that integration can draw from, each tied to its product number. Every number
 * is the constant's name without the "Product" suffix, for example NGACC_CProduct gives "NGACC_C"
 * and XExtendProduct gives "XExtend".
 */
package kd.fi.bcm.common.enums.integration;

/**
 * Products data is integrated from; number is the product code.
 */
public enum IntegrateProductEnum {

    DICMEXTProduct("DICMEXT"),
    DICMProduct("DICM"),
    DIDSMODELEXProduct("DIDSMODELEX"),
    DIDSMODELProduct("DIDSMODEL"),
    DIEPMMODELEXProduct("DIEPMMODELEX"),
    DIEPMMODELProduct("DIEPMMODEL"),
    DIISCEXProduct("DIISCEX"),
    DIMIDEXProduct("DIMIDEX"),
    DIMIDProduct("DIMID"),
    DIPUSH2EASREPProduct("DIPUSH2EASREP"),
    /**
     * "DI" is also the start of several other numbers, such as "DICM" and "DIMID", so only an
     * exact equals check picks this product.
     */
    DIProduct("DI"),
    EASACCProduct("EASACC"),
    EASREPProduct("EASREP"),
    EXCELIMPORTProduct("EXCELIMPORT"),
    JQONLINEProduct("JQONLINE"),
    JQProduct("JQ"),
    MIDLIBProduct("MIDLIB"),
    NGACCProduct("NGACC"),
    NGACC_CProduct("NGACC_C"),
    NGBGMODELProduct("NGBGMODEL"),
    NGCMMODELProduct("NGCMMODEL"),
    NGFRMODELProduct("NGFRMODEL"),
    NGProduct("NG"),
    XExtendProduct("XExtend"),
    XKACCProduct("XKACC");

    private final String number;

    IntegrateProductEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
