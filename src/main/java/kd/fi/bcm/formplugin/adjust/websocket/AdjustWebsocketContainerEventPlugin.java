/*
 * Hosts the split-screen container for the adjustment-offset form. On creation it labels itself
 * from the passed number and name and links its page to a main page id. It then embeds
 * bcm_adjustoffset_bottom into flexpanelap under that id, unless a view with that id already
 * exists. Toolbar buttons become CommandParam commands for bcm_adjustoffset_entry, which
 * disPatchCommand wraps as a websocket command, hands to AdjustWebSocketCommandProcessor and also
 * consumes here. Closing asks the main page's RptAdjustOffsetTemplatePlugin whether data is
 * pending; if it is, the close waits for a confirm answer that confirmCallBack handles.
 */
package kd.fi.bcm.formplugin.adjust.websocket;

import java.util.EventObject;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.websocket.BcmWebSocketCommand;
import kd.fi.bcm.formplugin.adjust.report.RptAdjustOffsetTemplatePlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.websocket.IAdjustSpiltScrean;
import kd.fi.bcm.formplugin.websocket.WebsocketCustomEventPlugin;

public class AdjustWebsocketContainerEventPlugin extends WebsocketCustomEventPlugin implements IAdjustSpiltScrean {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this listener on toolbarap, itemClick never receives the button keys it switches
		// on.
		addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		setTitle();
		// Runs before the existView check and showForm below, both of which use getMainPageId.
		setPageRelation((String) getFormCustomParam("spiltscrean_pageId"),
				(String) getFormCustomParam("mainview_pageId"));
		// The embedded form is opened with the main page id as its own page id, so a live view
		// under that id means it is already shown. Instead of opening a second copy, the add-entry
		// and close buttons are disabled.
		if (getView().existView(getMainPageId())) {
			getView().setEnable(Boolean.FALSE, "btn_addentry", "btn_close");
			getView().showTipNotification(
					ResManager.loadKDString("分屏页面不可重复打开。", "AdjustWebsocketContainerEventPlugin_4", "fi-bcm-formplugin", new Object[0]));
		} else {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bcm_adjustoffset_bottom");
			formShowParameter.setPageId(getMainPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			formShowParameter.getOpenStyle().setTargetKey("flexpanelap");
			// Passes every custom parameter of this container on to the embedded form, so it sees
			// the same number, name and page ids.
			formShowParameter.getCustomParams().putAll(getView().getFormShowParameter().getCustomParams());
			getView().showForm(formShowParameter);
		}
	}

	/**
	 * Builds the label as prefix plus value, joined by " ； ", e.g. number "A01" and name "Adj"
	 * give "编码|A01 ； 名称|Adj" where the default text is loaded.
	 */
	private void setTitle() {
		((Label) getControl("labelap"))
				.setText(new StringJoiner(" ； ")
						.add(ResManager.loadKDString("编码|", "AdjustWebsocketContainerEventPlugin_1", "fi-bcm-formplugin", new Object[0])
								.concat((String) getFormCustomParam("number")))
						.add(ResManager.loadKDString("名称|","AdjustWebsocketContainerEventPlugin_2", "fi-bcm-formplugin", new Object[0])
								.concat((String) getFormCustomParam("name"))).toString());
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		switch (evt.getItemKey()) {
		case "btn_addentry":
			CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "getEntry");
			disPatchCommand(com);
			break;
		case "btn_refresh":
			CommandParam refreshCom = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom",
					"refresh");
			disPatchCommand(refreshCom);
			break;
		case  "btn_close":
			// The view closes at once if the main view is gone, has no
			// RptAdjustOffsetTemplatePlugin, or reports nothing to update.
			IFormView mainView = SessionManager.getCurrent().getView(getMainPageId());
			if (mainView != null) {
				FormViewPluginProxy proxy = mainView.getService(FormViewPluginProxy.class);
				Optional<IFormPlugin> pluginOp = proxy.getPlugIns().stream().filter(plugin -> plugin instanceof RptAdjustOffsetTemplatePlugin).findFirst();
				if (pluginOp.isPresent()) {
					RptAdjustOffsetTemplatePlugin plugin = (RptAdjustOffsetTemplatePlugin) pluginOp.get();
					if (plugin.needUpdateListToMainPage()) {
						getView().showConfirm(ResManager.loadKDString("已经在报表中填写了数据，是否要生成分录？", "AdjustWebsocketContainerEventPlugin_3", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
								new ConfirmCallBackListener("addEntry_comfirm", this));
						// Leaves the view open; confirmCallBack decides and closes once the user
						// answers.
						return;
					}
				}
			}
			getView().close();
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		// Both answers close the view, but only Yes first sends getEntry, so the filled report
		// data becomes entries before closing.
		if ("addEntry_comfirm".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				CommandParam com = new CommandParam("bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", "getEntry");
				disPatchCommand(com);
			}
			getView().close();
		}
	}

	/**
	 * Uses the main page id as both page ids of the command. The processor handles the producer
	 * side, then this plugin consumes the same command itself.
	 */
	private void disPatchCommand(CommandParam com) {
		BcmWebSocketCommand webSocketOrder = AdjustWebSocketCommandProcessor.createBcmWebSocketCommand(
				"bcm_adjustoffset_entry", "bcm_adjustoffset_bottom", getMainPageId(), getMainPageId(), com);
		AdjustWebSocketCommandProcessor.dealProducerWSOrder(webSocketOrder);
		consumerBcmWebSocketCommand(webSocketOrder);
	}

	@Override
	protected String getApplyWSMsgType() {
		return "bcm_adjustoffset_bottom";
	}

	@Override
	protected String getUserSpceKey() {
		return getMainPageId();
	}

	@Override
	public boolean isSpiltScreanModel() {
		return StringUtils.isNotEmpty(getSpiltScreanPageId());
	}

	@Override
	public CustomControl getCustomControl() {
		return (CustomControl) getControl("bcmspiltscreanwebsocket");
	}

}
