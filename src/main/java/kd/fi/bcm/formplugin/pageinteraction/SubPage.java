package kd.fi.bcm.formplugin.pageinteraction;

import kd.bos.form.IFormView;

/**
 * A sub page of a screen, shown in a container of its main page; it talks to the main page (or
 * to another page above it) by messages.
 */
public interface SubPage {

    /**
     * Hands the message to the nearest page above this one that is the receiver form (the parent
     * page when the message names no receiver) and sends its client actions with this response.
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
