// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.business.log;

public interface IOlapOpTarget {
    String getCode();

    String getDesc();
}
