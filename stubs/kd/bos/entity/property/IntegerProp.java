// Stand-in for the host platform's integer property (kd.bos), written from its callers.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public IntegerProp() {
        setPropertyType(Integer.class);
        setDefaultValue(0);
    }
}
