/*
 * Drives a spreadsheet form for entering and adjusting rows of an extension data model. It builds
 * the header from the model's fixed, dimension and extension fields, fills rows passed in by the
 * opening form, checks each typed or picked value against member or enum tables, and saves through
 * a realtime background job. The column layout lives in colIndex2Info, which afterCreateNewData
 * builds once and also stores serialized in the page cache, so later handlers read it through
 * getColIndex2Info. The page cache also holds the ids of the loaded records and a modified flag,
 * which refresh, clear and save consult. Adjust mode is chosen by the itemKey form parameter. In
 * that mode the sheet is locked except numeric (and optionally text) columns, process and audit
 * trail values are rewritten, and shown rows are matched against stored data.
 */
package kd.fi.bcm.formplugin.standingbook;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.chkcheck.util.NumberQuantileValueUtil;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataQueryService;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.extdata.sql.StbSaveComInfo;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.db.DataSetUtil;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DetailTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.database.SpreadMulItemClassEdit;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.standingbook.enums.CanSaveCombineEnum;
import kd.fi.bcm.formplugin.standingbook.helper.StandingBookHelper;
import kd.fi.bcm.formplugin.standingbook.model.ColumnInfo;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Columns 0 to 4 are handled as fixed columns throughout: 0 holds the reporting org (possibly
 * written as parent_child), 1 the entity member plus any stored record id, 2 the process, 3 the
 * currency and 4 the audit trail. Dimension fields follow from column 5, and extension fields come
 * after them.
 */
public class ExtDataStandingBookReportPlugin extends AbstractTemplateBasePlugin implements ISpreadModelSupplier {

