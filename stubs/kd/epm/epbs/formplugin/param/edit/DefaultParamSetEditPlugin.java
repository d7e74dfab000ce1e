// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.formplugin.param.edit;

public class DefaultParamSetEditPlugin extends ParamSetEditOperation {
}
