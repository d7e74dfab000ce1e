// Stand-in for the host platform's combo field design metadata (kd.bos), written from its callers.
package kd.bos.metadata.entity.commonfield;

public class ComboField extends Field<Object> {
}
