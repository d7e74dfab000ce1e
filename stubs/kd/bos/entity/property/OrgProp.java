// Stand-in for the host platform's organisation reference property (kd.bos), written from its callers.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
