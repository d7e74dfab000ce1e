// Stand-in for the host platform's reference data provider (kd.bos), written from its callers.
package kd.bos.entity.datamodel;

public interface IRefrencedataProvider {
}