	private static final String SCENE = "scenario";
	private static final String YEAR = "year";
	private static final String PERIOD = "period";
	private static final String CURRENCY = "currency";
	private static final String AUDIT = "audittrail";
	private static final String BTN_SAVE = "btn_save";
	private static final String BTN_REFRESH = "btn_refresh";
	private static final String BTN_CLEAR = "btn_clear";
	private static final String BTN_EXIT = "btn_exit";
	private static final String LABEL = "labelap";
	protected static final String SPREAD_KEY = "spread";
	private static final String ORG = "org";
	/**
	 * Page cache key for the serialized list of record ids now shown in the grid. fillData and
	 * refillData write it, and refresh reads it to requery the same records.
	 */
	private static final String cache_pkIds = "pkIds";
	/**
	 * Page cache key for the unsaved-edits flag, stored as the text of a boolean. An absent entry
	 * reads as false.
	 */
	private static final String modify_flag = "isModify";
	/**
	 * Fixed leading columns shared with the result plugin. The order of its keys decides the first
	 * column indexes in initColInfoMap and the first selected dimensions in both queries.
	 */
	private static final Map<String, String> extraColumn = ExtDataStandingBookResultPlugin.extraColumn;
	/**
	 * Filled only by initColInfoMap. When it is empty, getColIndex2Info falls back to the
	 * serialized copy in the page cache.
	 */
	private final Map<Integer, ColumnInfo> colIndex2Info = new HashMap<>(16); // 列索引与列信息的映射

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
		// The audit trail F7 is routed through this plugin's beforeF7Select, so its list can be
		// limited to the model and, in adjust mode, to adjustment members.
		BasedataEdit auditF7 = this.getControl(AUDIT); // 审计线索
		auditF7.addBeforeF7SelectListener(this);
		initSpreadListener();
	}

	protected void initSpreadListener() {
		// Only the after-update hook does any work: it validates the value the user typed. The
		// before hook is registered but empty.
		registerBeforeEvent(EventConstant.ActionName.UPDATE_VALUE, this::beforeUpdateValue);
		registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, this::afterUpdateValue);
	}

	private void beforeUpdateValue(NotifyEvent e) {

	}

	/**
	 * Runs after a cell is edited. It marks the sheet modified, then checks the new text against
	 * the column's enum items or member table. A value with no match is blanked on both the server
	 * cell and the client. A valid edit in column 1, 2 or 4 recomputes the org in column 0.
	 */
	private void afterUpdateValue(NotifyEvent e) {
		setIsModify(true);
		Cell cell = (Cell) e.getSource();
		Map<Integer, ColumnInfo> colIndex2Info = getColIndex2Info();
		ColumnInfo columnInfo = colIndex2Info.get(cell.getCol());
		// Columns with no backing table are not validated, and neither are cells that were
		// emptied.
		if (columnInfo == null || columnInfo.getDbEntity() == null) {
			return;
		}
		if (cell.getValue() == null) {
			return;
		}
		String value = cell.getValue().toString();
		boolean exists;
		if (DataTypeEnum.ENUMTP.index.equals(columnInfo.getFieldType())) {
			// Each enum item is a triple [id, value, value], so element 1 is compared with the
			// typed text.
			Set<String> enumValues = columnInfo.getEnumValues().stream().map(l -> l.get(1).toString())
					.collect(Collectors.toSet());
			exists = enumValues.contains(value);
		} else {
			QFilter qf = new QFilter("model", "=", getModelId()).and("number", "=", value);
			// Non-entity dimensions accept leaf members only. Currency also excludes EC, DC and
			// PC, the same filter spreadF7Click applies to the member list.
			if (!"Entity".equals(columnInfo.getDimNumber())) {
				qf.and("isleaf", "=", "1");
			}
			if ("Currency".equals(columnInfo.getDimNumber())) {
				qf.and("number", "not in", Arrays.asList("EC", "DC", "PC"));
			}
			exists = QueryServiceHelper.exists(columnInfo.getDbEntity(), qf.toArray());
		}

		if (!exists) {
			// Both the model cell and the client are cleared so they stay in step. Otherwise a
			// later save would send the rejected text.
			cell.setValue(null);
			List<Map<String, Object>> cellValues = new ArrayList<>(10);
			cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY,
					Lists.newArrayList(cellValues));
		} else if (cell.getCol() == 1 || cell.getCol() == 2 || cell.getCol() == 4) {
			if (cell.getCol() == 1) {
				cell.removeUserObject("org_id");
			}
			fillOrgValue(cell.getRow());
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		super.beforeF7Select(evt);
		String key = ((BasedataEdit) evt.getSource()).getKey();
		ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
		if (AUDIT.equals(key)) {
			// In adjust mode the list is further limited to leaf members whose long number starts
			// with AuditTrail!ATTotal!ADJE!.
			QFilter qf = new QFilter("model", "=", getModelId());
			if (isAdjust()) {
				qf.and("longnumber", "like", "AuditTrail!ATTotal!ADJE!%");
				qf.and("isleaf", "=", "1");
			}
			showParameter.getListFilterParameter().getQFilters().add(qf);
		} else {
			// Any other F7, such as the cell selector opened by spreadF7Click, returns through
			// closedCallBack under the cellF7 action.
			evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, "cellF7"));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		case BTN_SAVE:
			// Saving is refused while the chosen scenario, year and period are archived.
			// afterBindData also hides the button in that case.
			if (isArchived()) {
				getView().showTipNotification(ResManager.loadKDString("当前情景财年期间已归档，数据不可编辑。",
						"ExtDataStandingBookPlugin_13", "fi-bcm-formplugin"));
				return;
			}
			save();
			break;
		case BTN_REFRESH:
			// With unsaved edits the user is asked first, and confirmCallBack then saves or
			// refreshes depending on the answer.
			if (isModify()) {
				getView().showConfirm(ResManager.loadKDString("数据发生变化，是否保存？",
						"ExtDataStandingBookReportPlugin_5", "fi-bcm-formplugin"), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener(BTN_REFRESH, this));
			} else {
				refresh();
			}
			break;
		case BTN_CLEAR:
			// Clearing unsaved edits needs confirmation. A No answer leaves the sheet as it is.
			if (isModify()) {
				getView().showConfirm(ResManager.loadKDString("数据尚未保存，确认是否清空？",
						"ExtDataStandingBookReportPlugin_6", "fi-bcm-formplugin"), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener(BTN_CLEAR, this));
			} else {
				clear();
			}
			break;
		case BTN_EXIT:
			getView().close();
			break;
		default:
			break;
		}
	}

	/**
	 * Empties the data rows (row 0 is the header) on both the cell model and the client, then
	 * caches the model and resets the modified flag. In adjust mode only numeric columns are
	 * emptied, so the key columns that identify each row stay in place and can be refilled.
	 */
	private void clear() {
		try {
			if (isAdjust()) {
				Map<Integer, ColumnInfo> colIndex2Info = getColIndex2Info();
				if (!colIndex2Info.isEmpty()) {
					ArrayList<Integer> needClearCols = new ArrayList<>();
					colIndex2Info.forEach((k, v) -> {
						if (StandingBookHelper.isNumberType(v.getFieldType())) {
							needClearCols.add(k);
						}
					});
					if (!needClearCols.isEmpty()) {
						List<Map<String, Object>> cellValues = new ArrayList<>(10);
						getEffectiveSheet().iteratorCells(cell -> {
							if (cell.getRow() != 0 && needClearCols.contains(cell.getCol())) {
								cell.setValue(null);
								cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
							}
						});
						SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY,
								Lists.newArrayList(cellValues));
					}
				}
			} else {
				List<Map<String, Object>> cellValues = new ArrayList<>(10);
				getEffectiveSheet().iteratorCells(cell -> {
					if (cell.getRow() != 0) {
						cell.setValue(null);
						cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
					}
				});
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY,
						Lists.newArrayList(cellValues));
			}

			cacheSpreadModel();
			setIsModify(false);
			getView().showSuccessNotification(ResManager.loadKDString("清空成功。",
					"ExtDataStandingBookReportPlugin_0", "fi-bcm-formplugin"));
		} catch (Exception e) {
			log.error("清空失败:", e);
			// Any failure, including one from the client calls, is logged and reported as a
			// generic error.
			throw new KDBizException("clear failed, system error.");
		}
	}

	/**
	 * Requeries exactly the records whose ids were cached by the last fill. Rows typed in since
	 * then and not saved disappear, because refillData blanks the whole sheet first.
	 */
	private void refresh() {
		try {
			Sheet sheet = getEffectiveSheet();

			ExtendsModel extendsModel = getExtendsModel();
			List<Long> pkIds = (List<Long>) ObjectSerialUtil.deSerializedBytes(getView().getPageCache().get(cache_pkIds));
			try (DataSet dataSet = queryDataByPkId(extendsModel, pkIds)) {
				// The panel is rebuilt before refilling. In adjust mode this resets the audit
				// trail to the CWP member, which refillData then writes into column 4.
				buildDimPanel(extendsModel);
				refillData(sheet, dataSet);
				cacheSpreadModel();
				setIsModify(false);
				getView().showSuccessNotification(ResManager.loadKDString("刷新成功。",
						"ExtDataStandingBookReportPlugin_3", "fi-bcm-formplugin"));
			}
		} catch (Exception e) {
			log.error("刷新失败:", e);
			throw new KDBizException("refresh failed, system error.");
		}
	}

	/**
	 * Blanks every data row, then writes each queried row into the sheet. Query column 0 is the
	 * record id, so query column i lands in sheet column i - 1. For example, with five fixed
	 * columns query column 6 fills sheet column 5, the first dimension field. The ids found on the
	 * entity column replace the cached id list.
	 */
	private void refillData(Sheet sheet, DataSet dataSet) {
		String cacheId = DataSetUtil.cacheDataSet(dataSet);
		List<Row> rows = DataSetUtil.getAllData(cacheId);
		Map<Integer, ColumnInfo> colIndex2Info = getColIndex2Info();
		String atNumber = "";
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		getEffectiveSheet().iteratorCells(cell -> {
			if (cell.getRow() != 0) {
				cell.setValue(null);
				cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), null));
			}
		});
		// The blanking is sent before the new values so rows beyond the new result do not keep old
		// values on the client.
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(cellValues));
		cellValues.clear();
		if (isAdjust() && getModel().getValue(AUDIT) != null) {
			atNumber = ((DynamicObject) getModel().getValue(AUDIT)).getString("number");
		}
		int beginRow = 1;  // 从第一行开始填充数据（0行为表头）
		ArrayList<Long> pkIds = new ArrayList<>(rows.size());
		int length = dataSet.getRowMeta().getDataTypes().length;
		for (kd.bos.algo.Row row : rows) {
			int beginCol = 0; // 从第一列开始填充数据
			for (int i = 1; i < length; i++) {
				Cell cell = sheet.getCell(beginRow, beginCol);
				cell.setValue(row.getString(i));
				// The record id is attached to the entity cell. buildSaveInfo turns rows carrying
				// an id into updates rather than inserts.
				if (beginCol == 1 && row.getLong("id") != 0) { // ORG列
					cell.setUserObject("id", row.get("id"));
					pkIds.add(row.getLong("id"));
				}
				// In adjust mode process and audit trail are not taken from the stored row. The
				// cell model gets ERAdj when the stored process is EIRpt and RAdj otherwise, and
				// the audit trail is the one chosen in the panel.
				if (beginCol == 2 && isAdjust()) {
					cell.setValue("EIRpt".equals(row.getString(i)) ? "ERAdj" : "RAdj");
					cellValues.add(packedUpdateCellMap(beginRow, beginCol, "RAdj"));
				} else if (beginCol == 4 && isAdjust()) {
					cell.setValue(atNumber);
					cellValues.add(packedUpdateCellMap(beginRow, beginCol, atNumber));
				} else if (StandingBookHelper.isNumberType(colIndex2Info.get(beginCol).getFieldType())) {
					cellValues.add(
							packedUpdateCellMap(beginRow, beginCol,
									NumberQuantileValueUtil.parseNumber("###0.00##", row.getBigDecimal(i))));
				} else {
					cellValues.add(packedUpdateCellMap(beginRow, beginCol, row.getString(i)));
				}
				beginCol++;
			}
			beginRow++;
		}
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(cellValues));
		getView().getPageCache().put(cache_pkIds, ObjectSerialUtil.toByteSerialized(pkIds));
	}

	/**
	 * 根据PKID查询数据
	 *
	 * @param extendsModel 模型
	 * @param pkIds        pkIds
	 * @return 数据集
	 */
	private DataSet queryDataByPkId(ExtendsModel extendsModel, List<Long> pkIds) {
		// Selected columns are id first, then the fixed columns, then the model's dimension
		// fields, then its extension fields, each mapped to its physical column by EdQueryComInfo.
		// refillData relies on this order.
		String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
		EdQueryComInfo edQueryComInfo = new EdQueryComInfo(modelShowNumber, extendsModel.getExtendsGroupNumber(),
				extendsModel.getNumber());
		List<String> dimFields = new ArrayList<>(extendsModel.getDimFieldEntry().size() + 2);
		extraColumn.keySet().forEach(e -> {
			if (ORG.equals(e)) {
				dimFields.add(ORG);
			} else {
				dimFields.add(e);
			}
		});
		extendsModel.getDimFieldEntry().forEach(s -> dimFields.add(s.getDimension().getNumber()));
		edQueryComInfo.setDimselects(dimFields.toArray(new String[0]));
		edQueryComInfo.setExtselects(extendsModel.getExtFieldEntry()
				.stream().map(s -> s.getExtField().getNumber()).collect(Collectors.toList()).toArray(new String[]{}));
		StringJoiner sj = new StringJoiner(",");
		sj.add("id");
		String[] dimSelects = edQueryComInfo.getDimselects();
		if (dimSelects != null) {
			Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimSelects);
			Arrays.stream(dimSelects).forEach(dimSelect -> sj.add(fieldMappedForDims.get(dimSelect)));
		}
		String[] extSelects = edQueryComInfo.getExtselects();
		if (extSelects != null) {
			Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extSelects);
			Arrays.stream(extSelects).forEach(extSelect -> sj.add(fieldMappedForCols.get(extSelect)));
		}
		String selectCols = sj.toString();
		// Only records whose id is in the list are returned. The panel's dimension filters are not
		// applied again.
		QFilter[] qFilters = (new QFilter("id", "in", pkIds)).toArray();
		return QueryServiceHelper.queryDataSet("bcm_ext",
				ExtDataQueryService.getExtendEntity(edQueryComInfo), selectCols, qFilters, null);
	}


	/**
	 * Collects and validates the sheet rows, groups them, and hands them to a realtime job. The
	 * outcome arrives later through closedCallBack under the save action, which is where the
	 * modified flag is reset.
	 */
	private void save() {
		try {
			ExtendsModel extendsModel = getExtendsModel();
			// Models flagged by isExtModelUsedForIntrPaper are rejected before any row is read.
			if (StandingBookHelper.isExtModelUsedForIntrPaper(extendsModel)) {
				throw new KDBizException(ResManager.loadKDString(
						"模型为内部交易抵销底稿合并方，不支持通过台账录入。",
						"ExtDataStandingBookReportPlugin_4", "fi-bcm-formplugin"));
			}

			Sheet sheet = getEffectiveSheet();
			List<List<Cell>> table = new ArrayList<>(10);
			// Row 0 is the header. A row keeps no cells after its last filled one: blank cells (null) stand for them.
			for (int i = 1; i < sheet.getTable().size(); i++) {
				List<Cell> row = new ArrayList<>(sheet.getRow(i, true));
				while (row.size() < getColIndex2Info().size()) {
					row.add(null);
				}
				table.add(row);
			}
			// 过滤全空行
			table.removeIf(r -> r.stream().allMatch(c -> c == null || c.getValue() == null));
			if (table.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请输入数据。",
						"ExtDataStandingBookReportPlugin_2", "fi-bcm-formplugin"));
				return;
			}
			// Rows are grouped by org, currency, process and audit trail, in that order. For
			// example, org E1, currency USD, process RAdj and audit CWP give the key
			// E1@@USD@@RAdj@@CWP. An empty field becomes an empty part, which illegalDataFilter
			// rejects.
			Map<String, List<List<Cell>>> groupMap = table.stream().collect(
					Collectors.groupingBy(d -> (cellIsNull(d.get(0)) ? "" : d.get(0).getValue()) + "@@" + (
							cellIsNull(d.get(3)) ? "" : d.get(3).getValue()) + "@@" + (
							cellIsNull(d.get(2)) ? "" : d.get(2).getValue()) + "@@" + (cellIsNull(d.get(4)) ? "" : d.get(4).getValue())));

			// Validation throws at the first bad group, so no job starts unless every group
			// passes.
			illegalDataFilter(groupMap, extendsModel);
			List<StbSaveComInfo> saveComInfos = buildSaveInfo(groupMap, extendsModel); // 构建保存信息

			// 异步调用保存
			JobInfo jobInfo = new JobInfo();
			IFormView view = this.getView();
			jobInfo.setAppId(view.getFormShowParameter().getServiceAppId());
			jobInfo.setJobType(JobType.REALTIME);
			jobInfo.setId(UUID.randomUUID().toString());
			jobInfo.setName(ResManager.loadKDString("拓展数据台账保存",
					"ExtDataStandingBookResultPlugin_4",
					"fi-bcm-formplugin"));
			jobInfo.setTaskClassname("kd.fi.bcm.formplugin.standingbook.ExtStandingBookSaveTask");
			Map<String, Object> params = new HashMap<>();
			// The save infos travel as serialized bytes, together with the model's group type.
			params.put("saveComInfos", ObjectSerialUtil.toByteSerialized(saveComInfos));
			params.put("groupType", extendsModel.getExtendsGroupType());
			jobInfo.setParams(params);
			jobInfo.setRunByLang(Lang.get());
			jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
			JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
			CloseCallBack closeCallBack = new CloseCallBack(this, "save");
			clientJobInfo.setCloseCallBack(closeCallBack);
			// The job runs in the foreground with its progress form tied to this page. Its close
			// callback is how this form learns the result.
			clientJobInfo.setCanBackground(false);
			clientJobInfo.setTimeout(3600);
			clientJobInfo.setParentPageId(view.getPageId());
			JobForm.dispatch(clientJobInfo, view);
		} catch (KDBizException kde) {
			throw kde;
		} catch (Exception e) {
			log.error("保存异常：", e);
			throw new KDBizException("save failed, system error");
		}
	}

	/**
	 * Builds one save request per group. The group key supplies the fixed entity, currency,
	 * process and audit trail. Scenario, year and period come from the parent form's model. Each
	 * row is added as a new record, or as an update when its entity cell carries a stored record
	 * id.
	 */
	private List<StbSaveComInfo> buildSaveInfo(Map<String, List<List<Cell>>> groupMap, ExtendsModel extendsModel) {
		if (groupMap == null || groupMap.isEmpty()) {
			return new ArrayList<>(10);
		}
		ArrayList<StbSaveComInfo> saveComInfos = new ArrayList<>(groupMap.size());
		for (Map.Entry<String, List<List<Cell>>> entry : groupMap.entrySet()) {
			String[] split = entry.getKey().split("@@");
			List<List<Cell>> cellList = entry.getValue();
			StbSaveComInfo saveComInfo = new StbSaveComInfo(MemberReader.findModelSNumberById(getModelId()),
					extendsModel.getExtendsGroupNumber(), extendsModel.getNumber());

			HashMap<String, String> fixDimension = new HashMap<>();
			String entityNumber; // 报表立场
			// An org written as parent_child, for example P1_E1, is saved under entity E1 with P1
			// recorded as the parent org.
			if (split[0].contains("_")) {
				entityNumber = split[0].split("_")[1];
				saveComInfo.setParentOrg(split[0].split("_")[0]); // 立场带父级组织时记录父级组织
			} else {
				entityNumber = split[0];
			}
			fixDimension.put(DimTypesEnum.ENTITY.getNumber(), entityNumber);
			fixDimension.put(DimTypesEnum.SCENARIO.getNumber(), ((DynamicObject) getView().getParentView().getModel().getValue(SCENE)).getString("number"));
			fixDimension.put(DimTypesEnum.YEAR.getNumber(), ((DynamicObject) getView().getParentView().getModel().getValue(YEAR)).getString("number"));
			fixDimension.put(DimTypesEnum.PERIOD.getNumber(), ((DynamicObject) getView().getParentView().getModel().getValue(PERIOD)).getString("number"));
			fixDimension.put(DimTypesEnum.CURRENCY.getNumber(), split[1]);
			fixDimension.put(DimTypesEnum.PROCESS.getNumber(), split[2]);
			fixDimension.put(DimTypesEnum.AUDITTRIAL.getNumber(), split[3]);
			saveComInfo.setFixDim(fixDimension);
			// Dimension and extension field numbers are listed in model order, which matches the
			// cell order read by extractDimValues and extractExtValues.
			saveComInfo.setDims(extendsModel.getDimFieldEntry()
					.stream().map(f -> f.getDimension().getNumber()).collect(Collectors.toList()).toArray(new String[]{}));
			saveComInfo.setCols(extendsModel.getExtFieldEntry()
					.stream().map(f -> f.getExtField().getNumber()).collect(Collectors.toList()).toArray(new String[]{}));

			for (List<Cell> cells : cellList) {
				if (cells.get(1).getUserObject("id") == null) {
					saveComInfo.addValue(extractExtValues(cells, extendsModel), extractDimValues(cells, extendsModel));
				} else {
					saveComInfo.putUpdateValues(LongUtil.toLong(cells.get(1).getUserObject("id")),
							extractExtValues(cells, extendsModel), extractDimValues(cells, extendsModel));
				}
			}
			saveComInfo.setUniquecheck(true);
			saveComInfos.add(saveComInfo);
		}
		return saveComInfos;
	}

	private Object[] extractExtValues(List<Cell> data, ExtendsModel extendsModel) {
		ArrayList<Object> objects = new ArrayList<>(10);
		int dimSize = extendsModel.getDimFieldEntry().size();
		int size = extendsModel.getExtFieldEntry().size();
		for (int i = 0; i < size; i++) {
			// Extension values follow the five fixed columns and the dimension columns. With 3
			// dimensions, the first extension field is column 8. A blank cell or an empty string is sent as null.
			Object o = data.get(5 + i + dimSize) == null ? null : data.get(5 + i + dimSize).getValue();
			objects.add("".equals(o) ? null : o);
		}

		return objects.toArray();
	}

	private String[] extractDimValues(List<Cell> data, ExtendsModel extendsModel) {
		ArrayList<String> objects = new ArrayList<>(10);
		int size = extendsModel.getDimFieldEntry().size();
		for (int i = 0; i < size; i++) {
			// Dimension values start at column 5. A blank cell (an optional dimension left empty) is sent as null.
			objects.add(cellIsNull(data.get(5 + i)) ? null : data.get(5 + i).getValue().toString());
		}
		return objects.toArray(new String[]{});
	}

	/**
	 * Runs the save checks for each group and throws a business exception at the first failure.
	 * The checks come in this order: the four key fields are present, write permission, flow and
	 * period status, required and date fields, specific currency, allowed dimension combination,
	 * and, for a currency other than the org's default, automatic conversion. Org members, default
	 * currencies and flow statuses are loaded once, before the loop.
	 */
	private void illegalDataFilter(Map<String, List<List<Cell>>> groupMap, ExtendsModel extendsModel) {
		Collection<IDNumberTreeNode> allOrgNode = MemberReader.getAllNodeByDimNum(DimTypesEnum.ENTITY.getNumber(), getCurModelNumber()); // 全部组织（报表立场）
		List<Long> allOrgIds = allOrgNode.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList());
		Map<Long, DynamicObject> org_ccy = OrgCurrencyServiceHelper.getOrgDefaultCurrencys(getModelId(), allOrgNode.stream().map(IDNumberTreeNode::getId).collect(Collectors.toSet())); // 组织的默认币种
		// If two orgs share a number, the first one read is kept.
		Map<String, Long> orgNumber2Id = allOrgNode.stream().collect(Collectors.toMap(IDNumberTreeNode::getNumber, IDNumberTreeNode::getId, (o, n) -> o));
		// Scenario, year and period ids come from the opening form's selection, not from the grid.
		HashMap<String, String[]> f7ValueMap = (HashMap<String, String[]>) deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
		Long sceneId = MemberReader.findScenaMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0]).getId();
		Long yearId = MemberReader.findFyMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0]).getId();
		Long periodId = MemberReader.findPeriodMemberByNum(getCurModelNumber(), f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]).getId();
		Map<Long, McStatus> mcStatusMap = McStatus.batchGetMcStatus(getModelId(), allOrgIds, sceneId, yearId, periodId); // 组织流程控制状态
		for (Map.Entry<String, List<List<Cell>>> next : groupMap.entrySet()) {
			Optional<Cell> first = next.getValue().get(0).stream().filter(c -> !cellIsNull(c)).findFirst(); // 第一个有值的单元格
			// The reported row is the row of the first filled cell plus one, so sheet row index 3
			// is shown as row 4. If no cell is filled, 0 is shown.
			int rowIndex = first.map(cell -> cell.getRow() + 1).orElse(0);

			String[] split = next.getKey().split("@@");
			// <报表立场+币种+过程+审计线索,数据集>
			if (split.length < 4 || Arrays.stream(split).anyMatch(StringUtils::isEmpty)) {
				throw new KDBizException(String.format(ResManager.loadKDString(
						"请检查第%s行的“组织”、“币种”、“过程”、“审计线索”是否为空。",
						"ExtDataStandingBookResultPlugin_14",
						"fi-bcm-formplugin"), rowIndex));
			}

			// The permission check gets the full text, parent prefix included, while the status
			// lookups use the child entity number only.
			String orgNumber = split[0].contains("_") ? split[0].split("_")[1] : split[0];

			checkEditPerm(split[0]);

			// 勾稽3. 组织流程及期间状态校验
			McStatus mcStatus = mcStatusMap.get(MemberReader.findEntityMemberByNum(getCurModelNumber(), orgNumber).getId());
			StandingBookHelper.checkFlowAndPeriodSts(getModelId(), sceneId, yearId, periodId, mcStatus, orgNumber);
			// 勾稽4. 所有必录字段必录 + 日期字段格式解析
			checkMustInputAndDateFormat(next.getValue(), extendsModel);
			// 勾稽5. 币种须为具体币种
			if (!StandingBookHelper.isSpecificCcy(split[1])) {
				throw new KDBizException(String.format(ResManager.loadKDString("请在第%s行输入具体币种。",
						"ExtDataStandingBookResultPlugin_5",
						"fi-bcm-formplugin"), rowIndex));
			}
			// 勾稽6. 维度组合过滤
			String errorMsg = StandingBookHelper.canSaveDimComb(getCurModelNumber(), split[0], split[2], split[3], f7ValueMap);
			if (StringUtils.isNotEmpty(errorMsg)) throw new KDBizException(errorMsg);
			// 勾稽7. 检查自动货币转换
			if (!split[1].equals(org_ccy.get(orgNumber2Id.get(orgNumber)).getString("number"))) {
				errorMsg = StandingBookHelper.checkAutoConvert(getModelId(), extendsModel, split[0], f7ValueMap);
				if (StringUtils.isNotEmpty(errorMsg)) throw new KDBizException(errorMsg);
			}
		}
	}

	/**
	 * Requires write permission on the org and, for a parent_child value, on its parent as well.
	 * The permitted ids are kept in the thread cache under the org text, and a text already in
	 * that cache skips the check. Without a prefix both ids are the same member, so one permission
	 * covers both tests.
	 */
	private void checkEditPerm(String orgNumber) {
		if (ThreadCache.exists(orgNumber)) return;

		long orgId, pOrgId;
		if (orgNumber.contains("_")) {
			IDNumberTreeNode entityMemberByNum = MemberReader.findEntityMemberByNum(getCurModelNumber(),
					orgNumber.split("_")[1]);
			orgId = entityMemberByNum.getId();
			pOrgId = entityMemberByNum.getParent().getId();
		} else {
			IDNumberTreeNode entityMemberByNum = MemberReader.findEntityMemberByNum(getCurModelNumber(), orgNumber);
			orgId = entityMemberByNum.getId();
			pOrgId = entityMemberByNum.getId();
		}
		Set<Long> writePermIds = ThreadCache.get(orgNumber,
				() -> PermissionServiceImpl.getInstance(getModelId()).matchWritePermMembers(
						MemberReader.getDimensionIdByNum(getModelId(), "Entity"),
						"bcm_entitymembertree", Arrays.asList(orgId, pOrgId)));
		if (!writePermIds.contains(orgId)) {
			throw new KDBizException(ResManager.loadKDString("无来源组织的写入权限，无法修改。", "ExtDataStandingBookResultPlugin_18",
					"fi-bcm-formplugin"));
		} else {
			// A parent id of -1 skips the parent test.
			if (pOrgId != -1 && !writePermIds.contains(pOrgId)) {
				throw new KDBizException(ResManager.loadKDString("无父级组织的写入权限，无法修改。",
						"ExtDataStandingBookResultPlugin_19",
						"fi-bcm-formplugin"));
			}
		}
	}

	/**
	 * 勾稽4
	 */
	private void checkMustInputAndDateFormat(List<List<Cell>> value,
			ExtendsModel extendsModel) {
		// Date fields are matched to sheet columns by lower-cased field number, which is the
		// column sign that initColInfoMap stores.
		List<String> dataTypeFields = extendsModel.getExtFieldEntry().stream().filter(f ->
						DataTypeEnum.DATETP.index.equals(f.getExtField().getDataType()))
				.map(f -> f.getExtField().getNumber().toLowerCase(Locale.ROOT)).collect(Collectors.toList());
		Map<Integer, ColumnInfo> colIndex2Info = getColIndex2Info();
		Map<String, Integer> sign2ColIndex = colIndex2Info.entrySet().stream().collect(
				Collectors.toMap(e -> e.getValue().getSign().toLowerCase(Locale.ROOT), Map.Entry::getKey));
		for (List<Cell> row : value) {
			for (Map.Entry<Integer, ColumnInfo> infoEntry : colIndex2Info.entrySet()) {
				// 必录校验
				Integer colIndex = infoEntry.getKey();
				ColumnInfo columnInfo = infoEntry.getValue();
				// Every column marked necessary must be filled in each row; initColInfoMap always
				// marks the fixed columns this way. The reported row number is the entity cell's
				// row index plus one.
				if (infoEntry.getValue().isNecessary() && cellIsNull(row.get(colIndex))) {
					throw new KDBizException(String.format(ResManager.loadKDString(
							"第%1$s行，请输入必录字段“%2$s”的值。",
							"ExtDataStandingBookResultPlugin_6",
							"fi-bcm-formplugin"), row.get(1).getRow() + 1, columnInfo.getName()));
				}
			}

			// 日期字段格式校验
			for (String dataTypeField : dataTypeFields) {
				Object cellValue = cellIsNull(row.get(sign2ColIndex.get(dataTypeField))) ? null : row.get(sign2ColIndex.get(dataTypeField)).getValue();
				if (ObjectUtils.isNotEmpty(cellValue)) {
					try {
						// Any text that parseStrDateTryAll accepts passes. A value it cannot parse
						// stops the save.
						DateTimeUtils.parseStrDateTryAll(cellValue.toString());
					} catch (Exception e) {
						log.error("日期格式字段解析失败：", e);
						throw new KDBizException(String.format(ResManager.loadKDString(
								"第%s行日期格式字段解析失败，请检查。",
								"ExtDataStandingBookResultPlugin_7",
								"fi-bcm-formplugin"), row.get(0).getRow() + 1));
					}
				}
			}
		}
	}

	/**
	 * 根据相关维度值填充组织
	 */
	private void fillOrgValue(int rowIndex) {
		// Column 0 is derived. It is blank while entity, process or audit trail is missing. It is
		// blank with a tip when the process and audit trail pair has no save combination. It is
		// parent_child when the pair is merge2ChildAdj, and otherwise the entity number itself.
		// For example, entity E1 under parent P1 with a merge2ChildAdj pair gives P1_E1.
		Sheet sheet = getEffectiveSheet();
		Cell targetCell = sheet.getCell(rowIndex, 0);
		String entity = cellIsNull(sheet.getCell(rowIndex, 1)) ? "" : sheet.getCell(rowIndex, 1).getValue().toString();
		String entityId = cellIsNull(sheet.getCell(rowIndex, 1)) ? "" : ObjectUtils.toString(sheet
				.getCell(rowIndex, 1).getUserObject("org_id"), () -> "");
		String process = cellIsNull(sheet.getCell(rowIndex, 2)) ? "" : sheet.getCell(rowIndex, 2).getValue().toString();
		String audit = cellIsNull(sheet.getCell(rowIndex, 4)) ? "" : sheet.getCell(rowIndex, 4).getValue().toString();
		// With any of the three inputs missing, only the client cell is blanked and the method
		// stops.
		if (StringUtils.isAnyEmpty(entity, process, audit))  {
			List<Map<String, Object>> cellValues = new ArrayList<>(10);
			cellValues.add(packedUpdateCellMap(rowIndex, 0, null));
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(cellValues));
			return;
		}
		CanSaveCombineEnum combineEnum = CanSaveCombineEnum.getCombineEnum(getCurModelNumber(), process, audit);
		if (combineEnum == null) {
			if (targetCell != null) {
				targetCell.setValue(null);
				List<Map<String, Object>> cellValues = new ArrayList<>(10);
				cellValues.add(packedUpdateCellMap(rowIndex, 0, null));
				SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(cellValues));
			}
			getView().showTipNotification(String.format(ResManager.loadKDString(
					"“%1$s，%2$s”的维度组合不允许保存数据。",
					"ExtDataStandingBookResultPlugin_8",
					"fi-bcm-formplugin"), process, audit));
		} else if (CanSaveCombineEnum.merge2ChildAdj == combineEnum) {
			// An entity picked by F7 carries its member id in org_id and is looked up by id. A
			// typed entity is looked up by number.
			if (StringUtils.isNotEmpty(entityId)) {
				IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(getModelId(), LongUtil.toLong(entityId));
				if (targetCell != null) {
					targetCell.setValue(
							entityNode.getParent().getNumber() + "_" + entityNode.getNumber());
					List<Map<String, Object>> cellValues = new ArrayList<>(10);
					cellValues.add(packedUpdateCellMap(rowIndex, 0,
							entityNode.getParent().getNumber() + "_" + entityNode.getNumber()));
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY,
							Lists.newArrayList(cellValues));
				}
			} else {
				IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(getCurModelNumber(), entity);
				if (targetCell != null) {
					targetCell.setValue(
							entityNode.getParent().getNumber() + "_" + entityNode.getNumber());
					List<Map<String, Object>> cellValues = new ArrayList<>(10);
					cellValues.add(packedUpdateCellMap(rowIndex, 0,
							entityNode.getParent().getNumber() + "_" + entityNode.getNumber()));
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY,
							Lists.newArrayList(cellValues));
				}
			}
		} else if (targetCell != null) {
			targetCell.setValue(entity);
			List<Map<String, Object>> cellValues = new ArrayList<>(10);
			cellValues.add(packedUpdateCellMap(rowIndex, 0, entity));
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(cellValues));
		}
	}

	/**
	 * 单元格F7点击，弹出成员选择
	 */
	@Override
	public void spreadF7Click(int row, int col) {
		// Opens the multi-select member list for the clicked column. The column's dimension
		// decides the member entity, non-entity dimensions are limited to leaves, and currency
		// drops EC, DC and PC. A linked extension field replaces the whole filter with its allowed
		// member ids.
		super.spreadF7Click(row, col);
		Map<Integer, ColumnInfo> colIndex2Info = getColIndex2Info();
		ColumnInfo columnInfo = colIndex2Info.get(col);
		String DimNumber = columnInfo.getDimNumber();
		QFilter qf = new QFilter("model", "=", getModelId()).and(new QFilter("number", "=", DimNumber));
		DynamicObject dimObj = BusinessDataServiceHelper.loadSingle("bcm_dimension",
				"id,number,name,dseq,membermodel", qf.toArray());
		this.getModel().setValue("spreadf7type", dimObj.get("membermodel"));
		ItemClassEdit bsEdit0 = this.getControl("spreadf7");
		SpreadMulItemClassEdit bsEdit = new SpreadMulItemClassEdit(bsEdit0);
		QFilter qFilter = new QFilter("dimension", "=", dimObj.get("id"));
		if (!"Entity".equals(dimObj.getString("number"))) {
			qFilter.and("isleaf", "=", "1");
		}
		if ("Currency".equals(dimObj.getString("number"))) {
			qFilter.and("number", "not in", Arrays.asList("EC", "DC", "PC"));
		}
		if (columnInfo.isLink()) {
			qFilter = new QFilter("id", "in", columnInfo.getLinkMemberIds());
		}
		bsEdit.setQFilter(qFilter);
		// Registering this plugin routes the selection through beforeF7Select, which sets the
		// cellF7 close callback.
		bsEdit.addBeforeF7SelectListener(this);
		bsEdit.click();
	}

	/**
	 * 双击只读单元格时触发，提示该区域是否支持录入。
	 *
	 * @param row 为只读单元格的行索引
	 * @param col 为只读单元格的列索引
	 */
	@Override
	public void doubleClickLockedCell(int row, int col) {
		// Outside adjust mode only column 0 is locked. In adjust mode the five fixed columns are
		// locked, and any non-numeric column or any row past the filled table also gets the tip.
		List<Integer> lockCol = isAdjust() ? Arrays.asList(0, 1, 2, 3, 4) : Collections.singletonList(0);
		if (lockCol.contains(col)) {
			getView().showTipNotification(ResManager.loadKDString("所选区域不支持录入。",
					"ExtDataStandingBookReportPlugin_1", "fi-bcm-formplugin"));
			return;
		}
		if (isAdjust()) {
			ColumnInfo columnInfo = getColIndex2Info().get(col);
			int size = getEffectiveSheet().getTable().size();
			if (!StandingBookHelper.isNumberType(columnInfo.getFieldType()) ||
					row > size - 1) {
				getView().showTipNotification(ResManager.loadKDString("所选区域不支持录入。",
						"ExtDataStandingBookReportPlugin_1", "fi-bcm-formplugin"));
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// The order matters. initColInfoMap must run before anything reads the column layout, and
		// buildDimPanel must run before fillData because adjust mode reads the audit trail it
		// sets. Header and data values are gathered into one list and sent in a single update
		// before the locks are applied.
		super.afterCreateNewData(e);
		Sheet sheet = getEffectiveSheet();
		ExtendsModel extendModel = getExtendsModel();
		initColInfoMap(extendModel);

		buildDimPanel(extendModel);

		hideContextMenuItem();

		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		List<Map<String, Object>> lockCellValues = new ArrayList<>(10);
		List<Map<String, Object>> unlockCellValues = new ArrayList<>(10);
		buildSpreadHead(sheet, cellValues, lockCellValues); // 构建表头
		fillData(sheet, extendModel, cellValues);

		collectLockOrUnlockParam(extendModel, lockCellValues, unlockCellValues);

		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(cellValues));
		// In adjust mode the whole sheet is locked, and only the ranges collected by
		// collectLockOrUnlockParam are reopened.
		if (isAdjust()) {
			SpreadClientInvoker.invokeLockSheetMethod(getClientViewProxy(), SPREAD_KEY, Collections.singletonList(getEffectiveSheet().getSheetName()));
			SpreadClientInvoker.invokeUnLockCellMethod(getClientViewProxy(), SPREAD_KEY, unlockCellValues);
		}
		SpreadClientInvoker.invokeLockCellMethod(getClientViewProxy(), SPREAD_KEY, lockCellValues);
		//自适应列宽
		setColumnWidth();
		setF7TypeCell(extendModel);
		setCellStyle(extendModel);
		cacheSpreadModel();
	}

	/**
	 * In adjust mode, reopens the filled rows of each numeric extension column, and of each
	 * unlinked text column when the model's isAggXText option is on. Otherwise it locks column 0
	 * for at least 200 rows, since fillOrgValue fills that column. Extension columns start at 5
	 * plus the dimension count; with two dimensions that is column 7.
	 */
	private void collectLockOrUnlockParam(ExtendsModel extendModel, List<Map<String, Object>> lockCellValues, List<Map<String, Object>> unlockCellValues) {
		if (isAdjust()) {
			// Counts the filled rows without the header, so ranges start at row 1.
			int rowCount = getEffectiveSheet().getTable().size() - 1;
			int startCol = 5 + extendModel.getDimFieldEntry().size();
			boolean isAggXText = ConfigServiceHelper.getBoolParam(getModelId(), "isAggXText");
			Map<Integer, ColumnInfo> colIndex2Info = getColIndex2Info();
			for (ExtFieldEntry fieldEntry : extendModel.getExtFieldEntry()) {
				ColumnInfo columnInfo = colIndex2Info.get(startCol);
				if (StandingBookHelper.isNumberType(fieldEntry.getExtField().getDataType()) ||
						(isAggXText && DataTypeEnum.TXT.index.equals(fieldEntry.getExtField().getDataType()) && (!columnInfo.isLink()))
				) {
					addLockOrUnLockCells(1, startCol, rowCount, 1, unlockCellValues);
				}
				startCol++;
			}
		} else {
			addLockOrUnLockCells(1, 0, Math.max(getEffectiveSheet().getMaxRowCount(), 200), 1, lockCellValues);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The audit trail field is shown only in adjust mode, and save only while the period is
		// not archived.
		if (!isAdjust()) getView().setVisible(false, AUDIT);
		getView().setVisible(!isArchived(), BTN_SAVE);
	}

	private void setCellStyle(ExtendsModel extendModel) {
		List<Map<String, Object>> rangeList;
		HashMap<String, Object> styleParam = new HashMap<>();
		rangeList = new ArrayList<>();
		Map<String, Object> range = new HashMap<>();
		// Colours the header row across the five fixed columns plus the model's field entries.
		range.put(SpreadProperties.SetCellStyleMethod.R.k(), 0);
		range.put(SpreadProperties.SetCellStyleMethod.C.k(), 0);
		range.put(SpreadProperties.SetCellStyleMethod.RC.k(), 1);
		range.put(SpreadProperties.SetCellStyleMethod.CC.k(), extendModel.getFieldEntry().size() + 5);
		rangeList.add(range);
		styleParam.put(SpreadProperties.SetCellStyleMethod.RANGE.k(), rangeList);
		Map<String, Object> style = new HashMap<>();
		style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), "#b2b2b2"); // 表头背景色
		styleParam.put(SpreadProperties.SetCellStyleMethod.STYLE.k(), style);
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(styleParam));
	}

	private void setF7TypeCell(ExtendsModel extendModel) {
		Map<Integer, ColumnInfo> colIndex2Info = getColIndex2Info();
		HashMap<String, Object> map = new HashMap<>();
		HashMap<String, Object> map1 = new HashMap<>();
		List<Map<String, Object>> items = new ArrayList<>();
		List<Map<String, Object>> comboItems = new ArrayList<>();
		Map<String, Object> feature = new HashMap<>();
		// From row 1 down, for at least 200 rows, the fixed and dimension columns become
		// single-select F7 cells. Linked extension columns join that range, and enum columns get a
		// separate single-select range shown as a list.
		feature.put(SpreadProperties.SetF7TypeCellMethod.R.k(), 1);
		feature.put(SpreadProperties.SetF7TypeCellMethod.C.k(), 0);
		feature.put(SpreadProperties.SetF7TypeCellMethod.RC.k(), Math.max(getEffectiveSheet().getMaxRowCount(), 200));
		feature.put(SpreadProperties.SetF7TypeCellMethod.CC.k(), extendModel.getDimFieldEntry().size() + 5);
		items.add(feature);

		colIndex2Info.forEach((index, info) -> {
			if (info.isLink()) {
				Map<String, Object> feature1 = new HashMap<>(16);
				feature1.put(SpreadProperties.SetF7TypeCellMethod.R.k(), 1);
				feature1.put(SpreadProperties.SetF7TypeCellMethod.C.k(), index);
				feature1.put(SpreadProperties.SetF7TypeCellMethod.RC.k(), Math.max(getEffectiveSheet().getMaxRowCount(), 200));
				feature1.put(SpreadProperties.SetF7TypeCellMethod.CC.k(), 1);
				items.add(feature1);
			} else if (DataTypeEnum.ENUMTP.index.equals(info.getFieldType())) {
				Map<String, Object> feature1 = new HashMap<>(16);
				feature1.put(SpreadProperties.SetF7TypeCellMethod.R.k(), 1);
				feature1.put(SpreadProperties.SetF7TypeCellMethod.C.k(), index);
				feature1.put(SpreadProperties.SetF7TypeCellMethod.RC.k(), Math.max(getEffectiveSheet().getMaxRowCount(), 200));
				feature1.put(SpreadProperties.SetF7TypeCellMethod.CC.k(), 1);
				comboItems.add(feature1);
			}
		});

		map.put(SpreadProperties.SetF7TypeCellMethod.RANGE.k(), items);
		map.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0);// 0表示单选，1表示多选
		SpreadClientInvoker.invokeSetF7TypeCellMethod(getClientViewProxy(), SPREAD_KEY, map);
		map1.put(SpreadProperties.SetF7TypeCellMethod.RANGE.k(), comboItems);
		map1.put(SpreadProperties.SetF7TypeCellMethod.SELECTTYPE.k(), 0); // 0表示单选，1表示多选
		map1.put(SpreadProperties.SetF7TypeCellMethod.DISPLAYSTYLE.k(), 1); // 枚举样式 0 输入模式 1 列表模式
		SpreadClientInvoker.invokeSetF7TypeCellMethod(getClientViewProxy(), SPREAD_KEY, map1);
	}

	/**
	 * Builds the column layout in display order: the fixed columns (required and unique, type -1),
	 * then the dimension fields, then the extension fields. The running index i is the sheet
	 * column. Fixed and dimension columns point at their member table. Enum fields point at
	 * bcm_enumvalue and carry their items. Fields linked to a dimension point at that dimension's
	 * member table and carry the member ids they allow. The result is also serialized into the
	 * page cache.
	 */
	private void initColInfoMap(ExtendsModel extendModel) {
		String modelNumber = getCurModelNumber();
		int i = 0;
		for (Map.Entry<String, String> entry : extraColumn.entrySet()) {
			// The org column is tied to the entity tree and the Entity dimension. Other fixed
			// columns look up their table and dimension by their key.
			ColumnInfo columnInfo = new ColumnInfo(entry.getKey(), entry.getValue(), true, true, "-1");
			String entityNumber;
			String dimNumber;
			if (ORG.equals(entry.getKey())) {
				entityNumber = "bcm_entitymembertree";
				dimNumber = "Entity";
			} else {
				entityNumber = MemberReader.getEntityNumberByDim(modelNumber, entry.getKey());
				dimNumber = DimTypesEnum.getDimTypesEnumByNumber(entry.getKey()).getNumber();
			}
			columnInfo.setDbEntity(entityNumber);
			columnInfo.setDimNumber(dimNumber);
			colIndex2Info.put(i, columnInfo);
			i++;
		}
		for (DimFieldEntry fieldEntry : extendModel.getDimFieldEntry()) {
			Dimension dimension = fieldEntry.getDimension();
			// Column signs are lower-cased field numbers, and checkMustInputAndDateFormat finds
			// date columns by this sign.
			ColumnInfo columnInfo = new ColumnInfo(dimension.getNumber().toLowerCase(Locale.ROOT), dimension.getName(),
					fieldEntry.getUniqueCheck(), fieldEntry.getIsNecessary(), "-1");
			String entityNumber = MemberReader.getEntityNumberByDim(modelNumber, dimension.getNumber());
			columnInfo.setDbEntity(entityNumber);
			columnInfo.setDimNumber(dimension.getNumber());
			colIndex2Info.put(i, columnInfo);
			i++;
		}

		List<String> allExtMemNums = extendModel.getExtFieldEntry().stream().map(e -> e.getExtField().getNumber()).collect(Collectors.toList());
		Map<String, MultiF7Results> f7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(allExtMemNums, getModelId());
		for (ExtFieldEntry fieldEntry : extendModel.getExtFieldEntry()) {

			ExtField extField = fieldEntry.getExtField();
			ColumnInfo columnInfo = new ColumnInfo(extField.getNumber().toLowerCase(Locale.ROOT), extField.getName(),
					fieldEntry.getUniqueCheck(), fieldEntry.getIsNecessary(), extField.getDataType());
			if (DataTypeEnum.ENUMTP.index.equals(extField.getDataType())) { // 枚举字段
				columnInfo.setEnumValues(getEnumConItems(extField.getEnumItemId()));
				columnInfo.setDbEntity("bcm_enumvalue");
			} else if (f7ValueByExtMems.containsKey(extField.getNumber())) {
				MultiF7Results multiF7Results = f7ValueByExtMems.get(extField.getNumber());
				String entityNum = multiF7Results.getDimDy().getString("membermodel");
				ArrayList<Long> linkIds = new ArrayList<>(10);
				columnInfo.setDbEntity(entityNum);
				multiF7Results.getList().forEach(e ->
						linkIds.addAll(QueryMemberDetailsHelper.queryMemberIdsByRange(
								entityNum, Long.valueOf(e.getId()), e.getScope(), String.valueOf(getModelId()), DetailTypeEnum.OTHERS))
				);
				columnInfo.setDimNumber(multiF7Results.getDimDy().getString("number"));
				columnInfo.setLink(true);
				columnInfo.setLinkMemberIds(linkIds);
			}
			colIndex2Info.put(i, columnInfo);
			i++;
		}
		cacheColIndex2Info(colIndex2Info);
	}

	private List<List<Object>> getEnumConItems(long enumItemId) {
		// Returns one [id, value, value] triple for each enum value of the item in this model.
		// afterUpdateValue compares typed text with the second element, and spreadF7LookUpData
		// sends all three.
		QFilter idQf = new QFilter("enumitemid", "=", enumItemId);
		idQf.and(new QFilter("model", "=", getModelId()));
		DynamicObjectCollection dyns = QueryServiceHelper.query("bcm_enumvalue",
				"id,name,enumvalue", idQf.toArray());
		ArrayList<List<Object>> enums = new ArrayList<>(dyns.size());
		for (DynamicObject dyo : dyns) {
			enums.add(Arrays.asList(dyo.getLong("id"),
					dyo.getString("enumvalue"),
					dyo.getString("enumvalue")));
		}
		return enums;
	}

	/**
	 * 隐藏右键菜单项
	 */
	private void hideContextMenuItem() {
		// Column insertion and deletion are hidden in every mode, keeping the sheet aligned with
		// colIndex2Info. Adjust mode also hides row insertion and deletion, keeping its rows
		// fixed.
		List<Map<String, Object>> menuItems = new ArrayList<>(10);
		if (isAdjust()) {
			menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
					true));
			menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.insertRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
					true));
			menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.insertRowMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
					true)); // 隐藏插入{1}行单元格菜单
			menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
					SpreadProperties.ContextMenuItemNamesEnum.deleteRows, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
					true));
		}
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
				true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
				true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
				true));
		menuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(),
				SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(),
				true));

		SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), SPREAD_KEY, menuItems);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Handles two callbacks. The save job's close returns taskinfo JSON whose data.msg is
		// success or an error text. The cell F7 list's close returns the selection, which is
		// written into the grid.
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		Object data = evt.getReturnData();
		if ("save".equals(actionId) && data != null) {
			String taskInfoJson = (String) ((Map<?, ?>) data).get("taskinfo");
			JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
			String msg = taskInfo.getJSONObject("data").getString("msg");

			ExtendsModel extendsModel = getExtendsModel();
			HashMap<String, String[]> f7ValueMap = (HashMap<String, String[]>) deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
			// The log text is the model number, scenario, year and period joined by |, followed
			// directly by the mode label.
			String logStr = new StringJoiner("|").add(extendsModel.getNumber())
					.add(f7ValueMap.get(DimTypesEnum.SCENARIO.getNumber())[0])
					.add(f7ValueMap.get(DimTypesEnum.YEAR.getNumber())[0])
					.add(f7ValueMap.get(DimTypesEnum.PERIOD.getNumber())[0]) +
					(isAdjust() ? ResManager.loadKDString("拓展数据台账-数据调整",
							"ExtDataStandingBookPlugin_8", "fi-bcm-formplugin") :
							ResManager.loadKDString("拓展数据台账-数据更新",
									"ExtDataStandingBookPlugin_9", "fi-bcm-formplugin"));
			if ("success".equals(msg)) {
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
						"ExtDataStandingBookResultPlugin_13", "fi-bcm-formplugin"));
				writeMultiLangLog(
						new OpNameMultiLangEnumBridge("保存", "ExtDataStandingBookResultPlugin_21",
								"fi-bcm-formplugin", "Save"),
						new OPDescMultiLangEnumBridge("%s保存成功。",
								"ExtDataStandingBookResultPlugin_22",
								"fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{logStr})));
				// Only a successful save clears the modified flag. The grid itself is not
				// reloaded.
				setIsModify(false);
			} else {
				getView().showErrorNotification(String.valueOf(msg));
			}
		} else if ("cellF7".equals(actionId) && data != null) {
			fillF7callBack(data);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String callBackId = e.getCallBackId();
		if (BTN_REFRESH.equals(callBackId)) {
			// Yes on the refresh prompt saves instead of refreshing. No discards the edits by
			// reloading.
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				save();
			} else {
				refresh();
			}
		} else if (BTN_CLEAR.equals(callBackId)) {
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				clear();
			}
		}
	}

	@Override
	public void spreadF7LookUpData(LookUpDataArgs args) {
		// Answers a lookup for text typed into a cell. Enum columns reply directly through
		// setLookupData with their item rows. Other columns search the column's member table,
		// limited to this model and to the column's dimension when that dimension is found.
		super.spreadF7LookUpData(args);
		ColumnInfo columnInfo = getColIndex2Info().get(args.getC());
		String dimNumber = columnInfo.getDimNumber();
		String dimEntity = columnInfo.getDbEntity();
		QFilter qFilter = new QFilter("model", "=", getModelId());
		if (StringUtils.isNotEmpty(dimNumber)) {
			DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_dimension",
					"id,number,name,dseq,membermodel", new QFilter[]{qFilter,
							new QFilter("number", "=", dimNumber)});
			if (dynamicObject != null) {
				qFilter.and(new QFilter("dimension", "=", dynamicObject.get("id")));
			}
		}
		// A linked field replaces the model and dimension filter with its allowed ids. The org
		// tree instead drops members under Entity!RateEntity.
		if (columnInfo.isLink()) { // F7 link
			qFilter = new QFilter("id", "in", columnInfo.getLinkMemberIds());
		} else if ("bcm_entitymembertree".equals(columnInfo.getDbEntity())) {
			qFilter.and("longnumber", "not like", "Entity!RateEntity%");// 过滤RateEntity下的组织节点
		} else if (DataTypeEnum.ENUMTP.index.equals(columnInfo.getFieldType())) {
			List<List<Object>> enumValues = columnInfo.getEnumValues();
			if (!CollectionUtil.isEmpty(enumValues)) {
				Map<String, Object> data = new HashMap<>(enumValues.size());
				List<Object> arrs = new ArrayList<>(10);
				enumValues.forEach(enumvalue -> {
					List<Object> arr = new ArrayList<>();
					arr.add(String.valueOf(enumvalue.get(0)));
					arr.add(enumvalue.get(1));
					if (StandingBookHelper.isNumberType(columnInfo.getFieldType())) {
						arr.add(new BigDecimal(String.valueOf(enumvalue.get(1))));
					} else {
						arr.add(enumvalue.get(1));
					}
					arrs.add(arr);
				});
				data.put("data", arrs);
				data.put("r", args.getR());
				data.put("c", args.getC());
				getClientViewProxy().invokeControlMethod(SPREAD_KEY, "setLookupData", new Object[]{data});
			} else {// 枚举项为空给出提示
				getView().showTipNotification(ResManager.loadKDString("没有枚举项。",
						"AbstractMultiReportPlugin_19",
						"fi-bcm-formplugin"));
			}
			return;
		}
		// Every table other than the org tree is limited to leaf members, linked fields included.
		if (!"bcm_entitymembertree".equals(columnInfo.getDbEntity())) {
			qFilter.and(new QFilter("isleaf", "=", "1"));
		}
		SpreadUtils.spreadF7lookUpData(getClientViewProxy(), SPREAD_KEY, dimEntity, args, qFilter);
	}

	/**
	 * Entry point for a value chosen from a lookup. It shares the fill path with the F7 list
	 * callback.
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		fillF7callBack(arg);
	}

	/**
	 * Writes a chosen member number into the grid. A DynamicObject fills the selector start cell.
	 * An F7ItemFillBackArgs fills its own row and column and records the member id in org_id. A
	 * ListSelectedRowCollection fills downward from the selected cell, one row per member, so
	 * picking three members at row 5 fills rows 5, 6 and 7. Changes in columns 1, 2 or 4 recompute
	 * column 0.
	 */
	private void fillF7callBack(Object result) {
		setIsModify(true);
		if (result instanceof DynamicObject) {// 单据选择
			int r = getSelectorStartRow();
			int c = getSelectorStartCol();
			String value = ((DynamicObject) result).getString("number");
			Cell cell = getSpreadModel().getBook().getSheet(0).getCell(r, c);
			cell.setValue(value);
			Map<String, Object> updateCellMap = packedUpdateCellMap(r, c, value);
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY,
					Lists.newArrayList(updateCellMap));
			if (c == 1 || c == 2 || c == 4) {
				fillOrgValue(r);
			}
		} else if (result instanceof F7ItemFillBackArgs) { // 组件后台取值返回参数
			int r = ((F7ItemFillBackArgs) result).getR();
			int c = ((F7ItemFillBackArgs) result).getC();
			String value = ((F7ItemFillBackArgs) result).getNumber();
			Cell cell = getSpreadModel().getBook().getSheet(0).getCell(r, c);
			cell.setValue(value);
			cell.setUserObject("org_id", ((F7ItemFillBackArgs) result).getId());
			Map<String, Object> updateCellMap = packedUpdateCellMap(r, c, value);
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY,
					Lists.newArrayList(updateCellMap));
			if (c == 1 || c == 2 || c == 4) {
				fillOrgValue(r);
			}
		} else if (result instanceof ListSelectedRowCollection) {
			int c = getF7SelectCol();
			int r = getF7SelectRow();
			ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) result;
			Map<Integer, ColumnInfo> colIndex2Info = getColIndex2Info();
			String dbEntity = colIndex2Info.get(c).getDbEntity();
			Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper
					.loadFromCache(selectedRows.getPrimaryKeyValues(), dbEntity);
			List<Map<String, Object>> cellValues = new ArrayList<>(selectedRows.size());
			for (int i = 0; i < selectedRows.size(); i++) {
				String v = dynamicObjectMap.get(selectedRows.get(i).getPrimaryKeyValue())
						.getString("number");
				Cell cell = getSpreadModel().getBook().getSheet(0).getCell(r + i, c);
				cell.setValue(v);
				cell.setUserObject("org_id", selectedRows.get(i).getPrimaryKeyValue());
				cellValues.add(packedUpdateCellMap(r + i, c, v));
				if (c == 1 || c == 2 || c == 4) {
					fillOrgValue(r + i);
				}
			}
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY,
					Lists.newArrayList(cellValues));
		} else {
			// Other result types leave the grid unchanged and skip caching, though the modified
			// flag is already set.
			return;
		}
		cacheSpreadModel();
	}

	private void buildDimPanel(ExtendsModel extendsModel) {
		// Shows the model summary label and fills the disabled scenario, year, period and currency
		// fields from the f7Map parameter. Adjust mode resets the audit trail to the CWP member;
		// other modes hide currency and audit trail.
		Label label = this.getControl(LABEL);
		label.setText(StandingBookHelper.buildLabelStr(extendsModel, getModelId(), true));
		getView().setEnable(false, SCENE, YEAR, PERIOD, CURRENCY);
		if (getFormCustomParam("f7Map") != null) {
			Map<String, Long> f7Map = (Map<String, Long>) getFormCustomParam("f7Map");
			f7Map.forEach((k, v) -> getModel().setValue(k, v));
		}
		if (isAdjust()) {
			IDNumberTreeNode cwpNode = MemberReader.findMemberByNumber(getCurModelNumber(),
					DimTypesEnum.AUDITTRIAL.getNumber(), "CWP");
			getModel().setValue(AUDIT, cwpNode.getId());
		} else {
			getView().setVisible(false, CURRENCY, AUDIT);
		}
		AdvContainer advconap = getControl("advconap");
		advconap.setCollapse(false);
	}

	private void setColumnWidth() {
		// Asks the client to auto-fit every layout column, passing 80 as num.
		Map<String, Object> map = new HashMap<>(16);
		Map<Integer, ColumnInfo> colIndex2Info = getColIndex2Info();
		map.put("index", colIndex2Info.keySet().toArray());
		map.put("num", 80);
		SpreadClientInvoker.invokeAutoFitColumns(getClientViewProxy(), SPREAD_KEY, map);
	}

	private void buildSpreadHead(Sheet sheet, List<Map<String, Object>> cellValues,
								 List<Map<String, Object>> lockCellValues) {
		// 关闭工具栏
		SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), SPREAD_KEY);
		// With more than 20 columns, size - 15 columns are inserted at index 19 before the header
		// is written; 25 columns insert 10.
		if (getColIndex2Info().size() > 20) { // 预先插入空列
			LinkedHashMap<Object, Object> map = new LinkedHashMap<>();
			List<Map<String, Object>> rangeList = new ArrayList<>(16);
			Map<String, Object> data = new HashMap<>(16);
			data.put("index", 19);
			data.put("count", getColIndex2Info().size() - 15);
			rangeList.add(data);
			map.put("data", rangeList);
			SpreadClientInvoker.invokeInsertCol(getClientViewProxy(), SPREAD_KEY, map);
		}
		// Reads the field directly, so this must run after initColInfoMap in the same call. The
		// client header puts * before required names, while the model cell keeps the plain name.
		for (Map.Entry<Integer, ColumnInfo> entry : colIndex2Info.entrySet()) { // 填充表头信息
			Cell cell = sheet.getCell(0, entry.getKey());
			cell.setValue(entry.getValue().getName()); // 表头
			cellValues.add(packedUpdateCellMap(0, entry.getKey(), (entry.getValue().isNecessary() ? "*" : "") + entry.getValue().getName()));
		}

		Map<String, Object> cell = new HashMap<>(4); // 锁定表头
		cell.put(SpreadProperties.LockCellMethod.R.k(), 0);
		cell.put(SpreadProperties.LockCellMethod.C.k(), 0);
		cell.put(SpreadProperties.LockCellMethod.RC.k(), 1);
		cell.put(SpreadProperties.LockCellMethod.CC.k(), colIndex2Info.size());
		lockCellValues.add(cell);

		addLockOrUnLockCells(0, 0, 1, colIndex2Info.size(), lockCellValues);
	}

	/**
	 * Fills the grid from the rows passed in the data form parameter. Property i of each row goes
	 * to column i - 2, skipping the first two properties and the last one; property 7 fills column
	 * 5, the first dimension field. In adjust mode the rows are first matched against stored data.
	 * The collected record ids are cached for refresh.
	 */
	private void fillData(Sheet sheet, ExtendsModel extendsModel, List<Map<String, Object>> cellValues) {
		Map<Integer, ColumnInfo> colIndex2Info = getColIndex2Info();
		Object data = getFormCustomParam("data");
		if (data != null) {
			List<DynamicObject> datas = (List<DynamicObject>) ObjectSerialUtil.deSerializedBytes(data.toString());
			String atNumber = "";
			if (isAdjust()) {
				try (DataSet dataSet = queryData(extendsModel)) {
					String cacheId = DataSetUtil.cacheDataSet(dataSet);
					List<Row> rows = DataSetUtil.getAllData(cacheId);
					fillValueIfInDB(datas, rows);
				}
				if (getModel().getValue(AUDIT) != null) {
					atNumber = ((DynamicObject) getModel().getValue(AUDIT)).getString("number");
				}
			}
			// More than 200 rows inserts size - 195 rows at index 199 first; 250 rows insert 55.
			if (datas.size() > 200) {
				SpreadClientInvoker.invokeBatchInsertRow(getClientViewProxy(), SPREAD_KEY, 199, datas.size() - 195, true);
			}
			int beginRow = 1;
			ArrayList<Long> pkIds = new ArrayList<>(datas.size());
			for (DynamicObject dyn : datas) {
				DataEntityPropertyCollection properties = dyn.getDataEntityType().getProperties();
				int beginCol = 0; // 当前列
				for (int i = 2; i < properties.size() - 1; i++) {
					Cell cell = sheet.getCell(beginRow, beginCol);
					cell.setValue(dyn.getString(i)); // 填充
					if (beginCol == 1 && dyn.getLong("id") != 0) { // ORG列
						cell.setUserObject("id", dyn.get("id"));
						pkIds.add(dyn.getLong("id"));
					}
					if (beginCol == 2 && isAdjust()) {
						cell.setValue("EIRpt".equals(dyn.getString(i)) ? "ERAdj" : "RAdj");
						cellValues.add(packedUpdateCellMap(beginRow, beginCol, "RAdj"));
					} else if (beginCol == 4 && isAdjust()) {
						cell.setValue(atNumber);
						cellValues.add(packedUpdateCellMap(beginRow, beginCol, atNumber));
					} else if (StandingBookHelper.isNumberType(colIndex2Info.get(beginCol).getFieldType())) {
						cellValues.add(
								packedUpdateCellMap(beginRow, beginCol,
										NumberQuantileValueUtil.parseNumber("###0.00##", dyn.getBigDecimal(i))));
					} else {
						cellValues.add(packedUpdateCellMap(beginRow, beginCol, dyn.getString(i)));
					}
					beginCol++;
				}
				beginRow++;
			}
			getView().getPageCache().put(cache_pkIds, ObjectSerialUtil.toByteSerialized(pkIds));
		}
	}

	/**
	 * 若有的字段可填，且在数据库中存在，则进行填充
	 *
	 * @param datas showdata
	 * @param rows  dbdata
	 */
	private void fillValueIfInDB(List<DynamicObject> datas, List<Row> rows) {
		// Rewrites property 4 (process) to RAdj for IRpt and ERAdj otherwise, and property 6
		// (audit trail) to the panel value or CWP. All other columns then form a match key. On a
		// match, the numeric and aggregatable text values and the record id are copied from
		// storage; without one they are cleared.
		if (CollectionUtil.isEmpty(datas)) {
			return;
		}
		// 调整模式下替换显示数据的过程与审计线索
		String atNumber = getView().getModel().getValue(AUDIT) == null ?
				"CWP" : ((DynamicObject) getView().getModel().getValue(AUDIT)).getString("number");
		datas.forEach(d -> {
			d.set(4, d.getString(4).equals("IRpt") ? "RAdj" : "ERAdj"); // 过程
			d.set(6, atNumber); // 审计线索
		});
		// 非数值列（可汇总文本列除外）作为匹配键，数值列及可汇总文本列为需更新列（下标为列索引）
		ArrayList<Integer> indexList = new ArrayList<>();
		ArrayList<Integer> needUpdateIndex = new ArrayList<>();
		boolean isAggXText = ConfigServiceHelper.getBoolParam(getModelId(), "isAggXText");
		// Reads the field directly. It is filled because afterCreateNewData runs initColInfoMap
		// before fillData.
		for (Map.Entry<Integer, ColumnInfo> entry : colIndex2Info.entrySet()) {
			ColumnInfo info = entry.getValue();
			if (StandingBookHelper.isNumberType(info.getFieldType()) || (isAggXText && DataTypeEnum.TXT.index.equals(info.getFieldType()) && !info.isLink())) {
				needUpdateIndex.add(entry.getKey());
			} else {
				indexList.add(entry.getKey());
			}
		}
		if (!indexList.isEmpty()) {
			// 构建数据映射key->row
			HashMap<String, DynamicObject> key2ShowData = new HashMap<>(datas.size());
			HashMap<String, kd.bos.algo.Row> key2DBData = new HashMap<>(rows.size());
			for (DynamicObject data : datas) {
				StringJoiner sj = new StringJoiner("@");
				// Shown rows hold a column at property index column + 2, while stored rows hold it
				// at query index column + 1 because the id comes first. Column 3 therefore reads
				// property 5 and query field 4.
				indexList.forEach(index -> sj.add(data.getString(index + 2)));
				// Rows sharing a key overwrite each other, so only the last one is kept.
				key2ShowData.put(sj.toString(), data);
			}
			for (kd.bos.algo.Row row : rows) {
				StringJoiner sj = new StringJoiner("@");
				indexList.forEach(index -> {
					String s;
					Object o1 = row.get(index + 1);
					if (o1 instanceof BigDecimal) {
						// Stored decimals drop trailing zeros so they can match the shown text; a
						// stored 10.500 keys as 10.5.
						s = row.getBigDecimal(index + 1).stripTrailingZeros().toPlainString();
					} else {
						s = row.getString(index + 1);
					}
					sj.add(s);
				});
				key2DBData.put(sj.toString(), row);
			}
			// 数据更新
			for (Map.Entry<String, DynamicObject> entry : key2ShowData.entrySet()) {
				if (key2DBData.get(entry.getKey()) != null) {
					kd.bos.algo.Row row = key2DBData.get(entry.getKey());
					needUpdateIndex.forEach(index -> {
						ColumnInfo columnInfo = colIndex2Info.get(index);
						if (StandingBookHelper.isNumberType(columnInfo.getFieldType())) {
							BigDecimal dbValue = (BigDecimal) row.get(index + 1);
							entry.getValue().set(index + 2, dbValue == null ? null : dbValue.stripTrailingZeros().toPlainString());
						} else {
							entry.getValue().set(index + 2, row.get(index + 1));
						}
					});
					entry.getValue().set("id", row.get(0));
				} else { // 数据库中未找到则前端清除
					needUpdateIndex.forEach(index -> entry.getValue().set(index + 2, null));
					entry.getValue().set("id", null);
				}
			}
		}
	}


	/**
	 * Builds the same column list as queryDataByPkId but filters by the panel selection. When the
	 * chosen currency is not a specific one, filterNonDefaultCcyData narrows the result further.
	 */
	private DataSet queryData(ExtendsModel extendsModel) {
		String modelShowNumber = MemberReader.findModelSNumberById(getModelId());
		EdQueryComInfo edQueryComInfo = new EdQueryComInfo(modelShowNumber, extendsModel.getExtendsGroupNumber(),
				extendsModel.getNumber());
		List<String> dimFields = new ArrayList<>(extendsModel.getDimFieldEntry().size() + 2);
		extraColumn.keySet().forEach(e -> {
			if (ORG.equals(e)) {
				dimFields.add(ORG);
			} else {
				dimFields.add(e);
			}
		});
		extendsModel.getDimFieldEntry().forEach(s -> dimFields.add(s.getDimension().getNumber()));
		edQueryComInfo.setDimselects(dimFields.toArray(new String[0]));
		edQueryComInfo.setExtselects(extendsModel.getExtFieldEntry()
				.stream().map(s -> s.getExtField().getNumber()).collect(Collectors.toList()).toArray(new String[]{}));
		StringJoiner sj = new StringJoiner(",");
		sj.add("id");
		String[] dimSelects = edQueryComInfo.getDimselects();
		if (dimSelects != null) {
			Map<String, String> fieldMappedForDims = edQueryComInfo.getFieldMappedForDims(dimSelects);
			Arrays.stream(dimSelects).forEach(dimSelect -> sj.add(fieldMappedForDims.get(dimSelect)));
		}
		String[] extSelects = edQueryComInfo.getExtselects();
		if (extSelects != null) {
			Map<String, String> fieldMappedForCols = edQueryComInfo.getFieldMappedForCols(extSelects);
			Arrays.stream(extSelects).forEach(extSelect -> sj.add(fieldMappedForCols.get(extSelect)));
		}
		String selectCols = sj.toString();
		QFilter[] qFilters = getQFilters(extendsModel);
		DataSet dataSet = QueryServiceHelper.queryDataSet("bcm_ext",
				ExtDataQueryService.getExtendEntity(edQueryComInfo), selectCols, qFilters, null);
		Map<String, String[]> f7ValueMap = (Map<String, String[]>) ObjectSerialUtil.deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
		if (!StandingBookHelper.isSpecificCcy(f7ValueMap.get(DimTypesEnum.CURRENCY.getNumber())[0])) {
			dataSet = StandingBookHelper.filterNonDefaultCcyData(dataSet, getCurModelNumber());
		}
		return dataSet;
	}

	/**
	 * Filters on model number and data model, every selected dimension value (currency only when
	 * it is specific), the entity and process ranges, and the chosen audit trail.
	 */
	private QFilter[] getQFilters(ExtendsModel extendsModel) {
		String modelSNumber = MemberReader.findModelSNumberById(getModelId());
		QFBuilder qfBuilder = new QFBuilder("modelnumber", "=", modelSNumber);
		qfBuilder.and("datamodel", "=", extendsModel.getNumber());
		Map<String, String[]> f7ValueMap = (Map<String, String[]>) ObjectSerialUtil.deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
		f7ValueMap.forEach((k, v) -> {
			if (DimTypesEnum.CURRENCY.getNumber().equals(k)) { // 当所选币种非特殊币种，此处不过滤币种
				if (!StandingBookHelper.isSpecificCcy(v[0])) {
					return;
				}
			}
			qfBuilder.add(k, "in", v);
		});
		// 涉及多级组织过滤
		addMulDimFilter(qfBuilder);
		// 审计线索
		if (getModel().getValue(AUDIT) != null) {
			String auditNumber = ((DynamicObject) getModel().getValue(AUDIT)).getString("number");
			qfBuilder.add(DimTypesEnum.AUDITTRIAL.getNumber().toLowerCase(Locale.ROOT), "=", auditNumber);
		}
		return qfBuilder.toArray();
	}

	private void addMulDimFilter(QFBuilder qfBuilder) {
		Object entity = getFormCustomParam("entity");
		Object process = getFormCustomParam("process");
		if (entity != null) {
			JSONArray mulMember = JSONArray.parseArray(entity.toString());
			qfBuilder.add(DimTypesEnum.ENTITY.getNumber().toLowerCase(Locale.ROOT),
					"in", parseRangeFilter(mulMember, "bcm_entitymembertree"));
		}
		if (process != null) {
			JSONArray mulMember = JSONArray.parseArray(process.toString());
			qfBuilder.add(DimTypesEnum.PROCESS.getNumber().toLowerCase(Locale.ROOT),
					"in", parseRangeFilter(mulMember, "bcm_processmembertree"));
		}
	}

	/**
	 * Turns range selections of id, number and scope into member numbers. Entity ranges are
	 * expanded to ids, and only ids the user may read or write are kept before their numbers are
	 * read. Process ranges are expanded straight to numbers. Duplicates collapse in the set.
	 */
	private String[] parseRangeFilter(JSONArray mulMember, String entity) {
		JSONArray members = JSONArray.parseArray(mulMember.toString());
		Set<String> numberFilters = new HashSet<>(members.size());
		if ("bcm_entitymembertree".equals(entity)) { // 组织 需进行权限
			Set<Long> ids = new HashSet<>();
			for (int i = 0; i < members.size(); i++) {
				JSONObject member = members.getJSONObject(i);
				ids.addAll(
						QueryMemberDetailsHelper.queryMemberIdsByRange(entity, member.getLong("id"), member.getInteger("scope"), String.valueOf(getModelId()), DetailTypeEnum.OTHERS));
			}
			Set<Long> writePermIds = PermissionServiceImpl.getInstance(getModelId()).matchReadOrWritePermMembers(
					MemberReader.getDimensionIdByNum(getModelId(), "Entity"),
					"bcm_entitymembertree", ids);
			QueryServiceHelper.query("bcm_entitymembertree", "number", new QFilter("id", "in", writePermIds).toArray())
					.forEach(d -> numberFilters.add(d.getString("number")));
		} else {
			for (int i = 0; i < members.size(); i++) {
				JSONObject member = members.getJSONObject(i);
				numberFilters.addAll(
						QueryMemberDetailsHelper.queryMemberNumbersByRange(entity, member.getLong("id"), member.getString("number"),
								member.getInteger("scope"), String.valueOf(getModelId()), DetailTypeEnum.OTHERS));
			}
		}
		return numberFilters.toArray(new String[0]);
	}

	private ExtendsModel getExtendsModel() {
		// Loads the model from the extModelId form parameter on each call.
		Object id = getFormCustomParam("extModelId");
		return new ExtendsModel().getExtendsModel(LongUtil.toLong(id));
	}

	private boolean isAdjust() {
		// Adjust mode is on only when the itemKey form parameter equals btn_adjust.
		return "btn_adjust".equals(getFormCustomParam("itemKey"));
	}

	/**
	 * One range entry holding a start row and column plus row and column counts. The same keys
	 * serve both lock and unlock calls.
	 */
	private void addLockOrUnLockCells(int rowIndex, int colIndex, int rowCount, int colCount, List<Map<String, Object>> cells) {
		Map<String, Object> cell;
		cell = new HashMap<>(4);
		cell.put(SpreadProperties.LockCellMethod.R.k(), rowIndex);
		cell.put(SpreadProperties.LockCellMethod.C.k(), colIndex);
		cell.put(SpreadProperties.LockCellMethod.RC.k(), rowCount);
		cell.put(SpreadProperties.LockCellMethod.CC.k(), colCount);
		cells.add(cell);
	}

	@Override
	public String getSpreadKey() {
		return SPREAD_KEY;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// A new audit trail is written into column 4 of every existing data cell; clearing the
		// field writes an empty string.
		if (AUDIT.equals(e.getProperty().getName())) {
			String atNum = e.getChangeSet()[0].getNewValue() == null ? "" :
					((DynamicObject) e.getChangeSet()[0].getNewValue()).getString("number");
			List<Map<String, Object>> cellValues = new ArrayList<>(10);
			getEffectiveSheet().iteratorCells(cell -> {
				if (cell.getRow() != 0 && cell.getCol() == 4) {
					cell.setValue(atNum);
					cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), atNum));
				}
			});
			cacheSpreadModel();
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), SPREAD_KEY,
					Lists.newArrayList(cellValues));
		}
	}

	private void cacheColIndex2Info(Map<Integer, ColumnInfo> colIndex2Info) {
		// This serialized copy is what getColIndex2Info reads whenever the field is empty.
		getPageCache().put("colIndex2Info", ObjectSerialUtil.toByteSerialized(colIndex2Info));
	}

	private Map<Integer, ColumnInfo> getColIndex2Info() {
		// Returns the live map in the call that built it, and otherwise the copy from the page
		// cache.
		if (!colIndex2Info.isEmpty()) return colIndex2Info;
		return (Map<Integer, ColumnInfo>) ObjectSerialUtil.deSerializedBytes(getPageCache().get("colIndex2Info"));
	}

	private boolean cellIsNull(Cell cell) {
		// A missing cell and a cell without a value count the same.
		return cell == null || cell.isNullValue();
	}

	private void setIsModify(boolean isModify) {
		getPageCache().put(modify_flag, String.valueOf(isModify));
	}

	private boolean isModify() {
		return Boolean.parseBoolean(getPageCache().get(modify_flag));
	}

	private boolean isArchived() {
		// A missing or empty scenario, year or period entry counts as not archived. Otherwise
		// LockScopeServiceHelper decides.
		HashMap<String, String[]> f7ValueMap = (HashMap<String, String[]>) deSerializedBytes((String) getFormCustomParam("f7ValueMap"));
		if(f7ValueMap != null){
			String sceneNum = f7ValueMap.get("Scenario") != null && f7ValueMap.get("Scenario").length > 0 ? f7ValueMap.get("Scenario")[0] : "";
			String yearNum = f7ValueMap.get("Year") != null && f7ValueMap.get("Year").length > 0 ? f7ValueMap.get("Year")[0] : "";
			String periodNum = f7ValueMap.get("Period") != null && f7ValueMap.get("Period").length > 0 ? f7ValueMap.get("Period")[0] : "";
			if(StringUtils.isNotEmpty(sceneNum) && StringUtils.isNotEmpty(yearNum) && StringUtils.isNotEmpty(periodNum)){
				return LockScopeServiceHelper.isExistArchiving(getModelId(), sceneNum, yearNum, periodNum);
			}
		}
		return false;
	}
}
