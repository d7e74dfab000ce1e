/*
 * Drives a list page where the user picks a model, scenario, year, period and currency, then
 * browses either an organization tree or a scheme-catalog tree and sees one entry row per matching
 * scheme and organization pair, each with its latest execution record. Tree clicks, searches, tab
 * switches and filter changes all end in refreshEntryEntity, which rebuilds the grid from the
 * focused tree node and the cached root id. Collection runs as a chain of modal forms: doCollect
 * checks the selection and stores its choices in the page cache, and closedCallBack reads them
 * back and calls collect or executeEtlTasks. A five-second countdown recounts queued and running
 * records and sends pending notices, and separate actions clear cube data, reset stuck statuses
 * and open log pages. Optional ETL task rows are appended after the scheme rows on the
 * organization tab.
 */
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
import java.util.Iterator;
import java.util.Locale;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.SearchResult;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.OrgUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.bos.dlock.DLock;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.eventcenter.BaseDataImportHelper;
import kd.fi.bcm.formplugin.intergration.util.ISSchemeDataCollectHelper;
import com.google.common.collect.Table;
import java.util.Date;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.bcm.common.enums.integration.CheckStatusEnum;
import com.google.common.collect.HashBasedTable;
import java.util.Collection;
import java.util.Collections;
import kd.bos.dataentity.OperateOption;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import com.alibaba.fastjson.JSONObject;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.script.run.RunScriptBuilder;
import kd.fi.bcm.common.PairList;


public class ISSchemeDataCollectPlugin2 extends AbstractBaseListPlugin implements CountDownListener, HyperLinkClickListener {

	// 明细
	private static final String ctl_entryentity = "entryentity";
	/**
	 * Entry-grid field keys. Some of these names also appear as literal strings further down, so
	 * renaming a grid field means changing both the constant and the literal.
	 */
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
	/**
	 * Only the four member dimensions get leaf-level single-select F7 setup in initialize; f7KEYS
	 * adds "model" so afterCreateNewData can also cache the user's model choice.
	 */
	private static final List<String> dimKeys = Arrays.asList(new String[] { "scenario", "year", "period", "currency" });
	private static final String treeview_scheme = "treeview_scheme";
	private static final String treeview_entity = "treeview_entity";
	private static final String ROOT_NODE = "rootNode";

	// 缓存
	private static final String CACHE_SEARCH = "cache_search";
	/**
	 * Page-cache keys. The focused org id and scheme id are kept per tab, so switching tabs and
	 * rebuilding a tree can refocus the node the user last chose.
	 */
	private static final String CACHE_ORG_ID = "cache_org_id";
	private static final String CACHE_SCHEME_ID = "cache_scheme_id";
	private static final String ROOT_NODE_ID = "rootNodeid";
	private static final String CACHE_SHOW_ORG_TYPE = "showorgtype";
	private static final String CACHE_SHOW_SCHEDULE_TYPE = "showscheduletype";
	private static final String cache_scheme_ids = "cache_scheme_ids";

