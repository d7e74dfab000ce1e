// Stand-in for the host platform's progress bar (kd.bos): percent changes are recorded as shown.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        show("progress", "start");
    }

    public void stop() {
        show("progress", "stop");
    }

    /** The client asks a started bar for its progress: the listeners fill it in, and the bar shows it. */
    public void poll() {
        ProgressEvent e = new ProgressEvent(this);
        for (ProgresssListener listener : new ArrayList<>(listeners)) {
            listener.onProgress(e);
        }
        setPercent(e.getProgress(), e.getText());
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
        show("progress", percent + "%");
    }

    public void setPercent(int percent, String text) {
        this.percent = percent;
        show("progress", percent + "% " + text);
    }
}
