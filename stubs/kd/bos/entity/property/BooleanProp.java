// Stand-in for the host platform's check box property (kd.bos), written from its callers.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public BooleanProp() {
        setPropertyType(Boolean.class);
        setDefaultValue(false);
    }
}
