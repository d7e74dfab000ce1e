/*
 * Renders a detailed reconciliation report for a list of check records in a spreadsheet control,
 * and runs the toolbar actions on it. preOpenForm can turn a single record id into the custom
 * parameters the plugin reads. afterCreateNewData caches the record ids in the page cache and
 * calls refreshSpread, which clears the sheet and rebuilds header, body, subtotals and styles
 * through buildSpreadAndData and buildDetailReport. While building, cells get user objects: "k"
 * (record id) in column 0, "billId" on mark cells, "money"/"littleSum" on amount cells and
 * "entryIds" on account cells. Selection, save, subtotal and link-query code reads these back
 * later. Batch diff processing runs as a server task whose close callback merges new record ids
 * into the cache and refreshes.
 */
package kd.fi.bcm.formplugin.check;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.util.AllInOneUtils;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.business.check.CheckUtil;
import kd.fi.bcm.business.check.helper.EntityServiceHelper;
import kd.fi.bcm.business.integrationnew.model.DataTraceFrom;
import kd.fi.bcm.business.integrationnew.model.DataTraceFromItem;
import kd.fi.bcm.business.linkquery.LinkQueryService;
import kd.fi.bcm.business.linkquery.LinkQueryUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.enums.DiffMethodEnum;
import kd.fi.bcm.common.enums.DiffModeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.intergration.formula.FormulaLinkShowForm;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.UserObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 明细对账报告
 **/

public class CheckDetailPlugin extends AbstractTemplateBasePlugin implements DynamicPage {

	/**
	 * Key of the spreadsheet control. Every client invoker call passes it, and getSpreadKey
	 * returns it.
	 */
	private static final String spreadKey = "report";

	/**
	 * Row count of the empty sheet JSON loaded first; appendRows adds more rows when the report
	 * needs them.
	 */
	private static final int initRowCount = 100;

	private static final String KEY_YEAR_ID = "KEY_YEAR_ID";
	private static final String KEY_PERIOD_ID = "KEY_PERIOD_ID";
	/**
	 * Page-cache key for the byte-serialized list of record ids shown. afterCreateNewData and
	 * dealNewCheckRecordIdsAfterDoDiff write it; getCheckRecordIds reads it.
	 */
	private static final String KEY_CHECKRECORD_IDS = "KEY_CHECKRECORD_IDS";

	/**
	 * Maps each system dimension number to the entry field that holds its member, so
	 * setLinkParamByCheckRecordDetailId can read every system dimension from one check entry. The
	 * map is static, so each new plugin instance puts the same keys with the same values again,
	 * which leaves its content unchanged.
	 */
	public CheckDetailPlugin() {
		/**
		 * 初始化维度对应的字段
		 */
		dimFieldMap.put(PresetConstant.ENTITY_DIM, "entryorg");
		dimFieldMap.put(PresetConstant.MYCOMPANY_DIM, "entrymycompany");
		dimFieldMap.put(PresetConstant.INTERNALCOMPANY_DIM, "entrycompany");
		dimFieldMap.put(PresetConstant.SCENE_DIM, "entryscene");
		dimFieldMap.put(PresetConstant.FY_DIM, "entryyear");
		dimFieldMap.put(PresetConstant.PERIOD_DIM, "entryperiod");
		dimFieldMap.put(PresetConstant.PROCESS_DIM, "entryprocess");
		dimFieldMap.put(PresetConstant.AUDITTRIAL_DIM, "entryaudittrail");
		dimFieldMap.put(PresetConstant.CHANGETYPE_DIM, "entrychangetype");
		dimFieldMap.put(PresetConstant.RULE_DIM, "entrymultigaap");
		dimFieldMap.put(PresetConstant.DATASORT_DIM, "entrydatasort");
	}

	/**
	 * Amount columns that get a per-record subtotal and a grand total. Keys are compared after
	 * stripping a "my_"/"op_" prefix, so "my_entrydebit" also counts as a sum column.
	 */
	private static final Set<String> sumCol = Sets.newHashSet("entrybalancemoney", "entryecmoney", "entrycvtmoney",
			"entrydebit", "entrycredit", "entryelimmoney", "entrydebelimval", "entrycreelimval");

	// 需要保留2位小数点的列
	private static final Set<String> twoPointCol = Sets.newHashSet(
			// 明细
			"entryecmoney", "entrycvtmoney", "entrydebit", "entrycredit", "entryelimmoney", "entrydebelimval",
			"entrycreelimval",
			// 我方
			"my_entryecmoney", "my_entrycvtmoney", "my_entrydebit", "my_entrycredit", "my_entryelimmoney",
			"my_entrydebelimval", "my_entrycreelimval",
			// 对方
			"op_entryecmoney", "op_entrycvtmoney", "op_entrydebit", "op_entrycredit", "op_entryelimmoney",
			"op_entrydebelimval", "op_entrycreelimval",
			// 汇总
			"cvtdifmoney", "entryocmoney", "my_entryocmoney", "op_entryocmoney", "ocdiffmoney");

	// 右对齐的列
	private static final Set<String> numberCols = Sets.newHashSet("entryocmoney", "entryecmoney", "entrycvtmoney",
			"entrydebit", "entrycredit", "entryelimmoney", "entrydebelimval", "entrycreelimval", "cvtdifmoney",
			"ocdiffmoney");

	// 需要分组设置的颜色
	private static final List<Map<String, Object>> GROUP_STYLE = Lists.newArrayList(CheckHelper.getColorStyleMap("4"),
			CheckHelper.getColorStyleMap("5"));

	// 需要分组小计设置的颜色
	private static final Map<String, Object> SUBTOTAL_STYLE = CheckHelper.getColorStyleMap("3");

	// 总计的颜色
	private static final Map<String, Object> TOTAL_STYLE = CheckHelper.getColorStyleMap("6");

	/**
	 * Record sort order shared by the per-page record query in buildDetailReport and by
	 * dealNewCheckRecordIdsAfterDoDiff, so ids merged after diff processing show in the same order
	 * as the report.
	 */
	public static final String ORDER_BY = "checktmpl.number asc,entity.longnumber asc,myentity.number asc,oppositeentity.number asc";

	/**
	 * Number of record ids loaded per query in buildDetailReport. For example, 2,500 ids give
	 * three pages of 1000, 1000 and 500 through getPages.
	 */
	private static final int PAGE_SIZE = 1000;

	/**
	 * Buttons disabled while a multi-template link query is open. They are enabled again when the
	 * "closeLinkQuery" callback arrives.
	 */
	private static final String[] ALL_TOOLBAR_BUTTON = { "btn_save", "btn_diffprocess", "btn_unaudit", "btn_linkquery",
			"btn_linktrace", "btn_layout", "btn_export", "btn_smartnotice", "btn_refresh", "baritemap" };

	/**
	 * Static, so it is shared by every instance of this plugin. It is filled by the constructor
	 * and only read afterwards.
	 */
	private static Map<String, String> dimFieldMap = new HashMap<>(16);;

	/**
	 * Runs only when the caller passes a recordId. It loads that record and writes model, scene,
	 * year, period, create type, scheme, serialized CheckParam and write-permission flag into the
	 * custom params that later methods read. With no record id, the caller must supply these
	 * params itself.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		Map<String, Object> cp = e.getFormShowParameter().getCustomParams();
		// A recordId that converts to 0 skips the lookup and leaves the custom params as given.
		Long recordId = LongUtil.toLong(cp.get("recordId"));
		if (recordId != 0L) {
			DynamicObject dyn = QueryServiceHelper.queryOne("bcm_checkrecord",
					"id,checktmpl.id,model.id,scene.id,year.id,period.id,createtype,entity.id,entity.number,myentity.number,oppositeentity.number,entity.cslscheme.id",
					new QFilter[] { new QFilter("id", "=", recordId) });
			// The record was deleted between listing and opening, so the form open is cancelled
			// with a message instead of showing an empty report.
			if (dyn == null) {
				e.setCancel(true);
				e.setCancelMessage(ResManager.loadKDString("对账记录已被删除，查看对账报告失败。", "CheckDetailPlugin_45", "fi-bcm-formplugin"));
			} else {
				Long modelId = dyn.getLong("model.id");
				// Stored as a one-element list because afterCreateNewData casts "id" to
				// List<Long>.
				cp.put("id", Lists.newArrayList(recordId));
				// The model id goes under two keys: checkAllInOneStatus reads "KEY_MODEL_ID",
				// while afterCreateNewData, linkQuery and the actions read "model".
				cp.put("KEY_MODEL_ID", modelId);
				cp.put("model", modelId);
				cp.put("KEY_SCENARIO_ID", dyn.getLong("scene.id"));
				cp.put("KEY_YEAR_ID", dyn.getLong("year.id"));
				cp.put("KEY_PERIOD_ID", dyn.getLong("period.id"));
				// The create type selects the column configuration in CheckHelper.getColumnConfig
				// and decides in refreshSpread whether the diff and unaudit buttons are shown.
				cp.put("createtype", dyn.getString("createtype"));
				cp.put("cslschemeId", dyn.getLong("entity.cslscheme.id"));
				// Default display style; getShowStyle uses it only when the parent page cache has
				// no "showstyle".
				cp.put("showstyle", "numbername");
				// Each dimension is passed as an (id, number) pair, and the single template id is
				// passed as a one-element array. The create type is CHECKADJUST_CREATE only when
				// the record's createtype equals that enum's value; any other value maps to
				// CHECK_CREATE.
				CheckParam checkParam = new CheckParam(

						Pair.onePair(modelId, MemberReader.findModelNumberById(modelId)),

						Pair.onePair(dyn.getLong("scene.id"),
								MemberReader.findScenaMemberById(modelId, dyn.getLong("scene.id")).getNumber()),

						Pair.onePair(dyn.getLong("year.id"),
								MemberReader.findFyMemberById(modelId, dyn.getLong("year.id")).getNumber()),

						Pair.onePair(dyn.getLong("period.id"),
								MemberReader.findPeriodMemberById(modelId, dyn.getLong("period.id")).getNumber()),

						Pair.onePair(dyn.getLong("entity.id"), dyn.getString("entity.number")), null, true, true, null,
						"all", Pair.onePair(new Long[] { dyn.getLong("checktmpl.id") }, null),
						Objects.equals(CheckCreateTypeEnum.CHECKADJUST_CREATE.value, dyn.getString("createtype"))
								? CheckCreateTypeEnum.CHECKADJUST_CREATE
								: CheckCreateTypeEnum.CHECK_CREATE);

				// Serialized to a string so it can travel as a custom param.
				// actionBatchDiffProcess, linkQuery and actionUnAudit deserialize it back into a
				// CheckParam, while showCheckContext and actionDiffProcess pass the string on
				// unchanged.
				cp.put("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));

				// 原数据的权限
				Pair<Boolean, String> recordWritePermPair = CheckHelper.isCheckRecordWritePerm(modelId,
						dyn.getString("entity.number"), dyn.getString("myentity.number"),
						dyn.getString("oppositeentity.number"));

				// Only the boolean part of the permission pair is kept. refreshSpread reads it as
				// "mergePerm" to disable editing buttons.
				cp.put("mergePerm", recordWritePermPair.p1);

				// 对账权限
				try {
					// A failed permission check cancels the open and shows the exception message
					// instead of throwing. The custom params written above stay set but are not
					// used.
					super.doCheckPermission("bcm_checkmainpage", "47150e89000000ac", modelId,
							this.getBizAppId());
				} catch (Exception ex) {
					e.setCancel(true);
					e.setCancelMessage(ex.getMessage());
				}

			}
		}

	}

	/**
	 * The (long) cast needs the "model" custom param to be present. The page cache is seeded
	 * before refreshSpread because the build reads the record ids from it.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		long modelId = (long) getView().getFormShowParameter().getCustomParam("model");
		getPageCache().put("KEY_MODEL_ID", modelId + "");
		// 得到页面显示的数据ID
		List<Long> ids = (List<Long>) getView().getFormShowParameter().getCustomParam("id");
		// The ids are kept in the page cache rather than the show parameter, because
		// dealNewCheckRecordIdsAfterDoDiff replaces them after diff processing and refresh, export
		// and getCheckRecordIds must see the new list.
		getPageCache().put(KEY_CHECKRECORD_IDS, ObjectSerialUtil.toByteSerialized(ids));
		refreshSpread();
		registSpreadShortcutKey();
		setBtnVisible(modelId);
	}

	/**
	 * 页面显示的对账记录ID
	 **/
	private List<Long> getCheckRecordIds() {
		// A blank cache entry yields an empty list, so refreshSpread stops right after clearing
		// the sheet.
		String s = getPageCache().get(KEY_CHECKRECORD_IDS);
		if (StringUtils.isNotBlank(s)) {
			return (List<Long>) ObjectSerialUtil.deSerializedBytes(s);
		} else {
			return new ArrayList<>(8);
		}

	}

