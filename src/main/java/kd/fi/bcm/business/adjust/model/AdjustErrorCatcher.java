package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;

/**
 * Collects the messages of a check of an adjustment's spread, each for a row (-1 for the whole
 * sheet), to show them together: tips and errors.
 */
public class AdjustErrorCatcher {

    private final IFormView view;
    private final List<String> tips = new ArrayList<>(4);
    private final List<String> errors = new ArrayList<>(4);

    public AdjustErrorCatcher(IFormView view) {
        this.view = view;
    }

    /** A tip for the row; none when the message is empty (a check that found nothing). */
    public void collectMsg(int row, String message) {
        if (message != null && !message.isEmpty()) {
            tips.add(text(row, message));
        }
    }

    /** An error of the row. */
    public void collectErrorMsg(int row, String message) {
        errors.add(text(row, message));
    }

    private static String text(int row, String message) {
        // rows are shown as the user counts them (the header is row 0)
        return row < 0 ? message : String.format(ResManager.loadKDString("第%1$s行：%2$s", "AdjustErrorCatcher_0", "fi-bcm-business"), row, message);
    }

    /** Whether anything was collected. */
    public boolean needThrow() {
        return !tips.isEmpty() || !errors.isEmpty();
    }

    /**
     * Ends the request with the errors collected (a KDBizException the host shows, so the operation
     * goes no further); with tips only, shows them and goes on. Starts afresh either way.
     */
    public void throwError() {
        if (!errors.isEmpty()) {
            String message = String.join("\n", errors);
            pull();
            throw new KDBizException(message);
        }
        if (!tips.isEmpty()) {
            view.showTipNotification(String.join("\n", tips));
        }
        pull();
    }

    /**
     * Takes out what was collected without showing it.
     */
    public List<String> pull() {
        List<String> all = new ArrayList<>(errors);
        all.addAll(tips);
        errors.clear();
        tips.clear();
        return all;
    }
}
