// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.log.trace;

public class BaseOlapOpType {
    private final String code;

    public BaseOlapOpType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
