// Stand-in for the host platform's mobile view (kd.bos), written from its callers.
package kd.bos.form;

public interface IMobileView extends IFormView {
}
