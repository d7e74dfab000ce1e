// Stand-in for the host platform's message box buttons (kd.bos), written from its callers.
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel;
}
