package kd.fi.bcm.formplugin.licence;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

/**
 * Licence-window handling of the consolidation pages.
 */
public class BcmLicenceControl {

    /** custom param of a refused form that carries the text of its licence window */
    public static final String CUSTOM_LIC_WINDOW_MSG = "customLicWindowMsg";

    private BcmLicenceControl() {
    }

    /**
     * Puts the message shown in the licence window on the form whose opening was refused.
     */
    public static void setCustomLicWindowMsg(PreOpenFormEventArgs e, String msg) {
        FormShowParameter parameter = e.getFormShowParameter() != null ? e.getFormShowParameter()
                : e.getSource() instanceof FormShowParameter ? (FormShowParameter) e.getSource() : null;
        if (parameter != null) {
            parameter.setCustomParam(CUSTOM_LIC_WINDOW_MSG, msg);
        }
    }
}
