// Stand-in for the host platform's metadata item (kd.bos), written from its callers.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
