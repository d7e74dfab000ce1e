// Stand-in for the host platform's advanced panel container (kd.bos), written from its callers.
package kd.bos.form.container;

public class AdvContainer extends Container {
}
