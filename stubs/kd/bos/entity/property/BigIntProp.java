// Stand-in for the host platform's big integer (id) property (kd.bos), written from its callers.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
    private static final long serialVersionUID = 1L;
}
