/*
 * Shows a confirmation dialog whose label text comes from the "message" custom parameter. A click
 * returns true to the parent form and closes the dialog.
 */
package kd.fi.bcm.formplugin.report.description;

import java.util.EventObject;

import kd.bos.form.control.Label;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 *
 * 是否提示动态表单
 *
 */
public class YesNoTipConfrimPlugin extends AbstractBaseFormPlugin {
    public static final String MESSAGE = "message";
    public static final String OPCOMFIRM = "opcomfirm";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String message = (String)this.getView().getFormShowParameter().getCustomParam(MESSAGE);
        Label messageLabel = (Label)this.getControl(MESSAGE);
        messageLabel.setText(message);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The click source is not checked, so any click reaching here returns true; btn_ok is the
        // only control given a listener.
        getView().returnDataToParent(true);
        this.getView().close();
    }



}