	/**
	 * Wildcard member number. The mapping queries further down add "*" next to a concrete number,
	 * so a mapping that applies to every member is also matched.
	 */
	private static final String ALL = "*";
	private static final String EASREP = "EASREP";
	private static final String SELECT_ORG = "selectorg";
	/**
	 * Shared static logger for errors raised while collecting and while adding ETL task rows.
	 */
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ISSchemeDataCollectPlugin2.class);
	private static final String f7CACHEKEY = "f7Cache";

	/**
	 * Dimensions sent to the data-clear form, in this order, by getDimensionScope. Entity,
	 * AuditTrail and Process get special handling; the rest are read from same-named lowercase
	 * model fields.
	 */
	private static final String[] arr = { "Entity", "Scenario", "Year", "Period", "AuditTrail", "Process" };

	/**
	 * Sets up every dimension in dimKeys as a single-select F7 that only accepts leaf members,
	 * before the base class registers listeners.
	 */
	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<String, SingleF7TypeEnum>();
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	/**
	 * Tells the base list plugin that its dimension F7s allow a single selection only.
	 */
	@Override
	public boolean isSingleF7() {
		return true;
	}

	/**
	 * Wires every interactive control on the page. Each listener ends by refreshing the grid or
	 * the tree, so the grid always follows the focused node.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("imageup", "imagedown", "schemeimageup", "schemeimagedown");

		// 监听模板搜索框
		Search schemesearchap = getCurrencySearch();
		// getCurrencySearch returns the search box of whichever tab is active when listeners are
		// registered, so only that box gets this enter listener.
		schemesearchap.addEnterListener(new SearchEnterListener() {

			@Override
			public void search(SearchEnterEvent event) {
				String text = event.getText();
				// An empty or null search text only shows a tip; no tree search runs.
				if (text == null || "".equals(text)) {
					getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
					return;
				}
				searchTemplate(text.trim());

			}
		});

		// The tree is picked by the active tab at registration time, the same way as the search
		// box.
		TreeView tree = getCurrentTree();
		tree.addTreeNodeClickListener(new TreeNodeClickListener() {

			@Override
			public void treeNodeClick(TreeNodeEvent evt) {
				// 点击左树刷新明细
				refreshEntryEntity();
				// refreshEntryEntity has already rebuilt the rows, so cacheSchemeIds below records
				// the schemes of the new rows. On the scheme tab only the clicked scheme node is
				// remembered.
				IPageCache pageCache = getPageCache();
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

		// A tab switch rebuilds the left tree for the new tab before the grid, because
		// refreshEntryEntity reads the focused node and the cached root id left by the tree
		// rebuild.
		Tab subTab = getControl("tabap");
		subTab.addTabSelectListener(new TabSelectListener() {
			@Override
			public void tabSelected(TabSelectEvent tabSelectEvent) {
				// Without a model there is nothing to build, so the tab switch is cut short by a
				// business exception.
				DynamicObject modelDyn = (DynamicObject) getModel().getValue("model");
				if (modelDyn == null) {
					throw new KDBizException(ResManager.loadKDString("请选择“体系”。", "AbstractBaseListPlugin_3", "fi-bcm-formplugin",
							new Object[0]));
				}
				refreshLeftTree(modelDyn.getLong("id"));
				refreshEntryEntity();
			}
		});

		// Hyperlink clicks on grid rows open the execution log, or the ETL detail for ETL rows, in
		// hyperLinkClick.
		EntryGrid billList = this.getView().getControl(ctl_entryentity);
		billList.addHyperClickListener(this);

		((BasedataEdit) getControl("cslscheme")).addBeforeF7SelectListener(this);

		/* 增加定时刷新执行状态/结果，以及通知**/
		CountDown countdown = this.getView().getControl("countdownap");
		// Each tick end of the countdown control calls onCountDownEnd, which refreshes the status
		// labels and notices.
		countdown.addCountDownListener(this);

	}

	/**
	 * Widens the consolidation-scheme F7 so the model's default exchange-rate scheme can also be
	 * picked, on top of whatever the base class already allows.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
		if (key.equals("cslscheme")) {
			ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// A null filter list is replaced by an empty one. In that case the size check below
			// fails and the list is passed on unchanged.
			List<QFilter> qFilterList = showParameter.getListFilterParameter().getQFilters();
			if (qFilterList == null) {
				qFilterList = Lists.newArrayListWithExpectedSize(10);
			}
			// 在id过滤条件上追加汇率合并方案
			if(qFilterList.size() > 1){
				// Only the second filter is widened, and only when it is on "id"; that filter is
				// ORed with the rate scheme id, so rows passing either condition are listed.
				QFilter filter = qFilterList.get(1);
				if(filter.getProperty().equals("id")){
					filter.or(new QFilter("id","in",getRateCslScheme()));
				}
			}
			// The list is rebuilt with a fixed ordering, first by dseq and then by creation date.
			showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "dseq,createdate"));
		}
	}
	/**
	 * Looks up the model's consolidation scheme with number DefaultRateScheme under the Entity
	 * dimension and returns its id, or 0L when the model has none.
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
	 * When the scenario field changes, clears the chosen consolidation scheme if that scheme is
	 * not allowed for the new scenario. The scene and scheme fields are found by the base entity
	 * their basedata properties point to, not by field key.
	 */
	@Override
	protected void setCslValueOfByScene(String key)  {
		String formId = getView().getFormShowParameter().getFormId();
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
		DataEntityPropertyCollection properties = entityType.getProperties();
		// Only the first basedata property that points to the scene member tree is looked at, and
		// the check runs only when the changed key is that property.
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
						// The allowed list comes from the scenario's model and id; the rate scheme
						// is added so choosing it never gets cleared, even when
						// buildCslschemeFilter leaves it out.
						List<Long> cslIds= DimensionServiceHelper.buildCslschemeFilter(modelId,sceId);
						cslIds.add(getRateCslScheme());//添加汇率合并方案
						// Any scheme id not in the allowed list is cleared to null. Values that
						// are not DynamicObjects, such as an empty field, skip the check entirely.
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
		// Both refresh steps are wrapped so that an error only gets logged and never interrupts
		// the page. setTimeCount(false) sets the duration back to five seconds but does not call
		// start.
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
		// Each dimension id is null when its field is empty. The scenario may stay null, while a
		// missing year or period skips the query and leaves the labels unchanged.
		Long yearId = (getModel().getValue("year") == null) ? null : ((DynamicObject) getModel().getValue("year")).getLong("id");
		Long periodId = (getModel().getValue("period") == null) ? null : ((DynamicObject) getModel().getValue("period")).getLong("id");
		Long sceneId = (getModel().getValue("scenario") == null) ? null : ((DynamicObject) getModel().getValue("scenario")).getLong("id");

		//是否设置了时间维度， 否则不查询
		if (yearId != null && periodId != null) {
			// Counts execution records of this model, year, period and scenario that are in status
			// "2" or "8". The labels below treat "8" as queued and "2" as running.
			QFilter modelQf = new QFilter("model", QCP.equals, getModelId());
			QFilter fyQf = new QFilter("fy", QCP.equals, yearId);
			QFilter periodQf = new QFilter("period", QCP.equals, periodId);
			QFilter statusQf = new QFilter("collectstatus", QCP.in,
					new String[] { "2", "8" });
			QFilter sceneQf = new QFilter("scenario", QCP.equals, sceneId);
			DynamicObjectCollection load = QueryServiceHelper.query("bcm_isschemeexecuterec", "collectstatus", new QFilter[] { modelQf, fyQf, periodQf, statusQf, sceneQf });

			// Records are grouped by status text, so a status with no records has no key, and the
			// labels then treat it as zero.
			Map<String, List<DynamicObject>> collect = load.stream().collect(Collectors.groupingBy(l -> l.getString("collectstatus")));

			Label label1 = getControl("labelap");
			Label label2 = getControl("labelap1");
			// Extra running count from the ETL side. It stays 0 unless the global
			// isShowEPMCollectTask parameter is on.
			int taskSize = 0;
			// 统计EPM采集任务中运行中的数量
			if (ConfigServiceHelper.getBoolParam(0L, "isShowEPMCollectTask")) {
				// Reads ETL task records marked complete for the chosen model, scenario, year and
				// period, then counts how many of their task logs still have a running-status row
				// in state R, C or S1.
				Context result = getContext();
				QFilter qf = new QFilter("model", "=", getModelId());
				qf.and("scenario", "=", result.scenarioId).and("fy", "=", yearId).and("period", "=", periodId).and("collectstatus", "=", CollectStatusEnum.COMPLETE.getValue() + "");
				DynamicObjectCollection tasklogs = QueryServiceHelper.query("bcm_etltaskrecord", "tasklog", qf.toArray());
				String selectFields = "state";
				// An empty taskLogIds list still runs the status query with an empty "in" list.
				List<Long> taskLogIds = tasklogs.stream().map(e -> e.getLong("tasklog")).collect(Collectors.toList());
				QFilter taskFilter = new QFilter("deployid", "in", taskLogIds);
				taskFilter.and("state", "in", Arrays.asList("R", "C", "S1"));
				DynamicObjectCollection records = QueryServiceHelper.query("epdm_etl_running_status", selectFields, new QFilter[] { taskFilter });
				taskSize = records.size();
			}
			// Example: three records in "8", two in "2" and one ETL row counted gives "3" queued
			// and "3" running. With no "2" records the running label shows only the ETL count.
			label1.setText(String.format(ResManager.loadKDString("排队中:%s", "ISSchemeDataCollectPlugin2_53", "fi-bcm-formplugin", new Object[0]), collect.get("8") == null ? 0 : collect.get("8").size()));
			label2.setText(String.format(ResManager.loadKDString("执行中:%s", "ISSchemeDataCollectPlugin2_54", "fi-bcm-formplugin", new Object[0]), collect.get("2") == null ? taskSize : taskSize + collect.get("2").size()));
		}
	}

	/**
	 * setNotice:设置消息通知. <br>
	 */
	private void setNotice() {
		// 根据条件的查询需要的列表
		QFilter userQf = new QFilter("userid", QCP.equals, RequestContext.get().getCurrUserId());
		// Fetches this user's integration notices whose run ended in complete or fail and that are
		// still marked not notified. Each one is then either muted or sent, so it is never picked
		// up again.
		QFilter statusQf = new QFilter("exestatus", QCP.in, new String[] { CollectStatusEnum.COMPLETE.getValue() + "", CollectStatusEnum.FAIL.getValue() + "" });
		QFilter noticeStatusQf = new QFilter("noticestatus", QCP.equals, NoticeStatusEnum.NOT_NOTIFIED.getValue());

		// Flattened paths through the execution log and result log give every piece of text the
		// message title and body need, in one query.
		String selectField = "id,integrateexeclog.model.shownumber,integrateexeclog.model.name,integrateexeclog.scheme.number,integrateexeclog.scheme.name,"
				+ "integrateexeclog.scheme.onlynoticefailed,integrateexeclog.org.number,integrateexeclog.org.name,integrateexeclog.scenario.number,"
				+ "integrateexeclog.scenario.name,integrateexeclog.fy.number,integrateexeclog.fy.name,integrateexeclog.period.number,integrateexeclog.period.name,"
				+ "integrateexeclog.currency.number,integrateexeclog.currency.name,integrateexeclog.endtime,integratereslog.collectorstate";
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_integration_notice", selectField, new QFilter[] { userQf, statusQf, noticeStatusQf });

		DynamicObjectCollection noNeedNotifyDyn = new DynamicObjectCollection();
		DynamicObjectCollection needNotifyDyn = new DynamicObjectCollection();
		// A scheme set to notify on failure only, whose result log reports success, is sorted out
		// here and never produces a message.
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
			// Each muted notice is loaded and saved one by one, so a long list means one load and
			// one save per notice.
			notice.set("noticestatus", NoticeStatusEnum.NOT_NEED_NOTIFY.getValue());
			SaveServiceHelper.update(notice);
		}

		// Each notice produces one message to the current user. The notice is marked notified only
		// after the send call returns, so a send that throws leaves it pending for the next tick.
		for (DynamicObject log : needNotifyDyn) {
			// 需要通知的发送消息通知
			StringBuilder titleSb = getTitleSb(log);
			StringBuilder contentsb = getContentsb(log);
			// The recipient list always holds just the current user.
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
		// Builds the message body as comma-separated "number-name" pairs for org, scheme, year,
		// period, scenario, currency and model, followed by the end time, with a trailing comma.
		StringBuilder contentsb = new StringBuilder();
		contentsb.append(log.getString("integrateexeclog.org.number")).append("-").append(log.getString("integrateexeclog.org.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.scheme.number")).append("-").append(log.getString("integrateexeclog.scheme.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.fy.number")).append("-").append(log.getString("integrateexeclog.fy.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.period.number")).append("-").append(log.getString("integrateexeclog.period.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.scenario.number")).append("-").append(log.getString("integrateexeclog.scenario.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.currency.number")).append("-").append(log.getString("integrateexeclog.currency.name")).append(",");
		contentsb.append(log.getString("integrateexeclog.model.shownumber")).append("-").append(log.getString("integrateexeclog.model.name")).append(",");
		// The end time is appended through Date.toString, so its format follows the JVM default
		// rather than the user's locale.
		contentsb.append(log.getDate("integrateexeclog.endtime")).append(",");
		return contentsb;
	}

	/**
	 * Immutable snapshot of the four member dimensions chosen on the page. getContext fills it,
	 * using empty strings and zero ids for any field left empty.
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

	
	
	/**
	 * Builds the short message title: org, scheme, year and period numbers joined by commas, with
	 * no trailing comma.
	 */
	private StringBuilder getTitleSb(DynamicObject log) {
		StringBuilder titleSb = new StringBuilder();
		titleSb.append(log.getString("integrateexeclog.org.number")).append(",");
		titleSb.append(log.getString("integrateexeclog.scheme.number")).append(",");
		titleSb.append(log.getString("integrateexeclog.fy.number")).append(",");
		titleSb.append(log.getString("integrateexeclog.period.number"));
		return titleSb;

	}
	
	
	/**
	 * 缓存分录中的方案ID
	 */
	private void cacheSchemeIds(IPageCache pageCache) {
		// Stores the ids of the schemes now shown in the grid as a serialized list under
		// cache_scheme_ids. Rows without a scheme, such as ETL task rows, are skipped.
		IDataModel model = this.getModel();
		DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
		List<Long> ids = new ArrayList<>();
		entryEntity.forEach(row -> {
			DynamicObject scheme = row.getDynamicObject("schemename");
			if (null != scheme) {
				ids.add(scheme.getLong("id"));
			}
		});
		pageCache.put("cache_scheme_ids", ObjectSerialUtil.toByteSerialized(ids));
	}
	

	/**
	 * Picks the search box that belongs to the active tab: the entity box on the organization tab,
	 * the scheme box otherwise.
	 */
	private Search getCurrencySearch() {
		String control = "entitysearchap";
		if (!isEntityTab()) {
			control = "schemesearchap";
		}
		return this.getControl(control);
	}
	
	/**
	 * Tab key taborg means the organization tab. Every other tab is handled as the scheme tab
	 * throughout this plugin.
	 */
	private boolean isEntityTab() {
		Tab subTab = this.getControl("tabap");
		return "taborg".equals(subTab.getCurrentTab());
	}
	
	/**
	 * Searches the tree cached as rootNode, not the control itself, so it only finds nodes present
	 * at the last tree rebuild. A cached SearchResult lets the up and down arrows step through the
	 * hits afterwards.
	 */
	private void searchTemplate(String search) {
		TreeView tree = this.getCurrentTree();
		String root = this.getPageCache().get("rootNode");
		if (root != null) {
			TreeNode root1 = (TreeNode) ObjectSerialUtil.deSerializedBytes(root);
			List<TreeNode> hitNode = new ArrayList<TreeNode>();
			List<String> paths = new ArrayList<>();
			List<String> path = new ArrayList<>();
			// 获取命中的树列表
			this.getTreeNodeListByText(root1, hitNode, search, 999, paths, path);
			// 命中的树列表不为空，展开树并选中命中的第一个
			SearchResult result  = null;
			// On a hit, the first match is focused, the grid is refreshed for it, and the focused
			// id is cached the same way a tree click caches it.
			if (hitNode.size() > 0) {
				result = new SearchResult(hitNode);
				result.setPath(paths);
				// next(1) moves to the first hit. The path list built alongside has one
				// comma-joined id chain per hit, and each of those ids gets expanded below.
				TreeNode next = result.next(1);
				tree.focusNode(next);
				refreshEntryEntity();
				IPageCache pageCache = getPageCache();
				if (isEntityTab()) {
					pageCache.put("cache_org_id", String.valueOf(next.getId()));
					cacheSchemeIds(pageCache);
				} else {
					pageCache.put("cache_scheme_id", String.valueOf(next.getId()));
				}
				for (String pathId : result.getPath()) {
					tree.expand(pathId);
				}
			} else {
				// 命中的树列表为空，提示未找到相关内容
				this.getView().showTipNotification(ResManager.loadKDString("未找到相关节点，请重新输入名称并重新搜索。", "ISSchemeDataCollectPlugin2_0", "fi-bcm-formplugin", new Object[]{}));
			}
			// A miss stores null under cache_search, so a later arrow click shows the prompt to
			// search first instead of stepping through old hits.
			getPageCache().put("cache_search", result == null ? null : ObjectSerialUtil.toByteSerialized(result));
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "BeginYearCarryListPlugin_0", "fi-bcm-formplugin", new Object[] {}));
		}
	}
	
	/**
	 * Returns the entity tree on the organization tab and the scheme tree on any other tab.
	 */
	private TreeView getCurrentTree() {
		String control = "";
		if (isEntityTab()) {
			control = "treeview_entity";
		} else {
			control = "treeview_scheme";
		}
		return this.getControl(control);
	}
	
    /**
     * Depth-first walk that collects every node whose text contains the search text, together with
     * its id path from the start node. For example a hit on node 11 under 10 under 0 records the
     * path "0,10,11".
     */
    public void getTreeNodeListByText(TreeNode node, List<TreeNode> treeNodes, String text, int maxLevel,
            List<String> paths, List<String> path) {
        // Each call copies the parent path, so sibling branches never share or change each other's
        // path list.
        List<String> temp = new ArrayList<>(path);
        temp.add(node.getId());

        // Matching is a plain case-sensitive substring test on the node text.
        if (node.getText().contains(text)) {
            treeNodes.add(node);
            List<TreeNode> nodes = new ArrayList<TreeNode>();
            nodes.add(node);
            paths.add(String.join(",", temp));
        }
        // 查询到某一级后停止继续往下查找

        if (maxLevel > 0 && node.getChildren() != null) {
            // maxLevel goes down by one per level, so 999 from searchTemplate is in effect
            // unlimited for normal trees.
            for (TreeNode child : node.getChildren()) {
                getTreeNodeListByText(child, treeNodes, text, maxLevel - 1, paths, temp);
            }
        }
    }

    /**
     * Builds the initial page state. The order matters: dimension values and cache entries come
     * first, then the tree, then the grid, because refreshEntryEntity reads the tree's focused
     * node and the cached root id.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A HomePage launch takes model, dimensions and org from the caller's parameters; any
        // other launch restores the user's last choices and the default consolidation scheme.
        String page = (String) this.getView().getFormShowParameter().getCustomParam("page");
        // 从首页打开时取首页传入的参数
        if ("HomePage".equals(page)) {
            initFromHomePage();
        } else {
            // 按用户选择刷新维度
            refreshBillByUserSelect(dimKeys, false);
            // 设置默认值
            initCslschemeValue(String.valueOf(getModelId()), false);

        }

        // Records the user's current F7 picks, keyed by field name, so propertyChanged can keep
        // the map up to date.
        Map<String, Object> f7KeyMap = new HashMap<>();
        // 用户当前选择的体系
        String modelId = getPageCache().get("KEY_MODEL_ID");
        // Without a cached model id the map stays empty, yet it is still stored under f7Cache
        // below.
        if (!StringUtils.isEmpty(modelId)) {
            for (String key : f7KEYS) {
				String f7id = UserSelectUtil.getF7SelectId(getView(), key);
				if (!StringUtils.isEmpty(f7id)) {
					f7KeyMap.put(key, f7id);
				}
			}
        }
        // The display modes are copied into the page cache because the tree builders read them
        // from there and not from the model.
        String showOrgType = this.getModel().getValue("showorgtype").toString();
        String showScheduleType = this.getModel().getValue("showscheduletype").toString();
        this.getPageCache().put("showorgtype", showOrgType);
        this.getPageCache().put("showscheduletype", showScheduleType);
        this.getPageCache().put("f7Cache", SerializationUtils.toJsonString(f7KeyMap));

        // Sets the currency to the model's EC member before any tree or grid is built, so those
        // steps see a currency.
        this.refreshCurrency();

        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
        if (modelDyn != null) {
            this.refreshLeftTree(modelDyn.getLong("id"));
        }
        // checkGradeOrgScheme is a base-class check run after the tree exists and before the first
        // grid load.
        this.checkGradeOrgScheme();
        this.refreshEntryEntity();
        // 设置按钮显隐
        this.controlSetEnable();
        // 未配置IntegrationReset参数时隐藏重置按钮
        if (StringUtils.isEmpty(ConfigServiceHelper.getStringParamNoModel("IntegrationReset"))) {
            this.getView().setVisible(false, "btn_exeingreset", "btn_linereset");
        }
        // Starts the five-second countdown that drives onCountDownEnd, while the countdown control
        // itself stays hidden.
        setTimeCount(true);

        this.getView().setVisible(false, "countdownap");
    }

    /**
     * Loads model, consolidation scheme, dimensions and org from the opener's custom parameters.
     * Any of them may be null, which leaves that field empty.
     */
    private void initFromHomePage() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object modelIdObj = fsp.getCustomParam("modelId");
        Object cslSchemeIdObj = fsp.getCustomParam("cslschemeId");
        Object scenarioIdObj = fsp.getCustomParam("scenarioId");
        Object yearIdObj = fsp.getCustomParam("yearId");
        Object periodIdObj = fsp.getCustomParam("periodId");
        Object currencyIdObj = fsp.getCustomParam("currencyId");
        Object orgIdObj = fsp.getCustomParam("orgId");

        // The values are set between beginInit and endInit so they are applied as model
        // initialization rather than as separate user edits.
        this.getModel().beginInit();
        this.getModel().setValue("model", modelIdObj);
        if (modelIdObj != null) {
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelIdObj));
        }
        this.getModel().setValue("cslscheme", cslSchemeIdObj);
        this.getModel().setValue("scenario", scenarioIdObj);
        this.getModel().setValue("year", yearIdObj);
        this.getModel().setValue("period", periodIdObj);
        this.getModel().setValue("currency", currencyIdObj);
        this.getModel().setValue("allsub", true);
        this.getModel().endInit();
        // The org id is only cached. findCacheNode later focuses it when the org tree is built.
        if (orgIdObj != null) {
            this.getPageCache().put("cache_org_id", String.valueOf(orgIdObj));
        }

    }

    /**
     * Always sets a five-second duration; only a true argument starts the countdown.
     */
    private void setTimeCount(boolean show) {
        CountDown countdown = this.getView().getControl("countdownap");
        // Five is the countdown duration passed to the control, which sets how often
        // onCountDownEnd runs.
        countdown.setDuration(5);
        if (show) {
            countdown.start();
        }
    }

    /**
     * btn_scheme is always hidden here, then other buttons and columns follow the config
     * parameters.
     */
    private void controlSetEnable() {
        this.getView().setVisible(false, new String[] { "btn_scheme"});
        // 根据控制参数是否动态显隐按钮
        this.settingControlIsVisibleByConfigParam();
    }

    /**
     * Outside the HW app, hides the more button, the entry-integrate and check-table buttons, and
     * the batch, checkstatus and step grid columns.
     */
    private void settingControlIsVisibleByConfigParam() {
        if (!ConfigServiceHelper.isHwApp()) {
            this.getView().setVisible(false, new String[] { "btn_more"});
            this.getView().setVisible(false, new String[]{"btn_entryintegrate"
                    , "btn_checktable", "batch", "checkstatus", "step"});
        }
    }

    
	/**
	 * The four arrow images share two cases: up steps back one hit, down steps forward one.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		switch (c.getKey().toLowerCase(Locale.ENGLISH)) {
		case "imageup":
		case "schemeimageup":
			searchNext(-1);
			break;
		case "imagedown":
		case "schemeimagedown":
			searchNext(1);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Steps through the cached search hits by i, with -1 for previous and 1 for next. A null step
	 * result means the end of the list in that direction, and only a tip is shown.
	 */
	private void searchNext(int i) {
		IPageCache pageCache = getPageCache();
		String searchResultCache = pageCache.get("cache_search");
		if (searchResultCache != null) {
			// The cached result is rebuilt from its bytes each time; after a successful step it is
			// saved back so the position just reached is kept for the next click.
			SearchResult result = (SearchResult) ObjectSerialUtil.deSerializedBytes(searchResultCache);
			TreeNode next = result.next(i);
			TreeView tree = this.getCurrentTree();
			if (next == null) {
				if (i > 0) {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条内容。", "ISSchemeDataCollectPlugin2_1", "fi-bcm-formplugin", new Object[]{}));
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条内容。", "ISSchemeDataCollectPlugin2_2", "fi-bcm-formplugin", new Object[]{}));
				}
			} else {
				// Every hit's path is expanded, not only the path of the node being focused.
				for (String id : result.getPath()) {
					tree.expand(id);
				}
				tree.focusNode(next);
				refreshEntryEntity();
				if (isEntityTab()) {
					pageCache.put("cache_org_id", String.valueOf(next.getId()));
					cacheSchemeIds(pageCache);
				} else {
					pageCache.put("cache_scheme_id", String.valueOf(next.getId()));
				}

				// Same caching as a tree click, so the grid and cached ids follow the newly
				// focused hit.
				pageCache.put("cache_search", ObjectSerialUtil.toByteSerialized(result));
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请先搜索需要的内容。", "ISSchemeDataCollectPlugin2_3", "fi-bcm-formplugin", new Object[]{}));
		}
	}
	

    /**
     * 构建左侧方案树
     *
     * @param modelid 模型id
     */
    private TreeNode setSchemeData2View(Long modelid) {
        // A missing display mode falls back to "1", which shows scheme names only.
        TreeNode rootview = null;
        DynamicObjectCollection temlist = getSchemeColls(modelid);
        String showType = this.getPageCache().get("showscheduletype");
        // The blank check uses the fel StringUtils class, unlike the rest of the file.
        if (kd.fi.bcm.fel.common.StringUtils.isEmpty(showType)) {
            showType = "1";
        }
        // Starts the recursion at parent id "0", the value mergeSchemeCatalogList gives catalogs
        // with no parent. The tree is then fully expanded.
        rootview = getTemplateTree(mergeSchemeCatalogList(modelid), temlist, new ArrayList<TreeNode>(), "0", new TreeNode(), showType);
        BCMTreeUtils.spreadAllNode(rootview);
        return rootview;
    }
    
    
    /**
     * 生成方案树列表
     */
    public TreeNode getTemplateTree(List<Map<String, String>> templatecatalogList, DynamicObjectCollection templateColls,
                                    List<TreeNode> templateNodeList, String rootid, TreeNode root, String showType) {
        // Recursive builder. Each call first attaches the scheme nodes found by its caller, then
        // adds one child node for each catalog whose parent id equals rootid. Schemes are matched
        // to a catalog by their templatecatalog id.
        if (templateNodeList.size() != 0) {
            root.setChildren(templateNodeList);
        }
        // With no catalogs at all, a fresh empty node is returned instead of root.
        if (templatecatalogList.size() == 0) {
            return new TreeNode();
        }
        Iterator<Map<String, String>> iter = templatecatalogList.iterator();
        while (iter.hasNext()) {
            Map<String, String> map = iter.next();
            String fieldId = map.get("id");
            String fieldName = map.get("name");
            String parentid = map.get("parentid");
            // Every catalog in the list is scanned at every level, so building the tree costs
            // roughly catalogs squared plus catalogs times schemes.
            if (parentid.equals(rootid)) {
                TreeNode templateNode;
                if (templateColls != null && templateColls.size() > 0) {
                    templateNodeList = new ArrayList<>();
                    Iterator<DynamicObject> templateIter = templateColls.iterator();
                    while (templateIter.hasNext()) {
                        DynamicObject templateObject = templateIter.next();
                        // A new node list is created for each matching catalog and handed to the
                        // recursive call, which makes these schemes that catalog's first children.
                        if (templateObject.get("templatecatalog").toString().equals(fieldId)) {
                            templateNode = new TreeNode();
                            templateNode.setParentid(fieldId);
                            templateNode.setId(templateObject.get("id").toString());
                            // The version label is only built when the scheme row has a
                            // versionnumber property. For example 1.5 gives "V1.5".
                            String versionnumber = templateObject.getDynamicObjectType().getProperty("versionnumber") == null ? "" : String.format("V%.1f", templateObject.getBigDecimal("versionnumber").floatValue());
                            // Display modes: "1" shows the name; "2" shows number and name; any
                            // other value adds the version too, all separated by three spaces.
                            if ("1".equals(showType)) {
                                templateNode.setText(templateObject.get("name").toString());
                            } else if ("2".equals(showType)) {
                                templateNode.setText(templateObject.get("number").toString() + "   " + templateObject.get("name").toString());
                            } else {
                                templateNode.setText(templateObject.get("number").toString() + "   " + templateObject.get("name").toString() + "   " + versionnumber);
                            }
                            templateNode.setData(null);
                            templateNodeList.add(templateNode);
                        }
                    }
                }
                TreeNode entry = new TreeNode();
                entry.setParentid(parentid);
                entry.setId(fieldId);
                entry.setText(fieldName);
                entry.setData(map.get("number"));
                // Recursion attaches the schemes and subcatalogs of this catalog before it is
                // added to root's children.
                entry = getTemplateTree(templatecatalogList, templateColls, templateNodeList, fieldId, entry, showType);
                List<TreeNode> children = root.getChildren();
                if (children == null) {
                    children = new ArrayList<>();
                    root.setChildren(children);
                }
                children.add(entry);
                // Catalog nodes are marked opened so the tree shows their contents without a
                // click.
                entry.setIsOpened(true);
            }
        }
        return root;

    }



    /**
     * 获取模型下当前用户有权限的方案
     */
    private DynamicObjectCollection getSchemeColls(Long modelid) {
        // Only schemes of this model under a catalog of type "1" are kept, minus any the current
        // user has no permission for, as reported by DIIntegrationUtil.
        QFilter modelFilter = new QFilter("model", "=", modelid);
        QFilter typeFilter = new QFilter("templatecatalog.type", "=", "1");
        // The permission filter is a "not in" list of scheme ids.
        QFilter idPermFilter = new QFilter("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelid));
        QFilter[] filters = new QFilter[]{modelFilter, typeFilter, idPermFilter};
        String selectFields = "id, name, number,templatecatalog,versionnumber";
        DynamicObjectCollection result = new DynamicObjectCollection();
        DynamicObjectCollection schemeEntityNew = QueryServiceHelper.query("bcm_isscheme", selectFields, filters);
        // When scenario, year and period are all set, the list is further cut down by
        // filterSchemeByScenarioAndDate; otherwise every permitted scheme is kept.
        if (this.getModel().getValue("scenario") != null && this.getModel().getValue("year") != null && this.getModel().getValue("period") != null) {
            List<Long> schemeIds = new ArrayList<>(schemeEntityNew.size());
            schemeEntityNew.forEach(schemeDyn -> {
                schemeIds.add(schemeDyn.getLong("id"));
            });
            String scenarioNum = ((DynamicObject) this.getModel().getValue("scenario")).getString("number");
            String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
            String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
            // The helper gets the id list, and only schemes still in that list afterwards are
            // copied into the result.
            IntegrationUtil.filterSchemeByScenarioAndDate(this.getModelId(), scenarioNum, periodNum, yearNum, schemeIds);
            schemeEntityNew.forEach(scheme -> {
                if (schemeIds.contains(scheme.getLong("id"))) {
                    result.add(scheme);
                }
            });
        } else {
            result.addAll(schemeEntityNew);
        }
        return result;
    }

    /**
     * 获取方案目录列表
     */
    private List<Map<String, String>> mergeSchemeCatalogList(Long modelid) {
        // Turns the catalogs into plain maps with keys id, name and parentid, in the order loaded.
        DynamicObject[] doc = getSchemecatalogList();
        List<Map<String, String>> clist = new ArrayList<>(16);
        for (DynamicObject dd : doc) {
            Map<String, String> map = new HashMap<>();
            map.put("id", dd.getString("id"));
            map.put("name", dd.getLocaleString("name").getLocaleValue());
            // A null parent id becomes "0", so top-level catalogs hang under the root id
            // getTemplateTree starts from.
            map.put("parentid", dd.getString("parent_id") == null ? "0" : dd.getString("parent_id"));
            clist.add(map);
        }
        return clist;
    }

    /**
     * 获取模型下的方案目录
     */
    private DynamicObject[] getSchemecatalogList() {
        // The model comes from the cached KEY_MODEL_ID, not from the model field, so this depends
        // on that cache being filled.
        QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(getPageCache().get("KEY_MODEL_ID")));
        QFilter typeFilter = new QFilter("type", "=", "1");
        QFilter[] filters = new QFilter[]{modelFilter, typeFilter};
        String selectFields = "id,parent,name";
        // Ordering by longnumber keeps parents ahead of their children within the catalog list.
        String orderBys = "longnumber";
        return BusinessDataServiceHelper.load("bcm_schemecatalog", selectFields, filters, orderBys);
    }

    /**
     * 根据模型刷新左侧树
     *
     * @param modelId 模型id
     */
    private void refreshLeftTree(Long modelId) {
        // The organization tab builds the org tree from the current showorgtype; any other tab
        // builds the scheme catalog tree.
        if (isEntityTab()) {
            AbstractTreeNode<Object> root = getOrgTree(modelId, getPageCache().get("showorgtype"));
            if (root != null) {
                initOrgTree(root);
            }

        } else {
            TreeNode root = this.setSchemeData2View(modelId);
            initSchemeTree(root);
        }

    }
    
    /**
     * Same org query as the base class, but exchange-rate members are included too.
     */
    @Override
    public CslSchemeServiceHelper.QueryOrgParam buildQueryOrgParam(long modelId, QFBuilder builder) {
    	CslSchemeServiceHelper.QueryOrgParam param = super.buildQueryOrgParam(modelId, builder);
    	param.setIncludeExchangeRateMembers(true);
    	return param;
    }
    
    /**
     * Replaces all nodes with the new root. It refocuses the cached scheme node only when one was
     * cached.
     */
    private void initSchemeTree(TreeNode root) {
		TreeView tree = getCurrentTree();
		tree.deleteAllNodes();
		tree.addNode(root);
		// The variable holds the cached scheme id; findCacheNode reads the same key itself.
		String orgId = getPageCache().get("cache_scheme_id");
		if (StringUtils.isNotEmpty(orgId)) {
			TreeNode findCacheNode = findCacheNode(root);
			tree.focusNode(findCacheNode);
		}
        // Caches the whole tree for searchTemplate and the root id so refreshEntryEntity can
        // ignore clicks on the root.
        getPageCache().put("rootNode", ObjectSerialUtil.toByteSerialized(root));
        getPageCache().put("rootNodeid", root.getId());
	}
	/**
	 * Finds the node to refocus after a rebuild. When none is found, or the target is the root, it
	 * returns a new node with parent "0" that carries the root's id and text.
	 */
	private TreeNode findCacheNode(TreeNode root) {
		String selectnode = null;
		// On the organization tab the page-cached org wins over the user's saved org from
		// GuidePageUtils.
		if (isEntityTab()) {
			selectnode = GuidePageUtils.getUserSelectOrg(this.getView(), this.getUserId(), this.getModelId(), false, false);
			String selectedNodeId = this.getPageCache().get("cache_org_id");
			if (!StringUtils.isEmpty(selectedNodeId)) {
				selectnode = selectedNodeId;
			}
		} else {
			selectnode = this.getPageCache().get("cache_scheme_id");
		}
		// Nothing cached, or the root itself cached, leads straight to the root fallback.
		if (selectnode != null && !selectnode.equals(root.getId())) {
			// Each node on the path to the target is marked opened, and the last element of the
			// path is the target node.
			List<TreeNode> childPathNodes = root.getChildPathNodes(selectnode);
			childPathNodes.forEach(v -> v.setIsOpened(true));
			if (childPathNodes.size() > 0) {
				return childPathNodes.get(childPathNodes.size() - 1);
			}
			// An id not found in this tree falls back to the root, for example an org that is
			// filtered out after a scheme change.
			return new TreeNode("0", root.getId(), root.getText());
		}
		return new TreeNode("0", root.getId(), root.getText());
	}

	/**
	 * Builds the org tree through the base class and prunes orgs the user may not see for the
	 * consolidation scheme.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private AbstractTreeNode<Object> getOrgTree(Long modelId, String showOrgType) {

		// Both false flags are passed straight to the base-class initOrgTree.
		AbstractTreeNode<Object> root = (AbstractTreeNode) super.initOrgTree(modelId, showOrgType, false, false);

		if (root != null) {
			// The org display names the base build left in the thread cache under orgrealnames are
			// saved so grid rows can show org names later without rebuilding the tree.
			this.getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(ThreadCache.get("orgrealnames")));
		} else {
			// With no tree available, a single placeholder root with id "0" and text "全部" is used,
			// which refreshEntryEntity treats as nothing selected.
			root = (AbstractTreeNode) new OrgTreeNode("0", ResManager.loadKDString("全部", "ISSchemeDataCollectPlugin2_4", "fi-bcm-formplugin", new Object[0]));
		}

		// Permission pruning only applies when the root is an OrgTreeNode.
		if (root instanceof OrgTreeNode) {
			filterNoPermCslSchemeOrg(modelId, (OrgTreeNode) root);
		}

		return root;
	}

	/**
	 * Converts the org tree into the TreeView, refocuses the cached org, and caches the converted
	 * tree for search.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
    private void initOrgTree(AbstractTreeNode<Object> root) {
		TreeView tree = getCurrentTree();
		if (root != null) {
			// TreeModel.buildEntryTree turns the org nodes into TreeView nodes for this control.
			TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
			TreeNode troot = treemodel.buildEntryTree(tree);
			// A tree with no children returns before focusing and before caching, so rootNode and
			// rootNodeid keep their old values.
			if (troot.getChildren() == null) {
				return;
			}
			TreeNode findCacheNode = this.findCacheNode(troot);
			tree.focusNode(findCacheNode);
			this.getPageCache().put("rootNode", ObjectSerialUtil.toByteSerialized(troot));
			this.getPageCache().put("rootNodeid", troot.getId());
		}
	}

	/**
	 * Builds the org list for the model, adds exchange-rate orgs when the chosen consolidation
	 * scheme is the default rate scheme, then removes non-merge orgs and orgs the user lacks
	 * permission for.
	 */
	private DynamicObjectCollection getTreeListORM(Long modelid) {
		DynamicObjectCollection doc = getOrgDynamicObjectCollection(modelid);
		DynamicObject orgView =(DynamicObject) this.getModel().getValue("cslscheme");
		// A null consolidation scheme skips the rate step.
		if(orgView!=null && orgView.getString("number").equals(CslSchemeEnum.DefaultRate.getNumber())) {
			IntegrationUtil.addExchangeRateOrg(doc, modelid);
		}
		// dealNoMergeOrgs and delOrgMenberPerm both receive the same collection in turn.
		OrgUtils.dealNoMergeOrgs(doc, this.getModel(),null);
		delOrgMenberPerm(doc, modelid);
		return doc;
	}

	/**
	 * Toolbar dispatch; any key not listed is ignored.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "btn_collect":
			actionCollect();
			break;
		case "btn_clean":
			// With period management on, clearing first checks that every affected org has an open
			// period; that check throws before the clear form opens.
			checkPeriodManager4ClearData();
			showModelOlapView(null);
			break;
		case "btn_collectasync":
			actionCollectAsync();
			break;
		case "btn_collectlog":
			actionCollectLog(null);
			break;
		case "btn_refresh":
			actionRefresh();
			break;
		case "btn_executebizrule":
			actionExecuteBizrule();
			break;
		case "btn_entryintegrate":
			// Entry integration runs the collect flow with the entry flag set, and the loading
			// mask is hidden in finally even if doCollect throws.
			getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "ISSchemeDataCollectPlugin2_9", "fi-bcm-formplugin", new Object[0])));
			try {
				actionCollectAsync(true);
			} finally {
				getView().hideLoading();
			}
			break;
		case "btn_checktable":
			actionCheckTable();
			break;
		case "btn_clear":
			this.batchClearData();
			break;
		case "btn_scheme":
			actionNewScheme();
			break;
		case "btn_log":
			// View mode opens the operation-log page instead of the clear form.
			showModelOlapView(OperationStatus.VIEW);
			break;
		case "btn_exeingreset":
			reset("2");
			break;
		case "btn_linereset":
			reset("8");
			break;
		}
	}
	
	/**
	 * Sets selected rows whose execution record is still in the given status back to "1". Rows
	 * whose record has meanwhile left that status are skipped by the status filter.
	 */
	private void reset(String status) {
		int[] selectedRows = this.getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0)
		{
			this.getView().showTipNotification(ResManager.loadKDString("请勾选需要状态重置的记录。", "ISSchemeDataCollectPlugin2_56", "fi-bcm-formplugin",new Object[0]));
			return;
		}
		DynamicObjectCollection dyncol = this.getModel().getEntryEntity("entryentity");
		List<Long> ids = new ArrayList(10);
		// Reads exeid from each selected row; a row with no execution record adds its default id,
		// which matches no record.
		for(int row:selectedRows) {
			ids.add((Long)dyncol.get(row).getLong("exeid"));
		}

		if(ids.size()>0) {
			QFilter idQf = new QFilter("id","in",ids);
			// Status "2" comes from the running reset button and "8" from the queued reset button.
			QFilter statusQf = new QFilter("collectstatus","=",status);
			DynamicObject[] load = BusinessDataServiceHelper.load("bcm_schemeexecuterec", "id, collectstatus", new QFilter[] { idQf,statusQf});
			if (load.length>0) {
				for (DynamicObject dynamicObject : load) {
					// Every matching record is set to "1" and all of them are saved in one call.
					dynamicObject.set("collectstatus", "1");
				}
				SaveServiceHelper.save(load);
			}
		}
		// With the global isIntegrationResetNum parameter on, duplicate execution records are also
		// deleted.
		if(ConfigServiceHelper.getGlobalBoolParam("isIntegrationResetNum")) {
			resetCount();
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("勾选的记录状态重置完成。", "ISSchemeDataCollectPlugin2_57", "fi-bcm-formplugin",new Object[0]));
		this.actionRefresh();
	}
	
	// 重置次数
	private void resetCount() {
		// Removes duplicate execution records in the model: records are keyed by scheme, org,
		// scenario, year, period and currency ids joined into one string, the first record of each
		// key is kept, and every later one is deleted.
		DynamicObjectCollection exes = QueryServiceHelper.query("bcm_schemeexecuterec", "id,scheme,org,scenario,fy,period,currency", new QFilter[] {new QFilter("model","=",this.getModelId())});
		Set<String> key = new HashSet<String>();
		Set<Long> ids = new HashSet<Long>();
		exes.forEach(e->{
			// Set.add returns false for a key already seen, which marks the record as a duplicate.
			if(!key.add(e.getLong("scheme")+""+e.getLong("org")+e.getLong("scenario")+e.getLong("fy")+e.getLong("period")+e.getLong("currency")+"")) {
				ids.add(e.getLong("id"));
			}
		});
		if(ids.size()>0) {
			DeleteServiceHelper.delete("bcm_schemeexecuterec", new QFilter[]{new QFilter("id","in",ids)});
		}
	}
	
	/**
	 * Period check for clearing, only when model parameter CM012 is on. It gathers the focused
	 * org, plus every descendant when allsub is checked, and refuses to clear if any of them has
	 * no open data period.
	 */
	private void checkPeriodManager4ClearData() {
		// When CM012 is off the method returns without any check.
		boolean periodManage = ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012");
		if (periodManage) {
			DynamicObject yearDy = (DynamicObject)this.getModel().getValue("year");
			DynamicObject periodDy = (DynamicObject)this.getModel().getValue("period");
			DynamicObject scenarioDy = (DynamicObject)this.getModel().getValue("scenario");
			if (yearDy == null || periodDy == null || scenarioDy == null) {
				throw new KDBizException(ResManager.loadKDString(
						"情景、财年、期间为必选项。", "ISSchemeDataCollectPlugin2_5", "fi-bcm-formplugin",new Object[0]));
			}
			
			// The org always comes from the entity tree's focus, whatever tab is active. A missing
			// focus becomes id 0, which the query then fails to find.
			Map<String, Object> orgNode = ((TreeView)this.getControl("treeview_entity")).getTreeState().getFocusNode();
			long orgid = orgNode != null ? Long.parseLong(orgNode.get("id").toString()) : 0L;
			DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number,longnumber", new QFilter[]{new QFilter("model", "=", this.getModelId()), new QFilter("id", "=", orgid)});
			if (orgObject == null) {
				throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "ISSchemeDataCollectPlugin2_39", "fi-bcm-formplugin"));
			}
			String orgNumber = orgObject.getString("number");
			String longnumber = orgObject.getString("longnumber");
			List<Long> orgidset = new ArrayList();
			Set<String> orgnumberset = new HashSet();
			boolean allSub = (Boolean)this.getModel().getValue("allsub");
			orgidset.add(orgid);
			orgnumberset.add(orgNumber);
			// Descendants are found by longnumber prefix: an org with longnumber X!Y matches X!Y!Z
			// and deeper, but not X!Y itself, which was added above.
			if (allSub) {
				QFBuilder qFBuilder = new QFBuilder();
				qFBuilder.add("model", "=", this.getModelId());
				// The "!" after the longnumber keeps siblings whose longnumber merely starts with
				// the same text out of the result.
				qFBuilder.add("longnumber", "like", longnumber + "!%");
				DynamicObject[] dynamics = BusinessDataServiceHelper.load("bcm_entitymembertree", "id, number,longnumber", qFBuilder.toArray());
				Stream.of(dynamics).forEach((dynamicObject) -> {
					orgidset.add(dynamicObject.getLong("id"));
					orgnumberset.add(dynamicObject.getString("number"));
				});
			}

			// The helper returns the org numbers whose datastatus period is open for this
			// scenario, year and period.
			Set<String> periodOpenOrgSet = PeriodSettingHelper.batchSelectPeriodStatusOpen(this.getModelId(), orgnumberset, scenarioDy.getLong("id"), yearDy.getLong("id"), periodDy.getLong("id"), "datastatus");
			// Every collected org number must have an open data period for the chosen scenario,
			// year and period. Otherwise the clear is refused.
			if (orgnumberset.stream().anyMatch((e) -> {
				return !periodOpenOrgSet.contains(e);
			})) {
				throw new KDBizException(ResManager.loadKDString("选择的组织中存在数据期间已关闭或未开启的组织，无法进行操作。", "ISSchemeDataCollectPlugin2_6", "fi-bcm-formplugin",new Object[0]));
			}
		}
	}
	
	/**
	 * 新建业务任务
	 */
	private void actionNewScheme() {
		// Opens the middle-table form for the focused org. The org lookup runs before the year and
		// period checks, so it queries even when those fields are empty.
		String modelId = getPageCache().get("KEY_MODEL_ID");
		DynamicObject year = (DynamicObject) getModel().getValue("year");
		DynamicObject period = (DynamicObject) getModel().getValue("period");
		TreeView tv = (TreeView) getControl("treeview_entity");
		Map<String, Object> orgNode = tv.getTreeState().getFocusNode();
		// No focused node gives org id 0; the query then finds nothing and orgNumber stays null,
		// which still passes the "Entity" check.
		long orgId = (orgNode != null) ? Long.parseLong(orgNode.get("id").toString()) : 0;
		QFilter filter = new QFilter("model", "=", getModelId());
		filter.and(new QFilter("id", "=", orgId));
		DynamicObject orgObject = QueryServiceHelper.queryOne("bcm_entitymembertree", "id, number,longnumber", new QFilter[] { filter });
		String orgNumber = null;
		if (orgObject != null) {
			orgNumber = orgObject.getString("number");
		}
		if (year == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“财年”。", "ISSchemeDataCollectPlugin2_10", "fi-bcm-formplugin",new Object[0]));
			return;
		}
		if (period == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“期间”。", "ISSchemeDataCollectPlugin2_11", "fi-bcm-formplugin",new Object[0]));
			return;
		}
		// The member numbered "Entity" cannot host a new task, so the user is told to pick another
		// node.
		if ("Entity".equals(orgNumber)) {
			getView().showTipNotification(ResManager.loadKDString("请选择组织树形的非“组织”的其他节点。","ISSchemeDataCollectPlugin2_12","fi-bcm-formplugin",new Object[] { }));
			return;
		}
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_frommiddle");
		formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
		formShowParameter.setCustomParam("yearPkValue", year.getPkValue());
		formShowParameter.setCustomParam("periodPkValue", period.getPkValue());
		formShowParameter.setCustomParam("companycode", orgNumber);
		// 表示全部页签的主表数据
		formShowParameter.setCustomParam("location", "all");
		// The modal form returns through closedCallBack with actionId taskcloseback.
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "taskcloseback"));
		getView().showForm(formShowParameter);		
	}

	/**
	 * Opens the cube clear form in a modal, or in view mode the operation-log page in a new main
	 * tab. Both get the current dimension scope as paramData.
	 */
	private void showModelOlapView(OperationStatus operationStatus) {
		if (!validate()) {
			return;
		}
		// Clearing works on the organization tab only, because the entity scope comes from the
		// focused org node.
		if (!isEntityTab()) {
			getView().showTipNotification(ResManager.loadKDString("请前往组织页签，进行清除操作。", "ISSchemeDataCollectPlugin2_13", "fi-bcm-formplugin",new Object[0]));
			return;
		}
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		FormShowParameter formShowParameter = new FormShowParameter();
		String formid = "bcm_model_olap";
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		String caption = ResManager.loadKDString("多维数据清除", "ISSchemeDataCollectPlugin2_14", "fi-bcm-formplugin",new Object[0]);
		IFormView parentView = getView().getParentView();
		// The view mode switches form id and caption and opens as a main tab through XkMergeUtils.
		if (OperationStatus.VIEW == operationStatus) {
			formid = "bcm_modelolap_recordpage";
			XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), parentView, formShowParameter);
			caption = ResManager.loadKDString("多维数据操作日志", "ISSchemeDataCollectPlugin2_15", "fi-bcm-formplugin",
					new Object[0]);
		}
		formShowParameter.setFormId(formid);
		formShowParameter.setCaption(caption + "-" + model.getString("name"));
		formShowParameter.setCustomParam("isShowLog", Boolean.TRUE);
		formShowParameter.setCustomParam("model", model.get("id"));
		formShowParameter.setCustomParam("operationStatus", Boolean.FALSE);
		formShowParameter.setCustomParam("isdatacollect", Boolean.TRUE);
		formShowParameter.setCustomParam("isEdit", Boolean.FALSE);
		// The scope map tells the opened form which member ids to use for each dimension.
		Map<String, Map<Long, Integer>> dimensionScope = getDimensionScope();
		formShowParameter.setCustomParam("paramData", dimensionScope);
		parentView.showForm(formShowParameter);
		getView().sendFormAction(parentView);
	}

	/**
	 * 组装维度数据控制模版参数
	 */
	@SuppressWarnings("rawtypes")
	public Map<String, Map<Long, Integer>> getDimensionScope() {
		Map<String, Map<Long, Integer>> dataMap = new HashMap(16);
		// Default scope value put against each member id. The focused org is put again with 50
		// when allsub is checked.
		Integer scope = 10;
		String[] dims = getAllFilterDim();
		IDataModel dataModel = this.getModel();
		DynamicObject model = (DynamicObject) this.getModel().getValue("model");
		for (String dim : dims) {
			Map<Long, Integer> dimMembers = new HashMap();
			// The entity member comes from the focused node of the current tree, which
			// showModelOlapView has already checked to be the org tree.
			if (dim.equals("Entity")) {
				TreeView tree = getCurrentTree();
				String focusNodeId = tree.getTreeState().getFocusNodeId();
				boolean allSub = (Boolean) this.getModel().getValue("allsub");
				dimMembers.put(Long.valueOf(focusNodeId), scope);
				// The second put overwrites the first, so the org's scope ends up 50 when allsub
				// is checked and 10 otherwise.
				if (allSub) {
					dimMembers.put(Long.valueOf(focusNodeId), 50);
				}
			} else if (dim.equals("AuditTrail")) {
				// AuditTrail and Process use fixed member numbers, Integration and IRpt; a model
				// missing either member makes the whole request fail.
				QFBuilder qFBuilder = new QFBuilder();
				qFBuilder.add("model", "=", Long.valueOf(model.getLong("id")));
				qFBuilder.add("number", "=", "Integration");
				DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_audittrialmembertree", "id, number", qFBuilder.toArray());
				if (dyn == null) {
					throw new KDBizException(String.format(ResManager.loadKDString("未找到编码为%s的成员审计线索。",
							"ISSchemeDataCollectPlugin2_16", "fi-bcm-formplugin", new Object[0]), "Integration"));
				}
				dimMembers.put(dyn.getLong("id"), 10);
			} else if (dim.equals("Process")) {
				QFBuilder qFBuilder = new QFBuilder();
				qFBuilder.add("model", "=", Long.valueOf(model.getLong("id")));
				qFBuilder.add("number", "=", "IRpt");
				DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("bcm_processmembertree", "id, number", qFBuilder.toArray());
				if (dyn == null) {
					throw new KDBizException(String.format(ResManager.loadKDString("未找到编码为%s的成员过程。",
							"ISSchemeDataCollectPlugin2_17", "fi-bcm-formplugin", new Object[0]), "IRpt"));
				}
				dimMembers.put(dyn.getLong("id"), 10);
			} else {
				// Remaining dimensions are read from model fields named in lowercase, for example
				// "Scenario" reads field "scenario".
				DynamicObject obj = (DynamicObject) dataModel.getValue(dim.toLowerCase(Locale.ENGLISH));
				dimMembers.put(obj.getLong("id"), 10);
			}
			dataMap.put(dim, dimMembers);
		}
		return dataMap;
	}

	/**
	 * Returns the shared static array, so a caller that changes it changes it for every page.
	 */
	private String[] getAllFilterDim() {
		return arr;
	}

	/**
	 * Opens the business-rule form for the orgs of the selected rows, after the same dimension and
	 * selection checks as collection.
	 */
	private void actionExecuteBizrule() {
		// 校验维度参数
		if (!validate()) {
			return;
		}

		final int[] selectedRows = this.getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0) {
			getView().showTipNotification(ResManager.loadKDString("请先勾选待执行记录，再进行采集。", "ISSchemeDataCollectPlugin2_18", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// Org ids and numbers go into sets, so several rows of the same org count once.
		DynamicObjectCollection dyncol = this.getModel().getEntryEntity("entryentity");

		Set<Long> orgIds = new HashSet<>(16);
        Set<String> orgNums = new HashSet<>(16);
		for (final int row : selectedRows) {
			orgIds.add(dyncol.get(row).getDynamicObject("org").getLong("id"));
            orgNums.add(dyncol.get(row).getDynamicObject("org").getString("number"));
		}

		DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
		DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");

		FormShowParameter parameter = new FormShowParameter();

		Map<String, Object> fmap = new HashMap<>();

		// Adds the selected rows' scheme numbers as temNumbers to the form parameters.
		dealWhileFilterData(fmap);
		parameter.getCustomParams().putAll(fmap);
		parameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
		parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj);
		parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), periodObj);
		parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), sceneObj);
		parameter.setCustomParam(DimTypesEnum.CURRENCY.getNumber(), currencyObj);
		parameter.setCustomParam("orgIds", orgIds);
        parameter.setCustomParam("orgNums", orgNums);

		// Log details for the selected rows are passed on so the opened form can log them.
		Map<Integer, List<Object>> map = this.getlogMessageMap();
		parameter.setCustomParam("logMessageMap", map);

		parameter.setFormId("bcm_isbizrulesetting");
		parameter.getOpenStyle().setShowType(ShowType.Modal);

		this.getView().showForm(parameter);
	}

	/**
	 * Keeps the f7Cache map in line with field edits and rebuilds the tree and grid for any change
	 * that alters their content.
	 */
	@Override
	public void propertyChanged(final PropertyChangedArgs e) {
		super.propertyChanged(e);
		final String key = e.getProperty().getName();
		// The map is read before the switch so modelChange and commonChange can update it.
		final Map<String, Object> f7KeyMap = SerializationUtils
				.fromJsonString(this.getPageCache().get("f7Cache"), Map.class);
		switch (key) {
		case "model":
			DynamicObject newValue = (DynamicObject)e.getChangeSet()[0].getNewValue();
			if (newValue != null){
				// The new model id is put into the thread cache before modelChange runs.
				ThreadCache.put("getModelId", newValue.getLong("id"));	
			}
			modelChange(f7KeyMap);
			break;
		case "period":
		case "year":
		case "scenario":
		case "currency":
			commonChange(e, key, f7KeyMap);
			break;
		case "cslscheme":
			// The user's consolidation scheme choice is saved first; the org tree then depends on
			// that scheme.
			saveUserChangedCslscheme((DynamicObject)e.getChangeSet()[0].getNewValue());
			refreshLeftTree(this.getModelId());
			this.refreshEntryEntity();
			break;
		case "allsub":
			changeAllSub(e.getChangeSet()[0].getNewValue());
			break;
		case "showorgtype":
			// The new display mode is cached before refreshLeftTree, because getOrgTree reads the
			// mode from the page cache.
			String showType = (String)this.getModel().getValue("showorgtype");
			this.getPageCache().put("showorgtype", showType);
			refreshLeftTree(this.getModelId());
			this.refreshEntryEntity();
			break;
		case "showscheduletype":
			String showScheduleType = (String)this.getModel().getValue("showscheduletype");
			this.getPageCache().put("showscheduletype", showScheduleType);
			refreshLeftTree(this.getModelId());
			this.refreshEntryEntity();
			break;
		default:
			break;
		}
	}

	/**
	 * The new value itself is not used; geneOrgEntity reads allsub from the model during the
	 * refresh.
	 */
	private void changeAllSub(Object newValue) {
		this.refreshEntryEntity();
	}

	/**
	 * Handles a change of scenario, year, period or currency. OC and DC are rejected, unchanged
	 * values are ignored, and a base-class check can veto the change before the cache, tree and
	 * grid are updated.
	 */
	private void commonChange(final PropertyChangedArgs e, final String key, final Map<String, Object> f7KeyMap) {
		final DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
		// An OC or DC pick is cleared right away and the method stops, so the cache and tree keep
		// their old state.
		if ("currency".equals(key) && newValue != null
				&& ("OC".equals(newValue.getString("number")) || "DC".equals(newValue.getString("number")))) {
			this.getModel().setValue("currency", null);
			this.getView().showTipNotification(ResManager.loadKDString("暂不支持选择DC和OC。", "ISSchemeDataCollectPlugin2_58", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		final DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
		// Picking the same member again, compared by primary key, does nothing.
		if ((newValue != null) && (oldValue != null) && (newValue.getPkValue().equals(oldValue.getPkValue()))) {
			return;
		}
		// propertyChangedDimUse from the base class decides whether the remaining refresh goes
		// ahead.
		final Boolean isSureReturn = this.propertyChangedDimUse(key, newValue, false, false);// 判断公共维度（场景、年、期间、币种）联动
		if (!isSureReturn) {
			return;
		}

		// A cleared field removes its key from the F7 map instead of storing a null.
		if (newValue != null) {
			f7KeyMap.put(key, newValue.getLong("id"));
		} else {
			f7KeyMap.remove(key);
		}
		this.getPageCache().put("f7Cache", SerializationUtils.toJsonString(f7KeyMap));
		// The tree is rebuilt because getSchemeColls filters schemes by scenario and date.
		DynamicObject modelDyn = (DynamicObject)this.getModel().getValue("model");
		refreshLeftTree(modelDyn.getLong("id"));
		this.refreshEntryEntity();
	}

	/**
	 * Opens the check-table page as a tab keyed by the main view's page id, or reactivates it when
	 * that tab already exists.
	 */
	private void actionCheckTable() {
		DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
		DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
		DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
		DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");
		IFormView mainPageView = this.getView().getMainView();
		if (mainPageView == null) {
			mainPageView = this.getView();
		}
		// The page id is derived from the main view, so each main view has at most one such tab.
		String pageId = "dismbidata" + mainPageView.getPageId();
		IFormView childView = mainPageView.getView(pageId);
		
		// Dimension ids are passed as plain longs, with null for empty fields.
		if(childView==null){
			FormShowParameter parameter = new FormShowParameter();
			parameter.setFormId("bcm_dismbidatalist");
			parameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
			parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj == null ? null : yearObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), periodObj == null ? null : periodObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), sceneObj == null ? null : sceneObj.getLong("id"));
			parameter.setCustomParam(DimTypesEnum.CURRENCY.getNumber(), currencyObj == null ? null : currencyObj.getLong("id"));
			parameter.setPageId(pageId);
			parameter.setStatus(OperationStatus.EDIT);
			IFormView appPageView = this.getView().getParentView();
			if (appPageView == null) {
				appPageView = this.getView();
			}
			XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(), appPageView, parameter);
			appPageView.showForm(parameter);
			this.getView().sendFormAction(appPageView);
		}else{
			// The existing tab is fetched again and activated, and the action is sent to that
			// view.
			IFormView childFormView = mainPageView.getView(pageId);
			childFormView.activate();
			this.getView().sendFormAction(childFormView);
		}
	}

	/**
	 * Resets dimension fields for the new model, sets its default consolidation scheme, clears the
	 * F7 map, then rebuilds the tree and sets the EC currency.
	 */
	private void modelChange(Map<String, Object> f7KeyMap){
		propertyChangedModelUse(dimKeys);
		initCslschemeValue(String.valueOf(getModelId()), false);
		// Only the in-memory map is cleared here.
		f7KeyMap.clear();
		DynamicObject modelDyn = (DynamicObject) this.getModel().getValue("model");
		if (modelDyn != null) {
			refreshLeftTree(modelDyn.getLong("id"));
		}
		refreshCurrency();
	}

	/**
	 * 切模型后重新设置为新模型的默认币种
	 */
	private void refreshCurrency() {
		// Sets the currency field to the model's EC member. When the model has no EC member the
		// field keeps its value.
		QFilter modelFilter = new QFilter("model", "=", LongUtil.toLong(this.getPageCache().get("KEY_MODEL_ID")));
		QFilter currencyFilter = new QFilter("number", "=", CurrencyEnum.EC.getNumber());
		DynamicObject currencyDy = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[]{modelFilter,currencyFilter});
		if (currencyDy != null){
			this.getModel().setValue("currency", currencyDy.getLong("id"));
		}
	}
	/**
	 * Runs the collect checks with synchronous mode first assumed, no entry integration and no
	 * batch names.
	 */
	private void actionCollect() {
		doCollect(false, false, null);
	}

	/**
	 * Asynchronous collect button. With global parameter P002 on, a FIN model whose selection
	 * contains a MIDLIB scheme first opens the batch picker, whose callback calls doCollect with
	 * the chosen batch names.
	 */
	private void actionCollectAsync() {
		final int[] selectedRows = this.getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请先勾选待执行记录，再进行采集。", "ISSchemeDataCollectPlugin2_18", "fi-bcm-formplugin", new Object[0]));
            return;
		}
		// 参数配置校验放在采集处
		if(ConfigServiceHelper.getGlobalBoolParam("P002")) {
			// Model type is only checked when P002 is on.
			String modelType = HWModelParamUtil.getModelType(this.getModelId());
			if(HWModelTypeEnum.FIN.getNumber().equals(modelType) && this.existMiddleScheme()) {
				this.showForm();
			}else{
				this.doCollect(true, false, null);
			}
		}else {
			this.doCollect(true, false, null);
		}
	}

	/**
	 * Entry-integrate variant of the asynchronous collect, used by btn_entryintegrate.
	 */
	private void actionCollectAsync(boolean isEntryIntegrate) {
		this.doCollect(true, isEntryIntegrate, null);
	}

    /**
     * Front half of collection. It checks the selection, then stores its flags in the page cache
     * and opens a modal; the back half runs in closedCallBack once the user picks a mode. The
     * isSync flag stored here is overridden by the mode the user picks.
     */
    protected void doCollect(final boolean isSync, final boolean isEntryIntegrate, Set<String> batchName) {
		// 校验维度参数
		if (!validate()) {
			return;
		}
		final int[] selectedRows = this.getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先勾选待执行记录，再进行采集。", "ISSchemeDataCollectPlugin2_18", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		final DynamicObjectCollection dyncol = this.getModel()
				.getEntryEntity("entryentity");
		// Selected indexes are turned into a collection of the actual rows.
		DynamicObjectCollection col = new DynamicObjectCollection();
		for (final int row : selectedRows) {
			col.add(dyncol.get(row));
		}

		// 按isetltask区分ETL任务行与普通方案行
		DynamicObjectCollection etlTaskRows = new DynamicObjectCollection();
		// Rows flagged isetltask are ETL tasks and go through the ETL checks; all other rows are
		// scheme rows.
		DynamicObjectCollection schemeRows = new DynamicObjectCollection();
		for (final DynamicObject row : col) {
			if (row.getBoolean("isetltask")) {
				etlTaskRows.add(row);
			} else {
				schemeRows.add(row);
			}
		}

		// An ETL task already running for the same dimensions blocks the whole collect, scheme
		// rows included.
		if (!etlTaskRows.isEmpty()) {
			boolean etlRepeatStatus = repeatVerificationForEtlTasks(etlTaskRows);
			if (etlRepeatStatus) {
				this.getView().showTipNotification(ResManager.loadKDString("所选采集任务中有采集状态为'执行中'，请稍后再试。", "ISSchemeDataCollectPlugin2_60", "fi-bcm-formplugin", new Object[0]));
				return;
			}
		}

		// With only ETL rows, the base-data sync and scheme checks are skipped, the replace flag
		// is cached as false and the mode form opens straight away.
		if (schemeRows.isEmpty()) {
			//仅有ETL任务：缓存参数并弹出采集方式
			if (!etlTaskRows.isEmpty()) {
				cacheCollectParam(isSync, isEntryIntegrate, batchName, false);
				showAcquisitionModeForm();
			}
			return;
		}
		// From here on col holds only scheme rows.
		col = schemeRows;

		// When any scheme needs base-data sync, the sync runs here under a lock before the
		// duplicate check.
		final boolean synstatus = this.sysnBase(col);
		if (!synstatus) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("有其它采集正在同步基础资料，请稍后再试。", "ISSchemeDataCollectPlugin2_44", "fi-bcm-formplugin", new Object[0]));
			return;
		}

		// Blocks when any selected org and scheme pair already has a running or queued record.
		final boolean repeatStatus = this.repeatVerification(col);
		if (repeatStatus) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("所选集成方案待执行记录中有采集状态为‘执行中’或‘排队中’，请稍后再试。", "ISSchemeDataCollectPlugin2_48", "fi-bcm-formplugin", new Object[0]));
			return;
		}

        // Reads the import modes of all selected schemes in one query.
        Set<Long> schemeIds = col.stream().map(d -> d.getLong("schemename.id")).collect(Collectors.toSet());
        DynamicObjectCollection integrateimpmodes = QueryServiceHelper.query("bcm_isimportmode", "importmode", new QFilter("scheme", "in", schemeIds).toArray());
        // One scheme in replace mode makes the mode form show the replace warning.
        boolean isReplaceImport = integrateimpmodes.stream().anyMatch(s -> ISImpModeEnum.REPLACEIMPORT.getCode().equals(s.getString("importmode")));

		// 缓存采集参数
		cacheCollectParam(isSync, isEntryIntegrate, batchName, isReplaceImport);

        // A single EASREP scheme focused on the scheme tab first opens the template picker, whose
        // callback then opens the mode form.
        if (checkNeedFilterTemplate()) {
            Set<Long> orgIds = col.stream().map(d -> d.getLong("org.id")).collect(Collectors.toSet());
            showTemplateSelectForm(orgIds);
		} else {
			showAcquisitionModeForm();
		}
    }

	/**
	 * ETL任务采集的重复校验：按任务批量查询 bcm_etltaskrecord，
	 * 检查 (任务 + 组织 + 币种 + 场景 + 年 + 期间) 是否已有进行中的采集记录。
	 * 采集维度取自当前选定维度。
	 *
	 * @param etlTaskRows ETL任务行集合（isetltask=true）
	 * @return true=存在进行中记录，需提示用户稍后再试；false=可继续采集
	 */
	protected boolean repeatVerificationForEtlTasks(DynamicObjectCollection etlTaskRows) {
		// Context dimensions come from the page fields, not from the rows.
		Context ctx = getContext();
		Set<Long> orgIds = new HashSet<>();
		for (DynamicObject row : etlTaskRows) {
			DynamicObject orgObj = row.getDynamicObject("org");
			if (orgObj != null && orgObj.getLong("id") != 0) {
				orgIds.add(orgObj.getLong("id"));
			}
		}
		// Rows with no org, or org id 0, are ignored; none left means nothing to block.
		if (orgIds.isEmpty()) {
			return false;
		}
        // 组织ID -> 币种ID
        Map<Long, Long> orgCurrencyIdMap = buildOrgCurrencyMap(orgIds, ctx.currencyId, ctx.currencyNum);
        // 收集本次待采集项 (任务+组织+币种) 及任务ID集合
        Set<Long> taskIds = new HashSet<>();
        // Each pending item is keyed as task_org_currency, for example "101_202_303", using the
        // currency buildOrgCurrencyMap picks for the org.
        Set<String> taskOrgCurrencyKeys = new HashSet<>();
        for (DynamicObject row : etlTaskRows) {
            Long taskId = row.getLong("taskid");
            DynamicObject orgObj = row.getDynamicObject("org");
            Long orgId = orgObj != null ? orgObj.getLong("id") : 0;
            // Rows missing a task id or org id add no key and no task id.
            if (taskId == null || taskId == 0 || orgId == 0) {
                continue;
            }
            Long curId = orgCurrencyIdMap.get(orgId);
            // The currency can be null if the org is missing from the map, and then the key holds
            // "null".
            taskOrgCurrencyKeys.add(taskId + "_" + orgId + "_" + curId);
            taskIds.add(taskId);
        }
        if (taskOrgCurrencyKeys.isEmpty()) {
            return false;
        }
        // The record query is narrowed by every currency the orgs may use; the exact org-currency
        // match is checked per record below.
        Set<Long> currencyIds = new HashSet<>(orgCurrencyIdMap.values());
        // 一次性查询ETL任务的采集记录（按模型+任务+组织+场景+年+期间+币种过滤）
        QFilter qf = new QFilter("model", "=", getModelId());
        // The filter is built on one QFilter through chained and calls, so all conditions must
        // hold.
        qf.and("task", "in", taskIds)
                .and("org", "in", orgIds)
                .and("scenario", "=", ctx.scenarioId)
                .and(new QFilter("fy", "=", ctx.yearId))
                .and(new QFilter("period", "=", ctx.periodId))
                .and(new QFilter("currency", "in", currencyIds));
        // 抽取所有tasklog并批量查询 epdm_etl_running_status
        DynamicObjectCollection tasklogs = QueryServiceHelper.query("bcm_etltaskrecord", "tasklog,org,currency,task", qf.toArray());
        // No task record for these dimensions means no run can be in progress.
        if (tasklogs == null || tasklogs.isEmpty()) {
            return false;
        }
        Set<Long> validLogIds = new HashSet<>(16);
        for (DynamicObject taskLog : tasklogs) {
            Long orgId = taskLog.getLong("org");
            Long logCurrencyId = taskLog.getLong("currency");
            Long expectedCurrencyId = orgCurrencyIdMap.get(orgId);
            // A record whose currency differs from the org's expected currency is ignored, even
            // though it passed the broader currency filter.
            if (expectedCurrencyId == null || !expectedCurrencyId.equals(logCurrencyId)) {
                continue;
            }
            // 此处判断当前任务是否已进行采集
            String key = taskLog.getLong("task") + "_" + orgId + "_" + logCurrencyId;
            // Records for a task and org pair that is not among the selected rows are ignored.
            if (!taskOrgCurrencyKeys.contains(key)) {
                continue;
            }
            long logId = taskLog.getLong("tasklog");
            if (logId != 0) {
                validLogIds.add(logId);
            }
        }
        if (validLogIds.isEmpty()) {
            return false;
        }
        // 检查是否存在状态为 C / R / S1 的运行记录
        final QFilter taskFilter = new QFilter("deployid", "in", validLogIds);
        taskFilter.and("state", "in", Arrays.asList("C", "R", "S1"));
        // True when any matching task log has a running-status row in state C, R or S1.
        return QueryServiceHelper.exists("epdm_etl_running_status", new QFilter[]{taskFilter});
    }
    /**
     * Checks whether any selected org and scheme pair already has an execution record in status
     * "2" or "8" for the chosen model, scenario, year, period and currency.
     */
    private boolean repeatVerification(DynamicObjectCollection col) {
        long modelId = (Long) ((DynamicObject) getModel().getValue("model")).get("id");
        long scenarioId = (Long) ((DynamicObject) getModel().getValue("scenario")).get("id");
        long yearId = (Long) ((DynamicObject) getModel().getValue("year")).get("id");
        long periodId = (Long) ((DynamicObject) getModel().getValue("period")).get("id");
        long currencyId = (Long) ((DynamicObject) getModel().getValue("currency")).get("id");
        Set<Pair<Long, Long>> orgSchemePairs = new HashSet<>();
        for (DynamicObject dynamicObject : col) {
            // Pairs are built from raw row values, then compared with the executor's org and
            // scheme ids through equals.
            Pair<Long, Long> orgSchemePair = new Pair(dynamicObject.get("org.id"),dynamicObject.get("schemename.id"));
            orgSchemePairs.add(orgSchemePair);
        }
        QFilter modelQFilter = new QFilter("model","=",modelId);
        QFilter scenarioQFilter = new QFilter("scenario","=",scenarioId);
        QFilter yearQFilter = new QFilter("fy","=",yearId);
        QFilter periodQFilter = new QFilter("period","=",periodId);
        QFilter currencyQFilter = new QFilter("currency","=",currencyId);
        // These are the same two statuses the reset buttons and setIngNumber use.
        Set<String> status = Stream.of("2", "8").collect(Collectors.toSet());
        QFilter collectStatusQFilter = new QFilter("collectstatus","in",status);
        QFilter[] filters = new QFilter[] {modelQFilter, scenarioQFilter,yearQFilter,periodQFilter,currencyQFilter,collectStatusQFilter};
        String selectFields = "id,org.id,scheme.id,collectstatus";
        DynamicObjectCollection executors = QueryServiceHelper.query("bcm_schemeexecuterec", selectFields, filters);
        if (executors != null && executors.size() > 0) {
            for (DynamicObject executor : executors) {
                // Nested loop: executors times pairs, returning on the first hit.
                for (Pair<Long, Long> orgSchemePair : orgSchemePairs) {
                    if (orgSchemePair.p1.equals(executor.getLong("org.id"))
                            && orgSchemePair.p2.equals(executor.getLong("scheme.id"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    /**
     * Runs a base-data import when any selected scheme has synbase set. A global lock lets only
     * one such import run at a time, and false means the lock was not free.
     */
    private boolean sysnBase(DynamicObjectCollection col) {
        // 是否需要同步基础资料
        boolean needSyn = false;
        for (DynamicObject object : col) {
            if (object.get("schemename.synbase")!=null && object.getBoolean("schemename.synbase")) {
                needSyn = true;
                break;
            }
        }
        if (!needSyn) {
            return true;
        }
        // The lock name is the same literal string as the IS_SYNBASE constant, so every page
        // running this method competes for the same lock.
        try (DLock lock = DLock.create("is_synbase")) {
            // 最多等待3秒获取锁
            if (lock.tryLock(3000)) {
                // The import runs while holding the lock, and the lock is released in finally even
                // if the import throws.
                try {
                    new BaseDataImportHelper().importBaseData(this.getModelId());
                } finally {
                    lock.unlock();
                }
                return true;
            } else {
                return false;
            }
        }
    }
    /**
     * True only on the scheme tab, when the focused node is a scheme rather than a catalog and
     * that scheme's source number is EASREP.
     */
    private boolean checkNeedFilterTemplate() {
        //选中的当前节点
        if (!isEntityTab()) {
            Map<String, Object> focusNode = getCurrentTree().getTreeState().getFocusNode();
            // Catalog nodes report isParent true. A null value here would fail when unboxed.
            if ((Boolean) focusNode.get("isParent")) {
                return false;
            }
            String schemeId = getCurrentTree().getTreeState().getFocusNodeId();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(schemeId), "bcm_isscheme");
            // The scheme is loaded from cache by the focused node id, which is a scheme id on this
            // tab.
            return "EASREP".equals(scheme.getDynamicObject("issrc").getString("number"));
        }
        return false;
    }
    /**
     * Opens the template picker for the selected orgs; it returns to closedCallBack with actionId
     * bcm_templateselect.
     */
    private void showTemplateSelectForm(Set<Long> orgIds){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_templateselect");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelid", getModelId());
        // Org ids are sent as JSON and dimension ids as strings.
        formShowParameter.setCustomParam("selectorg", ObjectSerialUtil.toJson(orgIds));
        IDataModel model = getModel();
        formShowParameter.setCustomParam("yearId", ((DynamicObject)model.getValue("year")).getString("id"));
        formShowParameter.setCustomParam("periodId", ((DynamicObject)model.getValue("period")).getString("id"));
        formShowParameter.setCustomParam("scenarioId", ((DynamicObject)model.getValue("scenario")).getString("id"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_templateselect"));
        getView().showForm(formShowParameter);
    }
    /**
     * Opens the sync or async mode picker and passes exactly one warning: the replace warning when
     * any selected scheme uses replace mode, otherwise the merge notice.
     */
    private void showAcquisitionModeForm(){
        boolean isReplaceImport = Boolean.parseBoolean(getPageCache().get("isReplaceImport"));
        String caption1 = ResManager.loadKDString("提示：所选方案集成模式存在替换模式，会清除数据再集成，是否继续？", "ISSchemeDataCollectPlugin2_46", "fi-bcm-formplugin", new Object[0]);
        String caption2 = ResManager.loadKDString("提示：所选方案集成模式为合并模式，是否继续?", "ISSchemeDataCollectPlugin2_45", "fi-bcm-formplugin", new Object[0]);
        // The flag is read back from the page cache, so this works both straight from doCollect
        // and from the template callback.
        if (isReplaceImport) {
            caption2 = null;
        } else {
            caption1 = null;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_acquisitionmode");
        formShowParameter.setCustomParam("msg1", caption1);
        formShowParameter.setCustomParam("msg2", caption2);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_acquisitionmode"));
        getView().showForm(formShowParameter);
    }
    /**
     * Saves the collect flags as strings in the page cache so closedCallBack or confirmCallBack
     * can rebuild them after a modal round trip.
     */
    private void cacheCollectParam(boolean isSync, boolean isEntryIntegrate,Set<String> batchName,boolean isReplaceImport) {
        IPageCache pageCache = getPageCache();
        pageCache.put("isSync", String.valueOf(isSync));
        pageCache.put("isEntryIntegrate", String.valueOf(isEntryIntegrate));
        pageCache.put("isReplaceImport",String.valueOf(isReplaceImport));
        // A null batchName writes nothing, so an older batchName entry could stay;
        // removeCollectParamCache always removes it.
        if(batchName != null){
            pageCache.put("batchName",ObjectSerialUtil.toByteSerialized(batchName));
        }
    }
    /**
     * Clears all four collect keys; it is called once the callback has read them.
     */
    private void removeCollectParamCache(){
        IPageCache pageCache = getPageCache();
        pageCache.remove("isSync");
        pageCache.remove("isEntryIntegrate");
        pageCache.remove("isReplaceImport");
        pageCache.remove("batchName");
    }
    /**
     * Back half of collection for scheme rows. It fills an IntegrateEntity with the dimensions and
     * org-scheme pairs, hands it to IntegrateDispatcher2, then refreshes the grid and writes
     * operation logs. Errors are shown and end the run early.
     */
    private void collect(boolean isSync, boolean isEntryIntegrate,Set<String> batchName,List<Long> selectTemplate,DynamicObjectCollection col) {

        IDataModel dataModel = getModel();
        DynamicObject modelObj = (DynamicObject) dataModel.getValue("model");

        String modelType = HWModelParamUtil.getModelType(modelObj.getLong("id"));
        // LG model type changes how entry integration picks schemes.
        boolean isLG = modelType.equals(HWModelTypeEnum.LG.getNumber());
        boolean hasShowMessage = false;
        try {
            IntegrateEntity intEntity = new IntegrateEntity();
            DynamicObject sceneObj = (DynamicObject) dataModel.getValue("scenario");
            DynamicObject yearObj = (DynamicObject) dataModel.getValue("year");
            DynamicObject periodObj = (DynamicObject) dataModel.getValue("period");
            DynamicObject currencyObj = (DynamicObject) dataModel.getValue("currency");

            intEntity.setModel(modelObj.getLong("id"), modelObj.getString("number"));
            intEntity.setScene(sceneObj.getLong("id"), sceneObj.getString("number"));
            intEntity.setYear(yearObj.getLong("id"), yearObj.getString("number"));
            intEntity.setPeriod(periodObj.getLong("id"), periodObj.getString("number"));
            intEntity.setCurrency(currencyObj.getLong("id"), currencyObj.getString("number"));

            intEntity.putCustomParam("isEntryIntegrate", isEntryIntegrate);
            // Sync runs get the current view and plugin so the dispatched work can reach the page.
            if (isSync){
                intEntity.putCustomParam("currentView", this.getView());
                intEntity.putCustomParam("currentPlugin", this);
            }
                if(batchName != null){
                    intEntity.putCustomParam("batchname",batchName);
                }
                if(selectTemplate != null && !selectTemplate.isEmpty()){
                    intEntity.putCustomParam("selecttemplate",selectTemplate);
                }

            // Rate orgs are collected once per rate currency rather than once per row.
            Set<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdSet(intEntity.getModel().p1);
            Set<String> schemeNums = new HashSet<>(16);
            for(DynamicObject row : col){
                DynamicObject orgDyn = row.getDynamicObject("org");
                DynamicObject scheme = row.getDynamicObject("schemename");
                // Entry integration for LG models only takes schemes with location PR. For other
                // models it takes one org per distinct scheme number, whichever org row comes
                // first.
                if(isEntryIntegrate){
                    // Location is compared ignoring case.
                    if(isLG){
                        if("PR".equalsIgnoreCase(scheme.getString("location"))){
                            intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"),
                                    scheme.getLong("id"), scheme.getString("number"));
                        }
                    }else{
                        // Later rows with an already-seen scheme number add no pair.
                        if (!schemeNums.contains(scheme.getString("number"))){
                            schemeNums.add(scheme.getString("number"));
                            intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"),
                                    scheme.getLong("id"), scheme.getString("number"));
                        }
                    }
                }else{
                    // For a rate org, saveRateSchemeCurrency2IntEntity fills the entity's rate
                    // currency list, and the same org-scheme pair is added once per entry in that
                    // list, for example three rate currencies give three identical pairs.
                    if (rateOrgIdList.contains(orgDyn.getLong("id"))) {
                        // 汇率组织：按方案的汇率币别逐一添加
                        IntegrationUtil.saveRateSchemeCurrency2IntEntity(intEntity, scheme.getLong("id"), orgDyn.getString("number"));
                        // getCurrency4Rate is read after each save call, so the count reflects the
                        // entity's list at that moment.
                        List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
                        for (int i = 0; i < currency4Rate.size(); i++) {
                            intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"),
                                    scheme.getLong("id"), scheme.getString("number"));
                        }
                    } else {
                        intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"),
                                scheme.getLong("id"), scheme.getString("number"));
                    }
                }
            }

            // No pairs happens when an LG entry integration has no PR scheme, so the message names
            // that rule.
            if (intEntity.getOrgSchemePairs().isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("法人财报的分录集成功能仅支持location为PR的集成方案。", "ISSchemeDataCollectPlugin2_20", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // 分发采集任务
            boolean flag = IntegrateDispatcher2.submitTaskDistribute(intEntity, isSync, isEntryIntegrate,
                    ctx -> ISSchemeDataCollectHelper.collectRpt(ctx, this));
            // A false return means the work went to the background, so a success notice is shown
            // and the later entry-integrate notices are skipped.
            if (!flag){
                refreshEntryEntity();
                getView().showSuccessNotification(
                        ResManager.loadKDString("执行时间较长，已进入后台执行中。请查看具体日志以了解执行情况。", "ISSchemeDataCollectPlugin2_21", "fi-bcm-formplugin", new Object[0]));
                hasShowMessage = true;
            }
        } catch (Exception e) {
            // Business exceptions show their own message; other errors are logged and shown as a
            // generic failure. The grid is refreshed either way.
            if (e instanceof KDBizException) {
                getView().showErrorNotification(e.getMessage());
            }else{
                logger.error("datacollect error", e);
                getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系技术人员分析日志。", "ISSchemeDataCollectPlugin2_52", "fi-bcm-formplugin", new Object[0]));
            }
            refreshEntryEntity();
            return;
        }

        // Log data is read after dispatch from the still-selected rows; a failure here only gets
        // logged and skips the operation log.
        Map<Integer, List<Object>> map = null;

        // The grid refresh below comes after this, so the selection that getlogMessageMap reads is
        // the one made before refreshing.
        try {
            map = this.getlogMessageMap();
        } catch (Exception e) {
            logger.error(e);
        }

        refreshEntryEntity();

        // Sync runs show the entry-integrate notice unless a background notice was already shown,
        // then write one operation log per selected row.
        if (isSync) {
            if(!hasShowMessage && isEntryIntegrate) {
                if(isLG){
                    getView().showSuccessNotification(ResManager.loadKDString("采集完成，法人财报的分录集成功能仅支持location为PR的集成方案。", "ISSchemeDataCollectPlugin2_22", "fi-bcm-formplugin", new Object[0]));
                }else{
                    getView().showSuccessNotification(ResManager.loadKDString("当前体系为集团财报，集团财报只需选择任一组织的集成方案即可将所有组织的源日记账数据集成生成分录。", "ISSchemeDataCollectPlugin2_23", "fi-bcm-formplugin", new Object[0]));
                }
            }

            String doName = ResManager.loadKDString("执行采集", "ISSchemeDataCollectPlugin2_25", "fi-bcm-formplugin", new Object[0]);
            String doSuccesss = ResManager.loadKDString("执行采集完成", "ISSchemeDataCollectPlugin2_26", "fi-bcm-formplugin", new Object[0]);
            if (map != null) {
                printLogMessage(doName, map, doSuccesss);
            }
        } else {
            // The async notice counts every execution record in status "2" or "8", across all
            // models.
            QFilter collectStatusQFilter = new QFilter("collectstatus","in",
                    new String[] {"2", "8"});
            DynamicObjectCollection executors = QueryServiceHelper.query("bcm_schemeexecuterec","id",
                    new QFilter[]{collectStatusQFilter});

            getView().showSuccessNotification(String.format(ResManager.loadKDString("异步采集中，请刷新日志查看采集进度，系统当前还有%s个任务待执行。", "ISSchemeDataCollectPlugin2_55", "fi-bcm-formplugin", new Object[0]),executors.size()));
            String doName = ResManager.loadKDString("执行采集", "ISSchemeDataCollectPlugin2_25", "fi-bcm-formplugin", new Object[0]);
            String doSuccesss = ResManager.loadKDString("执行采集完成", "ISSchemeDataCollectPlugin2_26", "fi-bcm-formplugin", new Object[0]);
            if(map != null){
                printLogMessage(doName,map,doSuccesss);
            }
        }
    }
    // 打印操作日志
    private void printLogMessage(String doName, Map<Integer, List<Object>> map, String doSuccesss) {
        // Writes one operation log per map entry, built from the four values of that entry joined
        // by spaces and followed by the success text.
        Iterator<Map.Entry<Integer, List<Object>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            List<Object> value = iterator.next().getValue();
            String orgName = (String) value.get(0);
            String number = (String) value.get(1);
            String schemeNumber = (String) value.get(2);
            String schemeName = (String) value.get(3);

            OperationLogUtil.writeOperationLog(this.getView(), doName,
                    orgName + " " + number + " " + schemeNumber + " " + schemeName + "," + doSuccesss, this.getModelId());
        }
    }

    /**
     * Maps each selected row's 0-based position among the selected rows to org number, org name,
     * scheme number and scheme name, in that order.
     */
    private Map<Integer, List<Object>> getlogMessageMap() {
        int[] selectRows = this.getSelectedEntry();// 调用方法获取选中分录行
        Map<Integer, List<Object>> map = new HashMap<>(16);
        List<Object> list = null;
        // Keys 0, 1, 2 follow the order of the selected indexes, not the grid row numbers.
        Integer i = 0;// 声明循环变量
        for (int selectRow : selectRows) {
            list = new ArrayList<>(10);// 定义日志信息List，存放到map当中
            DynamicObject entryentityData = this.getModel().getEntryRowEntity("entryentity", selectRow);// 获取选中行
            list.add(entryentityData.getString("org.number"));// 组织的编码
            list.add(entryentityData.getString("org.name"));// 组织的名称
            list.add(entryentityData.getString("schemename.number"));// 方案的编码
            list.add(entryentityData.getString("schemename.name"));//方案的名称
            map.put(i, list);// 将参数传递给map
            i++;// 循环变量自增
        }
        return map;// 返回map集合
    }

    /**
     * Opens the collect-log list. A null exeId reuses the tab for this main view when one is open;
     * a given exeId always opens a new tab whose page id carries the current time.
     */
    private void actionCollectLog(Long exeId) {
        DynamicObject sceneObj = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearObj = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodObj = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currencyObj = (DynamicObject) this.getModel().getValue("currency");

        IFormView mainPageView = this.getView().getMainView();
        if (mainPageView == null) mainPageView = this.getView();
        String pageId = "schemecollectlog" + mainPageView.getPageId();
        IFormView childView = mainPageView.getView(pageId);
        // The page id is changed after the existing-tab lookup, so with an exeId the lookup result
        // is not used.
        if (exeId != null) pageId = "schemecollectlog" + System.currentTimeMillis();
        // With an exeId the else branch always runs, so each hyperlink opens its own log tab.
        if (childView != null && exeId == null) {
            childView.activate();
            this.getView().sendFormAction(childView);
        } else {
            ListShowParameter parameter = new ListShowParameter();
            Map<String, Object> fmap = new HashMap<>();
            this.dealWhileFilterData(fmap);
            parameter.getCustomParams().putAll(fmap);
            parameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
            parameter.setCustomParam(DimTypesEnum.YEAR.getNumber(), yearObj == null ? null : yearObj.getLong("id"));
            parameter.setCustomParam(DimTypesEnum.PERIOD.getNumber(), periodObj == null ? null : periodObj.getLong("id"));
            parameter.setCustomParam(DimTypesEnum.SCENARIO.getNumber(), sceneObj == null ? null : sceneObj.getLong("id"));
            parameter.setCustomParam(DimTypesEnum.CURRENCY.getNumber(), currencyObj == null ? null : currencyObj.getLong("id"));
            DynamicObjectCollection dyncol = this.getModel().getEntryEntity("entryentity");
            int[] selectedRows = this.getSelectedEntry();
            if (selectedRows != null && selectedRows.length > 0) {
                // Only the first selected row's scheme is passed as the scheme filter.
                DynamicObject schemeObj = dyncol.get(selectedRows[0]).getDynamicObject("schemename");
                parameter.setCustomParam("scheme", schemeObj == null ? null : schemeObj.getLong("id"));
            }
            parameter.setBillFormId("bcm_isschemecollectlog");
            parameter.setPageId(pageId);
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCustomParam("exeId", exeId);
            IFormView appPageView = this.getView().getParentView();
            if (appPageView == null) appPageView = this.getView();
            XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), appPageView, parameter);
            appPageView.showForm(parameter);
            this.getView().sendFormAction(appPageView);
        }
    }

    private void actionRefresh() {
        refreshLeftTree(this.getModelId());
        refreshEntryEntity();
    }

    /**
     * Puts the scheme numbers of the selected rows under temNumbers; duplicates collapse in the
     * set.
     */
    private void dealWhileFilterData(Map<String, Object> fmap) {
        EntryGrid teg = (EntryGrid) getControl("entryentity");
        int[] sRows = teg.getSelectRows();
        Set<String> temNumbers = new HashSet<>(16);
        for (int i : sRows) {
            temNumbers.add(this.getModel().getEntryRowEntity("entryentity", i).getString("schemename.number"));
        }
        fmap.put("temNumbers", temNumbers);
    }

    /**
     * Reads the selected row indexes straight from the grid control.
     */
    private int[] getSelectedEntry() {
        EntryGrid teg = (EntryGrid) getControl("entryentity");
        return teg.getSelectRows();
    }

    /**
     * Every list query is limited by getFilter.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        e.getQFilters().add(getFilter());
    }

    /**
     * Builds the model condition for list and assignment queries.
     */
    private QFilter getFilter() {
        QFilter qf = null;
        if (this.getModel().getValue("model") == null) {
            // Used when no model is selected, in place of a model condition.
            qf = new QFilter("2", "=", 1);
        } else {
            Long modelid = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            qf = new QFilter("model", "=", modelid);
        }
        return qf;
    }

    /**
     * Builds the execution-record condition for the chosen model, year, period, currency and
     * scenario; without all four member fields it falls back to the same literal condition as
     * getFilter.
     */
    private QFilter getMembFilter() {
        QFilter qf = null;
        if (this.getModel().getValue("scenario") != null &&
                this.getModel().getValue("year") != null &&
                this.getModel().getValue("period") != null &&
                this.getModel().getValue("currency") != null) {
            Long scenarioid = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            qf = new QFilter("model", "=", scenarioid);
            Long fyid = ((DynamicObject) this.getModel().getValue("year")).getLong("id");
            qf.and(new QFilter("fy", "=", fyid));
            Long periodid = ((DynamicObject) this.getModel().getValue("period")).getLong("id");
            qf.and(new QFilter("period", "=", periodid));
            Long currencyid = ((DynamicObject) this.getModel().getValue("currency")).getLong("id");
            qf.and(new QFilter("currency", "=", currencyid));
            Long scenarioId = ((DynamicObject) this.getModel().getValue("scenario")).getLong("id");
            qf.and(new QFilter("scenario", "=", scenarioId));
        } else {
            qf = new QFilter("2", "=", 1);
        }
        return qf;
    }

    /**
     * Rebuilds the grid from scratch. It first marks stuck records as failed, then clears the
     * rows, builds a scheme-by-org table for the focused node, filters it by scenario, date and
     * currency mappings, writes the rows, and finally adds ETL task rows on the organization tab.
     */
    protected void refreshEntryEntity() {
        if (this.getModel().getValue("currency") != null) {
            // Records still running after two hours, 2 × 3600 × 1000 = 7,200,000 ms, are set to
            // failed.
            long runningTime = 3600 * 2 * 1000L;
            String runningStatus = Integer.toString(CollectStatusEnum.RUNNING.getValue());
            String errorInfo = ResManager.loadKDString("集成服务已关闭或停止，任务执行失败。", "ISSchemeDataCollectPlugin2_49", "fi-bcm-formplugin", new Object[0]);
            checkAndResetRecStatus(runningTime, runningStatus, errorInfo);
            // Queued records get thirty hours, 30 × 3600 × 1000 = 108,000,000 ms, before the same
            // reset.
            long lineupTime = 3600 * 30 * 1000L;
            String collectStatus = Integer.toString(CollectStatusEnum.LINEUP.getValue());
            checkAndResetRecStatus(lineupTime, collectStatus, errorInfo);
        }
        // Rows are cleared before the checks, so an incomplete selection or a root focus leaves an
        // empty grid.
        this.getModel().deleteEntryData("entryentity");
        // Both a model and all four member fields are needed before rows are built.
        if (validateConditionNoTip() && valicateMembConditionNoTip()) {
            TreeView tree = this.getCurrentTree();
            String focusNodeId = tree.getTreeState().getFocusNodeId();
            String rootNodeId = this.getPageCache().get("rootNodeid");
            // Focus "0" is the placeholder root from getOrgTree; an empty focus means nothing is
            // selected.
            if ("0".equals(focusNodeId) || StringUtils.isEmpty(focusNodeId)) {
                return;
            }
            // Clicking the cached root also shows no rows, since a root would match every scheme.
            if (focusNodeId.equals(rootNodeId)) {
                return;
            } else {
                Table<Long, Long, DynamicObject> schemeOrgIdMaps = null;
                Long focusid = LongUtil.toLong(focusNodeId);
                if (this.isEntityTab()) {
                    schemeOrgIdMaps = geneOrgEntity(focusid);
                } else {
                    schemeOrgIdMaps = geneSchemeEntity(focusid);
                }

                // Scenario filtering only runs when a scenario is set, which the check above
                // already requires.
                if (this.getModel().getValue("scenario") != null)
                {   //增加对方案适用场景的过滤
                    List<Long> schemeIds = new ArrayList<>(schemeOrgIdMaps.rowKeySet());
                    String scenarioNum = ((DynamicObject) this.getModel().getValue("scenario")).getString("number");
                    // With year and period set, schemes are filtered by scenario and date, then by
                    // year and period member mappings, then by currency; the resulting list
                    // replaces schemeIds.
                    if (this.getModel().getValue("year") != null && this.getModel().getValue("period") != null) {
                        String yearNum = ((DynamicObject) this.getModel().getValue("year")).getString("number");
                        String periodNum = ((DynamicObject) this.getModel().getValue("period")).getString("number");
                        //先根据场景+年、期间进行一次过滤
                        IntegrationUtil.filterSchemeByScenarioAndDate(this.getModelId(), scenarioNum, periodNum, yearNum, schemeIds);
                        //再按年、期间维度的成员映射过滤
                        Long yearDimId = ((DynamicObject) this.getModel().getValue("year")).getDynamicObject("dimension").getLong("id");
                        Long periodDimId = ((DynamicObject) this.getModel().getValue("period")).getDynamicObject("dimension").getLong("id");
                        // filterSingleMapMems returns a pair of maps keyed by member number.
                        // Schemes listed in any p1 entry for the year or "*" are kept, then those
                        // in p2 under the exact year are removed.
                        Pair<Map<String, List<Long>>, Map<String, List<Long>>> yearMemberPair = IntegrationUtil.filterSingleMapMems(yearDimId, schemeIds, new ArrayList<String>() {
                            {
                                add(yearNum);
                                add("*");
                            }
                        });
                        // Example: p1 maps "2024" to [1,2] and "*" to [3], and p2 maps "2024" to
                        // [2]; the set ends as {1,3}.
                        Set<Long> set = new HashSet<>();
                        yearMemberPair.p1.values().forEach(set::addAll);
                        if (yearMemberPair.p2.get(yearNum) != null) {
                            set.removeAll(yearMemberPair.p2.get(yearNum));
                        }
                        // The period mapping step only looks at schemes that survived the year
                        // step.
                        Pair<Map<String, List<Long>>, Map<String, List<Long>>> periodMemberPair = IntegrationUtil.filterSingleMapMems(periodDimId, set, new ArrayList<String>() {
                            {
                                add(periodNum);
                                add("*");
                            }
                        });

                        // Same rule as the year step: union of p1, minus p2 for the exact period
                        // number.
                        Set<Long> set1 = new HashSet<>();
                        periodMemberPair.p1.values().forEach(set1::addAll);
                        if (periodMemberPair.p2.get(periodNum) != null) {
                            set1.removeAll(periodMemberPair.p2.get(periodNum));
                        }
                        //另外这里需要根据年、期间的过滤，加上匹配当前币种的过滤
                        schemeIds = getSchemeIdsByCur(set1);
                    }
                    else
                    {
                        //只根据场景进行过滤
                        Set<Long> scenarioSchemeIds = IntegrationUtil.filterSchemeByScenario(this.getModelId(), scenarioNum, schemeIds);
                        // Without year or period, enabled schemes with status "1" among the
                        // scenario matches replace the list, ordered by number and then newest
                        // version.
                        QFBuilder qFBuilder = new QFBuilder();
                        qFBuilder.add("id", "in", scenarioSchemeIds);
                        qFBuilder.add("status", "=", "1");
                        DynamicObjectCollection dynamics = QueryServiceHelper.query("bcm_isscheme", "id, number, effectivedate, expiringdate, versionnumber", qFBuilder.toArray(),"number asc, versionnumber desc");
                        //过滤出来的数据重新保存
                        schemeIds.clear();
                        for (DynamicObject dynamic : dynamics) {
                            schemeIds.add(dynamic.getLong("id"));
                        }
                    }

                    //根据方案IDS过滤方案-组织映射
                    Set<Long> sidSet = this.filterByScenario(schemeIds, scenarioNum);
                    // Cells are gathered first and removed afterwards, because removing from the
                    // table while walking cellSet is not allowed.
                    List<String> needRemove = Lists.newArrayList();
                    for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
                        if (!sidSet.contains(cell.getRowKey())) {
                            needRemove.add(Long.toString(cell.getRowKey()) + "_" + Long.toString(cell.getColumnKey()));
                        }
                    }
                    // Each key is split back into scheme id and org id.
                    for(String s : needRemove) {
                        String[] idArray = s.split("_");
                        schemeOrgIdMaps.remove(Long.parseLong(idArray[0]), Long.parseLong(idArray[1]));
                    }
                }

                // count is the row index each cell writes to in the small-table branch.
                int count = 0;
                if (schemeOrgIdMaps.isEmpty()) {
                    if (this.isEntityTab()) {
                        this.appendEtlTaskRowsForOrgView();
                    }
                    return;
                }
                //本地缓存树
                String bytes = this.getPageCache().get("treeCacheMap");
                // The org display names come from the map cached in getOrgTree; a number missing
                // from it leaves orgname empty.
                Map<String, String> treeCacheMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(bytes);

                // Up to 100 cells are written through model setValue row by row; larger tables are
                // built straight on the data entity and pushed with one updateView.
                if (schemeOrgIdMaps.size() <= 100) {
                    if (!schemeOrgIdMaps.isEmpty()) {
                        this.getModel().batchCreateNewEntryRow("entryentity", schemeOrgIdMaps.size());
                    }
                    DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "id, number, name, versionnumber",
                            new QFilter("id", "in", schemeOrgIdMaps.rowKeySet()).toArray());
                    // Scheme number, name and version are fetched in one query and looked up per
                    // cell by id.
                    Map<Long, DynamicObject> schemeIdMap = schemes.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

                    for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
                        this.getModel().setValue("schemename", cell.getRowKey(), count);
                        this.getModel().setValue("org", cell.getColumnKey(), count);
                        this.getModel().setValue("number", schemeIdMap.get(cell.getRowKey()).getString("number"), count);
                        this.getModel().setValue("name", schemeIdMap.get(cell.getRowKey()).getString("name"), count);
                        // Org number comes from the member cache and is used as the key into the
                        // name map.
                        String number = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", cell.getColumnKey()).getNumber();
                        this.getModel().setValue("orgname", treeCacheMap.get(number), count);
                        this.getModel().setValue("versionnum", String.format("V%.1f", schemeIdMap.get(cell.getRowKey()).getBigDecimal("versionnumber").floatValue()), count);

                        DynamicObject excutor = cell.getValue();
                        // A cell holds either the scheme row put by the assignment step or an
                        // execution record put over it later; only the latter has this entity name
                        // and carries status fields.
                        if (excutor != null && excutor.getDataEntityType().getName().equals("bcm_isschemeexecuterec")) {
                            this.getModel().setValue("collectstatus", excutor.get("collectstatus"), count);
                            this.getModel().setValue("checkstatus", excutor.get("checkstatus"), count);
                            this.getModel().setValue("modifier", excutor.get("modifier"), count);
                            this.getModel().setValue("step", excutor.get("step"), count);
                            this.getModel().setValue("batch", excutor.get("batch"), count);
                            final Date startDate = excutor.getDate("modifydate");
                            final Date endDate = excutor.getDate("endtime");
                            this.getModel().setValue("optimestr", excutor.getDate("optime"), count);
                            this.getModel().setValue("exeip", excutor.getString("exeip"), count);
                            this.getModel().setValue("exeid", excutor.getLong("id"), count);
                            this.getModel().setValue("modifydate", startDate, count);
                            this.getModel().setValue("enddate", endDate, count);
                            // Duration is shown only when both times exist, formatted by
                            // calculate.
                            if (startDate != null && endDate != null) {
                                final Long spend = endDate.getTime() - startDate.getTime();
                                StringBuffer sb = this.calculate(spend);
                                this.getModel().setValue("spend", sb.toString(), count);
                            }
                        } else {
                            //无执行记录时权限校验成功才可以执行
                            if (this.valicateMembConditionNoTip()) {
                                // Rows with no execution record start as ready with collect status
                                // 1. The check above always passes here, since the grid is only
                                // built when all four member fields are set.
                                this.getModel().setValue("checkstatus", CheckStatusEnum.READY.getValue(), count);
                                this.getModel().setValue("collectstatus", 1, count);
                            }
                        }
                        count++;
                    }
                } else {
                    // Large tables build rows on the data entity itself, creating lightweight
                    // scheme and org objects instead of calling setValue per field.
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");

                    DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "id, number, name, versionnumber",
                            new QFilter("id", "in", schemeOrgIdMaps.rowKeySet()).toArray());
                    DynamicObjectCollection orgs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, name",
                            new QFilter("id", "in", schemeOrgIdMaps.columnKeySet()).toArray());
                    Map<Long, DynamicObject> schemeIdMap = schemes.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                    Map<Long, DynamicObject> orgIdMap = orgs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
                    // This second toMap builds a map that is discarded.
                    orgs.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

                    for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
                        DynamicObject addNew = dynamicObjectCollection.addNew();
                        // The scheme and org objects carry only id, number and name, plus version
                        // for the scheme, for display in the row.
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("bcm_isscheme");
                        DynamicObject schemeName = new DynamicObject(dataEntityType);
                        schemeName.set("id", schemeIdMap.get(cell.getRowKey()).getLong("id"));
                        schemeName.set("number", schemeIdMap.get(cell.getRowKey()).getString("number"));
                        schemeName.set("name", schemeIdMap.get(cell.getRowKey()).getString("name"));
                        schemeName.set("versionnumber", schemeIdMap.get(cell.getRowKey()).getString("versionnumber"));
                        addNew.set("schemename", schemeName);
                        addNew.set("number", schemeIdMap.get(cell.getRowKey()).getString("number"));
                        addNew.set("name", schemeIdMap.get(cell.getRowKey()).getString("name"));

                        String number = MemberReader.findMemberById(this.getModelId(), "bcm_entitymembertree", cell.getColumnKey()).getNumber();
                        addNew.set("orgname", treeCacheMap.get(number));
                        DynamicObject orgName = new DynamicObject(MetadataServiceHelper.getDataEntityType("bcm_entitymembertree"));
                        orgName.set("id", orgIdMap.get(cell.getColumnKey()).getLong("id"));
                        orgName.set("number", orgIdMap.get(cell.getColumnKey()).getString("number"));
                        orgName.set("name", orgIdMap.get(cell.getColumnKey()).getString("name"));
                        addNew.set("org", orgName);
                        addNew.set("versionnum", String.format("V%.1f", schemeIdMap.get(cell.getRowKey()).getBigDecimal("versionnumber").floatValue()));
                        DynamicObject excutor = cell.getValue();

                        if (excutor != null && excutor.getDataEntityType().getName().equals("bcm_isschemeexecuterec")) {
                            addNew.set("checkstatus", excutor.get("checkstatus"));
                            addNew.set("collectstatus", excutor.get("collectstatus"));
                            addNew.set("modifier", excutor.get("modifier"));
                            final Date startDate = excutor.getDate("modifydate");
                            final Date endDate = excutor.getDate("endtime");
                            addNew.set("optimestr", excutor.getDate("optime"));
                            addNew.set("exeip", excutor.getString("exeip"));
                            addNew.set("exeid", excutor.getLong("id"));
                            addNew.set("modifydate", startDate);
                            addNew.set("enddate", endDate);
                            addNew.set("step", excutor.get("step"));
                            addNew.set("batch", excutor.get("batch"));
                            if (startDate != null && endDate != null) {
                                final Long spend = endDate.getTime() - startDate.getTime();
                                StringBuffer sb = this.calculate(spend);
                                addNew.set("spend", sb.toString());
                            }
                        } else {
                            //无执行记录时权限校验成功才可以执行
                            if (this.valicateMembConditionNoTip()) {
                                addNew.set("checkstatus", CheckStatusEnum.READY.getValue());
                                addNew.set("collectstatus", 1);
                            }
                        }
                    }
                    // A single view update pushes all rows added straight to the data entity.
                    this.getView().updateView("entryentity");
                }
                // On the organization tab the org columns are shown, and ETL task rows are added
                // after the scheme rows.
                if (this.isEntityTab()) {
                    this.getView().setVisible(true, "orgnumber", "org");
                    this.appendEtlTaskRowsForOrgView();
                }
            }
        }
    }

    /**
     * Keeps schemes that may run for the chosen currency. EC passes every scheme; any other
     * currency must pass the currency member mapping and the scheme must not be multi-currency.
     */
    private List<Long> getSchemeIdsByCur(Set<Long> schemeIdSet){
        String curNum = ((DynamicObject)getModel().getValue("currency")).getString("number");
        // 当本位币时，数据全部可以
        if("EC".equals(curNum)){
            // The result is a new list built from the set, so order is not kept.
            return  new ArrayList<>(schemeIdSet);
        }

        // 查询币种维度的方案映射，过滤出可以采集的方式
        Long curDimId = ((DynamicObject)getModel().getValue("currency")).getDynamicObject("dimension").getLong("id");
        Pair<Map<String, List<Long>>, Map<String, List<Long>>> curMemberPair = IntegrationUtil
            .filterSingleMapMems(curDimId, schemeIdSet, new ArrayList<String>() {
                {
                    add(curNum);
                    add("*");
                }
            });
        // Same union-minus-exclusion rule as the year and period steps: p1 for the currency number
        // or "*", minus p2 for the exact number.
        Set<Long> allowedIds = new HashSet<>();
        ((Map) curMemberPair.p1).values().forEach(ids -> allowedIds.addAll((Collection<Long>) ids));
        // 移除 p2 中当前币种对应的方案
        if (((Map) curMemberPair.p2).get(curNum) != null) {
            allowedIds.removeAll((Collection) ((Map) curMemberPair.p2).get(curNum));
        }

        // 只保留非多币种的方案
        Set<Long> resultIds = new HashSet<>();
        // An empty allowed set skips the query and returns an empty list.
        if(allowedIds.size()>0){
            QFilter idQf = new QFilter("id", "in", allowedIds);
            QFilter multicurrencyQf = new QFilter("multicurrency", "=", Boolean.FALSE);
            DynamicObjectCollection ids = QueryServiceHelper.query("bcm_isscheme", "id", new QFilter[] {idQf, multicurrencyQf});
            for (DynamicObject obj : ids) {
                resultIds.add(obj.getLong("id"));
            }
        }

        return new ArrayList<>(resultIds);
    }

    /**
     * 检查指定采集状态的记录，若修改时间距今超过设定的最大采集时长，则将其置为采集失败，同时写入执行日志
     *
     * @param overTime 设定的最大采集时长(毫秒)
     */
    private void checkAndResetRecStatus(long overTime, String collectStatus, String errorInfo) {
        QFilter modelFilter = new QFilter("model", "=", this.getModelId());
        QFilter statusFilter = new QFilter("collectstatus", "=", collectStatus);
        // 查询出该模型下指定采集状态的所有记录
        DynamicObject[] dynObjs = BusinessDataServiceHelper.load("bcm_isschemeexecuterec",
            "id, org, scheme, model, fy, period, collectstatus, modifydate, modifier, endtime,scenario",
            new QFilter[] {modelFilter, statusFilter});
        // Records lacking a modify date are never reset.
        List<DynamicObject> needResetRecs = new ArrayList<>();// 需要重置状态的记录
        for (DynamicObject dynObj : dynObjs) {
            if (dynObj.getDate("modifydate") != null) {
                long startTime = dynObj.getDate("modifydate").getTime();
                long spend = new Date().getTime() - startTime;
                // Example: a running record last changed three hours ago exceeds the two-hour
                // limit and is reset.
                if (overTime <= spend) {
                    needResetRecs.add(dynObj);
                }
            }
        }
        // 将采集状态置为失败
        for (DynamicObject dynObj : needResetRecs) {
            dynObj.set("collectstatus", CollectStatusEnum.FAIL.getValue());
            // 将结束时间一并修改掉
            dynObj.set("modifydate", dynObj.getDate("modifydate") == null ? new Date() : dynObj.getDate("modifydate"));
            // The end time is set to the last modify date, so the shown duration ends where the
            // record stopped changing.
            dynObj.set("endtime", dynObj.getDate("modifydate"));
        }
        OperateOption op = OperateOption.create();
        // Keeps the modify date as it was; otherwise saving would stamp the current time on it.
        op.setVariableValue("updateModifyDate", "false");// 在保存数据的时候不会更新其变更日期
        SaveServiceHelper.save(needResetRecs.toArray(new DynamicObject[0]), op);
        // 写入对应错误日志
        writeExecuteLogs(needResetRecs.toArray(new DynamicObject[0]), errorInfo);
    }

    /**
     * 把采集失败的执行记录写入执行日志
     *
     * @param recDyns  需要保存的执行记录
     * @param errorMsg 错误信息
     */
    private void writeExecuteLogs(DynamicObject[] recDyns, String errorMsg) {
        List<DynamicObject> logs = new ArrayList<>(10);
        for (DynamicObject recDyn : recDyns) {
            DynamicObject dyObj = BusinessDataServiceHelper.newDynamicObject("bcm_isschemecollectlog");
            dyObj.set("id", GlobalIdUtil.genGlobalLongId());
            dyObj.set("model", recDyn.getDynamicObject("model").getLong("id"));
            dyObj.set("fy", recDyn.getDynamicObject("fy").getLong("id"));
            dyObj.set("period", recDyn.getDynamicObject("period").getLong("id"));
            dyObj.set("scenario", recDyn.getDynamicObject("scenario").getLong("id"));
            dyObj.set("currency", ((DynamicObject) getModel().getValue("currency")).getLong("id"));
            // The org and scheme are read from their raw id columns, with the basedata getter as a
            // fallback when the raw column is 0.
            dyObj.set("org", recDyn.getLong("org_id") == 0L ? recDyn.getLong("org") : recDyn.getLong("org_id"));
            dyObj.set("scheme", recDyn.getLong("scheme_id") == 0L ? recDyn.getLong("scheme") : recDyn.getLong("scheme_id"));
            // Text fields get a single space, not an empty string.
            dyObj.set("dimmembers", " ");
            dyObj.set("datafrom", " ");
            dyObj.set("error", errorMsg);
            dyObj.set("result", " ");
            dyObj.set("collector", RequestContext.get().getUserId());
            dyObj.set("collectorstate", CollectStatusEnum.FAIL.getValue());
            dyObj.set("collecttime", TimeServiceHelper.now());
            dyObj.set("executerec", recDyn.getLong("id"));
            dyObj.set("step", "A");
            logs.add(dyObj);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }

    /**
     * 过滤场景
     * @param schemeIds 方案Id
     * @param scenarioNum 场景编码
     * @return 返回方案
     */
    private Set<Long> filterByScenario(List<Long> schemeIds, String scenarioNum){
        Set<Long> result = new HashSet<>();
        // 查询场景维度的方案映射，过滤出可以采集的方案
        Long dimId = MemberReader.getDimensionIdByNum(this.getModelId(), DimTypesEnum.SCENARIO.getNumber());
        // getDimAndSetPair returns the scenario dimension map ids for the schemes and a map that
        // addPubMapping uses for public mappings.
        Pair<Set<Long>, Map<Long, Long>> dimAndSetPair = IntegrationUtil
            .getDimAndSetPair(schemeIds, dimId);
        // A scheme qualifies when one of three sources ties it to the scenario or "*": its own
        // single-member mappings, public mappings, or a dimension map whose default target member
        // equals the scenario.
        QFBuilder qfb = new QFBuilder();
        qfb.add("schemeid", "in", schemeIds);
        qfb.add("dimmapid", "in", dimAndSetPair.p1);
        List<String> scenarioNumList = new ArrayList<>();
        scenarioNumList.add(scenarioNum);
        scenarioNumList.add("*");
        qfb.add("targmembnumber", "in", scenarioNumList);
        // Only mappings whose target member is the scenario or "*" are read.
        DynamicObjectCollection singMaps = QueryServiceHelper.query("bcm_issinglemap",
            "schemeid,dimmapid, srcmembnumber,targmembnumber", qfb.toArray());
        List<DynamicObject> loadAll = new ArrayList<>(16);
        loadAll.addAll(singMaps);
        // 加入公共维度的方案映射
        IntegrationUtil.addPubMapping(loadAll, (Map) dimAndSetPair.p2, scenarioNumList,DimTypesEnum.SCENARIO.getNumber());
        // Every scheme id left in the combined list counts as allowed.
        loadAll.forEach(item -> result.add(item.getLong("schemeid")));

        // 按维度映射的目标默认值过滤
        qfb.clear();
        // The builder is cleared and reused for the default-value query.
        qfb.add("scheme", "in", schemeIds);
        qfb.add("isdimmaptargentry.isdimmaptargdefval.targetmemnum", "=", scenarioNum);
        DynamicObjectCollection dimMaps = QueryServiceHelper.query("bcm_isdimmap","id,scheme", qfb.toArray());
        dimMaps.forEach(item -> result.add(item.getLong("scheme")));
        return result;
    }

    /**
     * @param spend 采集花费的时长，毫秒数
     * @return 字符串形式的花费时长，格式为 x小时x分钟xx秒xx毫秒，并做了相应的 如3分钟0秒不返回0秒，而是 3分钟 的格式化
     */
    public StringBuffer calculate(Long spend) {
        // Splits milliseconds into hours, minutes, seconds and milliseconds and prints only
        // non-zero parts. For example 3,723,045 ms gives "1 小时 2 分钟 3 秒 45 毫秒", and 180,000 ms
        // gives just "3 分钟 ".
        long mi = spend % 1000;
        long se = spend / 1000 % 60;
        long min = spend / 1000 / 60 % 60;
        long hour = spend / 1000 / 60 / 60;
        StringBuffer sb = new StringBuffer();
        if (hour > 0) {
            sb.append(hour).append(ResManager.loadKDString(" 小时 ", "ISSchemeDataCollectPlugin2_30", "fi-bcm-formplugin", new Object[0]));
        }
        if (min > 0) {
            sb.append(min).append(ResManager.loadKDString(" 分钟 ", "ISSchemeDataCollectPlugin2_31", "fi-bcm-formplugin", new Object[0]));
        }
        if (se > 0) {
            sb.append(se).append(ResManager.loadKDString(" 秒 ", "ISSchemeDataCollectPlugin2_32", "fi-bcm-formplugin", new Object[0]));
        }
        if (mi > 0) {
            sb.append(mi).append(ResManager.loadKDString(" 毫秒 ", "ISSchemeDataCollectPlugin2_33", "fi-bcm-formplugin", new Object[0]));
        }
        // A zero duration prints the zero-seconds text instead of an empty string.
        if (StringUtils.isEmpty(sb.toString())) {
            sb.append(ResManager.loadKDString("0 秒", "ISSchemeDataCollectPlugin2_34", "fi-bcm-formplugin", new Object[0]));
        }
        return sb;
    }

    /**
     * Builds the scheme-by-org table for a focused org. Schemes assigned to the org, or to its
     * descendants when allsub is checked, are matched through each assignment's member range and
     * the org mapping rules; then their latest execution records replace the scheme values.
     */
    @SuppressWarnings("unchecked")
    private Table<Long, Long, DynamicObject> geneOrgEntity(Long focusNodeId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(getFilter());
        qfBuilder.add(QFilter.of("scheme.enable = ?", true));
        qfBuilder.add(QFilter.of("scheme.templatecatalog.type = ?", "1"));
        qfBuilder.add(new QFilter("scheme.id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(this.getModelId())));
        // Only assignments of enabled schemes under a type "1" catalog, with target number NG,
        // that the user is permitted to see are read.
        qfBuilder.add(QFilter.of("scheme.istarg.number = ?", "NG"));
        // Rows are ordered by scheme and applytype descending, so within one scheme "1" rows are
        // handled before "0" rows, and exclusions then remove what assignments added.
        String selectProperties = "scheme,entity.id,entity.number,property,propertyvalue,propertyvalue.id,propertyvalue.number,range,applytype";
        DynamicObjectCollection schemeAssignEntitys = QueryServiceHelper.query("bcm_isschemeassignentity", selectProperties,
            qfBuilder.toArray(), "scheme,applytype desc");
        // Rows are scheme ids, columns org ids, and cells the scheme row or later its execution
        // record.
        Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();

        DynamicObject orgTemp = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,isleaf,dimension",
            new QFilter[] {new QFilter("id", "=", focusNodeId)});

        // With allsub unchecked, or a leaf org, only the focused org is in range.
        boolean allSub = (Boolean) this.getModel().getValue("allsub");
        Map<String, Long> orgRangeId = new HashMap<>(16);
        // 内置维度存在共享
        Set<String> shareOrgs = new HashSet<>(16);
        // The subtree is read from a fresh org tree build, and every node under the focus, at any
        // depth up to 999, goes into the range.
        if (!orgTemp.getBoolean("isleaf") && allSub) {
            // 包含所有下级时，收集选中节点下的所有组织
            AbstractTreeNode<Object> root = getOrgTree(this.getModelId(), this.getPageCache().get("showorgtype"));
            ITreeNode<Object> treeNode = root.getTreeNode(Long.toString(focusNodeId), 999);
            handleALLNodes(treeNode, orgRangeId, shareOrgs);
        }

        // The focused org is always in range, with its own id.
        orgRangeId.put(orgTemp.getString("number"), orgTemp.getLong("id"));
        // 选中根节点直接加入在共享集合中,这样能正确处理存在共用情况
        if (orgRangeId.size() == 1) {
            shareOrgs.add(orgTemp.getString("number"));
        }

        // Shared org numbers are pointed at the id of their stored member, so assignments and
        // execution records use one id per number.
        reSetShareOrgs(orgRangeId, shareOrgs);

        // "*" is added so schemes mapped to every org are found in the mapping step.
        List<String> orgNums = new ArrayList<>(orgRangeId.keySet());
        orgNums.add("*");//加入*
        List<Long> schemes = new ArrayList<>(schemeAssignEntitys.size());
        schemeAssignEntitys.forEach(s -> schemes.add(s.getLong("scheme")));
        // 按组织维度的方案映射过滤方案
        Pair<Map<String, List<Long>>, Map<String, List<Long>>> orgMember2Pair = IntegrationUtil
                .filterSingleMapMems(orgTemp.getLong("dimension"), schemes, orgNums);
        // Each assignment expands its range through MembRangeItem and changes only cells whose org
        // number is in range and allowed by the mapping rules.
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            Long mId = 0L;
            String mnumber = null;
            boolean isCustom = false;

            Long entity = schemeAssign.getLong("entity.id");
            // Entity id 0 marks a custom assignment made through a property value. A custom row
            // with no property value is skipped.
            if (entity == 0) {// 说明是自定义
                isCustom = true;
                Long propertyvalue = schemeAssign.getLong("propertyvalue.id");
                // A custom assignment without a property value has nothing to match against.
                if (propertyvalue == 0) {
                    continue;
                }
                mId = propertyvalue;
                mnumber = schemeAssign.getString("propertyvalue.number");
            } else {
                mId = entity;
                mnumber = schemeAssign.getString("entity.number");
            }
            // The range value from the row chooses how far from the member the match reaches.
            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                    RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, this.getModelId());
            String applytype = schemeAssign.getString("applytype");
            Long schemeid = schemeAssign.getLong("scheme");
            // The scheme row is queried once per assignment row, so a scheme with many assignments
            // is queried many times.
            DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id, number, name",
                    new QFilter[]{new QFilter("id", "=", schemeid)});
            Map<String, List<Long>> includeMap = (Map) orgMember2Pair.p1;
            Map<String, List<Long>> excludeMap = (Map) orgMember2Pair.p2;
            // An org passes when it is included for the scheme under its own number or "*" and is
            // not excluded under its own number; applytype "0" removes the cell, any other value
            // adds it.
            rangItem.matchItems(c -> {
                if (orgRangeId.containsKey(c.number) && schemeid != 0
                        && ((includeMap.get(c.number) != null && includeMap.get(c.number).contains(schemeid))
                        || (includeMap.get("*") != null) && includeMap.get("*").contains(schemeid))
                        && (excludeMap.get(c.number) == null || !excludeMap.get(c.number).contains(schemeid))) {
                    // 排除该组织
                    if ("0".equals(applytype)) {
                        schemeOrgIdMaps.remove(schemeid, orgRangeId.get(c.number));
                    }
                    // 分配该组织
                    else {
                        schemeOrgIdMaps.put(schemeid, orgRangeId.get(c.number), scheme);
                    }
                }
            });
        }
        // Execution records for the kept schemes and orgs replace the scheme values. Records for
        // pairs not in the table are ignored.
        selectProperties = "scheme,org,checkstatus,collectstatus,step,batch,modifier,modifydate,endtime,optime,exeip";
        qfBuilder.clear();
        qfBuilder.add(getMembFilter());
        qfBuilder.add(new QFilter("scheme", "in", schemeOrgIdMaps.rowKeySet()));
        qfBuilder.add(new QFilter("org", "in", schemeOrgIdMaps.columnKeySet()));
        DynamicObject[] excutors = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", selectProperties,
                qfBuilder.toArray());
        // When several records hit the same pair, the last one loaded wins.
        for (DynamicObject excutor : excutors) {
            Long schemeId = excutor.getLong("scheme.id");
            Long orgId = excutor.getLong("org.id");
            if (schemeOrgIdMaps.contains(schemeId, orgId)) {
                schemeOrgIdMaps.put(schemeId, orgId, excutor);
            }
        }
        return schemeOrgIdMaps;
    }

    /**
     * For each shared number, looks up the stored member with that number and overwrites the id in
     * the range map with it.
     */
    private void reSetShareOrgs(Map<String, Long> orgRangeId, Set<String> shareOrgs) {
        if (shareOrgs.size() > 0) {
            QFBuilder qfBuilder1 = new QFBuilder("model", "=", this.getModelId());
            qfBuilder1.add("number", "in", shareOrgs);
            // Only stored members are read, so shared copies never replace the id.
            qfBuilder1.add("storagetype", "in", StorageTypeEnum.STORAGE.index);
            DynamicObjectCollection baseOrgs = QueryServiceHelper.query("bcm_entitymembertree", "id,number",
                    qfBuilder1.toArray());
            baseOrgs.stream().forEach(d -> {
                orgRangeId.put(d.getString("number"), d.getLong("id"));
            });
        }
    }

    /**
     * Adds this node and all descendants to the range map by number and id, noting every node that
     * is not a stored member as shared.
     */
    private void handleALLNodes(ITreeNode<Object> node, Map<String, Long> orgRangeId, Set<String> shareOrgs) {
        OrgTreeNode orgNode = (OrgTreeNode) (Object) node;
        orgRangeId.put(((OrgTreeNode) (Object) node).getNumber(), LongUtil.toLong(node.getId()));
        // Stored nodes are not added to the shared set.
        if (!StorageTypeEnum.STORAGE.index.equals(orgNode.getStoragetype())) {
            shareOrgs.add(orgNode.getNumber());
        }
        // Leaf nodes stop the recursion.
        if (!node.isLeaf())
            node.getChildren().forEach(children -> handleALLNodes(children, orgRangeId, shareOrgs));
    }

	/**
	 * Builds the scheme-by-org table for a focused catalog or scheme node. Each assignment's range
	 * is matched against every org in the tree, then the org mapping rules trim the table and
	 * execution records replace the scheme values.
	 */
	@SuppressWarnings("unchecked")
	private Table<Long,Long,DynamicObject> geneSchemeEntity(Long focusNodeId) {
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add(getFilter());
		// Schemes in the focused catalog that the user may see are collected first.
		QFilter qf = new QFilter("templatecatalog", "=", focusNodeId);
		qf.and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(this.getModelId()));
		DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "id", new QFilter[] { getFilter(), qf });
		
		// get current catalog schemes
		if (schemes != null && schemes.size() > 0) {
			// The catalog's scheme ids narrow the assignment query.
			List<Long> schemeids = new ArrayList<>(schemes.size());
			for (DynamicObject scheme : schemes) {
				schemeids.add((Long) scheme.getLong("id"));
			}
			qfBuilder.add("scheme", "in", schemeids);
		} else {
			// An empty catalog result means the focused node is itself a scheme, so its id is used
			// as the scheme id.
			qfBuilder.add(QFilter.of("scheme = ?", new Object[] { focusNodeId }));
		}

		String SELECT_PROPERTIES = "scheme,scheme.number,entity,entity.number,property,propertyvalue,propertyvalue.id,propertyvalue.number,range,applytype";
		// Sorting by applytype descending puts "1" rows before "0" rows within each scheme, so
		// exclusions apply after assignments.
		DynamicObjectCollection schemeAssignEntitys = QueryServiceHelper.query("bcm_isschemeassignentity", SELECT_PROPERTIES, qfBuilder.toArray(), "scheme, applytype desc");

		Map<String, Long> orgRangeId = new HashMap<>();
		Set<String> shareOrgs = new HashSet<>(16);

		// collect all nodes of the org tree, including shared ones
		AbstractTreeNode<Object> root = getOrgTree(getModelId(), getPageCache().get("showorgtype"));
		// Every org in the tree is in range here, not only one subtree.
		handleALLNodes(root, orgRangeId, shareOrgs);
		reSetShareOrgs(orgRangeId, shareOrgs);

		// scheme - org match table
		Table<Long, Long, DynamicObject> schemeOrgIdMaps = HashBasedTable.create();
		// A second reference to the table, used inside the lambda below, because schemeOrgIdMaps
		// is reassigned later and so cannot be used there.
		Table<Long, Long, DynamicObject> tempSchemeOrgIdMaps = schemeOrgIdMaps;
		// get schemes with permission range
		for (DynamicObject schemeAssign : schemeAssignEntitys) {
			Long entity = (Long) schemeAssign.getLong("entity");
			Long schemeId = (Long) schemeAssign.getLong("scheme");

			// Rows with scheme id 0 are skipped.
			if (schemeId != 0) {
				// entity custom
				Long mId = 0L;
				String mnumber = null;
				boolean isCustom = false;
				if (entity == 0) {
					isCustom = true;
					mId = schemeAssign.getLong("propertyvalue.id");
					mnumber = schemeAssign.getString("propertyvalue.number");
				} else {
					mId = entity;
					mnumber = schemeAssign.getString("entity.number");
				}
				// filter range
				MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
						RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, this.getModelId());
				// matched scheme - column
				String applytype = schemeAssign.getString("applytype");
				// The scheme row is queried once per assignment row.
				DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "id, number, name", new QFilter[] { new QFilter("id", "=", schemeId) });
				rangItem.matchItems(memberItem -> {
					// Unlike the org tab, no mapping check happens here; the mapping rules are
					// applied to the whole table below.
					if (orgRangeId.containsKey(memberItem.number)) {
						if ("0".equals(applytype)) {
							tempSchemeOrgIdMaps.remove(schemeId, orgRangeId.get(memberItem.number));
						} else {
							tempSchemeOrgIdMaps.put(schemeId, orgRangeId.get(memberItem.number), scheme);
						}
					}
				});
			}
		}

		// get all org in orgRange
		Map<Long, String> shareOrg = orgRangeId.entrySet().stream()
				.filter(entry -> tempSchemeOrgIdMaps.columnKeySet().contains(entry.getValue()))
				.collect(Collectors.toMap(
						key -> key.getValue(), 
						value -> value.getKey(),
						(first, second) -> first));
		// The org number list comes from the inverted map, which keeps only orgs present in the
		// table. When two numbers share one id, the first one seen is kept.
		List<String> orgNums = new ArrayList<>(shareOrg.values());
		orgNums.add("*");
		// Scheme ids are taken from all assignment rows and may repeat.
		List<Long> schemeIds = schemeAssignEntitys.stream().map(schemeAssign -> (Long) schemeAssign.getLong("scheme")).collect(Collectors.toList());
		//获取组织-入库、出库成员两个集合
		Pair<Map<String, List<Long>>, Map<String, List<Long>>> orgMember2Pair = IntegrationUtil.filterSingleMapMems(MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber()), schemeIds, orgNums);
		// remove not contains end owned org
		Table<Long, Long, DynamicObject> result = HashBasedTable.create();
		// Keeps a cell only when its org is included for the scheme under its own number or "*"
		// and not excluded under its own number, the same rule as the org tab.
		for (Table.Cell<Long, Long, DynamicObject> cell : schemeOrgIdMaps.cellSet()) {
			String orgNum = shareOrg.get(cell.getColumnKey());
			// An org id missing from the inverted map gives a null number, which can then only
			// pass through the "*" entry.
			if (((orgMember2Pair.p1.get(orgNum) != null && orgMember2Pair.p1.get(orgNum).contains(cell.getRowKey())) || (orgMember2Pair.p1.get("*") != null && orgMember2Pair.p1.get("*").contains(cell.getRowKey())))
				&& (orgMember2Pair.p2.get(orgNum) == null || !orgMember2Pair.p2.get(orgNum).contains(cell.getRowKey()))) {
				result.put(cell.getRowKey(), cell.getColumnKey(), cell.getValue());
			}
		}
		// The trimmed copy replaces the table before execution records are loaded.
		schemeOrgIdMaps = result;

		// gene the table row requirement
		String SELECT_ENTITYMAP = "org, scheme,checkstatus,collectstatus,step,batch,modifier,modifydate,endtime,optime,exeip";
		// Same execution-record step as the org tab: only pairs still in the table take a record.
		qfBuilder.clear();
		qfBuilder.add(getMembFilter());
		qfBuilder.add(new QFilter("scheme", "in", schemeOrgIdMaps.rowKeySet()));
		qfBuilder.add(new QFilter("org", "in", schemeOrgIdMaps.columnKeySet()));
		DynamicObject[] excutors = BusinessDataServiceHelper.load("bcm_isschemeexecuterec", SELECT_ENTITYMAP, qfBuilder.toArray());
		// replace the value
		for (DynamicObject excutor : excutors) {
			// The last loaded record for a pair wins.
			Long schemeId = excutor.getLong("scheme.id");
			Long orgId = excutor.getLong("org.id");
			if (schemeOrgIdMaps.contains(schemeId, orgId)) {
				schemeOrgIdMaps.put(schemeId, orgId, excutor);
			}
		}

		return schemeOrgIdMaps;
	}

	/**
	 * Silent check used by refreshEntryEntity: a model must be chosen.
	 */
	private boolean validateConditionNoTip() {
		if (getModel().getValue("model") == null) {
			return false;
		}
		return true;
	}

	/**
	 * Silent check: scenario, year, period and currency must all be set.
	 */
	private boolean valicateMembConditionNoTip() {
		if (getModel().getValue("scenario") == null || getModel().getValue("year") == null || getModel().getValue("period") == null || getModel().getValue("currency") == null) {
			return false;
		}
		return true;
	}

	/**
	 * Checks model, then scenario, year, period and currency in that order, showing a tip for the
	 * first empty one only.
	 */
	private boolean validate() {
		if (getModel().getValue("model") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "ISSchemeDataCollectPlugin2_35", "fi-bcm-formplugin"));
			return false;
		}
		if (getModel().getValue("scenario") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“情景”。", "ISSchemeDataCollectPlugin2_36", "fi-bcm-formplugin"));
			return false;
		} else if (getModel().getValue("year") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“财年”。", "ISSchemeDataCollectPlugin2_10", "fi-bcm-formplugin"));
			return false;
		} else if (getModel().getValue("period") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“期间”。", "ISSchemeDataCollectPlugin2_11", "fi-bcm-formplugin"));
			return false;
		} else if (getModel().getValue("currency") == null) {
			getView().showTipNotification(ResManager.loadKDString("请选择“币种”。", "ISSchemeDataCollectPlugin2_37", "fi-bcm-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * Opens the batch picker for the model; the result comes back as a comma-separated string
	 * under actionId batchconfirm.
	 */
	private void showForm() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCustomParam("modelId", getModelId());
		formShowParameter.setFormId("bcm_batchintegrate");
		formShowParameter.setCloseCallBack(new CloseCallBack(this, "batchconfirm"));
		getView().showForm(formShowParameter);
	}

	/**
	 * Routes every modal result. The action ids cover the batch picker, the middle-table form, the
	 * mode picker and the template picker; a form may end in more than one branch.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();

		// Empty parts of the comma list are dropped. For example "A,,B" gives {A, B}, and
		// doCollect then runs again with those batch names.
		if (actionId.equals("batchconfirm")) {
			if (returnData == null) {
				getView().showTipNotification(ResManager.loadKDString("未选择批次信息，无法执行数据采集", "ISSchemeDataCollectPlugin2_38", "fi-bcm-formplugin"));
			} else {
				Set<String> batchName = new HashSet<>();
				// The string is split on commas with no trimming, so " B" and "B" count as
				// different names.
				for (String s : ((String) returnData).split(",")) {
					if (StringUtils.isNotEmpty(s)) {
						batchName.add(s);
					}
				}
				doCollect(true, false, batchName);
			}
		}
		// After the middle-table form closes, the tree and grid are rebuilt here, and
		// taskCloseBack below refreshes the grid again.
		if (actionId.equals("taskcloseback")) {
			refreshLeftTree(getModelId());
			refreshEntryEntity();
		}

		// Back half of the collect flow: the chosen mode decides sync or async, the cached flags
		// are read back, then ETL rows run before scheme rows.
		if (actionId.equals("bcm_acquisitionmode")) {
			// A cancel or false result also drops any chosen template, so the next run starts
			// without one.
			if (returnData == Boolean.FALSE || returnData == null) {
				getPageCache().remove("template");
				return;
			}
			Boolean isSync = Boolean.TRUE;

			@SuppressWarnings("unchecked")
			Map<String, Object> dataMap = (Map<String, Object>) returnData;
			Integer modeType = (Integer) dataMap.get("modeType");

			// Mode 1 is sync, mode 2 async, and any other number keeps the sync default.
			if (modeType == 1) {
				isSync = Boolean.TRUE;
			} else if (modeType == 2) {
				isSync = Boolean.FALSE;
			}

			IPageCache pageCache = getPageCache();
			
			// Flags are read before removeCollectParamCache clears them.
			boolean isEntryIntegrate = Boolean.parseBoolean(pageCache.get("isEntryIntegrate"));
			String batchNameStr = pageCache.get("batchName");
			@SuppressWarnings("unchecked")
			Set<String> batchName = null == batchNameStr ? null : (Set<String>) ObjectSerialUtil.deSerializedBytes(batchNameStr);
			
			// The cached isSync is not read; the mode picked in the form is used instead.
			removeCollectParamCache();
			
			// A template list is present only when the template picker ran before this form.
			String template = pageCache.get("template");
			@SuppressWarnings("unchecked")
			List<Long> selectTemplate = null == template ? null : (List<Long>) ObjectSerialUtil.deSerializedBytes(template); //预置模板选择
			pageCache.remove("template");

			
			//存在etl任务和体系任务顺序执行
			DynamicObjectCollection selectRowsData = getSelectRowsData();
			// The selected rows are split again, because the grid may have changed since
			// doCollect.
			DynamicObjectCollection etlRows = new DynamicObjectCollection();
			DynamicObjectCollection schemeSelectRows = new DynamicObjectCollection();
			for(DynamicObject row: selectRowsData) {
				if(row.getBoolean("isetltask")) {
					etlRows.add(row);
				}else {
					schemeSelectRows.add(row);
				}
			}
			
			// ETL tasks run first, then scheme rows through collect.
			if (!etlRows.isEmpty()) {
				executeEtlTasks(etlRows, isSync);
			}
			if (!schemeSelectRows.isEmpty()) {
				collect(isSync, isEntryIntegrate, batchName, selectTemplate, schemeSelectRows);
			}
		}

		// A null result means the picker was cancelled and collection stops; otherwise the
		// template ids are cached and the mode picker opens next.
		if ("bcm_templateselect".equals(actionId)) {
			if (returnData == null) return;
			getPageCache().put("template", ObjectSerialUtil.toByteSerialized(returnData));
			showAcquisitionModeForm();
		}

		// Same action id as the earlier branch, so closing the middle-table form runs both.
		if ("taskcloseback".equals(actionId)) {
			taskCloseBack(returnData);
		}
	}

	/**
	 * Reads the nested JSON result of the middle-table form: a taskinfo string holding a data
	 * string, which holds msg. Any msg shows the background notice; the grid is refreshed in every
	 * case.
	 */
	@SuppressWarnings("unchecked")
	private void taskCloseBack(Object returnData) {
		// A null result skips the parsing but still refreshes the grid.
		Map<String, Object> returnMap = (Map<String, Object>) returnData;

		if (returnMap != null) {
			String taskinfoStr = (String) returnMap.get("taskinfo");
			if (taskinfoStr != null) {
				// Each level is a JSON string parsed with fastjson into a map.
				Map<String, Object> taskinfoMap = (Map<String, Object>) JSONObject.parseObject(taskinfoStr, Map.class);
				String dataMapStr = (String) taskinfoMap.get("data");
				if (dataMapStr != null) {
					Map<String, Object> dataMap = (Map<String, Object>) JSONObject.parseObject(dataMapStr, Map.class);

					// Only the presence of msg matters, not its text.
					if (dataMap.get("msg") != null) {
						getView().showSuccessNotification(ResManager.loadKDString("执行时间较长，已进入后台执行中。请查看具体日志以了解执行情况。", "ISSchemeDataCollectPlugin2_21", "fi-bcm-formplugin"));
					}
				}
			}
		}
		refreshEntryEntity();
	}

	/**
	 * whether exist midlib scheme among the selected rows
	 */
	private boolean existMiddleScheme() {

		int[] selectedRows = getSelectedEntry();
		if (selectedRows == null || selectedRows.length == 0)
			return false;

		DynamicObjectCollection dyncol = this.getModel().getEntryEntity("entryentity");
		DynamicObjectCollection col = new DynamicObjectCollection();
		for (int row : selectedRows) {
			col.add(dyncol.get(row));
		}

		for (DynamicObject row : col) {
			DynamicObject scheme = row.getDynamicObject("schemename");
			// The scheme's source number is read through the row's scheme object; MIDLIB marks a
			// middle-table scheme.
			if ("MIDLIB".equals(scheme.getString("issrc.number"))) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Clears cube data for the focused org, or for its leaf descendants when allsub is checked,
	 * through a generated script. Orgs are grouped by currency so each currency gets one script
	 * run.
	 */
	private void batchClearData() {
		if (!validate()) {
			return;
		}

		TreeView orgTree = getControl("treeview_entity");
		Map<String, Object> node = orgTree.getTreeState().getFocusNode();
		// The org comes from the entity tree's focus; a null focus fails here before the empty
		// check.
		String orgId = node.get("id").toString();
		if (StringUtils.isEmpty(orgId)) {
			throw new KDBizException(ResManager.loadKDString("请选择“组织”。", "ISSchemeDataCollectPlugin2_39", "fi-bcm-formplugin"));
		}
		// 收集所有需要被清除数据的组织数据，结构 currency：org1,org2...为了性能分组归类
		Map<String, Set<String>> curr_org = new HashMap<>(16);

		// allsub decides between clearing one leaf org and every leaf below it.
		boolean allChild = (Boolean) getModel().getValue("allsub");

		DynamicObject model = (DynamicObject) getModel().getValue("model");
		// add org; if allChild is true, this is add all leaf children; or add org
		DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(orgId), "bcm_entitymembertree");
		// Descendants are limited to the chosen consolidation scheme and to leaf members, so
		// parent nodes are never cleared.
		if (allChild) {

			QFBuilder builder = new QFBuilder("model", "=", model.getLong("id"));
			builder.add("cslscheme", "=", ((DynamicObject) getModel().getValue("cslscheme")).getLong("id"));
			// The org itself is included through the equality branch, and its descendants through
			// the "!%" prefix.
			builder.add(new QFilter("longnumber", "like", org.getString("longnumber") + "!%").or("longnumber", "=", org.getString("longnumber")));
			builder.add("isleaf", "=", true);
			// Each child's currency is loaded so addEntry2Map can group by it.
			DynamicObject[] children = BusinessDataServiceHelper.load("bcm_entitymembertree", "id,number,currency", builder.toArray());

			for (DynamicObject dot : children) {
				addEntry2Map(curr_org, dot);
			}

		} else {
			// Clearing a single non-leaf org is refused.
			boolean isLeaf = org.getBoolean("isleaf");
			if (!isLeaf) {
				throw new KDBizException(ResManager.loadKDString("不可清除合并节点的数据。", "ISSchemeDataCollectPlugin2_40", "fi-bcm-formplugin"));
			}
			addEntry2Map(curr_org, org);
		}

		// 如果是EC币种，按组织各自的币种分组清除；否则在所选币种下清除所有组织
		String currency = ((DynamicObject) getModel().getValue("currency")).getString("number");
		// With EC each currency group is cleared in its own currency; any other currency clears
		// all orgs in one run under that currency.
		if (currency.equals("EC")) {
			for (Map.Entry<String, Set<String>> key : curr_org.entrySet()) {
				if (key.getValue().isEmpty()) {
					// 过滤之后没数据
					continue;
				}
				runClearScript(model.getString("number"), model.getLong("id"), key.getValue(), key.getKey());
			}
		} else {
			// All groups are merged, since the currency is fixed.
			Set<String> orgNums = new HashSet<>(16);
			for (Map.Entry<String, Set<String>> entry : curr_org.entrySet()) {
				orgNums.addAll(entry.getValue());
			}
			if (!orgNums.isEmpty()) {
				runClearScript(model.getString("number"), model.getLong("id"), orgNums, currency);
			}
		}
		// With allsub only leaves were cleared, and the notice says that parent-node data is kept.
		if (allChild) {
			getView().showSuccessNotification(ResManager.loadKDString("清除成功，合并节点的数据不会被清除。", "ISSchemeDataCollectPlugin2_41", "fi-bcm-formplugin"));
		} else {
			getView().showSuccessNotification(ResManager.loadKDString("清除成功。", "ISSchemeDataCollectPlugin2_42", "fi-bcm-formplugin"));
		}
	}

	/**
	 * get resolve param
	 */
	private Map<String, Set<String>> getResolveParam(Long modelId) {
		// Fixed scope for clearing: Process IRpt, AuditTrail EntityInput, and the chosen scenario,
		// year and period numbers, one member each.
		Map<String, Set<String>> resolveParams = new HashMap<>(16);
		/* Process */
		addDimenInfo2ResolveParam(resolveParams, "Process", "IRpt");
		/* AuditTrail */
		addDimenInfo2ResolveParam(resolveParams, "AuditTrail", "EntityInput");
		/* Scenario */
		addDimenInfo2ResolveParam(resolveParams, "Scenario", ((DynamicObject) getModel().getValue("scenario")).getString("number"));
		/* Year */
		addDimenInfo2ResolveParam(resolveParams, "Year", ((DynamicObject) getModel().getValue("year")).getString("number"));
		/* Period */
		addDimenInfo2ResolveParam(resolveParams, "Period", ((DynamicObject) getModel().getValue("period")).getString("number"));
		return resolveParams;
	}


	/**
	 * 添加条件到求解公式
	 */
	private void addScope2RunScript(Map<String, Set<String>> resolveParams, RunScriptBuilder run) {
		// The first entry in the map's iteration order becomes the dimension written on the left
		// side; the rest become dimension scopes.
		Map.Entry<String, Set<String>> scope = resolveParams.entrySet().iterator().next();
		String dimennum = scope.getKey();
		resolveParams.forEach((key, dimmemnums) -> {
			// Keys are compared ignoring case, so the first dimension is never added again as a
			// scope.
			if (!key.equalsIgnoreCase(scope.getKey())) {
				run.addDimensionScope(key, dimmemnums.toArray(new String[0]));
			}
		});
		// Each member of the first dimension gets its own expression, with the value set to null.
		scope.getValue().forEach(dim -> {
			run.appendV(PairList.newWithParam(dimennum, dim));
			run.appendEqualSign();
			run.appendStr(null);
			run.endRunExpress();
		});
	}

	/**
	 * 组装求解公式条件
	 */
	private void addDimenInfo2ResolveParam(Map<String, Set<String>> resolveParams, String dimenNum, String... memberNums) {
		// Replaces any previous members of the dimension instead of merging.
		Set<String> members = new HashSet<>(Arrays.asList(memberNums));
		resolveParams.put(dimenNum, members);
	}

	/**
	 * 添加录入单元格到 集合
	 */
	private void addEntry2Map(Map<String, Set<String>> curr_org, DynamicObject dot) {
		// The member numbered "Entity" is never cleared; every other org is grouped under its
		// currency number.
		if (!"Entity".equals(dot.getString("number"))) {
			String currency = dot.getString("currency.number");
			// Creates the group set on first use of a currency.
			curr_org.computeIfAbsent(currency, k -> new HashSet<>(16));
			Set<String> orgNums = curr_org.get(currency);
			orgNums.add(dot.getString("number"));
		}
	}

	/**
	 * 执行清除脚本
	 */
	private void runClearScript(String modelNum, Long modelId, Set<String> orgNums, String currency) {
		// Builds and runs one clear script per call for the given orgs and currency.
		RunScriptBuilder run = new RunScriptBuilder(modelNum);
		Map<String, Set<String>> resolveParams = getResolveParam(modelId);
		// Entity and Currency are added after the fixed dimensions, so they replace nothing.
		resolveParams.put("Entity", orgNums);
		addDimenInfo2ResolveParam(resolveParams, "Currency", currency);
		addScope2RunScript(resolveParams, run);
		run.runScript();
	}



	/**
	 * 数据归集确认窗回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Only the datacollectconfirm callback is handled.
		String callBackId = event.getCallBackId();
		// On Yes, the cached collect flags are read back and collect runs on the current selection
		// without templates.
		if ("datacollectconfirm".equals(callBackId)) {
			if (MessageBoxResult.Yes == event.getResult()) {
				IPageCache pageCache = this.getPageCache();
				boolean isSync = Boolean.parseBoolean(pageCache.get("isSync"));
				boolean isEntryIntegrate = Boolean.parseBoolean(pageCache.get("isEntryIntegrate"));
				String batchNameStr = pageCache.get("batchName");
				Set<String> batchName = batchNameStr == null ? null : (Set<String>) ObjectSerialUtil.deSerializedBytes(batchNameStr);
				removeCollectParamCache();
				// The cache is cleared before collect runs, so a failing collect does not leave
				// stale flags.
				collect(isSync, isEntryIntegrate, batchName, null, getSelectRowsData());
			}
		}
	}

	/**
	 * Copies the selected rows into a new collection in selection order.
	 */
	private DynamicObjectCollection getSelectRowsData() {
		int[] selectedRows = getSelectedEntry();
		DynamicObjectCollection allDc = this.getModel().getEntryEntity("entryentity");
		DynamicObjectCollection dc = new DynamicObjectCollection();
		for(int row :selectedRows){
			dc.add(allDc.get(row));
		}
		return dc;
	}

	/**
	 * 超链接点击事件，查看执行日志
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		// ETL task rows open the task's run-status list; other rows open the collect log for their
		// execution record.
		int rowIndex = event.getRowIndex();
		DynamicObjectCollection allDc = this.getModel().getEntryEntity("entryentity");
		DynamicObject dynamicObject = allDc.get(rowIndex);
		// An ETL row is recognized by its isetltask flag.
		if (dynamicObject.getBoolean("isetltask")) {
			openEtlTaskDetail(rowIndex);
			return;
		}
		Long exeid = dynamicObject.getLong("exeid");
		actionCollectLog(exeid);
	}

	/**
	 * Adds one grid row per ETL task per org after the existing rows, filling status from the
	 * latest run record fetched for all orgs in one query.
	 */
	protected void appendEtlTaskRows(Map<Long, DynamicObjectCollection> orgTaskMap,
									  long scence, long year, long period,
									  long currencyId, String currencyNum) {
		// A null or empty map adds no rows.
		if (orgTaskMap == null || orgTaskMap.isEmpty()) {
			return;
		}
		// 收集所有任务ID
		Set<Long> allTaskIds = new HashSet<>();
		for (DynamicObjectCollection tasks : orgTaskMap.values()) {
			if (tasks != null) {
				tasks.forEach(t -> allTaskIds.add(t.getLong("id")));
			}
		}

		// 一次性批量查询所有组织的最新记录 状态
		Map<Long, Long> orgCurrencyMap = buildOrgCurrencyMap(orgTaskMap.keySet(), currencyId, currencyNum);
		// Status results are keyed by org id and then by task id.
		Map<Long, Map<Long, EtlTaskCollectHelper.TaskStatusResult>> allStatusMap =
				EtlTaskCollectHelper.batchQueryLatestRunningStatusMultiOrg(getModelId(), allTaskIds, orgCurrencyMap, scence, year, period);

		// 计算总行数，预创建行
		int totalRows = 0;
		// Rows are created in one batch; counting skips null task lists.
		for (DynamicObjectCollection tasks : orgTaskMap.values()) {
			if (tasks != null) {
				totalRows += tasks.size();
			}
		}
		IDataModel dataModel = this.getModel();
		// New rows start after the scheme rows already in the grid.
		int startRow = dataModel.getEntryRowCount("entryentity");
		dataModel.batchCreateNewEntryRow("entryentity", totalRows);
		// count walks from the first new row.
		int count = startRow;

		/**
		 * 获取组织名
		 */
		Map<String, String> treeCacheMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("treeCacheMap"));
		// Org numbers are looked up once per org for the name lookup.
		Map<Long, String> orgNumberMap = new HashMap<>(orgTaskMap.size());
		long modelId = getModelId();
		// Every org gets a number lookup, even one whose task list is empty.
		for (Long oid: orgTaskMap.keySet()) {
			orgNumberMap.put(oid,  MemberReader.findMemberById(modelId, "bcm_entitymembertree", oid).getNumber());
		}

		// 逐行设置
		for (Map.Entry<Long, DynamicObjectCollection> entry : orgTaskMap.entrySet()) {
			Long orgId = entry.getKey();
			DynamicObjectCollection etlTasks = entry.getValue();
			if (etlTasks == null || etlTasks.isEmpty()) {
				continue;
			}
			// An org without status results leaves all its tasks at status 1.
			Map<Long, EtlTaskCollectHelper.TaskStatusResult> statusMap = allStatusMap.get(orgId);

			String orgNumber = orgNumberMap.get(orgId);

			for (DynamicObject task : etlTasks) {
				Long taskId = task.getLong("id");
				dataModel.setValue("orgname", treeCacheMap.get(orgNumber), count);
				dataModel.setValue("org", orgId, count);
				dataModel.setValue("isetltask", true, count);
				dataModel.setValue("taskid", taskId, count);
				dataModel.setValue("number", task.getString("number"), count);
				dataModel.setValue("name", task.getString("name"), count);

				// A task with a result but no run status gets state F, then goes through the same
				// status mapping.
				if (statusMap != null && statusMap.get(taskId) != null) {
					EtlTaskCollectHelper.TaskStatusResult statusResult = statusMap.get(taskId);
					DynamicObject runStatus = statusResult.runStatus;
					// F is the state used when no run status row exists.
					String etlStatus = "F";

					if (runStatus != null) {
						etlStatus = runStatus.getString("state");
						dataModel.setValue("exeid", statusResult.taskLogId, count);
						dataModel.setValue("modifydate", runStatus.getDate("createtime"), count);
						dataModel.setValue("enddate", runStatus.getDate("endtime"), count);

						if (runStatus.getDate("createtime") != null && runStatus.getDate("endtime") != null) {
							Long spend = runStatus.getDate("endtime").getTime() - runStatus.getDate("createtime").getTime();
							StringBuffer sb = calculate(spend);
							dataModel.setValue("spend", sb.toString(), count);
						}
					}
					// The ETL state becomes a collect status through EtlTaskCollectHelper.
					dataModel.setValue("collectstatus", EtlTaskCollectHelper.mapEtlStatusToCollectStatus(etlStatus), count);
					dataModel.setValue("modifier", statusResult.modifier, count);
					dataModel.setValue("optimestr", statusResult.optime, count);
				} else {
					// Tasks never run start at collect status 1, like scheme rows without records.
					dataModel.setValue("collectstatus", 1, count);
				}

				count++;
			}
		}
	}

	/**
	 * 构建组织-货币映射（适配 EC/DC/业务货币差异）
	 */
	protected Map<Long, Long> buildOrgCurrencyMap(Collection<Long> orgIds,
												   long currencyId, String currencyNum) {
		Map<Long, Long> orgCurrencyMap = new HashMap<>(16);
		// EC and DC give each org its default currency, falling back to the chosen currency when
		// an org has none; any other currency is used for every org.
		if ("EC".equals(currencyNum) || "DC".equals(currencyNum)) {
			// EC/DC 货币下，需要每个组织使用默认货币
			Map<Long, DynamicObject> orgCurrencys = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(getModelId(), orgIds);
			for (Long orgId : orgIds) {
				DynamicObject cur = orgCurrencys.get(orgId);
				orgCurrencyMap.put(orgId, cur != null ? cur.getLong("id") : currencyId);
			}
		} else {
			// 业务货币下，所有组织统一使用同一货币
			for (Long orgId : orgIds) {
				// A business currency applies to every org the same way.
				orgCurrencyMap.put(orgId, currencyId);
			}
		}
		return orgCurrencyMap;
	}

	/**
	 * Adds ETL task rows for the focused org, or its subtree with allsub, when
	 * isShowEPMCollectTask is on. Any error is logged and swallowed, so the scheme rows already
	 * built stay on screen.
	 */
	protected void appendEtlTaskRowsForOrgView() {
		try {
			// The parameter is read with model id 0.
			if (!ConfigServiceHelper.getBoolParam(0L, "isShowEPMCollectTask")) {
				return;
			}
			DynamicObjectCollection etlTasks = EtlTaskCollectHelper.queryEtlTasksForCM(getModelId());
			Context result = getContext();
			TreeView tree = getCurrentTree();
			String focusNodeId = tree.getTreeState().getFocusNodeId();
			Long orgId = LongUtil.toLong(focusNodeId);
			// The org range is built the same way geneOrgEntity builds it, so ETL rows cover the
			// same orgs as scheme rows.
			DynamicObject orgTemp = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,number,isleaf,dimension", new QFilter[]{new QFilter("id", "=", orgId)});
			boolean allSub = (boolean) this.getModel().getValue("allsub");
			Map<String, Long> orgRangeId = new HashMap<>(16);
			Set<String> shareOrgs = new HashSet<>(16);
			// The subtree is collected only when allsub is checked and the org is not a leaf.
			if (!orgTemp.getBoolean("isleaf") && allSub) {
				AbstractTreeNode<Object> root = getOrgTree(getModelId(), this.getPageCache().get("showorgtype"));
				ITreeNode<Object> treeNode = root.getTreeNode(Long.toString(orgId), 999);
				this.handleALLNodes(treeNode, orgRangeId, shareOrgs);
			}
			// The focused org always joins the range.
			orgRangeId.put(orgTemp.getString("number"), orgTemp.getLong("id"));
			if (orgRangeId.size() == 1) {
				shareOrgs.add(orgTemp.getString("number"));
			}
			reSetShareOrgs(orgRangeId, shareOrgs);
			// filterEtlTasks picks the tasks for each org in range that apply to the chosen year,
			// period, currency and scenario.
			Map<Long, DynamicObjectCollection> orgTaskMap =
					EtlTaskCollectHelper.filterEtlTasks(etlTasks, orgRangeId,
							result.yearNum, result.periodNum, result.currencyNum, result.scenarioNum);
			// Status is looked up against the selected dimension ids.
			appendEtlTaskRows(orgTaskMap, result.scenarioId, result.yearId, result.periodId, result.currencyId, result.currencyNum);
		} catch (Exception e) {
			logger.error("appendEtlTaskRowsForOrgView error", e);
		}
	}

	/**
	 * Snapshots the four member fields, leaving empty strings and zero ids for empty fields, so
	 * ETL helpers can take numbers and ids together.
	 */
	private Context getContext() {
		String yearNum = "";
		String periodNum = "";
		String currencyNum = "";
		String scenarioNum = "";
		long yearId = 0L;
		long periodId = 0L;
		long currencyId = 0L;
		long scenaryoId = 0L;
		// Each field is read twice, once for the null check and once for the cast.
		if (this.getModel().getValue("year") != null) {
			DynamicObject yearDy = ((DynamicObject) this.getModel().getValue("year"));
			yearNum = yearDy.getString("number");
			yearId = yearDy.getLong("id");
		}
		if (this.getModel().getValue("period") != null) {
			DynamicObject periodDy = ((DynamicObject) this.getModel().getValue("period"));
			periodNum = periodDy.getString("number");
			periodId = periodDy.getLong("id");
		}
		if (this.getModel().getValue("currency") != null) {
			DynamicObject curDy =  ((DynamicObject) this.getModel().getValue("currency"));
			currencyNum = curDy.getString("number");
			currencyId = curDy.getLong("id");
		}

		if (this.getModel().getValue("scenario") != null) {
			DynamicObject sDy =  ((DynamicObject) this.getModel().getValue("scenario"));
			scenarioNum = sDy.getString("number");
			scenaryoId = sDy.getLong("id");
		}
		// Ids go into the constructor in the order year, period, currency, scenario.
		return new Context(yearNum, periodNum, currencyNum, scenarioNum, yearId,  periodId, currencyId, scenaryoId);
	}

	/**
	 * Runs the ETL collection for the selected task rows under the chosen dimensions, then
	 * rebuilds the grid to show the new status.
	 */
	protected void executeEtlTasks(DynamicObjectCollection etlTaskRows, boolean isSync) {
		if (etlTaskRows == null || etlTaskRows.isEmpty()) {
			return;
		}
		// The dimensions come from the page fields.
		Context ctx = getContext();

		// 收集orgId和taskId
		Set<Long> orgIds = new HashSet<>();
		Set<Long> taskIds = new HashSet<>();
		for (DynamicObject row : etlTaskRows) {
			DynamicObject orgObj = row.getDynamicObject("org");
			if (orgObj != null && orgObj.getLong("id") != 0) {
				orgIds.add(orgObj.getLong("id"));
			}
			Long tId = row.getLong("taskid");
			if (tId != null && tId != 0L) {
				taskIds.add(tId);
			}
		}
		// Without a valid org or task nothing runs, and the grid is not refreshed.
		if (orgIds.isEmpty() || taskIds.isEmpty()) {
			return;
		}

		// All org and task combinations go to the helper in one call, with the sync flag from the
		// mode picker.
		EtlTaskCollectHelper.doEtlCollect(getModelId(), orgIds, taskIds,
				ctx.scenarioId, ctx.yearId, ctx.periodId, ctx.currencyId,
				ctx.yearNum, ctx.periodNum, ctx.scenarioNum, ctx.currencyNum,
				isSync);

		// The grid is rebuilt from stored records after the helper returns.
		refreshEntryEntity();
	}

	/**
	 * 生成ETL任务执行记录
	 */
	private DynamicObject genTaskLog(Long modelId, Long task, Long orgId, Long sceneId, Long yearId, Long periodId, Long currencyId, long logId, String status, String msg) {
		DynamicObject dynaObj = BusinessDataServiceHelper.newDynamicObject("bcm_etltaskrecord");
		dynaObj.set("id", GlobalIdUtil.genGlobalLongId());
		dynaObj.set("model", modelId);
		dynaObj.set("task", task);
		dynaObj.set("org", orgId);
		dynaObj.set("scenario", sceneId);
		dynaObj.set("modifier", Long.valueOf(RequestContext.get().getCurrUserId()));
		dynaObj.set("optime", new Date());
		// End time is left null; the record is built here but not saved.
		dynaObj.set("endtime", null);
		dynaObj.set("fy", yearId);
		dynaObj.set("period", periodId);
		dynaObj.set("currency", currencyId);
		dynaObj.set("tasklog", logId);
		dynaObj.set("collectstatus", status);
		dynaObj.set("msg", msg);
		return dynaObj;
	}

	/**
	 * 轮询ETL任务 running 状态，更新页面行状态
	 */
	private void pollEtlTaskRunningStatus() {
		String cachedMap = this.getPageCache().get("cache_etl_running_ids");
		if (cachedMap == null) {
			return;
		}

		Map<Long, Long> taskRunningMap;
		try {
			// A cache value that cannot be read back ends the poll quietly.
			taskRunningMap = (Map<Long, Long>) ObjectSerialUtil.deSerializedBytes(cachedMap);
		} catch (Exception e) {
			return;
		}
		if (taskRunningMap == null || taskRunningMap.isEmpty()) {
			return;
		}

		boolean hasChange = false;
		Iterator<Map.Entry<Long, Long>> it = taskRunningMap.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<Long, Long> entry = it.next();
			// A task whose run status cannot be found stays in the map.
			DynamicObject runStatus = EtlTaskCollectHelper.queryRunningStatus(entry.getValue());
			if (runStatus == null) {
				continue;
			}
			String state = runStatus.getString("state");
			// Tasks in a terminal state are removed so they are not polled again.
			if (EtlTaskCollectHelper.isTerminalStatus(state)) {
				it.remove();
				hasChange = true;
			}
		}

		// The shortened map is cached again and the grid refreshed only when some task finished.
		if (hasChange) {
			this.getPageCache().put("cache_etl_running_ids", ObjectSerialUtil.toByteSerialized(taskRunningMap));
			refreshEntryEntity();
		}
	}

	/**
	 * 打开ETL任务详情
	 */
	private void openEtlTaskDetail(int index) {
		DynamicObjectCollection dyncol = this.getModel().getEntryEntity("entryentity");
		DynamicObject row = dyncol.get(index);
		Long taskId = row.getLong("taskid");
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setFormId("bos_list");
		listShowParameter.setBillFormId("epdm_etl_running_status");
		XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), listShowParameter);
		// The task id is passed as a one-element list of strings under taskIds.
		listShowParameter.setCustomParam("taskIds", Collections.singletonList(Long.toString(taskId)));
		this.getView().showForm(listShowParameter);
	}
}
