/*
 * Shows several report pages as tabs built at run time inside one container form. The tab list
 * comes from a serialized postman in the form's custom params, and each of its pairs becomes a
 * ReportTabInfo kept in a ReportTabManager. The manager is serialized into the page cache after
 * each change and read back lazily, because the field does not outlive a request. A report form is
 * opened into a tab only on its first selection; later selections reuse the stored page id. Before
 * any close (one tab, a batch, or the whole form), embedded CslReportProcessPlugin instances are
 * asked whether they hold unsaved edits. If any do, the close waits for a Yes/No confirm that
 * confirmCallBack handles.
 */
package kd.fi.bcm.formplugin.report.multi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 批量切换不刷新报表
 */
public class SwitchUnRefreshReportPlugin extends AbstractBaseFormPlugin implements MainPage, TabSelectListener, IIncreaseReportTab {

	/**
	 * Key of the Tab control that contructReportTab rebuilds; registerListener looks up the same
	 * control by the literal "tabap".
	 */
	protected static final String REPORT_TAB = "tabap";


	/**
	 * Custom event names: closeTab carries one tab key, and closeTabs carries a JSON array of
	 * objects with an "id" field.
	 */
	protected static final String CMDNAMEKEY = "closeTab";
	protected static final String CMDNAMEKEYS = "closeTabs";

	/**
	 * Page cache key that holds the serialized ReportTabManager.
	 */
	private static final String KEY_TAB_MANAGER = "KEY_TAB_MANAGER";

	/**
	 * Key in a tab's record info map for the page id of the report form shown in that tab; it is
	 * set only once the tab has been opened.
	 */
	protected static final String PAGEID = "pageId";
	protected static final String CSLPAGEID = "cslpageId";
	/**
	 * Page cache key for the tab keys that wait on the unsaved-changes confirm.
	 */
	private static final String CLOSETABKEYS = "closeTabKeys";

	/**
	 * Copy of the manager for this request; it stays null until getReportTabInfoManager restores
	 * or creates it.
	 */
	private ReportTabManager manager;


	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The listener is what lets tabSelected load a report the first time its tab is picked.
		Tab reporttab = this.getControl("tabap");
		if (null != reporttab) {
			reporttab.addTabSelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Order matters: the manager must be filled from the postman before contructReportTab
		// reads its tabs.
		initReportTabInfoByPostman();
		contructReportTab();
	}


	@Override
	public void tabSelected(TabSelectEvent evt) {
		// Holds the open-report lock for this page while the tab is opened or reselected.
		BcmDLockUtil.lockOpenReport(this.getView().getPageId());
		String tabKey = evt.getTabKey();
		// A page cache entry under the tab key marks a tab whose report is already open; no entry
		// means this is the first visit.
		if (getPageCache().get(tabKey) == null) {
			//页签尚未加载报表，则打开报表
			getReportTabInfoManager().setSelectReportTabInfo(tabKey);
			FormShowParameter formShowParameter = new FormShowParameter();
			// The report form gets the container's custom params, and then its "reportpostman" is
			// replaced by this tab's one-pair postman.
			formShowParameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
			if (getReportTabInfoManager() == null || getReportTabInfoManager().getCurrSelectReportTabInfo() == null
					|| getReportTabInfoManager().getCurrSelectReportTabInfo().getListRecordInfo() == null) {
				return;
			}
			Map<String, Object> recordInfo = getReportTabInfoManager().getCurrSelectReportTabInfo().getListRecordInfo();
			formShowParameter.getCustomParams().put("reportpostman", recordInfo.get("postman"));
			formShowParameter.setFormId(getReportFrom());
			formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
			formShowParameter.getOpenStyle().setTargetKey(tabKey);
			// The close callback's action id is the tab key, so closedCallBack knows which tab to
			// drop.
			formShowParameter.setCloseCallBack(new CloseCallBack(this, tabKey));
			if(recordInfo.containsKey("numtomems")){
				// The value is removed from the record, so a numtomems value reaches the report
				// only once.
				formShowParameter.setCustomParam("numtomems",recordInfo.remove("numtomems"));
			}
			addCustomParam(formShowParameter);
			this.getView().showForm(formShowParameter);
			getPageCache().put(tabKey, "1");
			// Storing the page id lets selectOldTab, doCloseTab and checkTabIsChange find this
			// report's view later; the manager is then recached because the field is lost after
			// the request.
			getReportTabInfoManager().getCurrSelectReportTabInfo().getListRecordInfo().put(PAGEID, formShowParameter.getPageId());
			cacheReportTabInfoManager(getReportTabInfoManager());
		} else {
			selectOldTab(tabKey);
		}
		BcmDLockUtil.unLockOpenReport(this.getView().getPageId());
	}

