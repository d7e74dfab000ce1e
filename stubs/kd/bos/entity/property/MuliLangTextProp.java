// Stand-in for the host platform's multi-language text property (kd.bos), written from its callers.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
    private static final long serialVersionUID = 1L;
}
