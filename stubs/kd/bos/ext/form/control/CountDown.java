// Stand-in for the host platform's count-down control (kd.bos), written from its callers.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.control.Control;

/** A count-down: started, it ends at once here, and its listeners hear the end. */
public class CountDown extends Control {
    private final List<CountDownListener> listeners = new ArrayList<>();
    private int duration;

    public void addCountDownListener(CountDownListener listener) {
        listeners.add(listener);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void start() {
        show("count down", duration + "s");
        for (CountDownListener l : new ArrayList<>(listeners)) {
            l.onCountDownEnd(new CountDownEvent(this));
        }
    }
}
