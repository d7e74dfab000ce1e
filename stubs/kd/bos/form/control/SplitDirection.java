// Stand-in for the host platform's split panel sides (kd.bos), written from its callers.
package kd.bos.form.control;

public enum SplitDirection {
    left, up, right, down;
}
