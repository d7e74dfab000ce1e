// Stand-in for the host platform's data entity base (kd.bos), written from its callers.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}
