// Stand-in for the host platform's creation date property (kd.bos), written from its callers.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
    private static final long serialVersionUID = 1L;
}
