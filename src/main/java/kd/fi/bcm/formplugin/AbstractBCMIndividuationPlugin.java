package kd.fi.bcm.formplugin;

import java.io.Serializable;

import kd.bos.form.field.events.BaseDataCustomControllerEvent;

/**
 * Base of the consolidation's base data individuation ("个性化") plugins: the platform asks them,
 * through {@link #buildBaseDataCoreFilter}, for the filters of a base data F7 list (from a base
 * data field or a list) before it is shown, and each plugin adds its own in
 * {@link #addCustomF7Filter}.
 */
public abstract class AbstractBCMIndividuationPlugin implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Called before a base data F7 list opens; a list without show parameters gets no filter.
     */
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
        if (event == null || event.getListShowParameter() == null) {
            return;
        }
        addCustomF7Filter(event);
    }

    /**
     * Adds the plugin's filters to the event (its filter list or the list's filter parameter).
     */
    protected abstract void addCustomF7Filter(BaseDataCustomControllerEvent event);
}
