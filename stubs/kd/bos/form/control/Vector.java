// Stand-in for the host platform's icon control (kd.bos), written from its callers.
package kd.bos.form.control;

public class Vector extends Control {
}
