package kd.fi.bcm.formplugin.pageinteraction;

import java.util.Collections;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/**
 * A sub page of a screen, shown in a container of its main page; it talks to the main page (or
 * to another page above it) by messages.
 */
public interface SubPage {

    /**
     * Hands the message to the nearest page above this one that is the receiver form (the parent
     * page when the message names no receiver) and sends its client actions with this response. A
     * receiver that is no page above this one is a page beside it: the nearest main page above hands
     * the message on to its page of that form.
     */
    default void sendMsg(IFormView curview, CommandParam com) {
        String receiver = com.getReceiver();
        IFormView target = curview.getParentView();
        while (target != null && receiver != null && !receiver.equals(target.getFormShowParameter().getFormId())
                && !receiver.equals(target.getEntityId())) {
            target = target.getParentView();
        }
        if (target != null) {
            PageMessenger.deliver(target, com);
            curview.sendFormAction(target);
            return;
        }
        for (IFormView main = curview.getParentView(); main != null; main = main.getParentView()) {
            FormViewPluginProxy proxy = main.getService(FormViewPluginProxy.class);
            for (IFormPlugin plugin : proxy == null ? Collections.<IFormPlugin>emptyList() : proxy.getPlugIns()) {
                if (plugin instanceof MainPage) {
                    ((MainPage) plugin).disPatchMsg(main, com);
                    curview.sendFormAction(main);
                    return;
                }
            }
        }
    }

    /**
     * A message this page receives; one asking for reflection runs the method it names.
     */
    default void dealMsg(CommandParam com) {
        if (com.isReFlect()) {
            PageMessenger.invokeOperation(this, com);
        }
    }
}
