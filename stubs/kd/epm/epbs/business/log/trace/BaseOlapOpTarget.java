// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.log.trace;

import kd.epm.epbs.business.log.IOlapOpTarget;

public class BaseOlapOpTarget implements IOlapOpTarget {
    private final String code;

    public BaseOlapOpTarget(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getDesc() {
        return code;
    }
}
