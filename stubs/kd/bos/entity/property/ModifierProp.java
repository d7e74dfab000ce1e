// Stand-in for the host platform's modifier reference property (kd.bos), written from its callers.
package kd.bos.entity.property;

public class ModifierProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
