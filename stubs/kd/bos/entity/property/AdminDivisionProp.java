// Stand-in for the host platform's administrative division property (kd.bos), written from its callers.
package kd.bos.entity.property;

public class AdminDivisionProp extends FieldProp {
    private static final long serialVersionUID = 1L;

    public AdminDivisionProp() {
        setPropertyType(String.class);
        setDefaultValue("");
    }
}
