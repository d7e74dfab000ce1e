// Stand-in for the host platform's varchar property (kd.bos), written from its callers.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
    private static final long serialVersionUID = 1L;
}
