// Stand-in for the host platform's form root container (kd.bos): the screen's controls.
package kd.bos.form.container;

public class FormRoot extends Container {
}
