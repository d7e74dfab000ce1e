/*
 * Opens the bcm_report_homepage form inside this card's "content" container once the card's data
 * is created, passing on the same custom parameters the card itself was opened with.
 */
package kd.fi.bcm.formplugin.AppHome;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @ClassName RptHonePageCardPlugin
 * @Description 报表首页卡片
 */
public class RptHonePageCardPlugin extends AbstractBaseFormPlugin {
    public static final String CONTENT = "content";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter para = new FormShowParameter();
        para.setFormId("bcm_report_homepage");
        para.getOpenStyle().setShowType(ShowType.InContainer);
        para.getOpenStyle().setTargetKey(CONTENT);
        para.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
        getView().showForm(para);

    }
}
