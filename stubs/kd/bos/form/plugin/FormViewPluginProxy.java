// Stand-in for the host platform's plugin proxy (kd.bos): holds a view's plugins and fires its events in order.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void registerPlugins(List<IFormPlugin> plugins) {
        plugIns.clear();
        plugIns.addAll(plugins);
    }

    private void each(Consumer<IFormPlugin> call) {
        for (IFormPlugin p : new ArrayList<>(plugIns)) {
            call.accept(p);
        }
    }

    public void fireInitialize() {
        each(IFormPlugin::initialize);
    }

    public void fireRegisterListener(EventObject e) {
        each(p -> p.registerListener(e));
    }

    public void firePreOpenForm(PreOpenFormEventArgs e) {
        each(p -> p.preOpenForm(e));
    }

    public void fireAfterCreateNewData(EventObject e) {
        each(p -> p.afterCreateNewData(e));
    }

    public void fireAfterLoadData(EventObject e) {
        each(p -> p.afterLoadData(e));
    }

    public void fireBeforeBindData(EventObject e) {
        each(p -> p.beforeBindData(e));
    }

    public void fireAfterBindData(EventObject e) {
        each(p -> p.afterBindData(e));
    }

    public void fireBeforePropertyChanged(PropertyChangedArgs e) {
        each(p -> p.beforePropertyChanged(e));
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        each(p -> p.propertyChanged(e));
    }

    public void fireAfterAddRow(kd.bos.entity.datamodel.events.AfterAddRowEventArgs e) {
        each(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).afterAddRow(e);
            }
        });
    }

    public void fireBeforeDeleteRow(kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs e) {
        each(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).beforeDeleteRow(e);
            }
        });
    }

    public void fireAfterDeleteRow(kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs e) {
        each(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).afterDeleteRow(e);
            }
        });
    }

    public void fireBeforeDoOperation(BeforeDoOperationEventArgs e) {
        each(p -> p.beforeDoOperation(e));
    }

    public void fireAfterDoOperation(AfterDoOperationEventArgs e) {
        each(p -> p.afterDoOperation(e));
    }

    public void fireBeforeClosed(BeforeClosedEvent e) {
        each(p -> p.beforeClosed(e));
    }

    public void fireOnGetControl(OnGetControlArgs e) {
        each(p -> {
            if (p instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) p).onGetControl(e);
            }
        });
    }

    /** A confirm's answer goes to the plugin named by its listener, or to all plugins when none is named. */
    public void fireConfirmedCallBack(MessageBoxClosedEvent e, String className) {
        each(p -> {
            if (className == null || className.equals(p.getClass().getName())) {
                p.confirmCallBack(e);
            }
        });
    }

    /** A child form's return goes to the plugin named by its close callback, or to all plugins when none is named. */
    public void fireClosedCallBack(ClosedCallBackEvent e, String className) {
        each(p -> {
            if (className == null || className.equals(p.getClass().getName())) {
                p.closedCallBack(e);
            }
        });
    }
}
