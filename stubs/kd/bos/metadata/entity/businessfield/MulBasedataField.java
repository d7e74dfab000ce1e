// Stand-in for the host platform's multi base data field design metadata (kd.bos), written from its callers.
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends BasedataField {
}
