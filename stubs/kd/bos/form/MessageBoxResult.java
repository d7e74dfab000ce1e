// Stand-in for the host platform's message box answer (kd.bos), written from its callers.
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No, CUSTOM;
}
