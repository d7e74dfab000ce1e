/*
 * Works as a redirect. Once its data is created, it opens the report workbench form in a new,
 * full-screen browser page under the caller's app id, then closes itself. Before opening, it
 * passes the event to bcmPreOpen from BCMBaseFunction, and getPlugin gives that interface this
 * instance.
 */
package kd.fi.bcm.formplugin.report.easyworkbench;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.bcm.formplugin.BCMBaseFunction;

public class JumpWorkBenchPlugin extends AbstractFormPlugin implements BCMBaseFunction{

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter rptParam = new FormShowParameter();
		rptParam.setCaption("jumpworkbenck");
		rptParam.setFormId("bcm_report_workbench");
		rptParam.getOpenStyle().setShowType(ShowType.NewBrowserPage);
		rptParam.setShowFullScreen(true);
		rptParam.setAppId(getView().getFormShowParameter().getAppId());
		// Any custom open-style parameters already present are kept, and isFullScreen=true is
		// added to them rather than replacing the map.
		Map<String, String> openStyleCustParam = rptParam.getOpenStyle().getCustParam() != null
				? rptParam.getOpenStyle().getCustParam() : new HashMap<>();
		openStyleCustParam.put("isFullScreen", "true");
		rptParam.getOpenStyle().setCustParam(openStyleCustParam);
		getView().showForm(rptParam);
		getView().close();
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		bcmPreOpen(e);
	}

	@Override
	public AbstractFormPlugin getPlugin() {
		return this;
	}

}