	protected void addCustomParam(FormShowParameter formShowParameter) {

	}

	protected String getReportFrom() {
		return "bcm_cslreportprocess";
	}

	/**
	 * Returns 0 here; subclasses may map a key to a member id.
	 */
	protected Long getMemId(String key) {
		return 0L;
	}

	/**
	 * Reselects a tab whose report is already open. It relies on tabSelected having stored the
	 * tab's PAGEID.
	 */
	protected void selectOldTab(String tabKey) {
		getReportTabInfoManager().setSelectReportTabInfo(tabKey);
		if (getReportTabInfoManager().getCurrSelectReportTabInfo() == null) {
			return;
		}
		Map<String, Object> recordInfo = getReportTabInfoManager().getCurrSelectReportTabInfo().getListRecordInfo();
		String repPageId = recordInfo.get(PAGEID).toString();
		if(recordInfo.containsKey("numtomems")){
			// A pending numtomems value is passed through ThreadCache to the report's
			// CslReportProcessPlugin instances, which reselect their current and annotate tabs.
			// sendFormAction then pushes the resulting actions to the client.
			ThreadCache.put("numtomems",recordInfo.remove("numtomems"));
			IFormView repView = this.getView().getView(repPageId);
			FormViewPluginProxy pluginProxy = repView.getService(FormViewPluginProxy.class);

			pluginProxy.getPlugIns().forEach(e -> {
				if (CslReportProcessPlugin.class.isAssignableFrom(e.getClass())) {
					((CslReportProcessPlugin)e).selectCurAgain();
					((CslReportProcessPlugin)e).selectCurAnnotateTabAgain();
					((CslReportProcessPlugin)e).destory();
				}
			});
			this.getView().sendFormAction(repView);
		}
		Map<String, String> pagePool = getPagePool(getPageCache());
		// Any other page mapped to the report form id is dropped, so the pool names only the
		// selected tab's page for that form.
		pagePool.entrySet().removeIf(s -> getReportFrom().equals(s.getValue()));
		pagePool.put(repPageId,getReportFrom());
		// For the bcm_unrefreshreport entity, the page maps to bcm_cslreportprocess even when
		// getReportFrom is overridden.
		if ("bcm_unrefreshreport".equals(this.getView().getEntityId())) {
			pagePool.put(repPageId, "bcm_cslreportprocess");
		}
		getPageCache().put("pagePool", SerializationUtils.toJsonString(pagePool));
		cacheReportTabInfoManager(getReportTabInfoManager());
		try {
			// The loadReport command is sent only when model parameter CM055 and its child
			// refreshdata are both on. Errors are only logged, so the tab switch itself still
			// completes.
			if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM055") && ConfigServiceHelper.getBoolChildParam(getModelId(), "CM055", "refreshdata")) {
				CommandParam com = new CommandParam(this.getView().getEntityId(), "bcm_cslreportprocess", "loadReport", repPageId);
				sendMsg(this.getView(), com);
			}
		} catch (Exception e) {
			log.error(e);
		}

	}

	/**
	 * Like initReportTabInfoByPostman, but it returns the infos without adding them. Any numtomems
	 * value in ThreadCache is attached to every new tab.
	 */
	protected List<ReportTabInfo> getAddReportInfoByPostman(AbstractReportPostman postman) {
		List<Map<String, Object>> msf = getTabMsgFromPm(postman);
		List<ReportTabInfo> insertInfo = new ArrayList<>(msf.size());
		for (Map<String, Object> tabMsg : msf) {
			ReportTabInfo tri = new ReportTabInfo(tabMsg.get("tabKey").toString(), tabMsg.get("tabName").toString(), tabMsg.get("reportId"), tabMsg.get("templateId"));
			tri.getListRecordInfo().put("postman", tabMsg.get("postman"));

			if(ThreadCache.exists("numtomems")){
				tri.getListRecordInfo().put("numtomems",ThreadCache.get("numtomems"));
			}

			insertInfo.add(tri);
		}
		return insertInfo;
	}

	@Override
	public void increaseReportTab(AbstractReportPostman postman) {
		String newTabSelKey = null;
		List<ReportTabInfo> insertInfo = getAddReportInfoByPostman(postman);
		for (ReportTabInfo tabInfo : insertInfo) {
			// The first tab whose add returns true becomes the tab to activate.
			boolean hasAdd = this.getReportTabInfoManager().addReportTabInfo4List(tabInfo);
			if (hasAdd && (newTabSelKey == null)) {
				newTabSelKey = tabInfo.getTabKey();
			}
		}
		openNewReportTab(newTabSelKey, insertInfo);

		this.cacheReportTabInfoManager(getReportTabInfoManager());
		// Releases the open-report lock for this page once the tabs are added.
		BcmDLockUtil.unLockOpenReport(this.getView().getPageId());
	}


	/**
	 * If a tab was added, the control is rebuilt and that tab is activated. Otherwise the existing
	 * tab matching the first key is activated and receives any numtomems value.
	 */
	protected void openNewReportTab(String newTabSelKey, List<ReportTabInfo> insertInfo) {
		Tab reporttab = this.getControl(REPORT_TAB);
		if (newTabSelKey != null) {
			contructReportTab();
			reporttab.activeTab(newTabSelKey);
		} else if (CollectionUtils.isNotEmpty(insertInfo)) {
			String oldTabKey = findOldKey(insertInfo.get(0).getTabKey());
			if(ThreadCache.exists("numtomems")){
				getReportTabInfoManager().searchTab(oldTabKey).getListRecordInfo().put("numtomems",ThreadCache.get("numtomems"));
			}
			reporttab.activeTab(oldTabKey);
			// When the matched tab is already the current one, selectOldTab is called directly, so
			// the value still reaches its report.
			if (oldTabKey.equals(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey())) {
				this.selectOldTab(oldTabKey);
			}
		}
	}

	/**
	 * Matches on the first two "|" parts. For example, "A|B|C" returns an existing "A|B|D". A key
	 * with fewer than two parts, or with no match, is returned unchanged.
	 */
	protected String findOldKey(String key) {
		String[] newKeyArr = key.split("\\|");
		if (newKeyArr.length < 2) {
			return key;
		}
		for (ReportTabInfo e : getReportTabInfoManager().getTabs()) {
			String[] oldKeyArr = e.getTabKey().split("\\|");
			if (oldKeyArr.length >= 2) {
				if (oldKeyArr[0].equals(newKeyArr[0]) && oldKeyArr[1].equals(newKeyArr[1])) {
					return e.getTabKey();
				}
			}
		}
		return key;

	}


	/**
	 * Runs when an embedded report form closes. The action id set in tabSelected is its tab key,
	 * and isCloseCus is true.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String key = closedCallBackEvent.getActionId();
		this.doCloseTab(key, true);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent evt) {
		super.beforeClosed(evt);
		// Closing the whole form checks every tab; if any is modified, the close is cancelled and
		// the confirm takes over.
		List<String> closeKeys = getAllTabKeys();
		//复写方法来实现不同的逻辑
		if (!batchCheckAndCloseTab(closeKeys)) {
			evt.setCancel(true);
		}
		BcmDLockUtil.unLockOpenReport(this.getView().getPageId());
	}


	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String name = e.getEventName();
		String key = e.getEventArgs();
		if (CMDNAMEKEY.equals(name) || CMDNAMEKEYS.equals(name)) {
			List<String> closeKeys = new ArrayList<>();
			if (CMDNAMEKEY.equals(name)) {
				closeKeys = new ArrayList<>();
				closeKeys.add(key);
			}
			if (CMDNAMEKEYS.equals(name)) {
				closeKeys = getCloseKeysFromArgs(key);
			}
			// Saved so that a Yes on the confirm closes exactly these keys rather than every tab.
			getPageCache().put(CLOSETABKEYS, toByteSerialized(closeKeys));
			batchCheckAndCloseTab(closeKeys);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		// A non-empty custom value means the user clicked a tab link in the message. That tab is
		// shown and nothing is closed.
		String tabKey = e.getCustomVaule();
		if ("jumpPage".equals(callBackId)) {
			if (StringUtils.isNotEmpty(tabKey)) {
				selectRealReportTab(tabKey);
				fallBackChange();
				return;
			}
			if (MessageBoxResult.Yes == e.getResult()) {
				//close
				String closeTabkeysStr = getPageCache().get(CLOSETABKEYS);
				List<String> closeKeys = getAllTabKeys();
				// The cache entry is absent when the confirm came from beforeClosed, so every tab
				// is closed in that case.
				if (closeTabkeysStr != null) {
					closeKeys = (List<String>) deSerializedBytes(closeTabkeysStr);
					getPageCache().remove(CLOSETABKEYS);
				}
				for (String closeKey : closeKeys) {
					this.doCloseTab(closeKey, false);
				}
				// Closes the listed tabs without any further check, then runs the subclass hooks
				// for custom tabs and quitting.
				this.closeAllCustomTab(closeKeys);
				quitMainPage();
			} else if (MessageBoxResult.No == e.getResult()) {
				//no
				fallBackChange();
			}
		}
	}

	/**
	 * Hooks with no behaviour here; subclasses may override them.
	 */
	protected void quitMainPage() {

	}

	protected void showF7Form() {
	}

	protected void fallBackChange() {

	}

	//子类有需要可重写
	protected void selectRealReportTab(String tabKey) {
		// Updates the manager's selection and the cache before the control, so that tabSelected
		// and selectOldTab see the same current tab.
		getReportTabInfoManager().setSelectReportTabInfo(tabKey);
		this.cacheReportTabInfoManager(getReportTabInfoManager());
		Tab reporttab = this.getControl(REPORT_TAB);
		reporttab.selectTab(tabKey);
		reporttab.activeTab(tabKey);
	}

	protected AbstractReportPostman getReportPostman() {
		// Reads the container's serialized postman again on each call and throws KDBizException
		// when the param is missing or empty.
		String postmanSerial = (String) this.getFormCustomParam("reportpostman");
		if (StringUtils.isEmpty(postmanSerial)) {
			throw new KDBizException("not found ReportPostman Info!");
		}
		return (AbstractReportPostman) deSerializedBytes(postmanSerial);
	}


	//封装一些报表页签的基本信息 tabKey,tabName,reportId/templateId,postman
	protected List<Map<String, Object>> getTabMsgFromPm(AbstractReportPostman postman) {
		// Builds one message per postman pair. The tab name comes from the record loaded for the
		// pair's sort key. The pair's postman is a fresh copy from getReportPostman, with its
		// pairs cleared and only this pair added.
		List<Map<String, Object>> tabmsgs = new ArrayList<>(postman.getPairs().size());
		Map<Object, DynamicObject> names = collectSortNameByIds(postman);
		for (Pair<Object, Object> e : postman.getPairs()) {
			Map<String, Object> msg = new HashMap<>();
			msg.put("tabKey", postman.getTabKey(e));
			msg.put("tabName", names.get(postman.querySortPrimaryPK(e)).getString("name"));
			AbstractReportPostman newpm = this.getReportPostman();
			newpm.getPairs().clear();
			newpm.addPair(e.p1, e.p2);
			msg.put("postman", toByteSerialized(newpm));
			// templateId and reportId are filled only for the two workbench forms; otherwise the
			// map returns null for them.
			if (this.getReportFrom().equals("bcm_workbenchreport") || this.getReportFrom().equals("bcm_workbenchrptcompile")) {
				msg.put("templateId", LongUtil.toLong(e.p1));
				msg.put("reportId", e.p2);
			}

			tabmsgs.add(msg);
		}
		return tabmsgs;
	}


	/**
	 * Fills the manager with one tab per postman pair through addReportTabInfo and caches the
	 * result.
	 */
	protected void initReportTabInfoByPostman() {

		ReportTabManager rtm = getReportTabInfoManager();
		for (Map<String, Object> tabMsg : getTabMsgFromPm(getReportPostman())) {
			ReportTabInfo tri = new ReportTabInfo(tabMsg.get("tabKey").toString(), tabMsg.get("tabName").toString(), tabMsg.get("reportId"), tabMsg.get("templateId"));
			tri.getListRecordInfo().put("postman", tabMsg.get("postman"));
			rtm.addReportTabInfo(tri);
		}
		this.cacheReportTabInfoManager(rtm);
	}


	/**
	 * Builds TabAp metadata from the manager's tabs, in the manager's order, and pushes it to the
	 * client with a loading tip. It then makes each page closable and activates the first tab.
	 */
	protected void contructReportTab() {
		TabAp tabap = new TabAp();
		tabap.setKey(REPORT_TAB);
		tabap.setName(new LocaleString(REPORT_TAB));
		tabap.setGrow(0);
		List<String> keys = new ArrayList<>(getReportTabInfoManager().getTabs().size());
		for (ReportTabInfo tabInfo : getReportTabInfoManager().getTabs()) {
			TabPageAp page = new TabPageAp();
			page.setKey(tabInfo.getTabKey());
			page.setName(new LocaleString(tabInfo.getTabName()));
			keys.add(page.getKey());
			tabap.getItems().add(page);
		}
		Map<String, Object> features = tabap.createControl();
		// The busy tip is supplied only for the zh_CN locale.
		Map<String, Object> busyTips = new HashMap<>(1);
		busyTips.put("zh_CN",
				ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20", "fi-bcm-formplugin"));
		features.put("busyTip", busyTips);
		this.getView().updateControlMetadata(REPORT_TAB, features);
		Map<String, Object> closeMap = new HashMap<>(2);
		closeMap.put("closable", true);
		keys.forEach(key -> {
			this.getView().updateControlMetadata(key, closeMap);
		});
		//动态增加完 tab之后，需要激活第一个页签
		if (CollectionUtils.isNotEmpty(keys)) {
			this.activeFirstTab(REPORT_TAB, keys.get(0));
		}
	}

	protected void activeFirstTab(String controlKey, String tabKey) {
		Tab reporttab = this.getControl(controlKey);
		reporttab.activeTab(tabKey);
	}

	/**
	 * Clears the tab's loaded flag, removes it from the manager and closes its report view when
	 * that view runs a CslReportProcessPlugin. If no tabs remain, the lock is released and the
	 * whole form closes. Otherwise another tab is activated and the client closes just this one.
	 */
	protected void doCloseTab(String key, boolean isCloseCus) {
		if (StringUtils.isNotEmpty(key)) {
			ReportTabManager reportTabManager = getReportTabInfoManager();
			getPageCache().remove(key);
			ReportTabInfo changeTab = reportTabManager.searchTab(key);
			if (changeTab != null) {
				Object pageid = changeTab.getListRecordInfo().get(PAGEID);
				reportTabManager.releaseByKey(key);
				if (pageid != null) {
					IFormView view = this.getView().getView(pageid.toString());
					if (null != view) {
						FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
						pluginProxy.getPlugIns().stream().forEach(e -> {
							if (CslReportProcessPlugin.class.isAssignableFrom(e.getClass())) {
								// TipSaveConfirm is set in ThreadCache before the report view
								// closes. sendFormAction then pushes the close to the client.
								ThreadCache.put("TipSaveConfirm", true);
								view.close();
								this.getView().sendFormAction(view);
							}
						});
					}
				}
			}
			if (reportTabManager.getTabCount() == 0) {
				BcmDLockUtil.unLockOpenReport(this.getView().getPageId());
				this.closeReportTab(key, true, isCloseCus);
				return;
			}
			//没有全关掉，需要激活其它报表页签
			activeLastTab(reportTabManager, key, isCloseCus);
			this.cacheReportTabInfoManager(reportTabManager);
			this.closeReportTab(key, false, isCloseCus);
		}
	}

	/**
	 * Switches tabs only when the tab being closed is the current one; the manager's getLastTabKey
	 * picks the target.
	 */
	protected void activeLastTab(ReportTabManager reportTabManager, String key, boolean isCloseCus) {
		Tab tab = this.getControl(REPORT_TAB);
		String cur = tab.getCurrentTab();
		String lastTabKey = reportTabManager.getLastTabKey(key);
		if (null != lastTabKey && key.equals(cur)) {
			tab.activeTab(lastTabKey);
		}
	}

	/**
	 * isAll closes the container form; otherwise the client-side closeTab command removes only the
	 * one tab.
	 */
	protected void closeReportTab(String key, boolean isAll, boolean isCloseCus) {
		if (isAll) {
			this.getView().close();
		} else {
			this.getView().executeClientCommand("closeTab", new Object[]{key});
		}
	}


	/**
	 * Restores the manager from the page cache on first use in a request. If the cache holds
	 * nothing, an empty manager is created.
	 */
	public ReportTabManager getReportTabInfoManager() {
		if (manager != null) {
			return manager;
		}
		String serial = getPageCache().get(KEY_TAB_MANAGER);
		if (StringUtils.isNotEmpty(serial)) {
			manager = (ReportTabManager) ObjectSerialUtil.deSerializedBytes(serial);
		}
		if (manager == null) {
			manager = new ReportTabManager();
		}
		return manager;

	}

	/**
	 * Replaces the manager and writes it to the page cache at once.
	 */
	protected void setReportTabManager(ReportTabManager manager) {
		this.manager = manager;
		this.cacheReportTabInfoManager(manager);
	}

	public void cacheReportTabInfoManager(ReportTabManager manager) {
		getPageCache().put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
	}


	/**
	 * Loads the sort records for all distinct pair keys in one "id in" query. The entity member
	 * tree selector also loads leaf and parent fields. With no pairs, no query runs and the map is
	 * empty.
	 */
	private Map<Object, DynamicObject> collectSortNameByIds(AbstractReportPostman postman) {
		Map<Object, DynamicObject> nameMap = new HashMap<>(16);
		Set<Object> ids = new HashSet<>();
		postman.getPairs().forEach(e -> ids.add(postman.querySortPrimaryPK(e)));
		if (!ids.isEmpty()) {
			String tmplSelector = "id,name,number";
			String entitySelector = "id,name,number,isleaf,parent.id,parent.number";
			DynamicObject[] templates = BusinessDataServiceHelper.load(postman.getFormEntityNumber(), "bcm_entitymembertree".equals(postman.getFormEntityNumber()) ? entitySelector : tmplSelector, new QFilter[]{new QFilter("id", "in", ids)});
			for (DynamicObject d : templates) {
				nameMap.put(d.get("id"), d);
			}
		}
		return nameMap;
	}


	/**
	 * True only when the tab has a page id, its view still exists and some CslReportProcessPlugin
	 * on it reports isModified. Tabs that were never opened count as unchanged.
	 */
	protected boolean checkTabIsChange(ReportTabInfo page) {
		Object pageid = page.getListRecordInfo().get(PAGEID);
		if (pageid != null) {
			IFormView view = this.getView().getView(pageid.toString());
			if (null != view) {
				FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
				return pluginProxy.getPlugIns().stream().anyMatch(e -> {
					if (CslReportProcessPlugin.class.isAssignableFrom(e.getClass())) {
						return ((CslReportProcessPlugin) e).isModified();
					}
					return false;
				});
			}
		}
		return false;
	}

	/**
	 * Example: [{"id":"t1"},{"id":"t2"}] yields ["t1","t2"].
	 */
	private static List<String> getCloseKeysFromArgs(String key) {
		JSONArray keyArray = JSONArray.parseArray(key);
		List<String> closeKeys = new ArrayList<>();
		for (Object o : keyArray) {
			JSONObject jsonObject = (JSONObject) o;
			String closeKey = jsonObject.getString("id");
			closeKeys.add(closeKey);
		}
		return closeKeys;
	}

	/**
	 * Closes the keys at once and returns true only when none of their tabs is modified. Otherwise
	 * it shows a confirm with one link per modified tab and returns false, leaving the close to
	 * confirmCallBack.
	 */
	protected boolean batchCheckAndCloseTab(List<String> closeKeys) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		List<MessageBoxLink> msgLinkList = new ArrayList<>();
		for (String closeKey : closeKeys) {
			ReportTabInfo changeTab = getReportTabInfoManager().searchTab(closeKey);
			if (changeTab != null && checkTabIsChange(changeTab)) {
				MessageBoxLink msgLink = new MessageBoxLink();
				msgLink.setText(changeTab.getTabName());
				msgLink.setValue(changeTab.getTabKey());
				msgLinkList.add(msgLink);
				// Each link gets a numbered placeholder; with two modified tabs, the message
				// starts "#{0} #{1} ", followed by the prompt text.
				sb.append("#{").append(i++).append("} ");
			}
		}
		if (msgLinkList.isEmpty()) {
			for (String closeKey : closeKeys) {
				this.doCloseTab(closeKey, false);
			}
			closeAllCustomTab(closeKeys);
			return true;
		}
		sb.append(ResManager.loadKDString("报表已修改未保存，超链接可跳转至对应报表，是否直接关闭？", "SwitchUnRefreshReportPlugin_1", "fi-bcm-formplugin"));
		this.getView().showConfirm(sb.toString(), msgLinkList, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("jumpPage", this));
		return false;
	}

	protected void closeAllCustomTab(List<String> closeKeys) {
	}

	/**
	 * Returns every tab key in the manager's order; beforeClosed and confirmCallBack use it to
	 * close all tabs.
	 */
	protected List<String> getAllTabKeys() {
		List<String> closeKeys = new ArrayList<>(getReportTabInfoManager().getTabs().size());
		for (ReportTabInfo page : getReportTabInfoManager().getTabs()) {
			closeKeys.add(page.getTabKey());
		}
		return closeKeys;
	}


}
