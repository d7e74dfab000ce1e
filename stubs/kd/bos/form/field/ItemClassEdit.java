// Stand-in for the host platform's item class edit (kd.bos), written from its callers.
package kd.bos.form.field;

public class ItemClassEdit extends BasedataEdit {
}
