// Stand-in for the host platform's floating direction (kd.bos), written from its callers.
package kd.bos.form;

public enum FloatingDirection {
    Default, TopLeft, TopRight, BottomLeft, BottomRight, Center;
}
