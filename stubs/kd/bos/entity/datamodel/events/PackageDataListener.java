// Stand-in for the host platform's cell formatting listener (kd.bos), written from its callers.
package kd.bos.entity.datamodel.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}
