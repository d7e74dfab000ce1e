package kd.fi.bcm.formplugin.intergration.scheme;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CountDown;
import kd.bos.ext.form.control.events.CountDownEvent;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.util.MessageServiceUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.integration.CollectStatusEnum;
import kd.fi.bcm.common.enums.integration.NoticeStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * This list plugin shows integration scheme collection entries under a scheme or entity tree. A
 * countdown refreshes the queued and executing counts and sends completion notices.
 */
public class ISSchemeDataCollectPlugin2 extends AbstractBaseListPlugin implements CountDownListener, HyperLinkClickListener {

	// 明细
	private static final String ctl_entryentity = "entryentity";
	private static final String entry_scheme = "schemename";
	private static final String entry_org = "org";
	private static final String entry_collectstatus = "collectstatus";
	private static final String entry_step = "step";
	private static final String entry_batch = "batch";
	private static final String entry_checkstatus = "checkstatus";
	private static final String entry_modifier = "modifier";
	private static final String entry_modifydate = "modifydate";
	private static final String entry_optime = "optimestr";
	private static final String entry_enddate = "enddate";
	private static final String entry_exeip = "exeip";
	private static final String entry_exeid = "exeid";
	private static final String taskid = "taskid";
	private static final String ENTRY_IS_ETL_TASK = "isetltask";
	private static final String IS_SYNBASE = "is_synbase";

	// 过滤框
	private static final List<String> f7KEYS = Arrays.asList(new String[] { "model", "scenario", "year", "period", "currency" });
	private static final List<String> dimKeys = Arrays.asList(new String[] { "scenario", "year", "period", "currency" });
	private static final String treeview_scheme = "treeview_scheme";
	private static final String treeview_entity = "treeview_entity";
	private static final String ROOT_NODE = "rootNode";

	// 缓存
	private static final String CACHE_SEARCH = "cache_search";
	private static final String CACHE_ORG_ID = "cache_org_id";
	private static final String CACHE_SCHEME_ID = "cache_scheme_id";
	private static final String ROOT_NODE_ID = "rootNodeid";
	private static final String CACHE_SHOW_ORG_TYPE = "showorgtype";
	private static final String CACHE_SHOW_SCHEDULE_TYPE = "showscheduletype";
	private static final String cache_scheme_ids = "cache_scheme_ids";

