// Stand-in for the host platform's import keep-alive (kd.bos), written from its callers.
package kd.bos.form.plugin.impt;

public class HeartBeat {
}