	/**
	 * 设置按钮是否可见
	 **/
	private void setBtnVisible(Long modelId) {
		// Builds the diff-processing bar item and lets CheckHelper.initDiffButton set it up for
		// this model.
		BarItemAp barItemAp = new BarItemAp();
		barItemAp.setKey("btn_diffprocess");
		barItemAp.setId("btn_diffprocess");
		barItemAp.setName(new LocaleString(
				ResManager.loadKDString("差异处理", "CheckMainPagePlugin_99", "fi-bcm-formplugin")));
		barItemAp.setOperationStyle(1);
		CheckHelper.initDiffButton(modelId, this.getView(), barItemAp, true, 2);
		// Caches the model's "checkScale" setting as text; getUserDefineScale parses it when
		// formatValue picks decimal places.
		getPageCache().put("checkScale", ConfigServiceHelper.getStringParam(modelId, "checkScale"));
	}

	/**
	 * 面板名称
	 */
	@Override
	public String getSpreadKey() {
		return spreadKey;
	}

	/**
	 * 刷新表格数据及按钮状态
	 */
	private void refreshSpread() {
		// The sheet is always cleared first, so an empty id list leaves a blank sheet rather than
		// stale rows.
		Sheet sheet = getEffectiveSheet();
		SearchHelper.clearSheet(sheet, spreadKey, getClientViewProxy());

		// The ids come from the page cache, so a refresh after diff processing shows any merged
		// new records.
		List<Long> ids = getCheckRecordIds();
		if (CollectionUtils.isEmpty(ids)) {
			return;
		}

		buildSpreadAndData(sheet, ids);
		cacheSpreadModel();

		String createType = (String) getView().getFormShowParameter().getCustomParam("createtype");
		// 对账报告不能维护
		if (CheckCreateTypeEnum.CHECK_CREATE.value.equals(createType)) {
			getView().setVisible(false, "btn_diffprocess", "btn_unaudit");
		}
		// 对账报告能维护,但是当前用户无组织写权限
		else if (!getFormCustomParam("mergePerm", true)) {
			// Builds the key of every batch diff button as "btn_aobo" plus each entry of
			// diffSettingOrderList, so they are disabled together with diff and unaudit.
			String[] btns = CheckUtil.diffSettingOrderList.stream().map(e -> ("btn_aobo" + e)).collect(Collectors.toSet())
					.toArray(new String[0]);
			getView().showTipNotification(ResManager.loadKDString("当前用户无组织写权限。", "CheckDetailPlugin_44", "fi-bcm-formplugin"));
			getView().setEnable(false, "btn_diffprocess", "btn_unaudit");
			getView().setEnable(false, btns);
		}
	}

