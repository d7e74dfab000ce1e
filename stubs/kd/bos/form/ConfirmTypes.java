// Stand-in for the host platform's confirm kinds (kd.bos), written from its callers.
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait;
}
