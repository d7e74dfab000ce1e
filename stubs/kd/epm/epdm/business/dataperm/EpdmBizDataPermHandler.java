// Stand-in for the maker's EPM data integration product (kd.epm), written from its callers.
package kd.epm.epdm.business.dataperm;

public class EpdmBizDataPermHandler {
}