	@Override
	public void registSpreadShortcutKey() {
		super.registSpreadShortcutKey();
		// F7 calls showCheckContext and F9 calls showVersionView by name from the client, so
		// renaming these methods breaks the shortcuts.
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), this.getSpreadKey(), "showCheckContext",
				"F7", true, true, true);
		SpreadClientInvoker.invokeRegistShortcutKey(getClientViewProxy(), this.getSpreadKey(), "showVersionView",
				"F9", true, true, true);
	}

	/**
	 * Opens a modal context view and hands it the serialized checkParam string as-is.
	 */
	public void showCheckContext() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_checkcontext_view");
		param.setCustomParam("checkParam", getFormCustomParam("checkParam"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		getView().showForm(param);
	}

	/**
	 * Without this listener registration, itemClick never receives toolbar clicks.
	 */
	@Override
	public void initialize() {
		super.initialize();
		// 监听工具栏按钮点击
		addItemClickListeners("toolbarap");
	}

	/**
	 * The spreadsheet update listener must be registered on every request so cell edits can flag
	 * rows for saveData.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		initSpreadListener();
	}

	/**
	 * 监听表格变化事件
	 */
	private void initSpreadListener() {
		// After any cell edit, the whole sheet is scanned. When some cell has the same billId as
		// the edited cell, the edited cell is flagged UPDATE_VALUE. Only mark cells get a billId,
		// and an edited mark cell always matches itself, so edits in the mark column are flagged
		// and saveData picks them up.
		registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, (event) -> {
			Cell cell = (Cell) event.getSource();
			// 查询表格
			Sheet sheet = getEffectiveSheet();
			// The scan covers every row and column, so its cost grows with the sheet size on each
			// edit.
			sheet.iteratorRangeCells(0, sheet.getMaxRowCount(), 0, sheet.getMaxColumnCount(), e -> {
				if (cell.getUserObject().get("billId") != null && e.getUserObject().get("billId") != null
						&& cell.getUserObject().get("billId").equals(e.getUserObject().get("billId"))) {
					cell.setUserObject("UPDATE_VALUE", true);
				}
			});

		});
	}

	/**
	 * 按钮点击
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		// The superclass handler runs first. Then batch diff buttons are matched by prefix, before
		// the switch over fixed keys.
		super.itemClick(evt);

		String key = evt.getItemKey();
		// The operation permission check throws on failure, so no diff pair is resolved or task
		// created for an unpermitted user.
		if (key.startsWith("btn_aobo")) {
			// 校验对账操作权限
			this.doCheckPermission("bcm_checkmainpage", "1G9LZYEWTWGV", getModelId(),
					this.getBizAppId());
			Pair<DiffModeEnum, DiffMethodEnum> diffPair = CheckHelper.getDiffPairByBinSign(key);
			this.actionBatchDiffProcess(diffPair);
		} else {

			// Keys not listed here are ignored.
			switch (key) {
			case "btn_save":
				saveData();
				break;
			case "btn_diffprocess":
				actionDiffProcess();
				break;
			case "btn_refresh":
				refreshSpread();
				break;
			case "btn_unaudit":
				actionUnAudit();
				break;
			case "btn_linkquery":
				linkReport();
				break;
			case "btn_linktrace":
				linkDataTrace();
				break;
			case "btn_export":
				actionExport();
				break;
			case "btn_smartnotice":
				actionSmartNotice();
				break;
			case "btn_layout":
				// Opens the layout dialog as a modal with callback id "bcm_checktmpllayoutfrom".
				// closedCallBack rebuilds the sheet only when the dialog returns data.
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("bcm_checktmpllayoutfrom");
				showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
				showParameter.setCustomParam("PAGE_FROM", "bcm_checkdetail");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				CloseCallBack closeCallBack = new CloseCallBack(this, "bcm_checktmpllayoutfrom");
				showParameter.setCloseCallBack(closeCallBack);
				this.getView().showForm(showParameter);
				break;
			}
		}
	}

	/**
	 * 批量差异处理
	 **/
	private void actionBatchDiffProcess(Pair<DiffModeEnum, DiffMethodEnum> diffPair) {
		// Checks run in this order, and each one can stop the action: a selection exists, no
		// selected record was deleted, the user has write permission on each record, each record
		// has a diff mode, periods are open when period management is on, and no organization has
		// submitted all-in-one status. Only records with status 1 are then queued to a background
		// task.
		Set<Long> rows = getCurrentPageSelect();
		// 判断是否选择了对账记录
		if (!rows.isEmpty()) {
			DynamicObjectCollection doc = QueryServiceHelper.query("bcm_checkrecord",
					"id, entity.id, entity.number, entity.name, myentity.number,oppositeentity.number,"
							+ "number, status, diffmode, isautoelim,"
							+ "createtype" + ",checktmpl.id,checktmpl.isenable,checktmpl.number",
					new QFilter[] { new QFilter("id", "in", rows) });
			// Fewer rows than selected ids means some selected records were deleted since the
			// sheet was built.
			if (doc.size() != rows.size()) {
				throw new KDBizException(
						ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin"));
			}
			// 原数据的权限
			doc.forEach(dy -> {
				// The first record without write permission aborts the whole batch, naming the
				// organization returned by the helper.
				Pair<Boolean, String> recordWritePermPair = CheckHelper.isCheckRecordWritePerm(getModelId(),
						dy.getString("entity.number"), dy.getString("myentity.number"),
						dy.getString("oppositeentity.number"));
				if (!recordWritePermPair.p1) {
					throw new KDBizException(String.format(
							ResManager.loadKDString("当前用户对组织 %s 无写权限，操作失败。", "CheckMainPagePlugin_74", "fi-bcm-formplugin"),
							recordWritePermPair.p2));
				}
			});

			// An empty diff mode on any record means its entries were removed, and the whole batch
			// is refused.
			boolean diffmode = doc.stream().anyMatch(e -> StringUtils.isEmpty(e.getString("diffmode")));
			if (diffmode) {
				throw new KDBizException(
						ResManager.loadKDString("分录已被删除，请重新对账。", "CheckMainPagePlugin_66", "fi-bcm-formplugin"));
			}

			// Runs only when the model's "CM012" setting is on. If any selected record's period is
			// not open, the method returns without queuing anything.
			boolean periodManage = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
			if (periodManage && !CheckHelper.isStatusAllOpen(new ArrayList<>(rows), this, getModelId())) {
				return;
			}

			// 校验当前页面数据是不是全部不是智能合并节点 状态不能是提交
			checkAllInOneStatus(doc);
			// Groups (template id, record id) pairs by (entity id, entity number). Because it is a
			// multimap of sets, duplicate pairs collapse.
			HashMultimap<Pair<Long, String>, Pair<Long, Long>> mulMap = HashMultimap.create();
			// 过滤 对账状态是 未确认的 对账记录
			doc.forEach(e -> {
				// Only records whose status is 1 are queued; others in the selection are skipped
				// without a message.
				if (e.getInt("status") == 1) {
					mulMap.put(Pair.onePair(e.getLong("entity.id"), e.getString("entity.number")),
							Pair.onePair(e.getLong("checktmpl.id"), e.getLong("id")));
				}
			});

			// When none of the selection qualifies, a tip is shown and no task is created.
			if (mulMap.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("只能对启用状态的模板对应的未确认状态的对账记录进行差异处理。",
						"CheckMainPagePlugin_40", "fi-bcm-formplugin"));
				return;
			}
			// 构造服务端任务
			Map<String, Object> params = new HashMap<>(5);

			// The diff pair is set on a freshly deserialized copy, so the form's stored checkParam
			// string keeps no diff pair.
			CheckParam checkParam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
			checkParam.setDiffPair(diffPair);
			params.put("checkParam", ObjectSerialUtil.toByteSerialized(checkParam));
			params.put("mulEntityMap", ObjectSerialUtil.toByteSerialized(mulMap));
			// set RequestContext
			params.put("requestContext", RequestContext.get() != null
					? ObjectSerialUtil.toByteSerialized(RequestContext.get()) : null);

			// The task result returns through closedCallBack under "actionBatchDiffProcessClose".
			CheckHelper.createTask(params, CheckUtil.getDiffPairName(diffPair),
					"kd.fi.bcm.business.check.task.BatchDiffProcessTask", "actionBatchDiffProcessClose", this);
		} else {
			getView()
					.showTipNotification(ResManager.loadKDString("请选择对账记录。", "CheckMainPagePlugin_42", "fi-bcm-formplugin"));
		}
	}

	/**
	 * Needs at least one selected row. The model id is read from the "model" custom param, not the
	 * page cache.
	 */
	private void actionSmartNotice() {
		Set<Long> idSet = getCurrentPageSelect();
		if (!idSet.isEmpty()) {
			long modelId = (long) getView().getFormShowParameter().getCustomParam("model");
			CheckHelper.openCheckSmartNoticePage(modelId, new ArrayList<>(idSet), this.getView(), this);
		} else {
			getView().showErrorNotification(ResManager.loadKDString("请选择要处理的数据。", "CheckDetailPlugin_22", "fi-bcm-formplugin"));
		}
	}

	/**
	 * Returns the id of the "cm" app, or an empty string when that app's metadata is not found.
	 * The permission checks in this class pass this value.
	 */
	@Override
	public String getBizAppId() {
		String appId = "";
		AppInfo appInfo = AppMetadataCache.getAppInfo("cm");
		if (null != appInfo) {
			appId = appInfo.getId();
		}

		return appId;
	}

	/**
	 * 弹窗返回
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Dispatches on the action id set when each child form was opened.
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		switch (actionId) {
		case "bcm_checktmpllayoutfrom":
			// A null return means the layout dialog closed without saving, so the sheet is left as
			// it is.
			if (returnData != null) {
				refreshSpread();
				getView()
						.showSuccessNotification(ResManager.loadKDString("设置成功。", "CheckDetailPlugin_41", "fi-bcm-formplugin"));
			}
			break;
		// Enables the buttons that linkQuery disabled when it opened the template picker.
		case "closeLinkQuery":
			// 打开所有的菜单按钮
			getView().setEnable(true, ALL_TOOLBAR_BUTTON);
			break;
		case "actionBatchDiffProcessClose":
			// Acts only when the result carries non-blank task-info JSON and the task has ended.
			// Otherwise the callback does nothing, and the sheet keeps its current rows.
			Map<String, Object> result = (Map<String, Object>) returnData;
			if (result != null && result.containsKey("taskinfo")) {
				String taskInfoStr = (String) result.get("taskinfo");
				if (StringUtils.isNotBlank(taskInfoStr)) {
					TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
					// Handles the task result, merges the record ids it returns into the cached
					// list and rebuilds the sheet from that list.
					if (taskInfo.isTaskEnd()) {
						Set<Long> newCheckIds = CheckHelper.handleCheckResult(getView(), taskInfo);

						// 这里将本次对账新增的单据，更新进去本界面
						dealNewCheckRecordIdsAfterDoDiff(newCheckIds);
						refreshSpread();
					}
				}
			}
		}
	}

	/**
	 * 将差异处理后新增的对账记录合并到页面数据中
	 * 
	 * @param newCheckIds ：本次对账的所有对账单据Id
	 */
	private void dealNewCheckRecordIdsAfterDoDiff(Set<Long> newCheckIds) {
		// Null or empty new ids leave the cached list untouched.
		if (newCheckIds == null || newCheckIds.isEmpty()) {
			return;
		}

		// 原数据Id
		List<Long> ids = getCheckRecordIds();

		// Adds the current ids into the caller's set, so the set is changed in place.
		newCheckIds.addAll(ids);

		// The query by id drops any id that no longer exists and returns the rest in ORDER_BY
		// order. For example, shown [5, 7] and new {9} become the sorted rows among 5, 7 and 9.
		List<Long> newIds = QueryServiceHelper
				.queryPrimaryKeys("bcm_checkrecord", new QFilter("id", "in", newCheckIds).toArray(),
						ORDER_BY, -1)
				.stream().map(LongUtil::toLong2).collect(Collectors.toList());

		getPageCache().put(KEY_CHECKRECORD_IDS, ObjectSerialUtil.toByteSerialized(newIds));
	}

	/**
	 * 获取当前页面选中的行
	 * 
	 * @return
	 */
	private Set<Long> getCurrentPageSelect() {
		// Turns selected rows into record ids by reading "k" from column 0. Header rows have no
		// "k", subtotal rows carry their record's "k", and the grand total row has none, so only
		// data and subtotal rows select records.
		Set<Long> selectedInfo = new HashSet<>(16);
		Sheet sheet = getEffectiveSheet();
		// The selections list and the start/end rows are two forms of the selection; the start/end
		// rows are used only when the list is empty.
		List<Map<String, Integer>> selections = getSpreadSelector().getSelections();
		if (CollectionUtils.isEmpty(selections)) {
			// Start and end rows are inclusive. Negative rows are skipped.
			for (int row = getSpreadSelector().getStartRow(); row <= getSpreadSelector().getEndRow(); row++) {
				if (row >= 0) {
					// 记录行号对应的分组id
					Cell cell = sheet.getCell(row, 0);
					if (cell.getUserObject("k") != null) {
						selectedInfo.add((Long) cell.getUserObject("k"));
					}
				}

			}
		} else {
			// Each selection covers the rows from row up to row + rowCount - 1. For example, row 4
			// with rowCount 3 covers rows 4, 5 and 6.
			for (Map<String, Integer> selection : selections) {
				for (int row = selection.get("row"); row < selection.get("row") + selection.get("rowCount"); row++) {
					if (row >= 0) {
						// 记录行号对应的分组id
						Cell cell = sheet.getCell(row, 0);
						if (cell.getUserObject("k") != null) {
							selectedInfo.add((Long) cell.getUserObject("k"));
						}
					}

				}
			}
		}
		return selectedInfo;
	}

	/**
	 * 保存
	 **/
	private void saveData() {
		// Collects every cell flagged UPDATE_VALUE that has a billId, and removes the flag so the
		// next save does not repeat it. It then loads the full records and writes the new mark
		// text, modifier and modify time.
		Set<Long> billIds = new HashSet<>(10);
		Map<Long, String> updateMap = new HashMap<>(10);
		Sheet effectiveSheet = getEffectiveSheet();

		effectiveSheet.iteratorRangeCells(0, effectiveSheet.getMaxRowCount(), 0, effectiveSheet.getMaxColumnCount(),
				e -> {
					if (e.getUserObject().get("billId") != null && e.getUserObject("UPDATE_VALUE") != null) {
						Long billId = Long.valueOf(e.getUserObject().get("billId").toString());
						billIds.add(billId);
						// A null cell value is saved as an empty string. If two flagged cells
						// share a billId, the later one scanned wins.
						updateMap.put(billId, null == e.getValue() ? "" : e.getValue().toString());
						e.removeUserObject("UPDATE_VALUE");
					}
				});
		DynamicObject[] billList = BusinessDataServiceHelper.load(billIds.toArray(),
				MetadataServiceHelper.getDataEntityType("bcm_checkrecord"));
		Arrays.stream(billList).forEach(dn -> {
			if (updateMap.containsKey(dn.get("id"))) {
				dn.set("mark", updateMap.get(dn.get("id")));
				// The modifier is the current request user, whose id is parsed from text to long.
				dn.set("modifier", Long.parseLong(RequestContext.get().getUserId()));
				dn.set("modifytime", TimeServiceHelper.now());
			}
		});
		// The save and the success message run even when no cell was flagged.
		SaveServiceHelper.save(billList);
		getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "CheckDetailPlugin_1", "fi-bcm-formplugin"));
		writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.SAVE.getMultiLangEnumBridge(), OpItemEnum.SAVE.getCode()),
				new OPDescMultiLangEnumBridge("保存对账报告备注成功", "CheckDetailPlugin_37", "fi-bcm-formplugin", null));
	}

	/**
	 * 联查报表数据
	 **/
	public void linkReport() {
		// Type 1 opens the report for the selected cell's dimension combination.
		linkQuery(1);
	}

	/**
	 * 联查多维数据
	 **/
	public void linkDataTrace() {
		// Type 2 opens the multi-dimensional data trace for the selected cell.
		linkQuery(2);
	}

	/**
	 * After the link-query permission check, only the selection's top-left cell is used. It must
	 * be in an amount column whose row resolves to exactly one detail entry. That entry's
	 * dimensions become the link parameters, and type 1 opens the report while any other type
	 * opens the data trace.
	 */
	public void linkQuery(int type) {
		/**
		 * 1. 获得单元格的属性
		 */
		/**
		 * 检查联查权限
		 */
		super.checkPerm("btn_linkquery", this.getView().getEntityId());

		// Stays 0 unless exactly one detail entry is found, and 0 leads to the "cannot trace"
		// branch.
		Long checkDetailId = 0L;
		String linkColKey = "";
		SpreadSelector selector = getSpreadSelector();
		int rowNumber = selector.getStartRow();
		int colNumber = selector.getStartCol();
		Sheet sheet = getEffectiveSheet();
		Cell cell = sheet.getCell(rowNumber, colNumber);
		UserObject userObject = cell.getUserObject();
		/**
		 * 2. 如果是可联查的列，则找到分录ID
		 */
		long modelId = (long) getView().getFormShowParameter().getCustomParam("model");
		if (userObject != null) {
			String createType = (String) getView().getFormShowParameter().getCustomParam("createtype");
			Map<Integer, Pair<String, String>> indexSignConfig = CheckHelper.getColumnConfig(modelId, createType);
			// Maps column index to a pair whose p1 is the column key, possibly prefixed with "my_"
			// or "op_".
			Pair<String, String> selectColPair = indexSignConfig.get(colNumber);
			// Only these amount columns can be linked. contains() lets prefixed keys such as
			// "op_entrycredit" match too.
			if (selectColPair != null && (selectColPair.p1.contains("entrycvtmoney")
					|| selectColPair.p1.contains("entryecmoney") || selectColPair.p1.contains("entryocmoney")
					|| selectColPair.p1.contains("entrycredit") || selectColPair.p1.contains("entrydebit"))) {
				String selectColKey = indexSignConfig.get(colNumber).p1;
				// For example, "my_entrydebit" gives link key "entrydebit" and prefix "my_", so
				// the account column searched is "my_entryaccount". A plain "entryecmoney" gives
				// prefix "" and searches "entryaccount".
				linkColKey = selectColKey.contains("_") ? selectColKey.split("_")[1] : selectColKey;
				String prefix = selectColKey.contains("_") ? selectColKey.split("_")[0] + "_" : "";
				Map.Entry<Integer, Pair<String, String>> accountConfig = indexSignConfig.entrySet().stream()
						.filter(e -> e.getValue().p1.equals(prefix + "entryaccount")).findFirst().orElse(null);
				if (accountConfig != null) {
					Cell accountCell = sheet.getCell(rowNumber, accountConfig.getKey());
					// "entryIds" is set by buildDetailReport on account cells. One id names the
					// detail entry, several mean the row sums many entries and linking is refused,
					// and null or empty falls through to "cannot trace".
					Set entryIds = (Set) accountCell.getUserObject("entryIds");
					if (entryIds != null && entryIds.size() == 1) {
						checkDetailId = (Long) entryIds.iterator().next();
					} else if (entryIds != null && entryIds.size() > 1) {
						String message = ResManager.loadKDString("当前单元格数据为多条明细对账数据汇总值，请修改页面布局后再联查。",
								"CheckDetailPlugin_32", "fi-bcm-formplugin");
						linkQueryLog(message, false);
						getView().showTipNotification(message);
						return;
					}
				}
			}

		}
		Map<String, String> param = new HashMap<>(16);
		/**
		 * 3. 联查报表数据
		 */
		if (checkDetailId != 0 && !StringUtils.isEmpty(linkColKey)) {
			setLinkParamByCheckRecordDetailId(modelId, checkDetailId, linkColKey, param);
			// The entity id key is dropped for the report link; the entity is still passed by
			// number.
			if (type == 1) {
				/**
				 * 联查报表时移除组织ID参数
				 */
				param.remove(PresetConstant.ENTITY_DIM + "Id");
				// A null result means no report template matches this dimension combination.
				Map<String, Object> linkParam = LinkQueryUtil.getLinkParam(getModelId(), param, null);
				if (linkParam == null) {
					String message = ResManager.loadKDString("当前单元格找不到有对应维度组合的报表模板，不能进行数据追溯。",
							"CheckDetailPlugin_33", "fi-bcm-formplugin");
					linkQueryLog(JSON.toJSONString(param), false);
					getView().showTipNotification(message);
					return;
				} else {
					// When more than one template matches, the user picks one through
					// openLinkByTemplate. The toolbar stays disabled until the "closeLinkQuery"
					// callback.
					if (linkParam.get("matchTemplates") != null) {
						Set<Long> matchTemplates = (Set<Long>) linkParam.get("matchTemplates");
						if (matchTemplates != null && matchTemplates.size() > 1) {
							// Returns before the single-template form is shown, so that form opens
							// only when there is at most one match.
							openLinkByTemplate(userObject, linkParam, param, matchTemplates);
							getView().setEnable(false, ALL_TOOLBAR_BUTTON);
							return;
						}
					}
				}
				linkQueryLog(JSON.toJSONString(param), true);
				FormulaLinkShowForm formulaLinkShowForm = new FormulaLinkShowForm(getView(), linkParam, true);
				formulaLinkShowForm.showForm();
			} else {
				// The trace value comes from the cell's "money" user object, or zero when the cell
				// has none.
				BigDecimal cellValue = BigDecimal.ZERO;
				if (userObject.containsKey("money")) {
					cellValue = (BigDecimal) userObject.get("money");
				}
				param.put("cellValue", cellValue.toString());
				CheckParam checkparam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setCustomParam("model", getModelId());
				showParameter.setCustomParam("year", checkparam.getYear().p1);
				showParameter.setCustomParam("period", checkparam.getPeriod().p1);
				showParameter.setCustomParam("scenario", checkparam.getScene().p1);
				Long cslschemeId = LongUtil.toLong(getView().getFormShowParameter().getCustomParam("cslschemeId"));
				showParameter.setCustomParam("schemeId", cslschemeId);
				Map<String, Long> orgNumberIdMap = new HashMap<>(16);
				// 当前单元格不能进行数据追溯
				if (param.get(PresetConstant.ENTITY_DIM) == null) {
					// Without an entity member the trace has no organization to start from.
					String message = ResManager.loadKDString("当前单元格不能进行数据追溯。",
							"CheckDetailPlugin_31", "fi-bcm-formplugin");
					linkQueryLog(message, false);
					getView().showTipNotification(message);
					return;
				}
				// The entity number-to-id pair goes in its own map, and the "Id" key is then
				// removed so selectDimCell holds only dimension-to-member pairs plus cellValue.
				orgNumberIdMap.put(param.get(PresetConstant.ENTITY_DIM),
						LongUtil.toLong(param.get(PresetConstant.ENTITY_DIM + "Id")));
				showParameter.setCustomParam("orgNumberIdMap", orgNumberIdMap);

				List<Map<String, String>> selectDimCell = new ArrayList<>(16);
				param.remove(PresetConstant.ENTITY_DIM + "Id");
				selectDimCell.add(param);
				showParameter.setCustomParam("selectDimCell", selectDimCell);
				showParameter.setCustomParam("commonMemberList", new HashMap<String, String>());
				showParameter.setCaption(ResManager.loadKDString("对账报告：数据追溯", "CheckDetailPlugin_40", "fi-bcm-formplugin"));
				showParameter.setFormId("bcm_datatrace");
				// Opens the data trace in a new tab of the main page.
				XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), getView(),
						showParameter);
				this.getView().showForm(showParameter);
				linkQueryLog(JSON.toJSONString(param), true);
			}

		} else {
			String message = ResManager.loadKDString("当前单元格不能进行数据追溯。",
					"CheckDetailPlugin_31", "fi-bcm-formplugin");
			linkQueryLog(message, false);
			getView().showTipNotification(message);
		}

	}

	/**
	 * 由明细对账ID，设置联查参数
	 */
	private void setLinkParamByCheckRecordDetailId(Long modelId, Long checkDetailId, String linkColKey,
			Map<String, String> param) {
		// Filtering on the entry id returns that one entry's row. The aliases drop the
		// "entryentity." prefix so CheckDetailHelper.getIdNumber can read fields such as
		// "entryorg.id" by plain name.
		DynamicObject entry = QueryServiceHelper.queryOne("bcm_checkrecord",
				"id,entryentity.id as entryid," + "entryentity.entrydebitaccout.id as entrydebitaccout.id,"
						+ "entryentity.entrymyaccount.id as entrymyaccount.id,"
						+ "entryentity.entrycreditaccout.id as entrycreditaccout.id,"
						+ "entryentity.entrydebit as entrydebit,entryentity.entrycredit as entrycredit,"
						+ "entryentity.entrydebelimval as entrydebelimval,entryentity.entrycreelimval as entrycreelimval,"
						+ "entryentity.entryaudittrail.id as entryaudittrail.id,"
						+ "entryentity.entrychangetype.id as entrychangetype.id,"
						+ "entryentity.entrydim1.id as entrydim1.id,entryentity.entrydim2.id as entrydim2.id,"
						+ "entryentity.entrydim3.id as entrydim3.id,entryentity.entrydim4.id as entrydim4.id,"
						+ "entryentity.entrydim5.id as entrydim5.id,entryentity.entrydim6.id as entrydim6.id,"
						+ "entryentity.entrycompany.id as entrycompany.id,entryentity.entryprocess.id as entryprocess.id,"
						+ "entryentity.entrymultigaap.id as entrymultigaap.id,entryentity.entrydatasort.id as entrydatasort.id,"
						+ "entryentity.entryscene.id as entryscene.id,"
						+ "entryentity.entryyear.id as entryyear.id,entryentity.entryperiod.id as entryperiod.id,"
						+ "entryentity.entrymycompany.id as entrymycompany.id,"
						+ "entryentity.entryorg.id as entryorg.id,"
						+ "entryentity.entrydiffmode as entrydiffmode,entryentity.entrydiffmethod as entrydiffmethod,"
						+ "entryentity.entrymyecmoney as entrymyecmoney,entryentity.entryopecmoney as entryopecmoney,"
						+ "entryentity.entrymycvtpath as entrymycvtpath,entryentity.entryopcvtpath as entryopcvtpath,"
						+ "entryentity.entryocmoney as entryocmoney,entryentity.entrymycvtmoney as entrymycvtmoney,"
						+ "entryentity.entryopcvtmoney as entryopcvtmoney,"
						+ "entryentity.difftype as difftype,entryentity.seq as seq,"
						+ "entryentity.groupkey as groupkey",
				new QFilter[] { new QFilter("entryentity.id", "=", checkDetailId) });
		// The entry or its record was deleted after the sheet was built.
		if (entry == null) {
			throw new KDBizException(
					ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin"));
		}
		// User-defined dimensions of the model in dseq order. Each one is read from the entry
		// field "entry" plus its fieldmapped value; for example, fieldmapped "dim1" reads
		// entrydim1.
		DynamicObjectCollection userDefineDims = QueryServiceHelper.query("bcm_dimension",
				"id, number, shortnumber, fieldmapped, issysdimension",
				new QFBuilder().add("model", "=", getModelId()).add("issysdimension", "=", false).toArray(), "dseq");
		// 系统维度
		dimFieldMap.forEach((dimNum, field) -> {
			// A dimension whose field gives no pair is left out of param.
			Pair<Long, String> pair = CheckDetailHelper.getIdNumber(modelId, entry, field);
			if (pair != null) {
				param.put(dimNum, pair.p2);
				if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
					param.put(PresetConstant.ENTITY_DIM + "Id", pair.p1.toString());
				}
			}
		});
		// 科目维度
		String account = "entrydebitaccout";
		// The debit account is used unless its id is blank or "0", in which case the credit
		// account is used.
		String accountId = entry.getString("entrydebitaccout.id");
		if (StringUtils.isBlank(accountId) || "0".equals(accountId)) {
			account = "entrycreditaccout";
		}
		Pair<Long, String> accountPair = CheckDetailHelper.getIdNumber(modelId, entry, account);
		if (accountPair != null) {
			param.put(PresetConstant.ACCOUNT_DIM, accountPair.p2);
		}
		// 币别维度
		if ("entryocmoney".equals(linkColKey)) {
			// Original-currency money always links to the "OC" currency member.
			param.put(PresetConstant.CURRENCY_DIM, "OC");
		} else {
			// The conversion path is split on "->", preferring our side and falling back to the
			// opposite side. For "AAA -> BBB", entryecmoney links to "AAA", while cvtmoney, credit
			// and debit link to "BBB". A one-part path gives its only part to both. Other columns
			// add no currency.
			String cvtpath = entry.getString("entrymycvtpath");
			if (StringUtils.isBlank(cvtpath)) {
				cvtpath = entry.getString("entryopcvtpath");
			}

			if (StringUtils.isNotBlank(cvtpath)) {
				String[] strArry = cvtpath.split("->");
				// split always returns at least one element, so this check holds whenever the path
				// is non-blank.
				if (strArry.length >= 1) {
					if ("entryecmoney".equals(linkColKey)) {
						String currencyNum = StringUtils.trim(strArry[0]);
						param.put(PresetConstant.CURRENCY_DIM, currencyNum);
					} else if ("entrycvtmoney".equals(linkColKey) || "entrycredit".equals(linkColKey)
							|| "entrydebit".equals(linkColKey)) {
						String cvtCurrencyNum = strArry.length >= 2 ? StringUtils.trim(strArry[1])
								: StringUtils.trim(strArry[0]);
						param.put(PresetConstant.CURRENCY_DIM, cvtCurrencyNum);
					}
				}
			}

		}
		// 自定义维度
		for (DynamicObject dim : userDefineDims) {
			// For example, fieldmapped "dim3" reads the aliased "entrydim3" field.
			String property = "entry" + dim.getString("fieldmapped");
			Pair<Long, String> p = CheckDetailHelper.getIdNumber(modelId, entry, property);
			if (p != null) {
				param.put(dim.getString("number"), p.p2);
			}
		}
	}

	/**
	 * 弹出模板选项，由用户选择模板联查报表数据
	 */
	private void openLinkByTemplate(UserObject userObject, Map<String, Object> linkParam, Map<String, String> param,
			Set<Long> templates) {
		// The cell's "money" user object is used as the traced value, or zero when the cell has
		// none.
		BigDecimal cellValue = BigDecimal.ZERO;
		if (userObject.containsKey("money")) {
			cellValue = (BigDecimal) userObject.get("money");
		}
		// Needs a "numtomems" map in the link result; without it the method does nothing.
		if (linkParam.get("numtomems") != null && linkParam.get("numtomems") instanceof Map) {
			Map<String, String> dimMemberMap = (Map<String, String>) linkParam.get("numtomems");
			Map<String, String> dimMap = MemberReader
					.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(getModelId()));
			// Inverts the short-number-to-number map, so buildDataTraceFrom can write each
			// dimension by its short number.
			Map<String, String> value2Key = new HashMap<>(dimMap.size());
			for (Map.Entry<String, String> entry : dimMap.entrySet()) {
				value2Key.put(entry.getValue(), entry.getKey());
			}
			// Only the counts are compared: a member map smaller or larger than the model's
			// dimension list is reported as incomplete.
			if (dimMemberMap.size() != dimMap.size()) {
				String message = ResManager.loadKDString("当前单元格维度组合不全，不能进行追溯联查。",
						"CheckDetailPlugin_43", "fi-bcm-formplugin");
				getView().showTipNotification(message);
				return;
			} else {
				// buildDataTraceFrom always returns an object, so the null check below always
				// passes.
				DataTraceFrom dtf = buildDataTraceFrom(cellValue, dimMemberMap, value2Key, templates);
				// 先做联查类,再取完整的联查参数
				LinkQueryService linkService = new LinkQueryService(getModelId(), getView());
				// The service needs this plugin set before link is called.
				linkService.setPlugin(this.getPlugin());

				// Organization, year and period are read from param under the keys "Entity",
				// "Year" and "Period".
				Map<String, Object> commParam = collectCommonParams(param.get("Entity"), param.get("Year"),
						param.get("Period"), param);

				if (dtf != null) {
					linkService.link(dtf, param, true, commParam);
				}
			}
		}

	}

	/**
	 * 生成多模版联查参数
	 */
	private DataTraceFrom buildDataTraceFrom(BigDecimal money, Map<String, String> dimMemberMap,
			Map<String, String> value2Key, Set<Long> templates) {
		// Builds one trace root and one item per template. All items share the same value text and
		// dimension string. For example, members {Account: 1001} with Account's short number A
		// give d = ("A.1001"), and several pairs are joined by commas inside the parentheses.
		DataTraceFrom dtf = new DataTraceFrom();
		String m = money == null ? null : money.toString();
		dtf.setM(m);
		String d = null;
		// The parentheses are part of the format, so the length test only adds a comma after the
		// first pair.
		StringBuilder sb = new StringBuilder("(");
		for (Map.Entry<String, String> entry : dimMemberMap.entrySet()) {
			if (sb.length() > 1) {
				sb.append(",");
			}
			sb.append("\"").append(value2Key.get(entry.getKey())).append(".").append(entry.getValue()).append("\"");
		}
		sb.append(")");
		d = sb.toString();
		dtf.setD(d);

		List<DataTraceFromItem> dataList = new ArrayList<DataTraceFromItem>(8);
		for (Long temp : templates) {
			int i = 1;
			DataTraceFromItem dtfi = new DataTraceFromItem();
			dtfi.setS(++i);
			dtfi.setD(d);
			dtfi.setV(m);
			dtfi.setTi(temp);
			QFilter filter = new QFilter("id", "=", temp);
			// One query per template fetches its name. A missing template gives a null name, and
			// its item is still added.
			DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "name", filter.toArray());
			dtfi.setT(template != null ? template.getString("name") : null);
			dataList.add(dtfi);
		}
		dtf.setDf(dataList);

		return dtf;
	}

	/**
	 * 收集并组装参数，供追查服务使用
	 */
	private Map<String, Object> collectCommonParams(String org, String yearNum, String periodNum,
			Map<String, String> memberMap) {
		// Bundles the context the link service expects; "linkType" tells it the link comes from
		// the check detail report.
		Map<String, Object> commParam = new HashMap<String, Object>(16);
		commParam.put("org", org);
		commParam.put("fy", yearNum);
		commParam.put("period", periodNum);
		commParam.put("model", getModelId());
		commParam.put("memberMap", memberMap);
		commParam.put("linkType", "checkDetail");// 联查类型，如多模板等与对账相关的追查
		return commParam;
	}

	/**
	 * Writes the link operation log, with the given parameter text put into the success or failure
	 * description.
	 */
	private void linkQueryLog(String param, boolean isSuccess) {
		if (isSuccess){
			writeMultiLangLog(new OpNameMultiLangEnumBridge("联查", "CheckDetailPlugin_30", "fi-bcm-formplugin", "relationshipQuery"),
					new OPDescMultiLangEnumBridge("%s联查成功", "CheckDetailPlugin_35", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { param })));

		} else {
			writeMultiLangLog(new OpNameMultiLangEnumBridge("联查", "CheckDetailPlugin_30", "fi-bcm-formplugin", "relationshipQuery"),
					new OPDescMultiLangEnumBridge("%s联查失败", "CheckDetailPlugin_36", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[] { param })));
		}

	}

	/**
	 * 构建表格及数据
	 *
	 * @param sheet
	 * @param ids
	 */
	private void buildSpreadAndData(Sheet sheet, List<Long> ids) {

		// Batch mode queues client calls until startToInvoke at the end. The order matters: empty
		// sheet, header, widths and body come first, then freeze, lock and number format, because
		// those use the row count after rows were appended.
		SpreadEasyInvoker spreadEasyInvoker = new SpreadEasyInvoker(getClientViewProxy(), spreadKey);
		// 批量编辑
		spreadEasyInvoker.setBatch(true);
		// 右键菜单
		spreadEasyInvoker.addContextMenuItem("linkReport",
				ResManager.loadKDString("联查报表数据", "CheckDetailPlugin_38", "fi-bcm-formplugin"), new String[] { "viewport" });
		spreadEasyInvoker.addContextMenuItem("linkDataTrace",
				ResManager.loadKDString("联查多维数据", "CheckDetailPlugin_39", "fi-bcm-formplugin"), new String[] { "viewport" });

		// Empty sheet of 100 rows by 55 columns; rows beyond 100 are appended by
		// buildDetailReport.
		String json = AdjustModelUtil.getEmptyJson(initRowCount, 55);
		SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), spreadKey, json);
		// 隐藏工具栏
		SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), spreadKey);

		// 表头配置
		long modelId = (long) getView().getFormShowParameter().getCustomParam("model");
		String createType = (String) getView().getFormShowParameter().getCustomParam("createtype");
		// Column config from the model and create type, mapping column index to key.
		// buildTableHead inverts it into key-to-index and writes the two header rows.
		Map<Integer, Pair<String, String>> indexSignConfig = CheckHelper.getColumnConfig(modelId, createType);
		// 构建表头
		Map<String, Integer> signIndexConfig = CheckHelper.buildTableHead(modelId, sheet, indexSignConfig,
				spreadEasyInvoker);
		// 设置列的宽度
		setColumnWidth(signIndexConfig, 100, spreadEasyInvoker);

		buildDetailReport(sheet, ids, signIndexConfig, spreadEasyInvoker);


		// The two frozen rows are the header rows; data starts at row 2.
		spreadEasyInvoker.setFrozenSheet(2, 0, 0, 0, "gray", 0);
		// Locks every cell first, then unlocks only the mark column from row 2 down. This makes
		// mark the one editable column, which the update listener and saveData depend on.
		SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), CheckDetailPlugin.spreadKey, true, 0, 0,
				sheet.getMaxRowCount() + 1, sheet.getMaxColumnCount());
		if (signIndexConfig.get("mark") != null) {
			SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), CheckDetailPlugin.spreadKey, false, 2,
					signIndexConfig.get("mark"), sheet.getMaxRowCount() - 1, 1);
		}

		// Runs after the body is built so the format range covers the appended rows.
		formatValue(sheet, signIndexConfig, spreadEasyInvoker);
		spreadEasyInvoker.startToInvoke();
	}

	/**
	 * Appends only the shortfall, inserted at currentRow. For example, a 100-row sheet needing 250
	 * rows gets 150 more.
	 */
	private void appendRows(Sheet sheet, int needtotalrows, int currentRow) {
		if (needtotalrows > sheet.getMaxRowCount()) {
			SpreadClientInvoker.appendRows(getClientViewProxy(), spreadKey, currentRow,
					needtotalrows - sheet.getMaxRowCount());
		}
	}

	/**
	 * 格式化表格数值，按精度保留小数位并使用千分符
	 **/
	private void formatValue(Sheet sheet, Map<String, Integer> signIndexConfig,
			SpreadEasyInvoker spreadEasyInvoker) {

		// Selects the indexes of shown columns whose key is in twoPointCol; no such column means
		// no number format.
		Set<Integer> cols = signIndexConfig.entrySet().stream().filter(e -> twoPointCol.contains(e.getKey()))
				.map(e -> e.getValue()).collect(Collectors.toSet());

		if (cols.size() > 0) {
			// Falls back to 2 decimals when the cached scale is missing, unparseable or outside
			// 0–10.
			Integer scale = getUserDefineScale();
			if (scale == null) {
				scale = 2;
			}
			Map<String, Object> styleMap = new HashMap<>(16);
			// Thousands separator plus scale zeros. Scale 3 gives "#,##0.000", and scale 0 gives
			// "#,##0" with no point.
			StringBuilder sb = new StringBuilder("#,##0");
			if (scale > 0) {
				sb.append(".");
			}
			Integer i = 0;
			while (i < scale) {
				sb.append("0");
				i++;
			}
			styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), sb.toString());
			styleMap.put(SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);

			List<Map<String, Object>> rangeList = new ArrayList<>(16);

			cols.forEach(colIndex -> {
				// Each range starts at row 2, below the header, and spans the sheet's row count
				// down one column.
				addToRangMap(rangeList, 2, colIndex, sheet.getMaxRowCount(), 1);
			});
			spreadEasyInvoker.setStyle(rangeList, styleMap);
		}
	}

	/**
	 * 设置列的宽度
	 **/
	private void setColumnWidth(Map<String, Integer> signIndexConfig, int width,
			SpreadEasyInvoker spreadEasyInvoker) {
		// Every shown column gets the same width.
		for (Integer col : signIndexConfig.values()) {
			spreadEasyInvoker.setColumnsWidth(col, width);
		}
	}

	/**
	 * 判断是不是差异项
	 **/
	private boolean isDiffitem(DynamicObject entry) {
		// True only when both debit and credit equal zero, compared with compareTo so 0.00 counts
		// as zero. buildDetailReport uses it to drop such entries when no elimination column is
		// shown.
		BigDecimal value1 = entry.getBigDecimal("entrydebit");
		BigDecimal value2 = entry.getBigDecimal("entrycredit");
			return (BigDecimal.ZERO.compareTo(value1) == 0) && (BigDecimal.ZERO.compareTo(value2) == 0);
	}

	/**
	 * 明细数据查询及构造 一个bcm_checkrecord为一个分组
	 *
	 * @param idList
	 * @param signIndexConfig
	 * @param spreadEasyInvoker
	 */
	private void buildDetailReport(Sheet sheet, List<Long> idList, Map<String, Integer> signIndexConfig,
			SpreadEasyInvoker spreadEasyInvoker) {

		// 小计合计
		List<Integer> littleSumRowIndex = new ArrayList<>(16);

		// 需要合并的列
		List<String> needMergeColumn = Lists.newArrayList("adjustnumber", "status", "isautoelim", "modifier",
				"modifytime", "mark");

		// 需要合并的分组列
		List<String> gourpNeedMergeColumn = Lists.newArrayList("difftype", "ocdiffmoney");
		// 需要合并的差异方式
		List<String> mergeColumn = Lists.newArrayList("cvtdifmoney", "diffmode", "diffmethod");
		// When the model setting is on, converted difference, diff mode and diff method merge over
		// the whole record's rows; otherwise they merge per group, alongside difftype and
		// ocdiffmoney.
		boolean isCheckTotalDiffFirst = ConfigServiceHelper.getBoolParam(getModelId(), "isCheckTotalDiffFirst");
		if (isCheckTotalDiffFirst) {
			needMergeColumn.addAll(mergeColumn);
		} else {
			gourpNeedMergeColumn.addAll(mergeColumn);
		}

		// Template config per record id, passed to packageRowData. Each id appears once because
		// the query is by primary key.
		Map<Long, DynamicObject> tmplMap = QueryServiceHelper.query("bcm_checkrecord",
				"id,checktmpl.checkconfig,checktmpl.issingledc", new QFilter[] { new QFilter("id", "in", idList) })
				.stream().collect(Collectors.toMap(e -> e.getLong("id"), v -> v));
		List<Map<String, Object>> rangeList = new ArrayList<>(16);

		// Row 2 is the first data row after the two header rows. allRow counts the rows needed,
		// for appendRows.
		int row = 2;
		int allRow = row;
		// Two range lists, one per group color; groups alternate between them by index parity.
		List<List<Map<String, Object>>> groupRangeList = Lists.newArrayList(new ArrayList<>(16), new ArrayList<>(16));
		List<Map<String, Object>> subTotalRangeList = new ArrayList<>(16);
		List<Map<String, Object>> totalRangeList = new ArrayList<>(16);
		DynamicObjectCollection allRecords = new DynamicObjectCollection();
		// An existence check in batches. Ids deleted since the list was cached drop out here and
		// are not drawn.
		BatchProcessHelper.batchConsume(idList, CheckHelper.getBatchQuerySize(), t -> {
			allRecords.addAll(QueryServiceHelper.query("bcm_checkrecord", "id",
					new QFilter[] { new QFilter("id", "in", t) }));
		});
		// If every record is gone, an error is shown and the body stays empty under the header.
		if (allRecords.isEmpty()) {
			getView().showErrorNotification(ResManager.loadKDString("对账记录已被删除，请刷新对账管理主页后重新打开。", "CheckDetailPlugin_17", "fi-bcm-formplugin"));
			return;
		}
		// The surviving ids, in the order the existence query returned them, are paged below.
		List<Long> idOrderBy = allRecords.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
		List<FourTuple<DynamicObject, Boolean, List<String>, List<GroupData>>> allGroupData = new ArrayList<>(
				idOrderBy.size());
		// Records are loaded in pages of PAGE_SIZE; within each page, records come back sorted by
		// ORDER_BY.
		int pages = getPages(idOrderBy.size(), PAGE_SIZE);
		for (int index = 0; index < pages; index++) {
			int toIndex = (index + 1) * PAGE_SIZE;
			toIndex = Math.min(toIndex, idOrderBy.size());
			List<Long> subList = idOrderBy.subList(index * PAGE_SIZE, toIndex);
			DynamicObjectCollection checkrecords = QueryServiceHelper.query("bcm_checkrecord",
					"id,number,model.id,checktmpl.id,checktmpl.name,checktmpl.number," + "entity.id,entity.number,entity.name,entity.longnumber,"
							+ "myentity.id,myentity.number,myentity.name,myentity.longnumber, "
							+ "oppositeentity.id,oppositeentity.number,oppositeentity.name,oppositeentity.longnumber,"
							+ "cvtdifmoney, adjustnumber, diffmode, diffmethod," + "status, isautoelim, modifier.name, modifytime, mark",
					new QFilter[] { new QFilter("id", "in", subList) }, ORDER_BY);

			// The entry query returns one flattened row per detail entry. This map groups those
			// rows by record id.
			Map<Long, DynamicObjectCollection> allEntryMap = new HashMap<>(subList.size());
			DynamicObjectCollection allEntry = QueryServiceHelper.query("bcm_checkrecord",
					"id,entryentity.id as entryid," + "entryentity.entrydebitaccout.id as entrydebitaccout.id," + "entryentity.entrymyaccount.id as entrymyaccount.id,"
							+ "entryentity.entrycreditaccout.id as entrycreditaccout.id,"
							+ "entryentity.entrydebit as entrydebit,entryentity.entrycredit as entrycredit,"
							+ "entryentity.entrydebelimval as entrydebelimval,entryentity.entrycreelimval as entrycreelimval,"
							+ "entryentity.entryaudittrail.id as entryaudittrail.id,"
							+ "entryentity.entrychangetype.id as entrychangetype.id," + "entryentity.entrydim1.id as entrydim1.id,entryentity.entrydim2.id as entrydim2.id,"
							+ "entryentity.entrydim3.id as entrydim3.id,entryentity.entrydim4.id as entrydim4.id," + "entryentity.entrydim5.id as entrydim5.id,entryentity.entrydim6.id as entrydim6.id,"
							+ "entryentity.entrycompany.id as entrycompany.id,entryentity.entryprocess.id as entryprocess.id,"
							+ "entryentity.entrymultigaap.id as entrymultigaap.id,entryentity.entrydatasort.id as entrydatasort.id,"
							+ "entryentity.entryscene.id as entryscene.id," + "entryentity.entryyear.id as entryyear.id,entryentity.entryperiod.id as entryperiod.id,"
							+ "entryentity.entrymycompany.id as entrymycompany.id,entryentity.entryorg.id as entryorg.id,"
							+ "entryentity.entrydiffmode as entrydiffmode,entryentity.entrydiffmethod as entrydiffmethod,"
							+ "entryentity.entrymyecmoney as entrymyecmoney,entryentity.entryopecmoney as entryopecmoney,"
							+ "entryentity.entrymycvtpath as entrymycvtpath,entryentity.entryopcvtpath as entryopcvtpath,"
							+ "entryentity.entryocmoney as entryocmoney,entryentity.entrymycvtmoney as entrymycvtmoney,"
							+ "entryentity.entryopcvtmoney as entryopcvtmoney,"
							+ "entryentity.difftype as difftype,entryentity.seq as seq," + "entryentity.groupkey as groupkey",
					new QFilter[] { new QFilter("id", "in", subList) });

			// Collects each record's entry rows under its id, creating the list the first time an
			// id is seen.
			for (DynamicObject dyn : allEntry) {
				DynamicObjectCollection entryDoc = allEntryMap.get(dyn.getLong("id"));
				if (entryDoc == null) {
					entryDoc = new DynamicObjectCollection();
					allEntryMap.put(dyn.getLong("id"), entryDoc);
				}
				entryDoc.add(dyn);
			}

			for (DynamicObject checkrecord : checkrecords) {
				DynamicObjectCollection entryentity = allEntryMap.get(checkrecord.getLong("id"));
				// When none of the four elimination columns is shown, entries with zero debit and
				// credit are removed, since they would show only empty amounts.
				if (signIndexConfig.get("entryelimmoney") == null && signIndexConfig.get("my_entryelimmoney") == null
						&& signIndexConfig.get("entrydebelimval") == null
						&& signIndexConfig.get("my_entrydebelimval") == null) {
					entryentity.removeIf(e -> isDiffitem(e));
				}
				// Entries are drawn in their seq order.
				entryentity.sort(Comparator.comparing(e -> e.getInt("seq")));

				List<String> headKeys;
				boolean isMyOp = false;
				// A "my_entryaccount" column switches to the side-by-side layout. Its rows are
				// pairs of our-side and opposite-side entries, and the header keys add my entity
				// and opposite entity.
				if (signIndexConfig.get("my_entryaccount") != null) {
					isMyOp = true;
					headKeys = Arrays.asList("number", "checktmpl", "entity", "myentity", "oppositeentity",
							"cvtdifmoney", "adjustnumber", "diffmode", "diffmethod", "status", "isautoelim",
							"modifier", "modifytime", "mark");
				} else {
					headKeys = Arrays.asList("number", "checktmpl", "entity", "cvtdifmoney",
							"adjustnumber", "diffmode", "diffmethod", "status", "isautoelim", "modifier",
							"modifytime", "mark");
				}
				// Splits the record's entries into groups. Each group's data holds DynamicObjects,
				// or Pair<our, opposite> in the side-by-side layout.
				List<GroupData> groupDataList = CheckDetailHelper.packageRowData(getModelId(), entryentity, checkrecord,
						tmplMap, signIndexConfig, isMyOp, (String) getFormCustomParam("fromPage"));
				int size = groupDataList.stream().mapToInt((e) -> {
					return e.getData().size();
				}).sum();
				// Each record needs its group rows plus one subtotal row. For example, groups of 2
				// and 3 rows take 6 rows.
				allRow = allRow + size + 1;
				allGroupData.add(new FourTuple<>(checkrecord, isMyOp, headKeys, groupDataList));
			}
		}
		// All missing rows are appended in one call before any value is written.
		appendRows(sheet, allRow, row);
		for (FourTuple<DynamicObject, Boolean, List<String>, List<GroupData>> dataItem : allGroupData) {
			DynamicObject checkrecord = dataItem.item1;
			boolean isMyop = dataItem.item2;
			// The "fromPage" param is passed so the helper can decide whether the sides are shown
			// swapped.
			boolean isChangeMyop = CheckDetailHelper.isChangeMyop(checkrecord,
					(String) getFormCustomParam("fromPage"));
			List<String> headKeys = dataItem.item3;
			List<GroupData> groupDataList = dataItem.item4;
			int lineCount = 0;

			for (int a = 0; a < groupDataList.size(); ++a) {
				GroupData groupData = groupDataList.get(a);
				List data = groupData.getData();
				Map<Long, Set<Long>> checkEntryIdMap = groupData.getCheckEntryIdMap();

				for (int i = 0; i < data.size(); ++i) {
					Iterator<Map.Entry<String, Integer>> entry_ = signIndexConfig.entrySet().iterator();
					while (entry_.hasNext()) {
						Map.Entry<String, Integer> entry = entry_.next();
						String key = entry.getKey();
						boolean isOp = false;
						// An "op_" prefix reads the opposite side (pair.p2); "my_" and unprefixed
						// keys read our side. The key is then used without its prefix.
						if (key.contains("_")) {
							String[] s = key.split("_");
							isOp = "op".equals(s[0]);
							key = s[1];
						}

						// Columns merged by spans get their value written only where the merged
						// cell shows it. With the total-diff setting on, cvtdifmoney is written
						// only in the record's first group; with it off, only in the first row of
						// each group. ocdiffmoney is written only in the first row of each group.
						if ((!"cvtdifmoney".equalsIgnoreCase(key) || (!isCheckTotalDiffFirst || a == 0) && (isCheckTotalDiffFirst || i == 0))
								&& (!"ocdiffmoney".equalsIgnoreCase(key) || i == 0)) {

							Integer col = entry.getValue();
							Cell cell = sheet.getCell(row + lineCount + i, col);
							DynamicObject entryData;
							// In the side-by-side layout either side of a pair may be null.
							if (isMyop) {
								Pair<DynamicObject, DynamicObject> pair = (Pair<DynamicObject, DynamicObject>) data.get(i);
								entryData = isOp ? pair.p2 : pair.p1;
								// When this side is missing, diff mode, method and type fall back
								// to the other side, so merged diff cells are not blank.
								if (("diffmode".equals(key) || "diffmethod".equals(key) || "difftype".equals(key))
										&& entryData == null) {
									entryData = !isOp ? pair.p2 : pair.p1;
								}
							} else {
								entryData = (DynamicObject) data.get(i);
							}
							Object cellValue = CheckDetailHelper.getCellShowValue(getModelId(), key, checkrecord, entryData, headKeys,
									groupData, getShowStyle(), isChangeMyop, isCheckTotalDiffFirst);

							spreadEasyInvoker.updataValue(row + lineCount + i, col, cellValue);
							// The set of detail entry ids summed into this row. linkQuery links
							// only when it holds exactly one.
							if (entryData != null && "entryaccount".equalsIgnoreCase(key)) {
								cell.setUserObject("entryIds", checkEntryIdMap.get(entryData.getLong("entryid")));
							}

							// Adjustment-number cells are collected for the hyperlink that calls
							// openDataEntry.
							if ("adjustnumber".equalsIgnoreCase(key)) {
								addToRangMap(rangeList, row + lineCount + i, col, 1, 1);
							}

							// Amount cells keep their value as "money" for the subtotal loop and
							// for link queries. Rows with no entry on this side keep none, so they
							// count as zero.
							if ((sumCol.contains(key) || "entryocmoney".equals(key)) && entryData != null) {
								cell.setUserObject("money", cellValue);
							}

							// The record id on the mark cell lets the update listener flag edits
							// and saveData find which record to update. The value is also set
							// locally on the cell.
							if ("mark".equalsIgnoreCase(key)) {
								cell.setUserObject("billId", checkrecord.getString("id"));
								cell.setValue(cellValue);
							}
						}
					}
				}

				// Per-group merge: each listed column spans the group's rows, starting at the
				// group's first row.
				Iterator<String> gwt = gourpNeedMergeColumn.iterator();

				while (gwt.hasNext()) {
					String sign = gwt.next();
					if (signIndexConfig.get(sign) != null) {
						spreadEasyInvoker.setSpan(row + lineCount, signIndexConfig.get(sign), data.size(), 1);
					}
				}

				// Colors the group's rows across all columns, alternating between the two group
				// styles by group index.
				addToRangMap(groupRangeList.get(a % 2), row + lineCount, 0, data.size(), signIndexConfig.size());
				lineCount += data.size();
			}

			// Record-level columns merge over all of the record's data rows, not over the subtotal
			// row.
			Iterator<String> nwt = needMergeColumn.iterator();
			while (nwt.hasNext()) {
				String sign = nwt.next();
				if (signIndexConfig.get(sign) != null) {
					spreadEasyInvoker.setSpan(row, signIndexConfig.get(sign), lineCount, 1);
				}
			}

			// Subtotal row: the label spans two columns from the template column.
			spreadEasyInvoker.updataValue(row + lineCount, signIndexConfig.get("checktmpl"),
					ResManager.loadKDString("合计", "CheckDetailPlugin_2", "fi-bcm-formplugin"));
			spreadEasyInvoker.setSpan(row + lineCount, signIndexConfig.get("checktmpl"), 1, 2);
			// The converted difference in the subtotal comes from the record field itself, not
			// from summing rows.
			spreadEasyInvoker.updataValue(row + lineCount, signIndexConfig.get("cvtdifmoney"),
					checkrecord.getBigDecimal("cvtdifmoney"));
			// "littleSum" on subtotal cells feeds the grand total.
			sheet.getCell(row + lineCount, signIndexConfig.get("cvtdifmoney")).setUserObject("littleSum",
					checkrecord.getBigDecimal("cvtdifmoney"));
			littleSumRowIndex.add(row + lineCount);
			// For each sum column, adds the "money" of the record's rows, with zero where absent.
			// The result is written to the subtotal row and also kept as its "littleSum".
			Iterator entry_ = signIndexConfig.entrySet().iterator();

			BigDecimal sum;
			while (entry_.hasNext()) {
				Map.Entry<String, Integer> entry = (Map.Entry) entry_.next();
				String sign = entry.getKey();
				String key = sign.contains("_") ? sign.split("_")[1] : sign;
				if (sumCol.contains(key)) {
					sum = new BigDecimal(0);

					for (int i = row; i < row + lineCount; ++i) {
						Cell moneyCell = sheet.getCell(i, entry.getValue());
						BigDecimal money = (BigDecimal) moneyCell.getUserObject("money", BigDecimal.ZERO);
						sum = sum.add(money);
					}

					spreadEasyInvoker.updataValue(row + lineCount, entry.getValue(), sum);
					sheet.getCell(row + lineCount, entry.getValue()).setUserObject("littleSum", sum);
				}
			}

			// One subtotal-colored range spans the whole row.
			addToRangMap(subTotalRangeList, row + lineCount, 0, 1, signIndexConfig.size());
			// Tags rows from the first data row through the subtotal row, inclusive, with the
			// record id, so selecting a subtotal row also selects its record.
			this.setCellRecordInfo(row, row + lineCount, sheet, checkrecord);
			// The next record starts right after this subtotal row.
			row = row + lineCount + 1;
		}

		// Grand total row after the last subtotal.
		spreadEasyInvoker.updataValue(row, signIndexConfig.get("checktmpl"),
				ResManager.loadKDString("总计", "CheckDetailPlugin_34", "fi-bcm-formplugin"));
		spreadEasyInvoker.setSpan(row, signIndexConfig.get("checktmpl"), 1, 2);
		addToRangMap(totalRangeList, row, 0, 1, signIndexConfig.size());

		// Each sum column's grand total adds the "littleSum" of every subtotal row, not every data
		// row, so nothing is counted twice.
		Iterator entry_ = signIndexConfig.entrySet().iterator();

		BigDecimal sum;
		while (entry_.hasNext()) {
			Map.Entry<String, Integer> entry = (Map.Entry) entry_.next();
			String sign = entry.getKey();
			String key = sign.contains("_") ? sign.split("_")[1] : sign;
			if (sumCol.contains(key)) {
				sum = new BigDecimal(0);
				Iterator sg = littleSumRowIndex.iterator();

				while (sg.hasNext()) {
					Integer r = (Integer) sg.next();
					Cell moneyCell = sheet.getCell(r, entry.getValue());
					BigDecimal money = (BigDecimal) moneyCell.getUserObject("littleSum", BigDecimal.ZERO);
					sum = sum.add(money);
				}

				spreadEasyInvoker.updataValue(row, entry.getValue(), sum);
			}
		}

		// cvtdifmoney is not a sum column, so its grand total is added separately from the
		// record-level subtotal values.
		sum = new BigDecimal(0);
		for (Iterator rowIterator = littleSumRowIndex.iterator(); rowIterator.hasNext();) {
			Integer r = (Integer) rowIterator.next();
			Cell moneyCell = sheet.getCell(r, signIndexConfig.get("cvtdifmoney"));
			BigDecimal money = (BigDecimal) moneyCell.getUserObject("littleSum", BigDecimal.ZERO);

			sum = sum.add(money);
		}

		spreadEasyInvoker.updataValue(row, signIndexConfig.get("cvtdifmoney"), sum);
		// After the increment, row is one past the total row. The calls below pass it as the row
		// count starting from row 0 or 2.
		++row;
		// Styles are applied after all values so the queued style calls cover the final ranges.
		spreadEasyInvoker.setStyle((List) groupRangeList.get(0), GROUP_STYLE.get(0));
		spreadEasyInvoker.setStyle((List) groupRangeList.get(1), GROUP_STYLE.get(1));
		spreadEasyInvoker.setStyle(subTotalRangeList, SUBTOTAL_STYLE);
		spreadEasyInvoker.setStyle(totalRangeList, TOTAL_STYLE);
		// Each adjustment-number cell becomes a link whose click calls openDataEntry by name.
		spreadEasyInvoker.setHyperLinkCellSimple(rangeList, "openDataEntry");
		// The third argument is passed on as a row count, not an end row.
		setAlignStyle(2, row, signIndexConfig, spreadEasyInvoker);
		CheckHelper.setSpreadBorder(0, 0, row, signIndexConfig.size(), spreadEasyInvoker);
		this.setSpreadFilter(2, 0, row, signIndexConfig.size());
	}

	/**
	 * Three alignment styles: general columns, right-aligned number columns, and mark, which also
	 * wraps text.
	 */
	private static final Map<String, Object> centerStyleMap = ImmutableMap.of(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 0, SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
	private static final Map<String, Object> rightStyleMap = ImmutableMap.of(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 2, SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1);
	private static final Map<String, Object> remarkStyleMap = ImmutableMap.of(SpreadProperties.SetCellStyleMethod.HORIZONTALALIGN.k(), 0, SpreadProperties.SetCellStyleMethod.DIRECTIONALIGN.k(), 1, SpreadProperties.SetCellStyleMethod.WW.k(), true);

	/**
	 * The my_/op_ prefix is stripped before the lookup. Mark gets the wrapping style, numberCols
	 * get the right style, and every other shown column gets the center style. rowEnd is used as
	 * the row count of each range.
	 */
	private void setAlignStyle(int rowStart, int rowEnd, Map<String, Integer> signIndexConfig,
			SpreadEasyInvoker spreadEasyInvoker) {
		List<Map<String, Object>> centerRangeList = new ArrayList<>(16);
		List<Map<String, Object>> rightRangeList = new ArrayList<>(16);
		List<Map<String, Object>> remarkRangeList = new ArrayList<>(16);

		Iterator entryIterator = signIndexConfig.entrySet().iterator();

		while (entryIterator.hasNext()) {
			Map.Entry<String, Integer> entry = (Map.Entry) entryIterator.next();
			String key = entry.getKey();
			if (key.contains("_")) {
				key = key.split("_")[1];
			}

			if ("mark".equals(key)) {
				addToRangMap(remarkRangeList, rowStart, entry.getValue(), rowEnd, 1);
			} else if (numberCols.contains(key)) {
				addToRangMap(rightRangeList, rowStart, entry.getValue(), rowEnd, 1);
			} else {
				addToRangMap(centerRangeList, rowStart, entry.getValue(), rowEnd, 1);
			}
		}

		spreadEasyInvoker.setStyle(centerRangeList, centerStyleMap);
		spreadEasyInvoker.setStyle(rightRangeList, rightStyleMap);
		spreadEasyInvoker.setStyle(remarkRangeList, remarkStyleMap);
	}

	/**
	 * 根据范围改变样式
	 *
	 * @param rangeList 要添加的目的范围
	 * @param r         行值
	 * @param c         列值
	 * @param rc        行数
	 * @param cc        列数
	 */
	public void addToRangMap(List<Map<String, Object>> rangeList, int r, int c, int rc, int cc) {
		// Builds one range map with row, column, row count and column count. The same shape is
		// used for style, span-color and hyperlink lists.
		Map<String, Object> rangeMap = new HashMap<>();
		rangeMap.put(SpreadProperties.setHyperLinkCellMethod.R.k(), r);
		rangeMap.put(SpreadProperties.setHyperLinkCellMethod.C.k(), c);
		rangeMap.put(SpreadProperties.setHyperLinkCellMethod.RC.k(), rc);
		rangeMap.put(SpreadProperties.setHyperLinkCellMethod.CC.k(), cc);
		rangeList.add(rangeMap);
	}

	/**
	 * 根据数据总量，以及分页数量，返回总分页数量
	 *
	 * @param totalSize
	 * @param pageSize
	 * @return
	 */
	public int getPages(int totalSize, int pageSize) {
		// Ceiling division, with at least one page. For example, 0 → 1, 999 → 1, 1000 → 1, 1001 →
		// 2, 2500 → 3.
		if (totalSize < 1) {
			return 1;
		}
		if (totalSize < pageSize) {
			return 1;
		}
		return (totalSize % pageSize == 0) ? totalSize / pageSize : (totalSize / pageSize) + 1;
	}

	/**
	 * 设置当前明细的ID 给分录
	 */
	private void setCellRecordInfo(int rowStart, int rowEnd, Sheet sheet, DynamicObject checkrecord) {
		// Both ends are inclusive, so the subtotal row at rowEnd also gets the record id.
		for (int i = rowStart; i <= rowEnd; i++) {
			Cell cell = sheet.getCell(i, 0);
			cell.setUserObject("k", checkrecord.getLong("id"));
		}
	}

	/**
	 * 获取用户自定义的对账精度，不在0到10之间时返回null
	 **/
	private Integer getUserDefineScale() {
		// Returns the cached scale only when it parses to 0–10. For example, "3" gives 3, while
		// "12" or non-numeric text gives null. Parse failures are logged, not thrown.
		String scaleStr = getPageCache().get("checkScale");
		if (StringUtils.isNotBlank(scaleStr)) {
			try {
				int scale = Integer.parseInt(kd.bos.util.StringUtils.trim(scaleStr));
				// Non-short-circuit &; both comparisons are evaluated and the result is the same
				// as &&.
				if ((scale >= 0) & (scale <= 10)) {
					return scale;
				}
			} catch (Exception e) {
				log.error("获取用户自定义的精度出现异常。", e);
			}
		}
		return null;
	}

	/**
	 * 构造数据体表格筛选框
	 *
	 * @param r
	 * @param c
	 * @param rc
	 * @param cc
	 */
	void setSpreadFilter(int r, int c, int rc, int cc) {
		// Adds the row filter on the client for the range starting at the given row and column.
		Map<String, Object> range = new HashMap<>(16);
		range.put(SpreadProperties.SetCellStyleMethod.R.k(), r);
		range.put(SpreadProperties.SetCellStyleMethod.C.k(), c);
		range.put(SpreadProperties.SetCellStyleMethod.RC.k(), rc);
		range.put(SpreadProperties.SetCellStyleMethod.CC.k(), cc);
		SpreadClientInvoker.invokeSetRowFilterMethod(getClientViewProxy(), spreadKey, Lists.newArrayList(range));
	}

	/**
	 * 打开调整页面
	 */
	public void openDataEntry() {
		// Hyperlink callback from an adjustment-number cell. The permission check throws before
		// any lookup.
		super.doCheckPermission("bcm_rptadjust_list", "47150e89000000ac", getModelId(),
				this.getBizAppId());
		// The record id comes from column 0's "k" on the selection's start row, not from the
		// clicked column.
		Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), 0);
		DynamicObject checkRecord = QueryServiceHelper.queryOne("bcm_checkrecord",
				"id,number,model.id,scene.id,year.id,period.id,adjustnumber",
				new QFilter[] { new QFilter("id", "=", cell.getUserObject().get("k")) });
		if (checkRecord != null) {
			CheckHelper.openAdjustPage(checkRecord.getLong("model.id"), checkRecord.getLong("id"), this);
		} else {
			throw new KDBizException(
					ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin"));
		}

	}

	/**
	 * 差异处理
	 **/
	private void actionDiffProcess() {
		// Reloads the selected records and refuses if any was deleted. It then reuses an open
		// balance page for the same first record, or opens a new one with the first record's
		// scene, year, period and entity context.
		Set<Long> idSet = getCurrentPageSelect();
		if (idSet.size() > 0) {
			long modelId = (long) getView().getFormShowParameter().getCustomParam("model");
			// Ids are taken in the order the query returns them, so "first" means the first row
			// returned.
			List<Object> ids = new ArrayList<>(idSet.size());
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_checkrecord",
					"id,diffmode,entity,entity.number,scene.id,year.id,period.id",
					new QFilter[] { new QFilter("id", "in", idSet) });
			dynamicObjects.forEach(e -> ids.add(e.get("id")));
			// Fewer rows than selected ids means some records were deleted.
			if (ids.size() != idSet.size()) {
				throw new KDBizException(
						ResManager.loadKDString("对账记录已删除，请刷新后重试。", "CheckMainPagePlugin_37", "fi-bcm-formplugin"));
			}
			IFormView mainPageView = this.getView().getMainView();
			IFormView parentView = this.getView().getParentView();
			// The page id joins this page id and the first record id, e.g. page "p1" and id 42
			// give "p142", so the same first record reuses one page.
			String pageId = this.getView().getPageId() + ids.get(0);
			// An existing page is reused only when this view also has a parent view; then that
			// page is activated instead of opened again.
			if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
				IFormView childFormView = mainPageView.getView(pageId);
				childFormView.activate();
				this.getView().sendFormAction(childFormView);
			} else {
				// Without a main view, the form action is sent to this view.
				mainPageView = mainPageView == null ? this.getView() : mainPageView;
				// 差异处理
				FormShowParameter param = new FormShowParameter();
				param.setFormId("bcm_checkbalance");
				param.setPageId(pageId);
				param.setCustomParam("KEY_MODEL_ID", modelId);
				param.setCustomParam("KEY_SCENARIO_ID", dynamicObjects.get(0).getLong("scene.id"));
				param.setCustomParam("KEY_YEAR_ID", dynamicObjects.get(0).getLong("year.id"));
				param.setCustomParam("KEY_PERIOD_ID", dynamicObjects.get(0).getLong("period.id"));
				param.setCustomParam("checkParam", getFormCustomParam("checkParam"));
				param.setCustomParam("rows", ids);
				// The parent long number comes from the first record's entity in the entity member
				// tree.
				param.setCustomParam("parentLongNumber", EntityServiceHelper.getSecondLongNumber(
						TreeStructureServiceHelper.getLongNumber("bcm_entitymembertree", dynamicObjects.get(0).getLong("entity"))));
				param.setCaption(ResManager.loadKDString("对账差异处理", "CheckMainPagePlugin_38", "fi-bcm-formplugin"));
				// Without a parent view the page opens from this view; otherwise it opens from the
				// parent.
				if (parentView == null) {
					XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), getView(), param);
					getView().showForm(param);
					getView().sendFormAction(mainPageView);
				} else {
					XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), parentView, param);
					parentView.showForm(param);
					getView().sendFormAction(parentView);
				}
			}

		} else {
			getView().showErrorNotification(ResManager.loadKDString("请选择要处理的数据。", "CheckDetailPlugin_22", "fi-bcm-formplugin"));
		}
	}

	/**
	 * 反审核
	 **/
	private void actionUnAudit() {
		// Only selected records are processed. Checks run in this order: not all deleted, write
		// permission on each record, periods open when CM012 is on, archiving, and all-in-one
		// status. The records are then unaudited and the sheet rebuilt.
		Set<Long> idSet = getCurrentPageSelect();
		if (!idSet.isEmpty()) {
			long modelId = (long) getView().getFormShowParameter().getCustomParam("model");
			DynamicObjectCollection dos = QueryServiceHelper.query("bcm_checkrecord",
					"id,number,myentity.name,checktmpl.name, status, diffmode, isautoelim," + "entity.id,entity.number,entity.name,myentity.number,oppositeentity.number,"
							+ "checktmpl.id,checktmpl.number,checktmpl.isenable",
					new QFilter[] { new QFilter("id", "in", idSet) });

			// Only a fully empty result stops here; records that still exist go through the
			// remaining checks.
			if (null == dos || dos.isEmpty()) {
				throw new KDBizException(
						ResManager.loadKDString("选中记录已删除，请刷新。", "CheckMainPagePlugin_27", "fi-bcm-formplugin"));
			} else {
				// 原数据的权限
				for (DynamicObject dynamicObject : dos) {
					Pair<Boolean, String> recordWritePermPair = CheckHelper.isCheckRecordWritePerm(getModelId(),
							dynamicObject.getString("entity.number"), dynamicObject.getString("myentity.number"),
							dynamicObject.getString("oppositeentity.number"));
					if (!recordWritePermPair.p1) {
						throw new KDBizException(String.format(
								ResManager.loadKDString("当前用户对组织 %s 无写权限，操作失败。", "CheckMainPagePlugin_74", "fi-bcm-formplugin"),
								recordWritePermPair.p2));
					}
				}

				// Period management is read from the "model" custom param here, while the
				// permission check uses getModelId.
				boolean periodManage = ConfigServiceHelper.getBoolParam(modelId, "CM012");
				if (periodManage && !CheckHelper.isStatusAllOpen(new ArrayList<>(idSet), this, modelId)) {
					return;
				}

				// 检验年结归档
				CheckParam checkParam = (CheckParam) deSerializedBytes((String) getFormCustomParam("checkParam"));
				// Archive status is checked with the scene, year and period numbers from the
				// stored checkParam.
				CheckHelper.isExistArchiving(getModelId(), checkParam.getScene().p2, checkParam.getYear().p2,
						checkParam.getPeriod().p2);
				// 校验当前页面数据是不是全部不是智能合并节点 状态不能是提交
				this.checkAllInOneStatus(dos);

				// After unaudit the sheet is rebuilt from the cached ids so status cells show the
				// change.
				CheckHelper.groupAndUnAuditRecords(this, dos, checkParam);
				refreshSpread();
			}
		} else {
			getView().showErrorNotification(ResManager.loadKDString("请选择要处理的数据。", "CheckDetailPlugin_22", "fi-bcm-formplugin"));
		}
	}

	/**
	 * 导出
	 **/
	private void actionExport() {
		// Refuses the export when any shown record no longer exists, so the file never holds
		// deleted records.
		List<Long> ids = getCheckRecordIds();
		DynamicObjectCollection dos = new DynamicObjectCollection();
		BatchProcessHelper.batchConsume(new ArrayList<>(ids), CheckHelper.getBatchQuerySize(),
				t -> dos.addAll(QueryServiceHelper.query("bcm_checkrecord", "id",
						new QFilter[] { new QFilter("id", "in", t) })));
		// 校验是否有对账记录被删除
		if (CollectionUtils.isEmpty(dos) || (dos.size() != ids.size())) {
			// Checked in batches. Any shortfall between found and cached ids stops the export with
			// an error.
			getView().showErrorNotification(
					ResManager.loadKDString("对账记录已被删除，请刷新对账管理主页后重新打开。", "CheckDetailPlugin_17", "fi-bcm-formplugin"));
			return;
		}
		OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("导出", "CheckMainPagePlugin_44", "fi-bcm-formplugin", "export");
		// The client export and the success log run together. Any exception is logged and recorded
		// as a failed export rather than shown to the user.
		try {
			// 导出文件名
			Map<String, Object> map = new HashMap<>(16);
			map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), ResManager.loadKDString("明细对账报告", "CheckDetailPlugin_21", "fi-bcm-formplugin"));
			SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), spreadKey, map);
			writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("导出明细对账报告成功。", "CheckMainPagePlugin_85", "fi-bcm-formplugin", null));
		} catch (Exception e) {
			writeMultiLangLog(opName, new OPDescMultiLangEnumBridge("导出明细对账报告失败。", "CheckMainPagePlugin_86", "fi-bcm-formplugin", null));
			log.error(ThrowableHelper.toString(e));
		}
	}

	/**
	 * 检测所有勾选行的状态是不是非智能合并状态
	 *
	 * @param dos
	 */
	private void checkAllInOneStatus(DynamicObjectCollection dos) {
		// Reads model, scenario, year and period ids from the custom params, which preOpenForm or
		// the caller must set; a missing key fails at toString.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Long model = Long.valueOf(customParams.get("KEY_MODEL_ID").toString());
		Long scenario = Long.valueOf(customParams.get("KEY_SCENARIO_ID").toString());
		Long year = Long.valueOf(customParams.get("KEY_YEAR_ID").toString());
		Long period = Long.valueOf(customParams.get("KEY_PERIOD_ID").toString());
		// 组织number ,对应组织name
		Map<String, String> nameMap = dos.stream()
				.collect(Collectors.toMap(e -> e.getString("entity.number"), e -> e.getString("entity.name"),
						(k1, k2) -> {
							return k1;
						}));
		// 需要校验的组织
		Map<String, Boolean> orgStatus = AllInOneUtils.isSubmittedBatch(model,
				dos.stream().map(e -> e.getString("entity.number")).collect(Collectors.toSet()), scenario, year,
				period);
		// The first organization whose combined status is submitted aborts the operation. Its
		// number and name come from nameMap, which keeps the first name seen for a repeated
		// number.
		Iterator statusIterator = orgStatus.entrySet().iterator();
		while (statusIterator.hasNext()) {
			Map.Entry<String, Boolean> entry = (Map.Entry) statusIterator.next();
			if (entry.getValue().booleanValue()) {
				throw new KDBizException(
						String.format(ResManager.loadKDString(
								"合并节点 %1$s %2$S 智能合并默认币流程状态已提交，不允许操作对账分录数据。",
										"CheckMainPagePlugin_80", "fi-bcm-formplugin"),
								entry.getKey(), nameMap.get(entry.getKey())));
			}
		}
	}

	/**
	 * 获取显示方式，优先取父页面缓存中的设置
	 */
	private String getShowStyle() {
		// A non-empty "showstyle" in the parent page cache wins over this form's custom param, so
		// the report follows the parent page's display setting.
		IFormView parentView = this.getView().getParentView();
		String parentShowstyle = parentView == null ? null : parentView.getPageCache().get("showstyle");
		if (StringUtils.isNotEmpty(parentShowstyle)) {
			return parentShowstyle;
		}
		return (String) this.getView().getFormShowParameter().getCustomParam("showstyle");
	}

}
