// Stand-in for the host platform's entry field design metadata (kd.bos), written from its callers.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