	private static final String ALL = "*";
	private static final String EASREP = "EASREP";
	private static final String SELECT_ORG = "selectorg";
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ISSchemeDataCollectPlugin2.class);
	private static final String f7CACHEKEY = "f7Cache";

	private static final String[] arr = { "Entity", "Scenario", "Year", "Period", "AuditTrail", "Process" };

	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<String, SingleF7TypeEnum>();
		// Scenario, year, period and currency F7s allow leaf members only. Model is not in this
		// list.
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	@Override
	public boolean isSingleF7() {
		return true;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("imageup", "imagedown", "schemeimageup", "schemeimagedown");

		// 监听模板搜索框
		Search schemesearchap = getCurrencySearch();
		schemesearchap.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent event) {
				String text = event.getText();
				// Null or empty text only shows a tip. Other text is trimmed before the search.
				if (text == null || "".equals(text)) {
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
					return;
				}
				searchTemplate(text.trim());

			}
		});

		TreeView tree = getCurrentTree();
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {

			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				// 点击左树刷新明细
				refreshEntryEntity();
				IPageCache pageCache = getPageCache();
				// On the entity tab the node id is taken as an org. It is cached, recorded as the
				// user's entity choice and the scheme ids are recached. On any other tab it is
				// cached as the scheme id.
				if (isEntityTab()) {
					pageCache.put(CACHE_ORG_ID, String.valueOf(evt.getNodeId()));
					// 通用设置,记录选择维度成员
					UserSelectServiceHelper.setEntity(getUserId(), getModelId(), String.valueOf(evt.getNodeId()));
					cacheSchemeIds(pageCache);
				} else {
					pageCache.put(CACHE_SCHEME_ID, String.valueOf(evt.getNodeId()));
				}
			}

		});

		Tab subTab = getControl("tabap");
		subTab.addTabSelectListener(new TabSelectListener() {
			@Override
			public void tabSelected(TabSelectEvent arg0) {
				DynamicObject modelDyn = (DynamicObject) getModel().getValue("model");
				// A tab switch needs a model. The exception stops the tree and entry refresh.
				if (modelDyn == null) {
					throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin",
							new Object[0]));
				}
				refreshLeftTree(modelDyn.getLong("id"));
				refreshEntryEntity();
			}
		});

		EntryGrid billList = this.getView().getControl(ctl_entryentity);
		billList.addHyperClickListener(this);

		((BasedataEdit) getControl("cslscheme")).addBeforeF7SelectListener(this);

		/* 增加定时刷新执行状态/结果，以及通知**/
		CountDown countdown = this.getView().getControl("countdownap");
		countdown.addCountDownListener(this);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
		if (key.equals("cslscheme")) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			List<QFilter> qFilterList = showParameter.getListFilterParameter().getQFilters();
			if (qFilterList == null) {
				qFilterList = Lists.newArrayListWithExpectedSize(10);
			}
			// 在id过滤条件上追加汇率合并方案
			if(qFilterList.size() > 1){
				QFilter filter = qFilterList.get(1);
				if(filter.getProperty().equals("id")){
					filter.or(new QFilter("id","in",getRateCslScheme()));
				}
			}
			// The filter parameter is always replaced, so the list is sorted by dseq, then
			// createdate.
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "dseq,createdate"));
		}
	}
	/**
	 * Looks up the scheme numbered DefaultRateScheme in the current model on the Entity dimension.
	 * It returns 0 instead of null when none exists, so callers can always add it to an id filter
	 * or list.
	 */
	private Long getRateCslScheme(){
		QFilter rate = new QFilter("number","=","DefaultRateScheme");
		QFilter model = new QFilter("model","=",getModelId());
		model.and("dimension","=",MemberReader.getDimensionIdByNum(getModelId(),"Entity"));
		DynamicObject rateCslScheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[]{rate, model});
		if(rateCslScheme != null){
			return rateCslScheme.getLong("id");
		}
		return 0L;
	}

	/**
	 * Reacts only when key is the first scene-typed field of this form. The first
	 * consolidation-scheme field is cleared if its scheme is not among those built for that
	 * scene's model and scene, with the default rate scheme always counted as allowed.
	 */
	@Override
	protected void setCslValueOfByScene(String key)  {
		String formId = getView().getFormShowParameter().getFormId();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
		DataEntityPropertyCollection properties = entityType.getProperties();
		List<IDataEntityProperty> propertyScene = properties.stream().filter(x -> {
			return x instanceof BasedataProp && "bcm_scenemembertree".equals(((BasedataProp) x).getBaseEntityId());
		}).collect(Collectors.toList());
		if (!CollectionUtils.isEmpty(propertyScene)) {
			if(key.equals(propertyScene.get(0).getName())){
				List<IDataEntityProperty> propertyCsl = properties.stream().filter(x -> {
					return x instanceof BasedataProp && "bcm_cslscheme".equals(((BasedataProp) x).getBaseEntityId());
				}).collect(Collectors.toList());
				if (CollectionUtils.isNotEmpty(propertyCsl)) {
					String name = propertyCsl.get(0).getName();
					Object csl = this.getModel().getValue(name);
					Object scene = this.getModel().getValue(key);
					if (csl instanceof DynamicObject && scene instanceof DynamicObject) {
						DynamicObject cslObj = (DynamicObject) csl;
						DynamicObject scenObj = (DynamicObject) scene;
						long sceId=scenObj.getLong("id");
						long modelId=scenObj.getLong("model.id");
						List<Long> cslIds= DimensionServiceHelper.buildCslschemeFilter(modelId,sceId);
						// The list returned by buildCslschemeFilter must accept add, because the
						// rate scheme id is appended to it in place.
						cslIds.add(getRateCslScheme());//添加汇率合并方案
						if(!cslIds.contains(cslObj.getLong("id"))){
							this.getModel().setValue(name, null);
						}
					}
				}
			}
		}
	}

	// 监听倒计时行为
	@Override
	public void onCountDownEnd(CountDownEvent evt) {
		// Any exception from a refresh is logged and swallowed so the timer tick never surfaces an
		// error. In that case setTimeCount(false) is not reached.
		try {
			setIngNumber();//设置排队中和执行中
			setNotice();//设置消息通知
			CountDownListener.super.onCountDownEnd(evt);
			// 倒计时结束，设置为false
			setTimeCount(false);
		} catch (Exception e) {
			log.error("onCountDownEnd error", e);
		}
	}

	/**
	 * 设置排队中和执行中
	 */
	private void setIngNumber() {
		// An empty field yields a null id. Only year and period gate the query below. A null
		// scenario still goes into the scenario filter.
		Long yearId = (getModel().getValue("year") == null) ? null : ((DynamicObject) getModel().getValue("year")).getLong("id");
		Long periodId = (getModel().getValue("period") == null) ? null : ((DynamicObject) getModel().getValue("period")).getLong("id");
		Long sceneId = (getModel().getValue("scenario") == null) ? null : ((DynamicObject) getModel().getValue("scenario")).getLong("id");

		//是否设置了时间维度， 否则不查询
		if (yearId != null && periodId != null) {
			QFilter modelQf = new QFilter("model", QCP.equals, getModelId());
			QFilter fyQf = new QFilter("fy", QCP.equals, yearId);
			QFilter periodQf = new QFilter("period", QCP.equals, periodId);
			QFilter statusQf = new QFilter("collectstatus", QCP.in,
					new String[] { "2", "8" });
			QFilter sceneQf = new QFilter("scenario", QCP.equals, sceneId);
			DynamicObjectCollection load = QueryServiceHelper.query("bcm_isschemeexecuterec", "collectstatus", new QFilter[] { modelQf, fyQf, periodQf, statusQf, sceneQf });

			// Records are grouped by collectstatus. Group "8" feeds the queued label and group "2"
			// the executing label. A missing group counts as zero.
			Map<String, List<DynamicObject>> collect = load.stream().collect(Collectors.groupingBy(l -> l.getString("collectstatus")));

			Label label1 = getControl("labelap");
			Label label2 = getControl("labelap1");
			int taskSize = 0;
			// 统计EPM采集任务中运行中的数量
			if (ConfigServiceHelper.getBoolParam(0L, "isShowEPMCollectTask")) {
				Context result = getContext();
				QFilter qf = new QFilter("model", "=", getModelId());
				qf.and("scenario", "=", result.scenarioId).and("fy", "=", yearId).and("period", "=", periodId).and("collectstatus", "=", CollectStatusEnum.COMPLETE.getValue() + "");
				DynamicObjectCollection tasklogs = QueryServiceHelper.query("bcm_etltaskrecord", "tasklog", qf.toArray());
				String selectFields = "state";
				List<Long> taskLogIds = tasklogs.stream().map(e -> e.getLong("tasklog")).collect(Collectors.toList());
				QFilter taskFilter = new QFilter("deployid", "in", taskLogIds);
				taskFilter.and("state", "in", Arrays.asList("R", "C", "S1"));
				DynamicObjectCollection records = QueryServiceHelper.query("epdm_etl_running_status", selectFields, new QFilter[] { taskFilter });
				taskSize = records.size();
			}
			label1.setText(String.format(ResManager.loadKDString("排队中:%s", "ISSchemeDataCollectPlugin2_53", "fi-bcm-formplugin", new Object[0]), collect.get("8") == null ? 0 : collect.get("8").size()));
			// The executing count is the status-"2" records plus the EPM tasks. For example, 3
			// records and 2 EPM tasks show 5.
			label2.setText(String.format(ResManager.loadKDString("执行中:%s", "ISSchemeDataCollectPlugin2_54", "fi-bcm-formplugin", new Object[0]), collect.get("2") == null ? taskSize : taskSize + collect.get("2").size()));
		}
	}

	/**
	 * setNotice:设置消息通知. <br>
	 */
	private void setNotice() {
		// 根据条件的查询需要的列表
		QFilter userQf = new QFilter("userid", QCP.equals, RequestContext.get().getCurrUserId());
		// Only the current user's notices whose execution completed or failed and that have not
		// been notified are picked up.
		QFilter statusQf = new QFilter("exestatus", QCP.in, new String[] { CollectStatusEnum.COMPLETE.getValue() + "", CollectStatusEnum.FAIL.getValue() + "" });
		QFilter noticeStatusQf = new QFilter("noticestatus", QCP.equals, NoticeStatusEnum.NOT_NOTIFIED.getValue());

		String selectField = "id,integrateexeclog.model.shownumber,integrateexeclog.model.name,integrateexeclog.scheme.number,integrateexeclog.scheme.name,"
				+ "integrateexeclog.scheme.onlynoticefailed,integrateexeclog.org.number,integrateexeclog.org.name,integrateexeclog.scenario.number,"
				+ "integrateexeclog.scenario.name,integrateexeclog.fy.number,integrateexeclog.fy.name,integrateexeclog.period.number,integrateexeclog.period.name,"
				+ "integrateexeclog.currency.number,integrateexeclog.currency.name,integrateexeclog.endtime,integratereslog.collectorstate";
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_integration_notice", selectField, new QFilter[] { userQf, statusQf, noticeStatusQf });

		DynamicObjectCollection noNeedNotifyDyn = new DynamicObjectCollection();
		DynamicObjectCollection needNotifyDyn = new DynamicObjectCollection();
		// A scheme set to notify on failure only gets no message for a successful result. Every
		// other notice gets a message.
		for (DynamicObject dyn : query) {
			// 方案只通知失败且执行成功的，无需通知
			if (dyn.getBoolean("integrateexeclog.scheme.onlynoticefailed") && CollectStatusEnum.SUCCESS.getValue() == dyn.getInt("integratereslog.collectorstate")) {
				noNeedNotifyDyn.add(dyn);
				continue;
			}

			needNotifyDyn.add(dyn);
		}
		// 不需要通知的修改
		for (DynamicObject log : noNeedNotifyDyn) {
			// 标记为无需通知
			DynamicObject notice = BusinessDataServiceHelper.loadSingle(log.getLong("id"), "bcm_integration_notice");
			notice.set("noticestatus", NoticeStatusEnum.NOT_NEED_NOTIFY.getValue());
			SaveServiceHelper.update(notice);
		}

		for (DynamicObject log : needNotifyDyn) {
			// 需要通知的发送消息通知
			StringBuilder titleSb = getTitleSb(log);
			StringBuilder contentsb = getContentsb(log);
			// The message goes only to the current user.
			List<Long> userIds = new ArrayList<>(1);
			userIds.add(RequestContext.get().getCurrUserId());
			MessageServiceUtil.sendMessageByNotice(
					String.format(ResManager.loadKDString("集成任务%s执行结束", "IntegrateDispatcher2_8", "fi-bcm-business", new Object[0]), titleSb),
					String.format(ResManager.loadKDString("%s执行结束;", "IntegrateDispatcher2_9", "fi-bcm-business", new Object[0]), contentsb), userIds);

			// 已经通知的不需要重复通知
			DynamicObject notice = BusinessDataServiceHelper.loadSingle(log.getLong("id"), "bcm_integration_notice");
			notice.set("noticestatus", NoticeStatusEnum.NOTIFIED.getValue());
			SaveServiceHelper.update(notice);
		}

	}

	/**
	 * getContentsb:拼接消息通知内容. <br/>
	 * 
	 * @param log
	 * @return
	 */
	private StringBuilder getContentsb(DynamicObject log) {
		// Each part is written as "number-name," in this order: org, scheme, fy, period, scenario,
		// currency, model, then the end time and a trailing comma. For example,
		// "O1-Org,S1-Plan,...,<end time>,". A null value is written as "null".
		StringBuilder contentsb = new StringBuilder();
		contentsb.append(log.getString("integrateexeclog.org.number")).append("-").append(log.getString("integrateexeclog.org.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.scheme.number")).append("-").append(log.getString("integrateexeclog.scheme.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.fy.number")).append("-").append(log.getString("integrateexeclog.fy.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.period.number")).append("-").append(log.getString("integrateexeclog.period.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.scenario.number")).append("-").append(log.getString("integrateexeclog.scenario.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.currency.number")).append("-").append(log.getString("integrateexeclog.currency.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.model.shownumber")).append("-").append(log.getString("integrateexeclog.model.name")).append(",");
		contentsb.append(log.getDate("integrateexeclog.endtime")).append(",");
		return contentsb;
	}

	/**
	 * This is an immutable holder for the numbers and ids of the year, period, currency and
	 * scenario selection.
	 */
	private static class Context {
		public final String yearNum;
		public final String periodNum;
		public final String currencyNum;
		public final String scenarioNum;
		public final long yearId;
		public final long periodId;
		public final long currencyId;
		public final long scenarioId;

		public Context(String yearNum, String periodNum, String currencyNum, String scenarioNum, long yearId, long periodId, long currencyId, long scenarioId) {
			this.yearNum = yearNum;
			this.periodNum = periodNum;
			this.currencyNum = currencyNum;
			this.scenarioNum = scenarioNum;
			this.yearId = yearId;
			this.periodId = periodId;
			this.currencyId = currencyId;
			this.scenarioId = scenarioId;
		}
	}
}
