// Stand-in for the host platform's distributed cache policy (kd.bos), written from its callers.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
