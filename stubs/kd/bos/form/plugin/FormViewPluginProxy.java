// Stand-in for the host platform's plugin proxy (kd.bos): holds a view's plugins and fires its events in order
// (an interface, so that a caller can wrap it in a dynamic proxy).
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface FormViewPluginProxy {
    List<IFormPlugin> getPlugIns();

    void registerPlugins(List<IFormPlugin> plugins);

    static FormViewPluginProxy create() {
        return new Plugins();
    }

    private void each(Consumer<IFormPlugin> call) {
        for (IFormPlugin p : new ArrayList<>(getPlugIns())) {
            call.accept(p);
        }
    }

    default void fireInitialize() {
        each(IFormPlugin::initialize);
    }

    default void fireRegisterListener(EventObject e) {
        each(p -> p.registerListener(e));
    }

    default void firePreOpenForm(PreOpenFormEventArgs e) {
        each(p -> p.preOpenForm(e));
    }

    default void fireAfterCreateNewData(EventObject e) {
        each(p -> p.afterCreateNewData(e));
    }

    default void fireAfterLoadData(EventObject e) {
        each(p -> p.afterLoadData(e));
    }

    default void fireBeforeBindData(EventObject e) {
        each(p -> p.beforeBindData(e));
    }

    default void fireAfterBindData(EventObject e) {
        each(p -> p.afterBindData(e));
    }

    default void fireBeforePropertyChanged(PropertyChangedArgs e) {
        each(p -> p.beforePropertyChanged(e));
    }

    default void firePropertyChanged(PropertyChangedArgs e) {
        each(p -> p.propertyChanged(e));
    }

    default void fireAfterAddRow(AfterAddRowEventArgs e) {
        each(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).afterAddRow(e);
            }
        });
    }

    default void fireBeforeDeleteRow(BeforeDeleteRowEventArgs e) {
        each(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).beforeDeleteRow(e);
            }
        });
    }

    default void fireAfterDeleteRow(AfterDeleteRowEventArgs e) {
        each(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).afterDeleteRow(e);
            }
        });
    }

    default void fireBeforeDoOperation(BeforeDoOperationEventArgs e) {
        each(p -> p.beforeDoOperation(e));
    }

    default void fireAfterDoOperation(AfterDoOperationEventArgs e) {
        each(p -> p.afterDoOperation(e));
    }

    /** The client raises a custom event (for example a script editor handing back its text). */
    default void fireCustomEvent(CustomEventArgs e) {
        each(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).customEvent(e);
            }
        });
    }

    default void fireBeforeClosed(BeforeClosedEvent e) {
        each(p -> p.beforeClosed(e));
    }

    default void fireOnGetControl(OnGetControlArgs e) {
        each(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).onGetControl(e);
            }
        });
    }

    /** A confirm's answer goes to the plugin named by its listener, or to all plugins when none is named. */
    default void fireConfirmedCallBack(MessageBoxClosedEvent e, String className) {
        each(p -> {
            if (className == null || className.equals(p.getClass().getName())) {
                p.confirmCallBack(e);
            }
        });
    }

    /** A child form's return goes to the plugin named by its close callback, or to all plugins when none is named. */
    default void fireClosedCallBack(ClosedCallBackEvent e, String className) {
        each(p -> {
            if (className == null || className.equals(p.getClass().getName())) {
                p.closedCallBack(e);
            }
        });
    }

    /** The plugins of one view. */
    class Plugins implements FormViewPluginProxy {
        private final List<IFormPlugin> plugIns = new ArrayList<>();

        @Override
        public List<IFormPlugin> getPlugIns() {
            return plugIns;
        }

        @Override
        public void registerPlugins(List<IFormPlugin> plugins) {
            List<IFormPlugin> copy = new ArrayList<>(plugins);
            plugIns.clear();
            plugIns.addAll(copy);
        }
    }
}
