// Stand-in for the host platform's multi-select base data edit control (kd.bos), written from its callers.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
