package kd.fi.bcm.business.page.model;

import java.util.Map;

/**
 * A number field of a page built at run time.
 */
public class DecimalEditElement extends Element {

    private static final long serialVersionUID = 1L;

    private boolean noDisplayScaleZero;

    public DecimalEditElement(String name, String sign, String entity) {
        super(name, sign, entity);
    }

    @Override
    protected String getFieldType() {
        return "decimal";
    }

    /** Whether trailing zeros of the scale are left out when the number is shown. */
    public void setNoDisplayScaleZero(boolean noDisplayScaleZero) {
        this.noDisplayScaleZero = noDisplayScaleZero;
    }

    @Override
    public Map<String, Object> toMetadata() {
        Map<String, Object> meta = super.toMetadata();
        meta.put("noDisplayScaleZero", noDisplayScaleZero);
        return meta;
    }
}
