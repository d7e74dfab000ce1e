// Stand-in for the host platform's parent base data edit (kd.bos), written from its callers.
package kd.bos.form.field;

public class ParentBasedataEdit extends BasedataEdit {
}
