package kd.fi.bcm.formplugin.excel.dto;

/**
 * A member chosen in a template's page or filter dimension, with its range (scope).
 */
public class DimMember extends AbstractDimMember {

    private int scope;

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
