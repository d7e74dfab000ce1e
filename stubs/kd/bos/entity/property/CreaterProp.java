// Stand-in for the host platform's creator reference property (kd.bos), written from its callers.
package kd.bos.entity.property;

public class CreaterProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
