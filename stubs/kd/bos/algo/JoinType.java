// Stand-in for the host platform's data set join kinds (kd.bos), written from its callers.
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL
}
