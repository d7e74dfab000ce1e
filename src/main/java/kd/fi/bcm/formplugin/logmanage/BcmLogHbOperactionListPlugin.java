/*
 * Restricts the platform operation-log list to rows whose business app number is "cm", and adds a
 * "bar_next" toolbar button for the older BCM log list. The button is shown only when both the web
 * log form and the v2 log form are registered as form metadata. Clicking it opens the v2 list in a
 * new tab, unless a v3 log form is also registered, in which case a tip sends the user to the
 * platform's log page instead.
 */
package kd.fi.bcm.formplugin.logmanage;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.log.formplugin.LogOperactionListPlugin;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

public class BcmLogHbOperactionListPlugin extends LogOperactionListPlugin {

	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(BcmLogHbOperactionListPlugin.class);

	public static final String BOS_LOG_OPERATION_WEB = "bos_log_operation_web";
	public static final String BCM_LOG_OPERATION_V2 = "bcm_log_operation_v2";
	public static final String BOS_LOG_OPERATION_V3 = "bos_log_operation_v3";


	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// Added after the base filters are set, so those are kept and this app filter narrows them
		// further.
		QFilter q = new QFilter("bizapp.number", "=", "cm");
		e.getQFilters().add(q);
	}

	public void afterCreateNewData(EventObject e) {
		// Visibility is decided once, when the page data is created; the result is not rechecked
		// later.
		getView().setVisible(checkClassification(), new String[]{"bar_next"});
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("bar_next");
	}
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
			case "bar_next":// 打开上机操作日志
				oppenNewLog();
				break;
			default:
				break;
		}

	}
	/**
	 * 判断系统中是否存在两张操作日志表
	 **/
	private boolean checkClassification() {
		return BcmLogOperateUtil.checkClassification(BOS_LOG_OPERATION_WEB, BCM_LOG_OPERATION_V2);
	}
	
	/**
	 * 打开操作日志列表
	 */
	private void oppenNewLog(){
		// 平台已存在新版操作日志时，提示至平台查看
		if (BcmLogOperateUtil.checkClassification(BOS_LOG_OPERATION_WEB, BOS_LOG_OPERATION_V3)){
			// The v3 check runs first, so when a v3 form exists the v2 list is never opened.
			getView().showTipNotification(ResManager.loadKDString("请至系统服务云>日志管理>操作日志中查看。","BcmLogHbOperactionListPlugin_1","fi-bcm-formplugin", new Object[0]));
			return;
		}
		BcmLogOperateUtil.oppenNewLog(BCM_LOG_OPERATION_V2, getView());
	}

}
