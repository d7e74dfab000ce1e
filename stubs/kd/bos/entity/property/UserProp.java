// Stand-in for the host platform's user reference property (kd.bos), written from its callers.
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
    private static final long serialVersionUID = 1L;
}
