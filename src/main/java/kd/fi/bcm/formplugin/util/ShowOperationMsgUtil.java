package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;

/**
 * Shows the outcome of an operation on several bills: a success notice when all went through,
 * otherwise the counts with the first error messages.
 */
public class ShowOperationMsgUtil {

    private static final int DEFAULT_SHOWN_ERRORS = 10;

    private ShowOperationMsgUtil() {
    }

    public static void showOperationResultMulti(OperationResult result, IFormView view) {
        showOperationResultMulti(result, "", view, null);
    }

    public static void showOperationResultMulti(OperationResult result, String opName, IFormView view, String title) {
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        showOperationResultMulti(result, opName, view, title, errors.size(), DEFAULT_SHOWN_ERRORS);
    }

    /** Messages of a check (infos, one a line) under its summary, the title heading them. */
    public static void showOperationResultMulti(List<String> infos, String summary, IFormView view, String title) {
        StringBuilder detail = new StringBuilder();
        if (title != null && !title.isEmpty()) {
            detail.append(title).append('\n');
        }
        infos.forEach(info -> detail.append(info).append('\n'));
        view.showMessage(summary, detail.toString().trim(), MessageTypes.Default);
    }

    /**
     * errorCount bills failed; at most maxShown of their messages are listed.
     */
    public static void showOperationResultMulti(OperationResult result, String opName, IFormView view, String title,
            int errorCount, int maxShown) {
        int successCount = result.getSuccessPkIds().size();
        if (errorCount <= 0) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("%1$s成功%2$s条。", "ShowOperationMsgUtil_0",
                    "fi-bcm-formplugin", new Object[0]), opName, successCount));
            return;
        }
        String summary = String.format(ResManager.loadKDString("%1$s：成功%2$s条，失败%3$s条。", "ShowOperationMsgUtil_1",
                "fi-bcm-formplugin", new Object[0]), opName, successCount, errorCount);
        StringBuilder detail = new StringBuilder();
        if (title != null && !title.isEmpty()) {
            detail.append(title).append('\n');
        }
        List<IOperateInfo> errors = result.getAllErrorOrValidateInfo();
        for (int i = 0; i < errors.size() && i < maxShown; i++) {
            detail.append(errors.get(i).getMessage()).append('\n');
        }
        if (errors.isEmpty() && result.getMessage() != null) {
            detail.append(result.getMessage());
        }
        view.showMessage(summary, detail.toString().trim(), MessageTypes.Default);
    }

    /**
     * The outcome of an operation on report tabs: a success notice when every tab went through,
     * otherwise the counts, the tabs left out and why.
     */
    public static void showOperationMsg(List<Long> successIds, List<String> notDoneNames, String showmsg, IFormView view) {
        showOperationMsg(null, successIds, notDoneNames, new ArrayList<>(0), null, showmsg, view);
    }

    /**
     * As above, with the tabs that failed their check (and the message for them) and the errors
     * of the operation result.
     */
    public static void showOperationMsg(OperationResult result, List<Long> successIds, List<String> notDoneNames,
            List<String> checkFailNames, String errmsg, String showmsg, IFormView view) {
        List<IOperateInfo> errors = result == null ? new ArrayList<>(0) : result.getAllErrorOrValidateInfo();
        int failCount = notDoneNames.size() + checkFailNames.size() + errors.size();
        if (failCount == 0) {
            view.showSuccessNotification(String.format(ResManager.loadKDString("操作成功%s条。", "ShowOperationMsgUtil_2",
                    "fi-bcm-formplugin", new Object[0]), successIds.size()));
            return;
        }
        String summary = String.format(ResManager.loadKDString("成功%1$s条，失败%2$s条。", "ShowOperationMsgUtil_3",
                "fi-bcm-formplugin", new Object[0]), successIds.size(), failCount);
        StringBuilder detail = new StringBuilder();
        if (!notDoneNames.isEmpty()) {
            detail.append(String.join("、", notDoneNames)).append('\n');
            if (showmsg != null) {
                detail.append(showmsg).append('\n');
            }
        }
        if (!checkFailNames.isEmpty()) {
            detail.append(String.join("、", checkFailNames)).append('\n');
            if (errmsg != null) {
                detail.append(errmsg).append('\n');
            }
        }
        for (IOperateInfo error : errors) {
            detail.append(error.getMessage()).append('\n');
        }
        view.showMessage(summary, detail.toString().trim(), MessageTypes.Default);
    }
}
