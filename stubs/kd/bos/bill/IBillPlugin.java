// Stand-in for the host platform's bill plugin contract (kd.bos), written from its callers.
package kd.bos.bill;

public interface IBillPlugin {
}
