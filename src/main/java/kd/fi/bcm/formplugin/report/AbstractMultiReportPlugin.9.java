/*
 * Base page plugin for a multi-tab report view. It builds a closable tab strip from the tab
 * manager's entries and stores the common filter members (entity, scenario, year, currency,
 * period) in the page cache as JSON. It also handles client requests to close one or several tabs.
 * Closing a tab releases that tab's entries in both the tab manager and the cache service,
 * re-caches the manager and decides which tab stays selected. loadReport runs page setup, rule
 * execution, calculation and refresh in a fixed order under a loading mask, and
 * setSpreadCommonStyle builds the sheet's context menu from template type, entry point,
 * permissions and configuration.
 */
package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.helper.ReportAdHocAnalyticsHelper;
import kd.fi.bcm.formplugin.report.helper.ReportLinkDataTraceHelper;
import kd.fi.bcm.formplugin.report.multi.ReportCacheService;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin
		implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {

	/**
	 * Used by closeTab to drop a closed tab's formula cache and to re-cache the tab manager after
	 * every selection or release change.
	 */
	protected ReportCacheService cacheService;
	/**
	 * Positions match the member array built in collectCommonDimensionInfo, which shares one index
	 * with this array, so reordering either one stores members under the wrong key.
	 */
	private static String[] entityNums = { "bcm_entitymembertree",
			"bcm_scenemembertree",
			"bcm_fymembertree",
			"bcm_currencymembertree",
			"bcm_periodmembertree" };

	/**
	 * Page-cache key whose "true" value records that the sheet was locked because no entity was
	 * found.
	 */
	public String NOT_UNIT_SHEET_LOCK = "notUnitSheetLock";
	/**
	 * Memo of the cached FilterDimensinInfo JSON; it is filled lazily by
	 * getCommonFilterDimensionInfo and reset by clearCommonDimensionInfo.
	 */
	private String filterDimensinInfo = null;
	/**
	 * 报表页签环境初始化
	 */
	protected void initReportTabEnv(AbstractReportPostman postman) {
		// 重置 model = null
		resetModel2Null();
		// 存储维度信息
		collectCommonDimensionInfo(postman);
		// 获取所有的 页签
		initReportTabInfoByPostman(postman);
		// 第一个页签是选中状态
		setFirstReportTab2Selected();
		// 构建报表页签
		contructReportTab();
		// 缓存显示多页签
		cacheIsRptTabVisible(true);
	}

	/**
	 * Pages are added in the tab manager's iteration order and keyed by tab key, so client tab ids
	 * equal the keys that closeTab and customEvent receive.
	 */
	private void contructReportTab() {
		TabAp tabap = new TabAp();
		tabap.setKey("reporttab");
		tabap.setName(new LocaleString("reporttab"));
		tabap.setGrow(0);
		List<String> keys = new ArrayList<>();
		Iterator<ReportTabInfo> it = getReportTabInfoManager().iterator();
		while (it.hasNext()) {
			ReportTabInfo tab = it.next();
			TabPageAp page = new TabPageAp();
			page.setKey(tab.getTabKey());
			page.setName(new LocaleString(tab.getTabName()));
			keys.add(page.getKey());
			tabap.getItems().add(page);
		}
		// The busy tip is added to the generated feature map before the reporttab metadata is
		// pushed to the client.
		Map<String, Object> features = tabap.createControl();
		Map<String, Object> busyTips = new HashMap<>(1);
		busyTips.put("zh_CN", ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20",
				"fi-bcm-formplugin", new Object[0]));
		features.put("busyTip", busyTips);
		this.getView().updateControlMetadata("reporttab", features);
		// 将tabPage设置为可关闭
		Map<String, Object> closeMap = new HashMap<>(2);
		closeMap.put("closable", true);
		// Each page is made closable in a separate update after the container metadata exists,
		// using the page keys collected in the loop.
		keys.forEach(key -> this.getView().updateControlMetadata(key, closeMap));
	}

	/**
	 * 监听页签相关事件
	 */
	@Override
	public void customEvent(final CustomEventArgs e) {
		// For closeTab the argument is a single tab key; for closeTabs it is a JSON array of
		// objects whose id field holds a key.
		String name = e.getEventName();
		String key = e.getEventArgs();
		// 1.关闭当前页签
		if ("closeTab".equals(name)) {
			// 仅存在一个报表页签
			if (getReportTabInfoManager().getTabCount() == 1) {
				// With one tab left, only the bcm_multireportprocess entity closes the whole view;
				// other views ignore the request and keep the tab.
				if ("bcm_multireportprocess".equals(this.getView().getEntityId())) {
					this.getView().close();
				}
			} else {
				String selectKey = this.getPageCache().get("tabkey_selected");
				// A tab that is not selected has no pending edits on screen, so it is closed
				// without a save check.
				if (!key.equals(selectKey)) {
					closeTab(key);
				} else {
					// The confirm callback id carries the key after the comma, e.g.
					// "beforeChangeMember_confirmSave_closeTab,tab2", so the confirm handler can
					// close that tab after the user answers.
					if (this.needAutoSave() && isHasPerm() && !(this.isWorkPaperTemplate())) {
						showConfirm(
								ResManager.loadKDString("数据已经发生变化,是否进行保存？", "AbstractMultiReportPlugin_16",
										"fi-bcm-formplugin", new Object[0]),
								String.format("beforeChangeMember_confirmSave_closeTab,%s", key));
					} else {
						closeTab(key);
					}
				}
			}
		}

		// 2.关闭多个页签
		if ("closeTabs".equals(name)) {
			// 解析待关闭的页签
			JSONArray keyArray = JSONArray.parseArray(key);
			// 关闭所有, 则关闭处理
			if (keyArray.size() == getReportTabInfoManager().getTabCount()) {
				// If the request covers as many keys as there are tabs, the view is closed instead
				// of releasing each tab one by one.
				this.getView().close();
			} else {
				for (Object o : keyArray) {
					// Each element must be a JSON object; any other element type fails this cast.
					JSONObject jsonObject = (JSONObject) o;
					String closeKey = jsonObject.getString("id");
					closeTab(closeKey);
				}
			}
		}
	}

	/**
	 * 根据key 关闭对应的tab
	 *
	 * @param key
	 */
	protected void closeTab(String key) {
		// Null or empty keys are ignored, so nothing is released or sent to the client.
		if (key == null || key.isEmpty()) {
			return;
		}
		// 获取实时的 reportTabInfo管理对象
		ReportTabManager reportTabManager = getReportTabInfoManager();
		// 销毁 此key对应的缓存
		reportTabManager.releaseByKey(key);
		// 销毁 基于此key的 报表公式缓存
		cacheService.release(key);
		// 重新缓存
		cacheService.cacheReportTabInfoManager(reportTabManager);
		// 获取上一个key
		String lastTabKey = reportTabManager.getLastTabKey(key);
		// 关闭的不是当前页签时，保持当前页签选中
		if (getCurrentReportTabInfo() != null) {
			// The current tab is read after the release. If it is a different tab, it stays
			// selected. Example: with tabs A, B, C and B selected, closing A replaces the
			// neighbour of A with B, and since B already equals tabkey_selected, only the client
			// close command is sent.
			String currentTabKey = getCurrentReportTabInfo().getTabKey();
			if (!key.equals(currentTabKey)) {
				lastTabKey = currentTabKey;
			}
		}

		// 获取上一个报表key 并设置为选中状态
		if (lastTabKey != null && !lastTabKey.equals(this.getPageCache().get("tabkey_selected"))) {
			// The cache, the manager's selection and the client tab are updated together so the
			// three agree on the selected key.
			this.getPageCache().put("tabkey_selected", lastTabKey);
			// 设置为选中状态
			reportTabManager.setSelectReportTabInfo(lastTabKey);
			// 重新缓存参数
			cacheService.cacheReportTabInfoManager(reportTabManager);
			// 修改 选中
			Tab tab = (Tab) (Object) this.getControl("reporttab");
			tab.activeTab(lastTabKey);
		}
		// The client removes the tab only after all server-side state has been updated.
		this.getView().executeClientCommand("closeTab", new Object[] { key });
	}


	/*
	 * 获取全局通用公共属性
	 */
	@Override
	public String getCommonFilterDimensionInfo() {
		// Returns null when collectCommonDimensionInfo has not stored anything in the page cache
		// yet.
		if (filterDimensinInfo == null) {
			filterDimensinInfo = this.getPageCache().get("FilterDimensinInfo");
		}
		return filterDimensinInfo;
	}

	@Override
	public String getModelNumber() {
		// The number is looked up through the model id of the current template model.
		return QueryDimensionServiceHelper.getModelNumber(this.getTemplateModel().getModelId());
	}

	@Override
	public long getTemplateId() {
		return this.getTemplateModel().getId();
	}

	/**
	 * Overwritten on every getModelId call, so it only holds the last computed value.
	 */
	protected long modelId = 0L;

	/**
	 * 获取模型id
	 *
	 * @return
	 */
	@Override
	public long getModelId() {
		// Lookup order: the parent's value, then the KEY_MODEL_ID page-cache entry (empty or "0"
		// counts as unset), then the current tab's template model, whose id is written back to the
		// cache. The method returns 0 when no tab is current.
		modelId = super.getModelId();
		if (modelId == 0L) {
			if (modelId != 0L) {
				return modelId;
			}
			String modelIdStr = this.getPageCache().get("KEY_MODEL_ID");
			if (StringUtils.isNotEmpty(modelIdStr) && !"0".equals(modelIdStr)) {
				modelId = Long.parseLong(modelIdStr);
			} else {
				if (getCurrentReportTabInfo() == null) {
					return modelId;
				}
				this.getPageCache().put("KEY_MODEL_ID", String.valueOf(getTemplateModel().getModelId()));
				modelId = getTemplateModel().getModelId();
			}
		}
		return modelId;
	}

	protected void clearCommonDimensionInfo() {
		// Both the cache entry and the memo are cleared, so the next read returns null rather than
		// stale JSON.
		this.getPageCache().remove("FilterDimensinInfo");
		filterDimensinInfo = null;
	}

	protected void collectCommonDimensionInfo(AbstractReportPostman postman) {
		// 组织
		DynamicObject dyEntity = postman.isSortByEntity() ? queryDynamic("bcm_entitymembertree", postman.getEntityPK(null)) :
				( (postman.getPairs() != null && !postman.getPairs().isEmpty()) ? queryDynamic("bcm_entitymembertree",
						((Pair) postman.getPairs().get(0)).p1) : null);
		// 场景
		DynamicObject dyScenario = queryDynamic("bcm_scenemembertree", postman.getScenarioPK());
		// 年度
		DynamicObject dyYear = queryDynamic("bcm_fymembertree", postman.getYearPK());
		// 币别
		DynamicObject dyCurrency = fixBaseCurrency2MembCurrency(postman.getCurrencyPK(), postman.getModelPK());
		// 期间
		DynamicObject dyPeriod = queryDynamic("bcm_periodmembertree", postman.getPeriodPK());
		// The JSON is keyed by member-tree entity number, and each value holds name, number and
		// id.
		JSONObject dimInfoMap = new JSONObject();
		int index = 0;
		for (DynamicObject dimObj : new DynamicObject[] { dyEntity, dyScenario, dyYear, dyCurrency, dyPeriod }) {
			// A missing member is skipped but still advances the index. Example: if no entity is
			// found, the scenario is still stored under bcm_scenemembertree.
			if (dimObj == null) {
				index++;
				continue;
			}
			Map<String, Object> dimItem = new HashMap<>(4);
			dimItem.put("name", dimObj.getString("name"));
			dimItem.put("number", dimObj.getString("number"));
			dimItem.put("id", dimObj.getLong("id"));
			dimInfoMap.put(entityNums[index], dimItem);
			index++;
		}
		// This overwrites the cache entry only; a memo already loaded into filterDimensinInfo is
		// left unchanged.
		this.getPageCache().put("FilterDimensinInfo", dimInfoMap.toJSONString());
	}

	private DynamicObject queryDynamic(String entityNum, Object pk) {
		// queryOne yields null when no row has that id, and the collecting loop then skips that
		// dimension.
		return QueryServiceHelper.queryOne(entityNum, "id,name,number", new QFilter[] { new QFilter("id", "=", LongUtil.toLong(pk)) });
	}

	/**
	 * 基础币别转换为币别成员
	 *
	 * @param baseCurrPk
	 * @param modelPK
	 * @return
	 */
	protected DynamicObject fixBaseCurrency2MembCurrency(Object baseCurrPk, Object modelPK) {
		// Unlike the other dimensions, the currency is not read from a member tree by id; it is
		// mapped from the base currency for the given model by ReportServiceHelper.
		return ReportServiceHelper.loadCurrencyMemberByDBCurrency(baseCurrPk, modelPK);
	}

	/**
	 * 提示报表模型元数据需更新
	 */
	protected void showTipsUpdateTemplate() {

	}

	/**
	 * 底稿处理
	 */
	protected void dealSpreadManagerForWp() {
	};

	protected void loadReport() {
		try {
			this.getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...",
					"AbstractMultiReportPlugin_20", "fi-bcm-formplugin", new Object[0])));
			// The no-entity lock flag is cleared first so that each load decides again whether the
			// sheet must be locked.
			removeCacheWhenLoadReport();
			// 加载工具栏
			initPageViewPanel();
			// 清除过期属性
			clearOutdatedProps();
			// 初始化点位映射工具
			bindCtrlMapping();
			// The ThreadCache flag is visible to code running during initPage only.
			ThreadCache.put("isinitPage", true);
			// 初始化页面
			initPage();
			ThreadCache.remove("isinitPage");
			// 刷新报表模型元数据
			final Map<String, Object> spreadStyle = reloadReportSchema();
			// 底稿处理
			if (isWorkPaperTemplate()) {
				// This hook does nothing in this class.
				this.dealSpreadManagerForWp();
			}
			// 需要显示报表样式时才加载
			if (isReportStyleShow()){
				// Member permissions and button states are prepared only when the report style is
				// shown.
				initOrgMemberPermVersionCache();
				initBtnState();
				// 存在组织时执行取数、计算与刷新，否则锁定sheet
				if (!noEntity()) {
					// 执行取数
					if (!isView() || isCsl()) {
						// Open-time business rules run when the view is editable, and also in view
						// mode for consolidation reports.
						execBizRule(ExecBizRuleActionEnum.OPEN.getValue(), false);
					}
					intWeaveInfo();
					// 公式自动计算
					autoCalculate();
					// 处理分页
					handlePagingFloat(null);
					// 刷新
					refreshReport();
					// 设置单位
					if (getReportUnitInfo()!=0) {
						// The data unit display changes only when the report carries a non-zero
						// unit setting.
						changeDataUnitDisplay();
					}
					// 无报表样式时
					if (spreadStyle == null) {
						// 加载完成
						afterLoadReport4WorkPaper();
						// Without a style map, the work-paper completion hook runs and spread
						// values are pushed without style data.
						updateClientSpreadValues();
					}
					// 设置保存按钮的可用状态
					setSaveBtnEnabe();
					// 控制客户端的样式风格
					callBackControlSpreadStyle(spreadStyle);
					// With a style map, the values are pushed together with that style after the
					// client style callback.
					if (spreadStyle != null) {
						updateClientSpreadValues(spreadStyle);
					}
				}  else {
					// With no entity, no data is fetched; the sheet is locked and the flag below
					// tells later tab refreshes to lock it again.
					SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), "report", Collections.singletonList(getEffectiveSheet().getSheetName()));
					this.getPageCache().put(NOT_UNIT_SHEET_LOCK, "true"); //页签在刷新时，需要发送命令锁定sheet
				}
			}
			// 加载报表完成
			afterLoadReport();
			// 设置sheetName
			SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), "report", getTemplateModel().getName());
		} catch (KDBizException ex) {
			// Business exceptions are logged and rethrown with the message only; other exceptions
			// pass through unchanged, and the finally block always hides the loading mask.
			log.error(ex.getMessage());
			throw new KDBizException(ex.getMessage());
		} finally {
			this.getView().hideLoading();
		}

	}

	private void removeCacheWhenLoadReport() {
		// 清除无单位主体锁定
		this.getPageCache().remove(NOT_UNIT_SHEET_LOCK);
	}

	/**
	 * 判断是否字符串模型
	 *
	 * @return
	 */
	protected boolean isBase64Model() {
		String spreadStr = getCurrentTabModel().getSpreadJson();
		// True when the current tab model's spread JSON starts with the literal prefix base64.
		return spreadStr.startsWith("base64");
	}

	/**
	 * 设置spread公共配置
	 *
	 * @param invoker
	 */
	protected void setSpreadCommonStyle(SpreadEasyInvoker invoker) {
		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), "report",
				MapInitHelper.ofMap("isHide", Boolean.valueOf(false)));

		SpreadClientInvoker.invokeLockLockCells((getClientViewProxy()), "report");
		// The worksheet clipboard option is set to 1.
		invoker.setWorksheetOptions(SpreadProperties.SetWorkSheetOptions.CLIPBOARDOPTIONS.k(), 1);

		// The platform version only decides whether menu separators are added.
		String platFormVersion = BcmLicenceControl.getPlatFormVersion(); //获取平台版本号
		// Collects formula submenu entries; the parent Formula menu is added only if at least one
		// entry is collected.
		List<Map<String, Object>> formulaSubMenuItems = new ArrayList<>(16);
		// 清除公式不是底稿模板和集团报表 和穿透
		if (!isWorkPaperTemplate() && !isFromQuery() && !isFromEasyWorkBench()) {
			// 添加右键菜单
			SpreadEasyInvoker.addContextSubMenuItem("clearCellFormula",
					ResManager.loadKDString("清除公式", "AbstractMultiReportPlugin_222", "fi-bcm-formplugin", new Object[0]), new String[] { "viewport" },
					formulaSubMenuItems);
		}

		// 判断当前用户是否拥有公式取数锁定列表操作权限
		boolean isLockFormula = this.checkOperationPermission("bcm_report_list", "3CYAFQ517TOG");

		// The lock and unlock entries also need the locksheet cache entry to be absent and the
		// lock-list permission to be granted.
		if (!isWorkPaperTemplate() && !isFromQuery() && getPageCache().get("locksheet") == null && !isFromEasyWorkBench()) {
			// 锁定
			if (isLockFormula) {
				SpreadEasyInvoker.addContextSubMenuItem("lockCalculate",
						ResManager.loadKDString("公式取数锁定", "AbstractMultiReportPlugin_245", "fi-bcm-formplugin", new Object[0]),
						new String[] { "viewport" },
						formulaSubMenuItems);
			}
		}

		if (!isWorkPaperTemplate() && !isFromQuery() && getPageCache().get("locksheet") == null && !isFromEasyWorkBench()) {
			// 解锁
			if (isLockFormula) {
				SpreadEasyInvoker.addContextSubMenuItem("unLockCalculate",
						ResManager.loadKDString("公式取数解锁", "AbstractMultiReportPlugin_246", "fi-bcm-formplugin", new Object[0]),
						new String[] { "viewport" },
						formulaSubMenuItems);
			}
			if(StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase("5.0.011.0") > 0){
				invoker.addContextMenuSeparator();
			}
		}

		// 底稿模板、穿透查询或简易工作台不显示公式菜单
		if (!isWorkPaperTemplate() && !isFromQuery() && !formulaSubMenuItems.isEmpty() && !isFromEasyWorkBench()) {
			invoker.addContextMenuItemAndSubMenu("formulaItems",
					ResManager.loadKDString("公式", "AbstractMultiReportPlugin_283", "fi-bcm-formplugin", new Object[0]), new String[] { "viewport" },
					formulaSubMenuItems);
		}

		// 按维度保存的报表
		if (getTemplateModel().isSaveByDim()) {
			// 计算
			if (this.checkOperationPermission("bcm_mergecontrollist", "4730fc9f000025ae")
					&& !isView() && !isFromEasyWorkBench()) {
				// Calculation requires the control-list permission and an editable view outside
				// the easy workbench.
				invoker.addContextMenuItem("execcalculate",
						ResManager.loadKDString("计算", "AbstractMultiReportPlugin_21", "fi-bcm-formplugin", new Object[0]),
						new String[] { "viewport" });
			}
			// 客户定制菜单
			addSpecialMeniItems1(invoker);
			// Restoring consolidation data also depends on the model's isSaveConInput parameter.
			if(!isWorkPaperTemplate() && ConfigServiceHelper.getBoolParam(Long.valueOf(this.getModelId()), "isSaveConInput")  && !isFromEasyWorkBench()){
				invoker.addContextMenuItem("rollbacktxtdata",
						ResManager.loadKDString("还原合并数据", "AbstractMultiReportPlugin_384", "fi-bcm-formplugin", new Object[0]),
						new String[] { "viewport" });
			}
			if(!isFromQuery() && !isFromEasyWorkBench()) {
				invoker.addContextMenuItem("compareverdata",
						ResManager.loadKDString("对比版本数据", "AbstractMultiReportPlugin_239", "fi-bcm-formplugin", new Object[0]),
						new String[] { "viewport" });
			}
			// 穿透
			if (!isFromEasyWorkBench()) {
				ReportLinkDataTraceHelper.addContextSubMenuItem(this, invoker);
			}
			// 即席分析
			ReportAdHocAnalyticsHelper.addContextSubMenuItem(this, invoker);
			if(StringUtils.isNotEmpty(platFormVersion) && platFormVersion.compareToIgnoreCase("5.0.011.0") > 0){
				invoker.addContextMenuSeparator();
			}

			// 智能合并
			if (ConfigServiceHelper.isHwApp()
					&& this.checkOperationPermission("bcm_mergecontrol",
					"13X5UC=DY6XF") && !isRPT() && !isFromEasyWorkBench()) {
				// Smart merge requires isHwApp, the merge-control permission, a non-RPT report and
				// an entry point other than the easy workbench.
				invoker.addContextMenuItem("onekeymerge",
						ResManager.loadKDString("智能合并", "AbstractMultiReportPlugin_22", "fi-bcm-formplugin", new Object[0]),
						new String[] { "viewport" });
			}

			// 底稿系统穿透
			if (isWorkPaperTemplate() && !isFromEasyWorkBench()) {
				invoker.addContextMenuItem("quickOpenWorkPaper",
						ResManager.loadKDString("快捷底稿查询", "AbstractMultiReportPlugin_393", "fi-bcm-formplugin", new Object[0]),
						new String[] { "viewport" });
			}

			if (!isFromEasyWorkBench()) {
				// 增加获取选中单元格维度及字段信息右键
				invoker.addContextMenuItem("fetchCellInfo",
						ResManager.loadKDString("维度及字段信息", "AbstractMultiReportPlugin_248", "fi-bcm-formplugin", new Object[0]),
						new String[]{"viewport"});
			}

			// Collects data-change entries; the parent menu is added only when at least one entry
			// is collected.
			List<Map<String, Object>> changeSubMenuItems = new ArrayList<>(16);
			if (!isNewTab() && !isWorkPaperTemplate()) {
				SpreadEasyInvoker.addContextSubMenuItem("cellHistoryDataTrace"
                    , ResManager.loadKDString("单元格历史数据跟踪", "AbstractMultiReportPlugin_25", "fi-bcm-formplugin", new Object[0])
                    , new String[] { "viewport" }, changeSubMenuItems);
			}
			// Depends on the global parameter P004 and is hidden on new tabs.
			if (ConfigServiceHelper.getGlobalBoolParam("P004") && !isNewTab()) {
				SpreadEasyInvoker.addContextSubMenuItem("queryOlapOp"
                    , ResManager.loadKDString("多维数据操作记录", "CslReportProcessPlugin_29", "fi-bcm-formplugin", new Object[0])
                    , new String[] { "viewport" }, changeSubMenuItems);
			}
			if (!changeSubMenuItems.isEmpty()) {
				invoker.addContextMenuItemAndSubMenu("dataChangeQuery"
                    , ResManager.loadKDString("数据变动查询", "AbstractMultiReportPlugin_284", "fi-bcm-formplugin", new Object[0])
                    , new String[] { "viewport" }, changeSubMenuItems);
			}
		} else {
			// 穿透
			ReportLinkDataTraceHelper.addContextSubMenuItemWithoutDim(this, invoker);
			// Reports that are not saved by dimension get only the dimensionless trace entries and
			// version comparison.
			if (!isFromQuery() && !isFromEasyWorkBench()) {
                invoker.addContextMenuItem("compareverdata",
                        ResManager.loadKDString("对比版本数据", "AbstractMultiReportPlugin_239", "fi-bcm-formplugin", new Object[0]),
                        new String[] { "viewport" });
			}
		}
		// Runs after all menu entries have been added.
		hideContextMenuItem();
	}

	/**
	 * 根据不同客户需求定制
	 *
	 * @param invoker
	 */
	protected void addSpecialMeniItems1(SpreadEasyInvoker invoker) {

	}

	/**
	 * 根据不同客户需求定制
	 *
	 * @param invoker
	 */
	protected void addSpecialMeniItems2(SpreadEasyInvoker invoker) {

	}

}
