// Stand-in for the host platform's modification date property (kd.bos), written from its callers.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
    private static final long serialVersionUID = 1L;
}
