/*
 * Hosts the bcm_checkreport form inside the panel_chkreport container and forwards clicks on its
 * own check and export buttons to it. On data creation it passes all of its own custom parameters
 * to the embedded form. The embedded form gets a page id from getPageIdAndCache with this page
 * cache, and sendMsg later uses the same form id to send commands to it.
 */
package kd.fi.bcm.formplugin.report.easyworkbench;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

public class WorkBenchChkReportPlugin extends AbstractBaseFormPlugin implements MainPage {

	public static final String PANEL_CHKREPORT = "panel_chkreport";
	protected static final String NUMBER = "number";
	public static final String CHECK = "check";
	public static final String EXPORT = "export";

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		this.addClickListeners(new String[]{CHECK, EXPORT});
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter para = new FormShowParameter();
		para.setFormId("bcm_checkreport");
		para.getOpenStyle().setShowType(ShowType.InContainer);
		para.getOpenStyle().setTargetKey(PANEL_CHKREPORT);
		para.setCustomParams(getView().getFormShowParameter().getCustomParams());
		String pageId = this.getPageIdAndCache(this.getPageCache(), "bcm_checkreport", true);
		para.setPageId(pageId);
		this.getView().showForm(para);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String itemKey = ((Control) evt.getSource()).getKey();
		switch (itemKey) {
			case CHECK:
				// Both buttons send the same "click" command to bcm_checkreport and differ only in
				// the event they carry, whose source holds the pressed button's key.
				CommandParam checkParam = new CommandParam("bcm_workbench_chkreport", "bcm_checkreport", "click", evt);
				sendMsg(this.getView(), checkParam);
				break;
			case EXPORT:
				CommandParam commandParam = new CommandParam("bcm_workbench_chkreport", "bcm_checkreport", "click", evt);
				sendMsg(this.getView(), commandParam);
				break;
			default:
				break;

		}
	}
}
