// Stand-in for the host platform's simple property (kd.bos), written from its callers.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
