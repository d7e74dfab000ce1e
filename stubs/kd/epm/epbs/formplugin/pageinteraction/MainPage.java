// Stand-in for the maker's EPM base product (kd.epm), written from its callers.
package kd.epm.epbs.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;

/** A page that sends commands to the sub pages it opened. */
public interface MainPage {
    /** The command reaches the open sub pages of the form named as its receiver (their SubPage plugins). */
    default void sendMsg(IFormView view, CommandParam com) {
        for (IFormView sub : standin.Session.views()) {
            if (sub != view && com.getReceiver() != null && com.getReceiver().equals(sub.getFormShowParameter().getFormId())) {
                FormViewPluginProxy proxy = sub.getService(FormViewPluginProxy.class);
                for (IFormPlugin p : proxy.getPlugIns()) {
                    if (p instanceof SubPage) {
                        ((SubPage) p).dealMsg(com);
                    }
                }
            }
        }
    }
}
