// Stand-in for the host platform's count-down listener (kd.bos), written from its callers.
package kd.bos.ext.form.control.events;

public interface CountDownListener {
    default void onCountDownEnd(CountDownEvent evt) {
    }
}
