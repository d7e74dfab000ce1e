// Stand-in for the host platform's message kinds (kd.bos), written from its callers.
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Delete;
}
