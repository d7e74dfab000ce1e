/*
 * Drives a locked spreadsheet that traces extension-model data for one entity and the common
 * dimension members passed in as form parameters. On creation it builds the header row from fixed
 * dimension columns, extension dimensions and extension fields, then writes one data row per entry
 * of SELECT_DIM_CELL. Double-clicking a cell whose label starts with EXPAND_PLUS queries the
 * extension data, builds one map per new row keyed by column number, and inserts those rows below.
 * Double-clicking any other non-empty cell collapses it. queryExtData leaves its query settings in
 * ThreadCache and both getMappingFilter overloads reuse them, so a query must run before mapping
 * lookups; the extension model is kept serialized in the page cache.
 */
package kd.fi.bcm.formplugin.extdatatrace;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.extdata.model.DimFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtField;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDResultSet;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.FieldTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.datatrace.DataTraceHelper;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.common.util.DateTimeUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.model.UserObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Form plugin for the trace sheet bound to the spread control "report"; all client calls go
 * through SpreadClientInvoker or SearchHelper, and the server-side Sheet is kept in step by hand
 * before each call.
 */
public class ExtDataTracePlugin extends AbstractTemplateBasePlugin {

	/**
	 * Page model field keys. scenario, year and period are also the single-member F7 keys set up
	 * in initialize and the fields read back by getPageDim.
	 */
	protected static final String scenario = "scenario";
	protected static final String year = "year";
	protected static final String period = "period";
	protected static final String model = "model";
	protected static final String EXTEND_MODEL = "extendmodel";

	/**
	 * The three page dimensions restricted to single leaf-member selection.
	 */
	private static final List<String> DIM_KEYS = Lists.newArrayList(scenario, year, period);

	private static final String spreadKey = "report";

	/**
	 * Null until initProperty loads it or getExtendsModel restores it from the page cache under
	 * EXTEND_MODEL.
	 */
	private ExtendsModel extendsModel;

	/**
	 * Label prefixes that mark a cell as expandable or expanded. Both are two characters long,
	 * which changeDisplay relies on when it keeps the first two characters of a label.
	 */
	public static final String EXPAND_PLUS = "▶ ";
	public static final String EXPAND_SUB = "▽ ";
	private static final String PEER_ALIGNMENT = "    ";

	/**
	 * Pseudo column key for the source-organization column (second header column). When members
	 * are resolved or filters are built, it is treated as the Entity dimension.
	 */
	private static final String SOURCE_ENTITY = "SourceEntity";

	/**
	 * Key under which each queried data row holds its organization number; isInMapping and the row
	 * builders look it up.
	 */
	private static final String ORG = "org";

	/**
	 * Keys used for the merge-participation property of the extension group and for the two
	 * ThreadCache entries shared between methods.
	 */
	private static final String IS_PARTICIP_MERGE = "isparticipmerge";
	private static final String GET_QUERYMAPPING_FILTER = "getQueryMappingFilter";
	private static final String GET_MULTI_F7_VALUE_BY_EXT_MEMS = "getMultiF7ValueByExtMems";

	/**
	 * 固定要展示的维度，包含组织(固定列)、来源组织(第2列)、流程、货币、审计跟踪 顺序也是固定的
	 */
	private static final List<String> FIX_HEAD_DIMS = Lists.newArrayList(DimTypesEnum.ENTITY.getNumber(), SOURCE_ENTITY,
			DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.CURRENCY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber());

	/**
	 * Adjustment processes added, in this order, after the Rpt row when a CCTotal/ATTotal cell is
	 * expanded.
	 */
	private static final List<String> ADJUST_PROCESS = Lists.newArrayList("ADJ", "CADJ", "EJE", "CCADJ");

	/**
	 * When a process member in this set is expanded, its children IRpt and RAdj are dropped from
	 * the result of getAllAddChildrenNumbers.
	 */
	private static final Set<String> REMOVE_IRPT_PROCESS = Sets.newHashSet("CCTotal", "CC", "PRPT", "ARPT");

	/**
	 * Restricts scenario, year and period to single leaf selection and listens for clicks on the
	 * toolbar "toolbarap".
	 */
	@Override
	public void initialize() {
		super.initialize();
		// 场景、年、期间单选叶子成员
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		asMapF7toType(DIM_KEYS, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
		addItemClickListeners("toolbarap");
	}

	/**
	 * The call order matters. initProperty must load the extension model before anything calls
	 * getExtendsModel. The header cells must exist before initCellStyle and buildSpreadDataInit
	 * work by column. All cell writes are batched in cellValues and sent in one update before the
	 * whole sheet is locked.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		// Collects every cell update for the single client update call below.
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		// 初始化属性
		initProperty(customParams);
		// 隐藏表格工具栏
		initSpreadStyle();
		// 设置界面数据
		setPageData(customParams);
		// 构建表头
		buildSpreadHead(cellValues);
		// 设置表头底色、冻结及列宽
		initCellStyle();
		// 数据行赋值
		buildSpreadDataInit(cellValues);
		// 开始更新excel数据到单元格
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
		// 锁定所有单元格
		SearchHelper.lockOrUnlockCell(getClientViewProxy(), spreadKey, true, 0, 0,
				getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount());
		// Names the sheet; the model is cached only after all rows, styles and locks are applied.
		SpreadClientInvoker.invokeSetSheetNameMethod(getClientViewProxy(), getSpreadKey(),
				ResManager.loadKDString("拓展维数据追溯", "ExtDataTracePlugin_4", "fi-bcm-formplugin"));
		cacheSpreadModel();
	}

	/**
	 * Entry point for expand and collapse on a locked cell. The loading mask is hidden in finally
	 * on every path. An exception with a message is shown as-is; one without a message is shown as
	 * an internal error built from its first cause.
	 */
	@Override
	public void doubleClickLockedCell(int row, int col) {
		getView()
				.showLoading(ResManager.getLocaleString("加载中，请稍候。", "ExtDataTracePlugin_2", "fi-bcm-formplugin"));
		try {
			// Row 0 is the header row and is never expanded.
			if (row <= 0) {
				return;
			}
			Sheet sheet = getEffectiveSheet();
			Cell cell = sheet.getCell(row, col);
			// An empty cell does nothing and leaves the cached sheet untouched.
			if (cell.getValue() != null) {
				// Leading half- or full-width spaces are removed first so an indented label still
				// matches the expand marker.
				String values = cell.getValue().toString().replaceAll("^[　 ]+", "");
				// 点击的是+才展开
				if (values.startsWith(EXPAND_PLUS)) {
					// 新增行
					int insertCount = addNewRow(row, col, sheet);
					// No row was built for the click, so the sheet is unchanged and only a tip is
					// shown.
					if (insertCount <= 0) {
						getView().showTipNotification(ResManager.loadKDString("暂无数据，无法展开。",
								"DataTracePlugin_5", "fi-bcm-formplugin"));
					}
				} else {
					// 点击其他收起
					packUpRow(row, col, sheet, cell);
				}
				// 更新
				cacheSpreadModel();
				return;
			}
		} catch (Exception e) {
			// Exceptions such as NullPointerException carry no message, so the first cause is
			// formatted into a generic text instead.
			if (e.getMessage() == null) {
				getView().showErrorNotification(String.format(
						ResManager.loadKDString("内部错误：%s。", "ExtDataTracePlugin_3", "fi-bcm-formplugin"),
						ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 1)));
			} else {
				getView().showErrorNotification(e.getMessage());
			}
		} finally {
			getView().hideLoading();
		}
	}

	/**
	 * 工具栏点击事件
	 *
	 * @param evt
	 *     事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "btn_number":
		case "btn_name":
		case "btn_numname":
			getModel().setValue("showtype", key);
			changeDisplay(key);
		case "btn_refresh":
			refreshSheet();
			break;
		case "btn_export":
			// Builds a file name with year, month and day of today, with month and day padded to
			// two digits.
			Map<String, Object> map = new HashMap<>(16);
			Date date = new Date();
			int year = DateTimeUtils.getYear(date);
			int month = DateTimeUtils.getMonth(date);
			// A char plus a String concatenates, so month 7 becomes "07" while 11 stays "11".
			String monthStr = month >= 10 ? String.valueOf(month) : '0' + String.valueOf(month);
			int day = DateTimeUtils.getDay(date);
			String dayStr = day >= 10 ? String.valueOf(day) : '0' + String.valueOf(day);

			map.put(SpreadProperties.ExportExcelFileMethod.FILENAME.k(), String.format(
					ResManager.loadKDString("拓展维数据追溯%1$s%2$s%3$s。", "ExtDataTracePlugin_5", "fi-bcm-formplugin"),
					year, monthStr, dayStr));
			SpreadClientInvoker.invokeExportExcelFileMethod(getClientViewProxy(), spreadKey, map);
			break;
		default:
			break;
		}
	}

	/**
	 * Refreshes only when an F7 field changed to a member object. The refresh is skipped while any
	 * page dimension listed in ExtDataTraceHelper.CHANGE_COM_DIM is still empty, because
	 * queryExtData reads those fields directly.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (e.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
			Optional<String> first = ExtDataTraceHelper.CHANGE_COM_DIM.stream().filter(dim -> getPageDim(dim) == null).findFirst();
			if (first.isPresent()) {
				return;
			}
			refreshSheet();
		}

	}

	/**
	 * Rebuilds the data rows from the form parameters under the existing header. Every expansion
	 * is dropped, and the selection is moved back to the first data cell.
	 */
	private void refreshSheet() {
		// 清除数据行
		clearSpreadData();

		List<Map<String, Object>> cellValues = new ArrayList<>(10);

		// 数据行赋值
		buildSpreadDataInit(cellValues);
		// 开始更新excel数据到单元格
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
		// 锁定所有单元格
		SearchHelper.lockOrUnlockCell(getClientViewProxy(), spreadKey, true, 0, 0,
				getEffectiveSheet().getMaxRowCount(), getEffectiveSheet().getMaxColumnCount());
		focusCell();
		// 更新
		cacheSpreadModel();
	}

	/**
	 * Selects one cell at row 1, column 0, the first data cell below the frozen header.
	 */
	private void focusCell() {
		Map<String, Object> params = new HashMap<>();
		params.put(SpreadProperties.FieldInsertMethod.R.k(), 1);
		params.put(SpreadProperties.FieldInsertMethod.C.k(), 0);
		params.put(SpreadProperties.FieldInsertMethod.RC.k(), 1);
		params.put(SpreadProperties.FieldInsertMethod.CC.k(), 1);
		SpreadClientInvoker.invokeSetSelectionsMethod(getClientViewProxy(), spreadKey, params);
	}

	/**
	 * 清除第二行以下的单元格数据
	 */
	private void clearSpreadData() {
		Sheet sheet = getEffectiveSheet();
		LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
		map.put("status", true);
		int rowCount = sheet.getMaxRowCount();
		// 必须考虑一些删除的时候排列顺序也在变的场景
		List<Integer> delNumberList = new ArrayList<>(rowCount);
		for (int i = 1; i < rowCount; i++) {
			delNumberList.add(1);
			// 删除后面的排列需要向上提升，所以应该始终删除第几行
			sheet.delRow(1);

		}
		map.put("data", delNumberList);
		SpreadClientInvoker.invokeDelRow(getClientViewProxy(), spreadKey, map);
	}

	/**
	 * Removes the rows opened under the clicked cell through DataTraceHelper, then subtracts the
	 * closed count from the open counts kept on the parent cells.
	 */
	private void packUpRow(int rowNumber, int colNumber, Sheet sheet, Cell cell) {
		int openCount = DataTraceHelper.packUpRowOrCol(getClientViewProxy(), spreadKey, rowNumber, colNumber, sheet,
				cell, false, true);
		// 更新展开数量
		SearchHelper.updateDataTraceParenOpenRowCount(sheet, cell, openCount, false);
	}

	/**
	 * 展开按钮点击后，新增加的行总数
	 *
	 * @param rowNumber
	 *     点择的行
	 * @param sheet
	 *     表单
	 * @return 行数
	 */
	private int addNewRow(int rowNumber, int colNumber, Sheet sheet) {
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		// The header cell's "number" user object names the dimension of the clicked column.
		Cell clickDimCell = sheet.getCell(0, colNumber);
		String clickDimNumber = (String) clickDimCell.getUserObject("number");
		String clickMem = (String) sheet.getCell(rowNumber, colNumber).getUserObject("number");
		// 收集当前行维度信息
		Map<String, Object> selectMap = collectClickDimRowValue(rowNumber, sheet);
		// 需要新增行的信息集合
		List<Map<String, Object>> realList = new ArrayList<>(10);
		List<Map<String, Object>> dataList = null;
		// Non process/audit columns need the row's process, audit trail and currency as tree
		// nodes; selectMap holds their member numbers as collected from the row.
		if (!(DimTypesEnum.PROCESS.getNumber().equals(clickDimNumber)
				|| DimTypesEnum.AUDITTRIAL.getNumber().equals(clickDimNumber))) {
			IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(getModelNumber(),
					selectMap.get(DimTypesEnum.PROCESS.getNumber()).toString());
			IDNumberTreeNode atNode = MemberReader.findMemberByNumber(getModelNumber(),
					DimTypesEnum.AUDITTRIAL.getNumber(), selectMap.get(DimTypesEnum.AUDITTRIAL.getNumber()).toString());
			IDNumberTreeNode curNode = MemberReader.findMemberByNumber(getModelNumber(), DimTypesEnum.CURRENCY.getNumber(),
					selectMap.get(DimTypesEnum.CURRENCY.getNumber()).toString());
			Long clickMemId = (Long) sheet.getCell(rowNumber, colNumber).getUserObject("id");
			// Column 1 is the source organization; its id may be null when that cell is empty,
			// which getListInfo treats like 0.
			Long sourceMemId = (Long) sheet.getCell(rowNumber, 1).getUserObject("id");
			List<Map<String, Object>> infos = getListInfo(clickMemId, sourceMemId, rowNumber, processNode, atNode, curNode, selectMap);
			realList.addAll(infos);
		} else {
			// queryExtData runs before openProcessOrAudit also because it stores the query
			// settings that getMappingFilter reads.
			dataList = queryExtData(selectMap, clickDimNumber, null, rowNumber);
			openProcessOrAudit(rowNumber, sheet, clickDimNumber, clickMem, realList, dataList);
		}
		int insertSize = realList.size();
		if (!realList.isEmpty()) {
			// 更新点击列的数值
			updateSelectCellValue(rowNumber, colNumber, cellValues);
			// 插入空白行
			insertSpaceRow(rowNumber, insertSize, sheet);
			// New rows start directly below the clicked row, one per info map, in list order.
			int insertRow = rowNumber + 1;
			for (Map<String, Object> map : realList) {
				buildSingleNewRow(rowNumber, colNumber, sheet, cellValues, map, insertRow, clickDimNumber);
				insertRow++;
			}
			// 设置用户对象
			sheet.getCell(rowNumber, colNumber).setUserObject("openCount", insertSize);
			// 更新汇总列当前展开行数
			SearchHelper.updateDataTraceParenOpenRowCount(sheet, sheet.getCell(rowNumber, colNumber),
					insertSize, true);
			SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
			// Locks the cells from the first inserted row onward so the new rows stay read-only
			// like the rest of the sheet.
			SearchHelper.lockOrUnlockCell(getClientViewProxy(), spreadKey, true, rowNumber + 1, 0,
					rowNumber + insertRow, sheet.getMaxColumnCount());
		}
		return insertSize;
	}

	/**
	 * Adds one or more row maps per child of the clicked process or audit-trail member, where a
	 * child counts only if it aggregates with ADD and is not dynamically stored. Data rows count
	 * for a child only if isInMapping finds their org, process and audit trail in that child's
	 * mapping filter. In fold mode all matches merge into one row per child. Otherwise each
	 * matching data row becomes its own row. With no data at all, placeholder rows appear only
	 * when showNoData is on.
	 */
	private void openProcessOrAudit(int rowNumber, Sheet sheet, String clickDimNumber, String clickMem,
			List<Map<String, Object>> realList, List<Map<String, Object>> dataList) {
		Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
		// Column 0 always holds the organization of the row being expanded.
		long orgId = (Long) sheet.getCell(rowNumber, 0).getUserObject("id");
		// 获取所有子节点
		List<Map<String, Object>> allAddChildrenNumbers = getAllAddChildrenNumbers(getModelNumber(), clickDimNumber,
				clickMem);
		String modelNumber = getModelNumber();
		boolean showNoData = showNoData();
		Set<String> dims = MemberReader.getDimNumberMapNameById(getModelId()).keySet();
		for (Map<String, Object> map : allAddChildrenNumbers) {
			// The expanded dimension takes the child's number; the other dimension keeps the value
			// shown in the clicked row.
			String processNum = DimTypesEnum.PROCESS.getNumber().equals(clickDimNumber)
					? map.get("number").toString() : (String) sheet
							.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.PROCESS.getNumber())).getUserObject("number");
			String auditNum = DimTypesEnum.AUDITTRIAL.getNumber().equals(clickDimNumber)
					? map.get("number").toString() : (String) sheet
							.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.AUDITTRIAL.getNumber())).getUserObject("number");
			String currencyNum = (String) sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.CURRENCY.getNumber()))
					.getUserObject("number");
			IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()),
					Long.valueOf(orgId));
			// Which columns are filled depends on whether the organization folds for this process,
			// audit trail and currency (see getCurSelectExtCols).
			List<String> selectCols = getCurSelectExtCols(orgNode, processNum, auditNum, currencyNum);
			// Relies on the query settings that queryExtData placed in ThreadCache earlier in this
			// expansion.
			Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(orgId, rowNumber, clickDimNumber,
					map.get("number").toString(), columnIndexMap);
			Map<String, Object> info = new HashMap<>(16);
			if (CollectionUtils.isNotEmpty(dataList)) {
				// Fold mode: one merged row per child. Member columns keep the first matching
				// member, and other columns take the value from the last matching row, following
				// updateInfoValue.
				if (checkEntityCanFold(orgNode, processNum, auditNum, currencyNum)) {
					info = new HashMap<>(16);
					info.put(clickDimNumber, getEntityMap(getModelId(), clickDimNumber, (Long) map.get("id")));
					for (Map<String, Object> rows : dataList) {
						boolean isIn = isInMapping(clickDimNumber, rows, mappingFilter);
						if (isIn) {
							updateInfoValue(modelNumber, selectCols, rows, info, dims);
							// The source organization comes from the org of the first matching
							// data row.
							info.putIfAbsent(SOURCE_ENTITY, getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(),
									MemberReader.findEntityMemberByNum(modelNumber, (String) rows.get(ORG)).getId()));
						}
						// The null entries count toward the map size. So with showNoData on and at
						// least one selected column, the size test below passes even when no data
						// row matched.
						if (showNoData) {
							for (String col : selectCols) {
								info.putIfAbsent(col, null);
							}
						}
					}
					// Size 1 means the map holds only the clicked-dimension entry, so nothing
					// matched and the row is skipped.
					if (info.size() > 1) {
						realList.add(info);
					}
					continue;
				}
				// Detail mode: each matching data row gives its own row, with member columns
				// resolved through putDimOrExtDim.
				for (Map<String, Object> rows : dataList) {
					info = new HashMap<>(16);
					boolean isIn = isInMapping(clickDimNumber, rows, mappingFilter);
					if (isIn) {
						info.put(clickDimNumber, getEntityMap(getModelId(), clickDimNumber, (Long) map.get("id")));
						info.putIfAbsent(SOURCE_ENTITY, getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(),
								MemberReader.findEntityMemberByNum(modelNumber, (String) rows.get(ORG)).getId()));
						for (String col : selectCols) {
							Object value = rows.get(col);
							if (putDimOrExtDim(modelNumber, dims, col, value, info)) {
								info.put(col, rows.get(col));
							}
						}
						realList.add(info);
					}
					// For a matched row this adds null columns to the map already in realList,
					// since both hold the same reference. An unmatched row's map is never added.
					if (showNoData) {
						for (String col : selectCols) {
							info.putIfAbsent(col, null);
						}
					}
				}
			} else {
				if (showNoData) {
					info.put(clickDimNumber, getEntityMap(getModelId(), clickDimNumber, (Long) map.get("id")));
					for (String col : selectCols) {
						info.putIfAbsent(col, null);
					}
					realList.add(info);
				}
			}
		}
	}

	/**
	 * The mapping filter is nested as org number to process number to audit-trail numbers. For
	 * example, with filter {A:{P1:[T1]}} and a row with org A, process P1 and audit trail T2, a
	 * process click matches but an audit-trail click does not. An org missing from the filter
	 * never matches.
	 */
	private static boolean isInMapping(String clickDimNumber, Map<String, Object> rows,
			Map<String, Map<String, Set<String>>> mappingFilter) {
		String org = (String) rows.get(ORG);
		String process = (String) rows.get(DimTypesEnum.PROCESS.getNumber());
		String audit = (String) rows.get(DimTypesEnum.AUDITTRIAL.getNumber());
		boolean isIn = mappingFilter.containsKey(org);
		if (isIn) {
			if (DimTypesEnum.PROCESS.getNumber().equals(clickDimNumber)) {
				isIn = mappingFilter.get(org).containsKey(process);
			} else {
				isIn = mappingFilter.get(org).containsKey(process) && mappingFilter.get(org).get(process).contains(audit);
			}
		}
		return isIn;
	}

	/**
	 * Chooses how to expand a member outside the process and audit-trail columns from the row's
	 * process and audit trail. CCTotal with ATTotal lists Rpt and the adjustments of the source.
	 * IRpt or EIRpt with ATTotal on a leaf entity whose currency differs from the row re-queries
	 * in the entity's own currency. An id equal to the process or audit node id delegates to
	 * openProcessOrAudit. Otherwise a non-leaf process or audit trail expands its children, and a
	 * leaf pair of EIRpt, or IRpt with EntityInput, goes to getEIRptNextLevel; any other case
	 * returns an empty list.
	 */
	private List<Map<String, Object>> getListInfo(Long entityId, Long sourceMemId, int rowNumber, IDNumberTreeNode processNode,
			IDNumberTreeNode atNode, IDNumberTreeNode curNode, Map<String, Object> selectMap) {
		List<Map<String, Object>> infos = new ArrayList<>(10);
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
		if ("CCTotal".equals(processNode.getNumber()) && "ATTotal".equals(atNode.getNumber())) {
			// A non-null foldDim also adds the Entity column to the query, so each data row
			// carries the entity that getCCTotalNextLevel's mapping and the think filters compare
			// against.
			List<Map<String, Object>> dataList = queryExtData(selectMap, DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), rowNumber);
			// With no source organization on the row, the clicked entity serves as its own source.
			if (sourceMemId == null || sourceMemId == 0) {
				sourceMemId = entityId;
			}
			getCCTotalNextLevel(sourceMemId, curNode.getNumber(), infos, dataList);
		} else if ((("IRpt".equals(processNode.getNumber()) || "EIRpt".equals(processNode.getNumber())) && "ATTotal".equals(atNode.getNumber())) && entityNode.isLeaf() && !entityNode.getCurrency().equals(curNode.getNumber())) {
			// selectMap is the caller's map and is changed here. Currency becomes the entity's own
			// currency, and process IRpt becomes ERpt while EIRpt becomes Rpt, before querying.
			selectMap.put(DimTypesEnum.CURRENCY.getNumber(), entityNode.getCurrency());
			selectMap.put(DimTypesEnum.PROCESS.getNumber(), "IRpt".equals(processNode.getNumber()) ? "ERpt" : "Rpt");
			List<Map<String, Object>> dataList = queryExtData(selectMap, DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), rowNumber);
			getLeafEntitySelfCurrencyData(entityId, infos, dataList, selectMap);
		} else if (Objects.equals(entityId, processNode.getId()) || Objects.equals(entityId, atNode.getId())) {
			// When the process is already a leaf, the audit trail is the dimension expanded;
			// otherwise the process is.
			String clickDimNumber = processNode.isLeaf() ? atNode.getDimNumber() : processNode.getDimNumber();
			String clickMember = processNode.isLeaf() ? atNode.getNumber() : processNode.getNumber();
			List<Map<String, Object>> dataList = queryExtData(selectMap, DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PROCESS.getNumber(), rowNumber);
			openProcessOrAudit(rowNumber, getEffectiveSheet(), clickDimNumber, clickMember, infos, dataList);
		} else {
			// The process is tried before the audit trail, so a row where both are non-leaf
			// expands the process first.
			if (!processNode.isLeaf()) {
				List<Map<String, Object>> dataList = queryExtData(selectMap, DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.PROCESS.getNumber(), rowNumber);
				getProcessOrAuditNextLevel(entityId, processNode, infos, dataList, rowNumber);
			} else if (!atNode.isLeaf()) {
				List<Map<String, Object>> dataList = queryExtData(selectMap, DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), rowNumber);
				getProcessOrAuditNextLevel(entityId, atNode, infos, dataList, rowNumber);
			} else {
				if ("EIRpt".equals(processNode.getNumber()) || ("IRpt".equals(processNode.getNumber()) && "EntityInput".equals(atNode.getNumber()))) {
					List<Map<String, Object>> dataList = queryExtData(selectMap, DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), rowNumber);
					getEIRptNextLevel(entityId, sourceMemId, infos, dataList, curNode.getNumber());
				}
			}
		}
		return infos;
	}

	/**
	 * Builds one row per ADD child of the replaced process set by getListInfo, with audit trail
	 * fixed to ATTotal and currency set to the entity's own. Entity, source and currency are
	 * filled before matching. The test size > 3 therefore keeps a row only if a data row matched
	 * or showNoData added null columns. One map per child collects every matching data row.
	 */
	private void getLeafEntitySelfCurrencyData(Long entityId, List<Map<String, Object>> infos, List<Map<String, Object>> dataList, Map<String, Object> selectMap) {
		String clickDimNumber = DimTypesEnum.PROCESS.getNumber();
		List<Map<String, Object>> allAddChildrenNumbers = getAllAddChildrenNumbers(getModelNumber(), clickDimNumber, selectMap.get(clickDimNumber).toString());
		boolean showNoData = showNoData();
		String modelNumber = getModelNumber();
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
		Set<String> dims = MemberReader.getDimNumberMapNameById(getModelId()).keySet();
		for (Map<String, Object> map : allAddChildrenNumbers) {
			String processNum = map.get("number").toString();
			String auditNum = "ATTotal";
			List<String> selectCols = getCurSelectExtCols(orgNode, processNum, auditNum, orgNode.getCurrency());
			Map<String, Object> info = new HashMap<>(16);
			Map<String, Object> entityMap = getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(), entityId);
			info.putIfAbsent(DimTypesEnum.ENTITY.getNumber(), entityMap);
			info.putIfAbsent(SOURCE_ENTITY, entityMap);
			info.putIfAbsent(DimTypesEnum.CURRENCY.getNumber(), getEntityMap(getModelId(), DimTypesEnum.CURRENCY.getNumber(),
					MemberReader.findCurrencyMemberByNum(modelNumber, orgNode.getCurrency()).getId()));
			// The three-argument overload builds the filter from this entity, the child process
			// and ATTotal instead of from cell values.
			Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(entityId, (String) map.get("number"), "ATTotal");
			if (CollectionUtils.isNotEmpty(dataList)) {
				for (Map<String, Object> rows : dataList) {
					boolean isIn = isInMapping(clickDimNumber, rows, mappingFilter);
					if (isIn) {
						info.put(clickDimNumber, getEntityMap(getModelId(), clickDimNumber, (Long) map.get("id")));
						updateInfoValue(modelNumber, selectCols, rows, info, dims);
					}
					if (showNoData) {
						for (String col : selectCols) {
							info.putIfAbsent(col, null);
						}
					}
				}
				if (info.size() > 3) {
					infos.add(info);
				}
			} else {
				if (showNoData) {
					info.put(clickDimNumber, getEntityMap(getModelId(), clickDimNumber, (Long) map.get("id")));
					for (String col : selectCols) {
						info.putIfAbsent(col, null);
					}
					infos.add(info);
				}
			}
		}

	}

	/**
	 * Lists the source organization's rows for Rpt and then for each process in ADJUST_PROCESS,
	 * all under ATTotal. The source serves as both the entity and the source of those rows.
	 */
	private void getCCTotalNextLevel(Long sourceMemId, String currency, List<Map<String, Object>> infos, List<Map<String, Object>> dataList) {
		addCCTotalDataInfo(sourceMemId, sourceMemId, "Rpt", "ATTotal", currency, dataList, infos);
		for (String adjustProcess : ADJUST_PROCESS) {
			addCCTotalDataInfo(sourceMemId, sourceMemId, adjustProcess, "ATTotal", currency, dataList, infos);
		}
	}

	/**
	 * Expands a non-leaf process or audit-trail node for a row. It chooses between addExistInfo,
	 * which keeps matched data only, and addNoExistInfo, which also lists members without data,
	 * depending on showNoData. The organization number passed as source and the think flag depend
	 * on whether the entity folds (non-leaf with SIRpt merge source) and on the row's source cell.
	 */
	private void getProcessOrAuditNextLevel(Long entityId, IDNumberTreeNode node, List<Map<String, Object>> infos, List<Map<String, Object>> dataList, int rowNumber) {
		Sheet sheet = getEffectiveSheet();
		Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
		boolean showNoData = showNoData();
		Cell sourceCell = sheet.getCell(rowNumber, columnIndexMap.get(SOURCE_ENTITY));
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
		// The one-argument check covers merge participation and merge source only, unlike the
		// four-argument overload.
		boolean canFold = checkEntityCanFold(entityNode);
		if (canFold) {
			if (showNoData) {
				if (sourceCell.getValue() == null) {
					Object isLeaf = sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.AUDITTRIAL.getNumber())).getUserObject("isleaf");
					// When a process is expanded under a non-leaf audit trail, the entity's own
					// parent-son number is used with think off, so data rows are not filtered by
					// entity.
					if (node.getDimNumber().equals(DimTypesEnum.PROCESS.getNumber()) && isLeaf != null && !(Boolean) isLeaf) {
						addNoExistInfo(entityId, entityNode.getParent_SonNumber(), node, infos, dataList, rowNumber, columnIndexMap, false);
					} else {
						// Otherwise one set of rows is built per merge-participating child entity,
						// each filtered to that child's parent-son number.
						Map<String, IDNumberTreeNode> allChildEntity = getAllChildEntity(entityNode);
						for (Map.Entry<String, IDNumberTreeNode> entry : allChildEntity.entrySet()) {
							addNoExistInfo(entityId, entry.getValue().getParent_SonNumber(), node, infos, dataList, rowNumber, columnIndexMap, true);
						}
					}
				} else if (Objects.equals(sourceCell.getUserObject("number"), entityNode.getNumber())) {
					// 展开上一层，必须要展开到所有子节点，而不是子组织
					Map<String, IDNumberTreeNode> allChildEntity = getAllChildEntity(entityNode);
					// The row's source is the entity itself, so the expansion lists every
					// merge-participating descendant, keyed by plain member number.
					for (Map.Entry<String, IDNumberTreeNode> entry : allChildEntity.entrySet()) {
						addNoExistInfo(entityId, entry.getKey(), node, infos, dataList, rowNumber, columnIndexMap, true);
					}
				} else {
					addNoExistInfo(entityId, (String) sourceCell.getUserObject("number"), node, infos, dataList, rowNumber, columnIndexMap, true);
				}
			} else {
				if (sourceCell.getValue() == null) {
					// Fold mode without placeholders and without a source: the entity's virtual
					// entity number is passed as source, with think off.
					addExistInfo(entityId, entityNode.getVirtualEntity(), node, infos, dataList, rowNumber, columnIndexMap, false);
				} else {
					addExistInfo(entityId, MemberReader.findEntityMemberById(Long.valueOf(getModelId()), (Long) sourceCell.getUserObject("id")).getParent_SonNumber(), node, infos, dataList, rowNumber, columnIndexMap, false);
				}
			}
		} else {
			// A non-folding entity uses its own number as source, and with think on only data rows
			// of that entity are kept.
			if (showNoData) {
				addNoExistInfo(entityId, entityNode.getNumber(), node, infos, dataList, rowNumber, columnIndexMap, true);
			} else {
				addExistInfo(entityId, entityNode.getNumber(), node, infos, dataList, rowNumber, columnIndexMap, true);
			}
		}
	}

	/**
	 * Adds rows only for matched data. think=true skips data rows whose Entity value differs from
	 * sourceNum. In fold mode each child gets one merged row, kept only when more than the two
	 * fixed entries (clicked member and entity) were added. Otherwise each matching data row
	 * becomes a row whose source comes from the row's org.
	 */
	private void addExistInfo(Long entityId, String sourceNum, IDNumberTreeNode clickNode, List<Map<String, Object>> infos, List<Map<String, Object>> dataList, int rowNumber, Map<String, Integer> columnIndexMap, boolean think) {
		String modelNumber = getModelNumber();
		Sheet sheet = getEffectiveSheet();
		Set<String> dims = MemberReader.getDimNumberMapNameById(getModelId()).keySet();
		// 获取所有子节点
		List<Map<String, Object>> allAddChildrenNumbers = getAllAddChildrenNumbers(modelNumber, clickNode.getDimNumber(),
				clickNode.getNumber());
		Map<String, Object> entityMap = getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(), entityId);
		for (Map<String, Object> map : allAddChildrenNumbers) {
			String processNum = DimTypesEnum.PROCESS.getNumber().equals(clickNode.getDimNumber())
					? map.get("number").toString() : (String) sheet
					.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.PROCESS.getNumber())).getUserObject("number");
			String auditNum = DimTypesEnum.AUDITTRIAL.getNumber().equals(clickNode.getDimNumber())
					? map.get("number").toString() : (String) sheet
					.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.AUDITTRIAL.getNumber())).getUserObject("number");
			String currencyNum = (String) sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.CURRENCY.getNumber()))
					.getUserObject("number");
			IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
			List<String> selectCols = getCurSelectExtCols(entityNode, processNum, auditNum, currencyNum);
			Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(entityId, rowNumber, clickNode.getDimNumber(),
					map.get("number").toString(), columnIndexMap);
			if (CollectionUtils.isNotEmpty(dataList)) {
				if (checkEntityCanFold(entityNode, processNum, auditNum, currencyNum)) {
					Map<String, Object> info = new HashMap<>(16);
					info.put(clickNode.getDimNumber(), getEntityMap(getModelId(), clickNode.getDimNumber(), (Long) map.get("id")));
					info.put(DimTypesEnum.ENTITY.getNumber(), entityMap);
					for (Map<String, Object> rows : dataList) {
						// The Entity value exists in a data row only when queryExtData was called
						// with a foldDim.
						if (think && !Objects.equals(rows.get(DimTypesEnum.ENTITY.getNumber()), sourceNum)) {
							continue;
						}
						boolean isIn = isInMapping(clickNode.getDimNumber(), rows, mappingFilter);
						if (isIn) {
							updateInfoValue(modelNumber, selectCols, rows, info, dims);
							info.putIfAbsent(SOURCE_ENTITY, getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(),
									MemberReader.findEntityMemberByNum(modelNumber, sourceNum).getId()));
							// Every selected column gets an entry, null if no data supplied it, so
							// the new row clears those cells instead of copying the clicked row.
							selectCols.forEach(col -> info.putIfAbsent(col, null));
						}
					}
					if (info.size() > 2) {
						infos.add(info);
					}
					// The fold-mode row is finished, so the per-row loop below is skipped for this
					// child.
					continue;
				}
				for (Map<String, Object> rows : dataList) {
					Map<String, Object> info = new HashMap<>(16);
					if (think && !Objects.equals(rows.get(DimTypesEnum.ENTITY.getNumber()), sourceNum)) {
						continue;
					}
					String clickDimNumber = clickNode.getDimNumber();
					boolean isIn = isInMapping(clickDimNumber, rows, mappingFilter);
					if (isIn) {
						info.put(clickNode.getDimNumber(), getEntityMap(getModelId(), clickNode.getDimNumber(), (Long) map.get("id")));
						info.put(DimTypesEnum.ENTITY.getNumber(), getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(), entityId));
						info.putIfAbsent(SOURCE_ENTITY, getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(),
								MemberReader.findEntityMemberByNum(modelNumber, (String) rows.get(ORG)).getId()));
						for (String col : selectCols) {
							Object value = rows.get(col);
							if (putDimOrExtDim(modelNumber, dims, col, value, info)) {
								info.put(col, rows.get(col));
							}
						}
						infos.add(info);
						// Adds null columns to the map already placed in infos, since it is the
						// same reference.
						selectCols.forEach(col -> info.putIfAbsent(col, null));
					}
				}
			}
		}
	}

	/**
	 * Like addExistInfo, but rows are always produced. In fold mode each child gets exactly one
	 * row, with or without matches. In detail mode every data row gives a row, with values only
	 * when it matched. Without data each child gets a placeholder row. The source entity is
	 * resolved once per child from sourceNum.
	 */
	private void addNoExistInfo(Long entityId, String sourceNum, IDNumberTreeNode clickNode, List<Map<String, Object>> infos, List<Map<String, Object>> dataList, int rowNumber, Map<String, Integer> columnIndexMap, boolean think) {
		String modelNumber = getModelNumber();
		Sheet sheet = getEffectiveSheet();
		Set<String> dims = MemberReader.getDimNumberMapNameById(getModelId()).keySet();
		// 获取所有子节点
		List<Map<String, Object>> allAddChildrenNumbers = getAllAddChildrenNumbers(modelNumber, clickNode.getDimNumber(),
				clickNode.getNumber());
		Map<String, Object> entityMap = getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(), entityId);
		for (Map<String, Object> map : allAddChildrenNumbers) {
			String processNum = DimTypesEnum.PROCESS.getNumber().equals(clickNode.getDimNumber())
					? map.get("number").toString() : (String) sheet
					.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.PROCESS.getNumber())).getUserObject("number");
			String auditNum = DimTypesEnum.AUDITTRIAL.getNumber().equals(clickNode.getDimNumber())
					? map.get("number").toString() : (String) sheet
					.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.AUDITTRIAL.getNumber())).getUserObject("number");
			String currencyNum = (String) sheet.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.CURRENCY.getNumber()))
					.getUserObject("number");
			IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
			List<String> selectCols = getCurSelectExtCols(entityNode, processNum, auditNum, currencyNum);
			Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(entityId, rowNumber, clickNode.getDimNumber(),
					map.get("number").toString(), columnIndexMap);
			// sourceNum must name an existing entity member, because the lookup result is used
			// directly.
			Map<String, Object> sourceEntity = getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(),
					MemberReader.findEntityMemberByNum(modelNumber, sourceNum).getId());
			if (CollectionUtils.isNotEmpty(dataList)) {
				if (checkEntityCanFold(entityNode, processNum, auditNum, currencyNum)) {
					Map<String, Object> info = new HashMap<>(16);
					info.put(clickNode.getDimNumber(), getEntityMap(getModelId(), clickNode.getDimNumber(), (Long) map.get("id")));
					info.put(DimTypesEnum.ENTITY.getNumber(), entityMap);
					for (Map<String, Object> rows : dataList) {
						if (think && !Objects.equals(rows.get(DimTypesEnum.ENTITY.getNumber()), sourceNum)) {
							continue;
						}
						boolean isIn = isInMapping(clickNode.getDimNumber(), rows, mappingFilter);
						if (isIn) {
							updateInfoValue(modelNumber, selectCols, rows, info, dims);
						}
					}
					info.putIfAbsent(SOURCE_ENTITY, sourceEntity);
					selectCols.forEach(col -> info.putIfAbsent(col, null));
					infos.add(info);
					continue;
				}
				// In this mode no think filter applies, and unmatched data rows still produce rows
				// carrying only member, entity and source.
				for (Map<String, Object> rows : dataList) {
					Map<String, Object> info = new HashMap<>(16);
					String clickDimNumber = clickNode.getDimNumber();
					boolean isIn = isInMapping(clickDimNumber, rows, mappingFilter);
					info.put(clickNode.getDimNumber(), getEntityMap(getModelId(), clickNode.getDimNumber(), (Long) map.get("id")));
					info.put(DimTypesEnum.ENTITY.getNumber(), entityMap);
					info.putIfAbsent(SOURCE_ENTITY, sourceEntity);
					if (isIn) {
						for (String col : selectCols) {
							Object value = rows.get(col);
							if (putDimOrExtDim(modelNumber, dims, col, value, info)) {
								info.put(col, rows.get(col));
							}
						}
					}
					infos.add(info);
				}
			} else {
				Map<String, Object> info = new HashMap<>(16);
				// Placeholder rows place the parent entity in the Entity column when it folds, and
				// the source entity otherwise.
				if (checkEntityCanFold(entityNode, processNum, auditNum, currencyNum)) {
					info.put(DimTypesEnum.ENTITY.getNumber(), entityMap);
				} else {
					info.put(DimTypesEnum.ENTITY.getNumber(), sourceEntity);
				}
				info.put(clickNode.getDimNumber(), getEntityMap(getModelId(), clickNode.getDimNumber(), (Long) map.get("id")));
				info.putIfAbsent(SOURCE_ENTITY, sourceEntity);
				selectCols.forEach(col -> info.putIfAbsent(col, null));
				infos.add(info);
			}
		}
	}

	/**
	 * Expands a leaf EIRpt or IRpt/EntityInput row. With no source, a zero source or a source
	 * equal to the entity, it lists DADJ and DEJE rows for the entity, then one CCTotal row per
	 * merge-participating descendant with the entity as parent. Otherwise it lists a single
	 * CCTotal row for the given source.
	 */
	private void getEIRptNextLevel(Long entityId, Long sourceMemId, List<Map<String, Object>> infos,
			List<Map<String, Object>> dataList, String currency) {
		if (sourceMemId == null || sourceMemId == 0 || Objects.equals(entityId, sourceMemId)) {
			String modelNum = getModelNumber();
			// Resolving through MemberReader uses the member numbers stored in the model rather
			// than the literal strings.
			String dAdj = MemberReader.findProcessMemberByNum(modelNum, "DADJ").getNumber();
			String dEje = MemberReader.findProcessMemberByNum(modelNum, "DEJE").getNumber();
			String total = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal").getNumber();
			// 外推上一层
			addCCTotalDataInfo(entityId, entityId, dAdj, total, currency, dataList, infos);
			addCCTotalDataInfo(entityId, entityId, dEje, total, currency, dataList, infos);
			IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
			Map<String, IDNumberTreeNode> map = getAllChildEntity(entityNode);
			for (Map.Entry<String, IDNumberTreeNode> entry : map.entrySet()) {
				addCCTotalDataInfo(entityId, entry.getValue().getId(), "CCTotal",
						"ATTotal", currency, dataList, infos);
			}
		} else {
			addCCTotalDataInfo(entityId, sourceMemId, "CCTotal",
					"ATTotal", currency, dataList, infos);
		}
	}

	/**
	 * Returns the descendants of an entity that take part in merging for the page's scenario, year
	 * and period, keyed by member number. The first node seen for a number is kept. The page F7
	 * values must be set, because their ids are read directly.
	 */
	private Map<String, IDNumberTreeNode> getAllChildEntity(IDNumberTreeNode entityNode) {
		long scenarioID = getPageDim(scenario).getLong("id");
		long yearID = getPageDim(year).getLong("id");
		long periodID = getPageDim(period).getLong("id");
		Set<Long> notMergeSet = MergeControlHelper.getNoMergeOrgIdWithChildrenByNumber(getModelId(), scenarioID, yearID,
				periodID, entityNode.getLongNumber());
		Map<Long, String> mdsSourceMap = MergeControlHelper.geAllMergeDs(getModelId(), scenarioID, yearID,
				periodID);
		// Adds to notMergeSet the descendants under organizations whose merge data source is CSTE.
		filterNoMergeSet(entityNode, scenarioID, yearID, periodID, notMergeSet, mdsSourceMap);
		Map<String, IDNumberTreeNode> map = new HashMap<>(16);
		for (IDNumberTreeNode idNumberTreeNode : entityNode.getAllChildren()) {
			if (!notMergeSet.contains(idNumberTreeNode.getId())) {
				map.putIfAbsent(idNumberTreeNode.getNumber(), idNumberTreeNode);
			}
		}
		return map;
	}

	/**
	 * Builds one row for a parent entity, source entity, process and audit trail, and adds it to
	 * infos. Numeric values from several matching data rows are summed: the first match stores its
	 * value and later BigDecimal values are added, so 10 and 5.5 give 15.5. The row needs more
	 * than the four fixed entries (entity, source, process, audit trail) to be kept. With
	 * showNoData the null columns make it pass.
	 */
	private void addCCTotalDataInfo(Long parentEntityId, Long entityId, String process, String audit, String currency,
			List<Map<String, Object>> dataList, List<Map<String, Object>> infos) {
		Map<String, Object> info = new HashMap<>(16);
		String modelNum = getModelNumber();
		Map<String, Object> entityMap = getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(), parentEntityId);
		// Relation processes other than CCTotal mark the entity map with isadjust.
		// getDisplayContent then labels it with the parent name, and dealEntityCell drops the
		// expand marker.
		if (!"CCTotal".equals(process) && OrgRelaProcessMembPool.isRelaProcess(process)) {
			entityMap.put("isadjust", true);
		}
		info.put(DimTypesEnum.ENTITY.getNumber(), entityMap);
		info.put(SOURCE_ENTITY, getEntityMap(getModelId(), DimTypesEnum.ENTITY.getNumber(), entityId));
		Long processId = MemberReader.findProcessMemberByNum(modelNum, process).getId();
		info.put(DimTypesEnum.PROCESS.getNumber(), getEntityMap(getModelId(), DimTypesEnum.PROCESS.getNumber(), processId));
		Long auditId = MemberReader.findMemberByNumber(modelNum, DimTypesEnum.AUDITTRIAL.getNumber(), audit).getId();
		info.put(DimTypesEnum.AUDITTRIAL.getNumber(), getEntityMap(getModelId(), DimTypesEnum.AUDITTRIAL.getNumber(), auditId));
		boolean showNoData = showNoData();
		Map<String, Map<String, Set<String>>> mappingFilter = getMappingFilter(entityId, process, audit);
		List<String> selectCols = getCurSelectExtCols(MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId), process, audit, currency);
		String modelNumber = getModelNumber();
		Set<String> dims = MemberReader.getDimNumberMapNameById(getModelId()).keySet();
		if (CollectionUtils.isNotEmpty(dataList)) {
			for (Map<String, Object> rows : dataList) {
				String orgNum = (String) rows.get(ORG);
				String processNum = (String) rows.get(DimTypesEnum.PROCESS.getNumber());
				String auditNum = (String) rows.get(DimTypesEnum.AUDITTRIAL.getNumber());
				// All three levels must match here: org, process and audit trail.
				boolean isIn = mappingFilter.containsKey(orgNum) && mappingFilter.get(orgNum).containsKey(processNum) && mappingFilter.get(orgNum).get(processNum).contains(auditNum);
				if (isIn) {
					for (String col : selectCols) {
						Object value = info.get(col);
						Object rowValue = rows.get(col);
						if (putDimOrExtDim(modelNumber, dims, col, rowValue, info)) {
							// A null row value leaves an existing sum as it is. A stored null,
							// from showNoData, is not a BigDecimal, so a later match replaces it.
							if (value instanceof BigDecimal) {
								if (rowValue != null) {
									info.put(col, ((BigDecimal) value).add((BigDecimal) rowValue));
								}
							} else {
								info.put(col, rowValue);
							}
						}
					}
				}
				if (showNoData) {
					selectCols.forEach(col -> info.putIfAbsent(col, null));
				}
			}
			if (info.size() > 4) {
				infos.add(info);
			}
		} else {
			if (showNoData) {
				selectCols.forEach(col -> info.putIfAbsent(col, null));
				infos.add(info);
			}
		}
	}

	/**
	 * 获取维度成员
	 *
	 * @param modelId
	 *     模型id
	 * @param dim
	 *     维度
	 * @param memId
	 *     成员id
	 * @return 成员信息
	 */
	private Map<String, Object> getEntityMap(long modelId, String dim, long memId) {
		IDNumberTreeNode idNumberTreeNode = MemberReader.findMemberById(modelId, MemberReader.getEntityNumberByDim(getModelNumber(), dim), memId);
		Map<String, Object> info = new HashMap<>(16);
		info.put("number", idNumberTreeNode.getNumber());
		info.put("name", idNumberTreeNode.getName());
		info.put("id", idNumberTreeNode.getId());
		info.put("isleaf", idNumberTreeNode.isLeaf());
		info.put("level", idNumberTreeNode.getLevel());
		return info;
	}

	/**
	 * Inserts insertCount blank rows under rowNumber, each at the same index, so each new blank
	 * pushes the earlier ones down. For example, row 3 with count 2 sends [4,4] to the client,
	 * matching the two local inserts.
	 */
	private void insertSpaceRow(int rowNumber, int insertCount, Sheet sheet) {
		// 在后面插入空白行
		LinkedHashMap<String, Object> map = new LinkedHashMap<>(16);
		map.put("status", true);
		List<Integer> insertRowNumbers = new ArrayList<>(insertCount);
		int insertRowNumber = rowNumber + 1;
		for (int j = 0; j < insertCount; j++) {
			insertRowNumbers.add(insertRowNumber);
			sheet.insertRow(insertRowNumber);
		}
		map.put("data", insertRowNumbers);

		SpreadClientInvoker.invokeInsertRow(getClientViewProxy(), spreadKey, map);
	}

	/**
	 * <code>  收集当前行所有维度选择值 </code>
	 *
	 * @param rowNum
	 *     行
	 * @param sheet
	 *     当前表
	 * @return 单元格值
	 */
	private Map<String, Object> collectClickDimRowValue(int rowNum, Sheet sheet) {
		Map<String, Object> res = new HashMap<>(16);
		Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
		Map<String, MultiF7Results> relMap = getRelDim();
		for (Map.Entry<String, Integer> entry : columnIndexMap.entrySet()) {
			String dim = entry.getKey();
			Integer col = entry.getValue();
			Cell cell = sheet.getCell(rowNum, col);
			Object value = cell.getValue();
			if (!(isContainSuchCol(dim) || value != null)) {
				continue;
			}
			UserObject userObject = cell.getUserObject();
			if (userObject != null && !userObject.isEmpty()) {
				Long id = (Long) userObject.get("id");
				if (id != null) {
					String modelNumber = getModelNumber();
					// The local dim is switched to the dimension used for lookup, while the result
					// is still stored under the column key.
					if (dim.equals(SOURCE_ENTITY)) {
						dim = DimTypesEnum.ENTITY.getNumber();
					} else if (relMap.containsKey(dim)) {
						dim = relMap.get(dim).getDimDy().getString("number");
					}
					IDNumberTreeNode memNode = MemberReader.findMemberById(modelNumber,
							MemberReader.getEntityNumberByDim(modelNumber, dim), id);
					// The Entity column stores the parent-son number, which queryExtData later
					// splits on "_": for "P_C" it filters by "C".
					String mem = DimTypesEnum.ENTITY.getNumber().equals(entry.getKey()) ?
							memNode.getParent_SonNumber() : memNode.getNumber();
					res.put(entry.getKey(), mem);
				}
				continue;
			}
			// OA date strings from the sheet become dates before being used as filter values; an
			// unparseable date stops the expansion with a business error.
			if (value instanceof String && DateTimeUtils.isOADate((String) value)) {
				try {
					res.put(dim, DateTimeUtils.parseOADate((String) value));
				} catch (ParseException e) {
					throw new KDBizException(ResManager.loadKDString("日期格式解析错误。", "ExtDataTracePlugin_1",
							"fi-bcm-formplugin"));
				}
				continue;
			}
			FieldEntry fieldEntry = getExtendsModel().getFieldEntryByNumber(dim);
			if (fieldEntry != null && fieldEntry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType() && fieldEntry.getExtField().getMapped().contains("numext")) {
				// Numeric extension values that are not unique-checked are left out of the filter
				// entirely.
				if (fieldEntry.getUniqueCheck()) {
					if (value == null) {
						value = BigDecimal.ZERO;
					}
					res.put(dim, value);
				}
				continue;
			}
			if (fieldEntry != null && fieldEntry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType() && fieldEntry.getExtField().getMapped().contains("textext")) {
				if (value != null && !StringUtils.isEmpty(value.toString())) {
					res.put(dim, value);
				} else {
					res.put(dim, "");
				}
				continue;
			}
			res.put(dim, value);
		}
		return res;
	}


	/**
	 * 根据选择单元格维度成员查询数据
	 *
	 * @param selectMap
	 *     单元格及对应成员
	 * @param clickDim
	 *     点击维度
	 * @param rowNum
	 *     行
	 * @param foldDim
	 *     底层维度
	 * @return 数据集
	 */
	private List<Map<String, Object>> queryExtData(Map<String, Object> selectMap, String clickDim, String foldDim, int rowNum) {
		String modelNum = MemberReader.findModelSNumberById(getModelId());
		EdQueryComInfo queryComInfo = new EdQueryComInfo(modelNum, getExtendsModel().getExtendsGroupNumber(),
				getExtendsModel().getNumber());
		String entity = (String) selectMap.get(DimTypesEnum.ENTITY.getNumber());
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(getModelNumber(), entity);
		// The entity node must have a parent, because its parent number is set on the query.
		queryComInfo.setParentOrg(entityNode.getParent().getNumber());
		queryComInfo.setMainOrgId(entityNode.getId());
		// 设置固定行维度信息
		for (String fixDim : ExtDataTraceHelper.COM_DIM) {
			// Page dimensions come from the F7 fields; the entity comes from the row; other common
			// dimensions come from the collected row values.
			if (ExtDataTraceHelper.CHANGE_COM_DIM.contains(fixDim)) {
				queryComInfo.addDimFilter(fixDim,
						new String[] { ((DynamicObject) getValue(fixDim.toLowerCase())).getString("number") });
			} else if (DimTypesEnum.ENTITY.getNumber().equals(fixDim)) {
				entity = selectMap.get(fixDim).toString().contains("_")
						? selectMap.get(fixDim).toString().split("_")[1] : selectMap.get(fixDim).toString();
				queryComInfo.addDimFilter(fixDim, new String[] { entity });
			} else {
				queryComInfo.addDimFilter(fixDim, new String[] { (String) selectMap.get(fixDim) });
			}
		}

		// 数据库查询列，维度
		List<String> dimSelects = new ArrayList<>(10);
		// 默认需要查询明细的维度
		dimSelects.add(ORG);
		dimSelects.add(DimTypesEnum.PROCESS.getNumber());
		dimSelects.add(DimTypesEnum.AUDITTRIAL.getNumber());
		// Entity is selected only when a fold dimension is given, so only those results carry the
		// Entity column that the think filters check.
		if (foldDim != null) {
			dimSelects.add(DimTypesEnum.ENTITY.getNumber());
		}

		// When the organization does not fold further, every extension dimension is queried so
		// each detail row can show them.
		boolean canFold = checkEntityNextCanFold(entityNode, selectMap);
		List<DimFieldEntry> dimEntry = getExtendsModel().getDimFieldEntry();
		dimEntry.forEach(dimField -> {
			// 必须不能折叠或者列中包含该列
			if (isContainSuchCol(dimField.getDimension().getNumber()) || !canFold) {
				dimSelects.add(dimField.getDimension().getNumber());
			}
		});

		queryComInfo.setDimselects(dimSelects.toArray(new String[0]));

		// 数据库查询列，拓展列
		List<String> extSelects = new ArrayList<>(10);
		// 拓展字段
		List<ExtFieldEntry> fieldEntry = getExtendsModel().getExtFieldEntry();
		// 选择的拓展列
		List<String> selectExt = getSelectExt();
		// Selected extension columns are always fetched. Unique-checked or text fields are added
		// only when shown or when the entity does not fold.
		fieldEntry.forEach(extFieldEntry -> {
			if (selectExt.contains(extFieldEntry.getExtField().getNumber())) {
				// 必须包含在当前展示列中才能够查询
				extSelects.add(extFieldEntry.getExtField().getNumber());
			} else if (extFieldEntry.getUniqueCheck() || extFieldEntry.getExtField().getMapped().contains("textext")) {
				// 必须不能折叠或者列中包含该列
				if (isContainSuchCol(extFieldEntry.getExtField().getNumber()) || !canFold) {
					extSelects.add(extFieldEntry.getExtField().getNumber());
				}
			}
		});
		if (!extSelects.isEmpty()) {
			queryComInfo.setExtselects(extSelects.toArray(new String[0]));
		}

		// 来源组织为叶子或首行时才按来源组织过滤
		String sourceEntity = (String) selectMap.get(SOURCE_ENTITY);
		IDNumberTreeNode sourceNode = MemberReader.findEntityMemberByNum(getModelNumber(), sourceEntity);
		QFilter lastQFilter = null;
		for (Map.Entry<String, Object> entry : selectMap.entrySet()) {
			if (!ExtDataTraceHelper.COM_DIM.contains(entry.getKey())) {
				QFilter temp;
				String mapped = "";
				if (entry.getKey().equals(SOURCE_ENTITY)) {
					// The source organization filters the query only for a leaf source or the
					// first data row; otherwise its data is taken from all sub-organizations.
					if (sourceNode.isLeaf() || rowNum == 1) {
						mapped = DimTypesEnum.ENTITY.getNumber().toLowerCase();
					} else {
						continue;
					}
				} else {
					FieldEntry field = getExtendsModel().getFieldEntryByNumber(entry.getKey());
					if (field.getFieldType() == FieldTypeEnum.EXT_FIELD.getType()) {
						mapped = field.getExtField().getMapped();
					} else {
						// Dimension columns map to their configured field name, or to the
						// lowercase dimension number when none is set.
						String fieldMapped = MemberReader.getDimDyoByModelId(getModelId()).get(field.getDimension().getNumber()).getString("fieldmapped");
						mapped = StringUtils.isEmpty(fieldMapped) ? field.getDimension().getNumber().toLowerCase() : fieldMapped;
					}
				}

				// A null cell value becomes an "is null" condition, so an empty column matches
				// only rows where that field is empty.
				if (entry.getValue() == null) {
					temp = new QFilter(mapped, "is null", null);
				} else {
					temp = new QFilter(mapped, "=", entry.getValue());
				}
				if (lastQFilter == null) {
					lastQFilter = temp;
				} else {
					lastQFilter.and(temp);
				}
			}
		}
		if (lastQFilter != null) {
			queryComInfo.setCustomFilter(lastQFilter);
		}

		List<Map<String, Object>> data = new ArrayList<>(10);
		// Multi-org mode: the Entity filter is replaced by the main organization plus its direct
		// children, each number mapped to its ids.
		queryComInfo.setMultiOrg(true);
		IDNumberTreeNode orgNode = MemberReader.findMemberById(queryComInfo.getModelId(), DimEntityNumEnum.ENTITY.getEntityNum(),
				queryComInfo.getMainOrgId());
		Set<String> orgNums = orgNode.getChildren().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
		orgNums.add(orgNode.getNumber());
		Map<String, List<Long>> mulOrgNumMap = new HashMap<>(16);
		List<Long> orgIds = mulOrgNumMap.computeIfAbsent(orgNode.getNumber(), (value) -> new ArrayList<>(10));
		orgIds.add(orgNode.getId());
		for (IDNumberTreeNode child : orgNode.getChildren()) {
			List<Long> ids = mulOrgNumMap.computeIfAbsent(child.getNumber(), (value) -> new ArrayList<>(10));
			ids.add(child.getId());
		}
		queryComInfo.setMulOrgNumMap(mulOrgNumMap);
		Map<String, String[]> dimFilter = queryComInfo.getDimFilter();
		dimFilter.put(DimTypesEnum.ENTITY.getNumber(), orgNums.toArray(new String[0]));
		queryComInfo.setDimFilter(dimFilter);
		try (EDResultSet rs = ExtDataServiceHelper.queryData(queryComInfo)) {
			for (EDRow row : rs.getRows()) {
				Map<String, Object> result = new HashMap<>(16);
				for (String dimSelect : dimSelects) {
					Object value = row.getOriginalValue(dimSelect);
					result.put(dimSelect, value);
				}
				for (String extSelect : extSelects) {
					Object value = row.getOriginalValue(extSelect);
					// Dates are turned into OA date values, matching the sheet's own date format.
					if (value instanceof Date) {
						value = DateTimeUtils.convertToOADate((Date) value);
					} else if (value instanceof BigDecimal) {
						// Trailing zeros are stripped, so 12.500 is shown as 12.5.
						value = ((BigDecimal) value).stripTrailingZeros();
					}
					result.put(extSelect, value);
				}
				data.add(result);
			}
		}
		ThreadCache.put(GET_QUERYMAPPING_FILTER, queryComInfo);
		return data;
	}

	/**
	 * Fills one inserted row from an info map. The clicked column gets the new member, linked and
	 * indented to the clicked cell. Other header columns present in the map take a raw value (no
	 * dimId) or a member label. Columns absent from the map copy the clicked row. The entity cell
	 * is adjusted last because it reads the process, audit trail and currency just written.
	 */
	private void buildSingleNewRow(int rowNumber, int colNumber, Sheet sheet, List<Map<String, Object>> cellValues, Map<String, Object> map, int insertRow, String clickDimNumber) {
		Cell clickCell = sheet.getCell(rowNumber, colNumber);
		Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
		for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
			Cell dimCell = sheet.getCell(0, j);
			// 只处理有表头的列
			if (dimCell.getUserObject("number") != null) {
				if (j == colNumber) {
					Map<String, Object> info = (Map<String, Object>) map.get(clickDimNumber);
					if (info != null) {
						buildSingleCellData(cellValues, insertRow, info, j, sheet, clickCell, dimCell.getUserObject("number").toString());
					}
				} else {
					// A key present with a null value for a dimension column writes nothing, so
					// that cell stays blank in the new row.
					if (map.containsKey(dimCell.getUserObject("number").toString())) {
						Object cellValue = map.get(dimCell.getUserObject("number").toString());
						Cell cell = sheet.getCell(insertRow, j);
						// Extension field headers carry no dimId, so their map values are written
						// unchanged.
						if (dimCell.getUserObject("dimId") == null) {
							cell.setValue(cellValue);
							cellValues.add(packedUpdateCellMap(insertRow, j, cellValue));
						} else if (cellValue instanceof Map) {
							Map<String, Object> info = (Map<String, Object>) cellValue;
							String displayContent = getDisplayContent(info, cell, dimCell.getUserObject("number").toString());
							displayContent = dealPrefix(sheet, displayContent, cell);
							// 设置用户对象
							cell.setValue(displayContent);
							cell.setUserObject("number", info.getOrDefault("number", ""));
							cell.setUserObject("name", info.getOrDefault("name", ""));
							cell.setUserObject("id", info.get("id"));
							cell.setUserObject("level", info.get("level"));
							cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
							cellValues.add(packedUpdateCellMap(insertRow, j, displayContent));
						}
					} else {
						copyOldCell(rowNumber, sheet, clickCell, cellValues, columnIndexMap, insertRow, j);
					}
				}
			}
		}
		dealEntityCell(sheet, cellValues, insertRow, columnIndexMap, clickDimNumber);
	}

	/**
	 * 流程或审计跟踪列的新单元格沿用上一行的缩进
	 *
	 * @param sheet
	 *     表单
	 * @param displayContent
	 *     显示内容
	 * @param cell
	 *     新单元格
	 * @return 显示内容
	 */
	private String dealPrefix(Sheet sheet, String displayContent, Cell cell) {
		String dim = sheet.getCell(0, cell.getCol()).getUserObject("number").toString();
		if (DimTypesEnum.AUDITTRIAL.getNumber().equals(dim) || DimTypesEnum.PROCESS.getNumber().equals(dim)) {
			int row = cell.getRow();
			int col = cell.getCol();
			Cell oldCell = sheet.getCell(row - 1, col);
			// 沿用上一行的缩进
			Object ti = oldCell.getUserObject("ti");
			if (ti instanceof Integer) {
				cell.setUserObject("ti", ti);
				SearchHelper.setIndent(getClientViewProxy(), spreadKey, row, col, 1, 1, (Integer) ti);
			}
		}
		return displayContent;
	}

	/**
	 * Relabels the entity cell of a new row. If the entity folds for that row's process, audit
	 * trail and currency and is not an adjustment entity, getDisplayContent rebuilds the label
	 * with the expand marker for non-leaf members. Otherwise the marker is removed. An empty
	 * entity cell is left alone.
	 */
	private void dealEntityCell(Sheet sheet, List<Map<String, Object>> cellValues, int insertRow, Map<String, Integer> columnIndexMap, String clickDimNumber) {
		String processNum = sheet
				.getCell(insertRow, columnIndexMap.get(DimTypesEnum.PROCESS.getNumber())).getUserObject("number").toString();
		String atNum = sheet
				.getCell(insertRow, columnIndexMap.get(DimTypesEnum.AUDITTRIAL.getNumber())).getUserObject("number").toString();
		String currencyNum = sheet.getCell(insertRow, columnIndexMap.get(DimTypesEnum.CURRENCY.getNumber()))
				.getUserObject("number").toString();
		Cell entityCell = sheet.getCell(insertRow, 0);
		if (entityCell.getValue() == null) {
			return;
		}
		Long entityId = (Long) entityCell.getUserObject().get("id");
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
		String entityValue = entityCell.getValue().toString();
		if (checkEntityCanFold(entityNode, processNum, atNum, currencyNum) && entityCell.getUserObject("isadjust") == null) {
			String displayContent = getDisplayContent(MapInitHelper.ofMap("number", entityNode.getNumber(), "name", entityNode.getName()), entityCell, DimTypesEnum.ENTITY.getNumber());
			entityCell.setValue(displayContent);
			cellValues.add(packedUpdateCellMap(insertRow, 0, displayContent));
		} else {
			String displayContent = entityValue.replace(EXPAND_PLUS, "");
			entityCell.setValue(displayContent);
			cellValues.add(packedUpdateCellMap(insertRow, 0, displayContent));
		}
		// Expanding a column other than Entity keeps the entity indent of the row above.
		if (!DimTypesEnum.ENTITY.getNumber().equals(clickDimNumber)) {
			Object ti = sheet.getCell(insertRow - 1, 0).getUserObject("ti");
			if (ti instanceof Integer) {
				entityCell.setUserObject("ti", ti);
				SearchHelper.setIndent(getClientViewProxy(), spreadKey, insertRow, 0, 1, 1, (Integer) ti);
			}
		}
	}

	/**
	 * Copies the clicked row's cell into a new row. An expanded marker becomes the expand marker
	 * again, and the Entity column loses it. Member cells also copy their user objects and get a
	 * new cellFlag linked back to the clicked cell through openParent and parentCell. Non-member
	 * cells copy the value, except selected extension value columns, which stay empty.
	 */
	private void copyOldCell(int rowNumber, Sheet sheet, Cell cell, List<Map<String, Object>> cellValues, Map<String, Integer> columnIndexMap, int insertRowNum, int col) {
		Cell newCell = sheet.getCell(insertRowNum, col);
		Cell oldCell = sheet.getCell(rowNumber, col);
		if (oldCell.getValue() == null) {
			return;
		}
		String oldValue = oldCell.getValue().toString();
		if (oldValue.startsWith(EXPAND_SUB)) {
			oldValue = oldValue.replace(EXPAND_SUB, EXPAND_PLUS);
		}
		if (columnIndexMap.get("Entity") == col) {
			oldValue = oldValue.replace(EXPAND_PLUS, "");
		}
		// 要更新粘贴其他列的值
		if (oldCell.getUserObject("number") != null) {
			String number = oldCell.getUserObject("number").toString();
			newCell.setValue(oldValue);
			newCell.setUserObject("number", number);
			newCell.setUserObject("name", oldCell.getUserObject("name"));
			newCell.setUserObject("id", oldCell.getUserObject("id"));
			newCell.setUserObject("level", oldCell.getUserObject("level"));
			// 组织要保留原始信息
			if (columnIndexMap.get("Entity") != col) {
				newCell.setUserObject("isleaf", oldCell.getUserObject("isleaf"));
			}
			newCell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
			newCell.setUserObject("openParent", cell.getUserObject("cellFlag"));
			newCell.setUserObject("parentCell", cell);
			cellValues.add(packedUpdateCellMap(insertRowNum, col, oldValue));
		} else {
			// 其他拓展维度列
			Cell dimCell = sheet.getCell(0, col);
			if (getSelectExt().contains(dimCell.getUserObject("number").toString())) {
				return;
			}
			newCell.setValue(oldCell.getValue());
			cellValues.add(packedUpdateCellMap(insertRowNum, col, oldCell.getValue()));
		}
	}

	/**
	 * Decides from the mapping filter of the entity and the row's common dimensions whether the
	 * entity still folds. With no orgs, or one org with at most one process, it does not. With
	 * more than one org it does. Otherwise it folds only if some process maps to more than two
	 * audit trails: {P1:{T1,T2,T3}, P2:{T1}} folds, {P1:{T1,T2}, P2:{T1}} does not.
	 */
	private boolean checkEntityNextCanFold(IDNumberTreeNode entityNode, Map<String, Object> selectMap) {
		EdQueryComInfo queryComInfo = new EdQueryComInfo(MemberReader.findModelSNumberById(getModelId()), getExtendsModel().getExtendsGroupNumber(), getExtendsModel().getNumber());
		queryComInfo.setParentOrg(entityNode.getParent().getNumber());
		queryComInfo.setMainOrgId(entityNode.getId());
		// 设置固定行维度信息
		for (String fixDim : ExtDataTraceHelper.COM_DIM) {
			if (ExtDataTraceHelper.CHANGE_COM_DIM.contains(fixDim)) {
				queryComInfo.addDimFilter(fixDim, new String[] { ((DynamicObject) getValue(fixDim.toLowerCase())).getString("number") });
			} else if (DimTypesEnum.ENTITY.getNumber().equals(fixDim)) {
				queryComInfo.addDimFilter(fixDim, new String[] { entityNode.getNumber() });
			} else {
				queryComInfo.addDimFilter(fixDim, new String[] { (String) selectMap.get(fixDim) });
			}
		}
		Map<String, Map<String, Set<String>>> mappingFilter = ExtDataServiceHelper.getQueryMappingFilter(queryComInfo);
		if (mappingFilter.isEmpty()) {
			return false;
		} else {
			if (mappingFilter.size() == 1) {
				Map<String, Set<String>> map = new ArrayList<>(mappingFilter.values()).get(0);
				if (map.isEmpty()) {
					return false;
				} else if (map.size() == 1) {
					return false;
				} else {
					return new ArrayList<>(map.values()).stream().anyMatch(adts -> adts.size() > 2);
				}
			} else {
				return true;
			}
		}
	}

	/**
	 * DADJ and DEJE never fold, and a non-leaf process or audit trail always folds. With both
	 * leaves, folding needs an extension group that takes part in merging. Then it folds for a
	 * leaf entity whose currency differs under IRpt or EIRpt, or for a non-leaf entity with SIRpt
	 * merge source under EIRpt or IRpt with EntityInput. This result also decides which columns
	 * are queried and filled.
	 */
	private boolean checkEntityCanFold(IDNumberTreeNode entityNode, String processNum, String auditTrailNum, String currency) {
		IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(getModelNumber(), processNum);
		IDNumberTreeNode auditNode = MemberReader.findMemberByNumber(getModelNumber(),
				DimTypesEnum.AUDITTRIAL.getNumber(), auditTrailNum);
		if (!(processNode.getNumber().equals("DADJ") || processNode.getNumber().equals("DEJE"))){
			// 流程和审计跟踪非叶子节点时都可以展开
			if (processNode.isLeaf() && auditNode.isLeaf()) {
				// 拓展维组参与合并时，按组织是否叶子、货币及合并数据源判断是否可以展开
				IDNumberTreeNode group = MemberReader.findMemberById(getModelId(), "bcm_structofextend", getExtendsModel().getExtendsGroup());
				// The group property is cast to a primitive boolean, so the group must have it
				// set.
				if ((boolean) group.getProperty(IS_PARTICIP_MERGE)) {
					MergeDataSourceEnum mergeSource = MergeControlHelper.getMergeSource(getModelId(),
							getPageDim(scenario).getLong("id"), getPageDim(year).getLong("id"),
							getPageDim(period).getLong("id"), entityNode.getId());
					return (entityNode.isLeaf() && !entityNode.getCurrency().equals(currency)
							&& ("IRpt".equals(processNum) || "EIRpt".equals(processNum))) ||
							(!entityNode.isLeaf() && MergeDataSourceEnum.SIRpt == mergeSource
									&& (processNode.getNumber().equals("EIRpt") || processNode.getNumber().equals("IRpt"))
									&& auditNode.getNumber().equals("EntityInput"));
				}
			} else {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Folds only when the extension group takes part in merging and the entity is non-leaf with
	 * SIRpt as its merge data source for the page's scenario, year and period.
	 */
	private boolean checkEntityCanFold(IDNumberTreeNode entityNode) {
		// 拓展维组参与合并时，非叶子组织且合并数据源为SIRpt才能折叠
		IDNumberTreeNode group = MemberReader.findMemberById(getModelId(), "bcm_structofextend", getExtendsModel().getExtendsGroup());
		if ((boolean) group.getProperty(IS_PARTICIP_MERGE)) {
			MergeDataSourceEnum mergeSource = MergeControlHelper.getMergeSource(getModelId(),
					getPageDim(scenario).getLong("id"), getPageDim(year).getLong("id"),
					getPageDim(period).getLong("id"), entityNode.getId());
			return (!entityNode.isLeaf() && MergeDataSourceEnum.SIRpt == mergeSource);
		}
		return false;
	}

	/**
	 * Writes the member for the clicked column into a new row. It copies the clicked cell's
	 * indent, stores the user objects, and carries isadjust. The clicked cell is recorded as the
	 * parent only when it has a cellFlag, which collapsing relies on.
	 */
	private void buildSingleCellData(List<Map<String, Object>> cellValues, int rowNum, Map<String, Object> info,
			int colNum, Sheet sheet, Cell clickCell, String dimNum) {
		Cell cell = sheet.getCell(rowNum, colNum);
		String displayContent = getDisplayContent(info, cell, dimNum);
		SearchHelper.setCellIndent(getClientViewProxy(), spreadKey, sheet.getCell(clickCell.getRow(), colNum), cell);
		// 设置用户对象
		cell.setValue(displayContent);
		cell.setUserObject("number", info.getOrDefault("number", ""));
		cell.setUserObject("name", info.getOrDefault("name", ""));
		cell.setUserObject("id", info.get("id"));
		cell.setUserObject("level", info.get("level"));
		if (info.containsKey("isadjust")) {
			cell.setUserObject("isadjust", info.get("isadjust"));
		}
		cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
		if (clickCell.getUserObject("cellFlag") != null) {
			cell.setUserObject("openParent", clickCell.getUserObject("cellFlag"));
			cell.setUserObject("parentCell", clickCell);
		}
		cellValues.add(packedUpdateCellMap(rowNum, colNum, displayContent));
	}

	/**
	 * Builds a cell label from the show type. By default it is "name_number", for example
	 * "Sales_S01", or just the number or name. Adjustment entities use parent-son labels. Leaf
	 * members and column 1 get isleaf 1 and no marker. Other Entity members are prefixed with the
	 * expand marker.
	 */
	private String getDisplayContent(Map<String, Object> info, Cell cell, String dim) {
		String showType = getModel().getValue("showtype").toString();
		String displayContent = "";
		if (info.containsKey("isadjust")) {
			Long entityId = (Long) info.get("id");
			IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
			if ("btn_number".equalsIgnoreCase(showType)) {
				displayContent = entityNode.getParent_SonNumber();
			} else if ("btn_name".equalsIgnoreCase(showType)) {
				displayContent = entityNode.getParent().getName() + "_" + entityNode.getName();
			} else {
				displayContent = entityNode.getParent().getName() + "_" + entityNode.getName() + "|"
						+ entityNode.getParent_SonNumber();
			}
		} else {
			displayContent = info.getOrDefault("name", "") + "_" + info.getOrDefault("number", "");
			if ("btn_number".equalsIgnoreCase(showType)) {
				displayContent = info.getOrDefault("number", "").toString();
			} else if ("btn_name".equalsIgnoreCase(showType)) {
				displayContent = info.getOrDefault("name", "").toString();
			}
		}
		if ((info.get("isleaf") != null && (boolean) info.get("isleaf")) || cell.getCol() == 1) {
			cell.setUserObject("isleaf", 1);
		} else if (dim.equals(DimTypesEnum.ENTITY.getNumber())) {
			displayContent = EXPAND_PLUS + displayContent;
		}
		return displayContent;
	}

	/**
	 * 调用接口获取所有的子节点成员
	 *
	 * @param modelNumber
	 *     模型编码
	 * @param dimNumber
	 *     维度编码
	 * @param memberNumber
	 *     成员编码
	 * @return 数据内容
	 */
	protected List<Map<String, Object>> getAllAddChildrenNumbers(String modelNumber, String dimNumber, String memberNumber) {
		IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(modelNumber, dimNumber, memberNumber);
		List<IDNumberTreeNode> allChildren = memberByNumber.getAllChildren();
		List<Map<String, Object>> nodes = new ArrayList<>(10);
		Set<String> existNums = new HashSet<>(16);
		allChildren = new ArrayList<>(allChildren);
		allChildren.sort((node1, node2) -> {
			if (node1.getLevel() != node2.getLevel()) {
				return node1.getLevel() - node2.getLevel();
			}
			return node1.getdSeq() - node2.getdSeq();
		});
		for (IDNumberTreeNode idNumberTreeNode : allChildren) {
			if ((AggOprtEnum.ADD.name.equals(idNumberTreeNode.getAggOprt()))
					&& idNumberTreeNode.getStorageType() != StorageTypeEnum.DYNAMIC && existNums.add(idNumberTreeNode.getNumber())) {
				nodes.add(getEntityMap(getModelId(), dimNumber, idNumberTreeNode.getId()));
			}
		}
		// CC汇总类流程下不展示IRpt和RAdj
		if (dimNumber.equals(DimTypesEnum.PROCESS.getNumber()) && REMOVE_IRPT_PROCESS.contains(memberNumber)) {
			nodes.removeIf(map -> map.get("number").toString().equals("IRpt") || map.get("number").toString().equals("RAdj"));
		}
		return nodes;
	}

	/**
	 * 更新展开按钮
	 *
	 * @param rowNumber
	 *     行
	 * @param colNumber
	 *     列
	 * @param cellValues
	 *     数据
	 */
	private void updateSelectCellValue(int rowNumber, int colNumber, List<Map<String, Object>> cellValues) {
		Cell cell = getEffectiveSheet().getCell(rowNumber, colNumber);
		String newCellValue = cell.getValue().toString().replace(EXPAND_PLUS, EXPAND_SUB);
		cell.setValue(newCellValue);
		cellValues.add(packedUpdateCellMap(rowNumber, colNumber, newCellValue));
	}

	/**
	 * Writes one data row per SELECT_DIM_CELL map, starting at row 1. The Entity column always
	 * shows the common entity. The source column shows the map's entity, resolved to the shared
	 * node under the common entity, or the common entity itself when the audit trail is CWP.
	 * Currency comes from getRealCurrencyNode. Other columns resolve from the map or the common
	 * dimensions. Columns that resolve to no member are treated as extension values.
	 */
	private void buildSpreadDataInit(List<Map<String, Object>> cellValues) {
		List<Map<String, String>> selectDimCell = (List<Map<String, String>>) getFormCustomParam("SELECT_DIM_CELL");
		Sheet sheet = getEffectiveSheet();
		Map<String, Integer> columnIndexMap = SearchHelper.createColumnIndex(sheet);
		Map<String, String> commonDimMap = (Map<String, String>) getFormCustomParam("COMMON_DIM_INFO");
		int row = 1;
		String showType = getModel().getValue("showtype").toString();
		Map<String, MultiF7Results> relMap = getRelDim();
		for (Map<String, String> map : selectDimCell) {
			for (Map.Entry<String, Integer> entry : columnIndexMap.entrySet()) {
				String displayContent = "";
				IDNumberTreeNode node = null;
				String colNum = entry.getKey();
				Integer col = entry.getValue();
				Cell cell = sheet.getCell(row, col);
				if (SOURCE_ENTITY.equals(colNum)) {
					if (map.containsKey(DimTypesEnum.ENTITY.getNumber())) {
						IDNumberTreeNode parentNode = MemberReader.findEntityMemberById(
								Long.valueOf(getModelId()), (Long) getFormCustomParam("COMMON_ENTITY_ID"));
						if (parentNode.getNumber().equals(map.get(DimTypesEnum.ENTITY.getNumber()))) {
							node = parentNode;
						} else {
							String parent = parentNode.getNumber();
							node = MemberReader.findEntityMemberByNum(getModelNumber(), map.get(DimTypesEnum.ENTITY.getNumber()));
							// A long number splits on "!" into its ancestor numbers, so "R!A!B"
							// gives {R, A, B}. If the common entity is not among them, a shared
							// node under it is used instead.
							Set<String> parents = Sets.newHashSet(node.getLongNumber().split("!"));
							if (!parents.contains(parent)) {
								Optional<IDNumberTreeNode> first = node.getShareNodes().stream().filter(
										te -> Sets.newHashSet(te.getLongNumber().split("!")).contains(parent)).findFirst();
								if (first.isPresent()) {
									node = first.get();
								}
							}
						}
					} else if ("CWP".equals(commonDimMap.get(DimTypesEnum.AUDITTRIAL.getNumber()))) {
						node = MemberReader.findEntityMemberById(
								Long.valueOf(getModelId()), (Long) getFormCustomParam("COMMON_ENTITY_ID"));
					}
				} else if (DimTypesEnum.ENTITY.getNumber().equals(colNum)) {
					Long entityId = (Long) getFormCustomParam("COMMON_ENTITY_ID");
					node = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), entityId);
				} else if (DimTypesEnum.CURRENCY.getNumber().equals(colNum)) {
					node = getRealCurrencyNode(commonDimMap);
				} else if (relMap.containsKey(colNum)) {
					DynamicObject dimDy = relMap.get(colNum).getDimDy();
					node = MemberReader.findMemberByNumber(getModelNumber(), dimDy.getString("number"), map.get(colNum));
				} else if (map.containsKey(colNum)) {
					node = MemberReader.findMemberByNumber(getModelNumber(), colNum, map.get(colNum));
				} else if (commonDimMap.containsKey(colNum)) {
					node = MemberReader.findMemberByNumber(getModelNumber(), colNum, commonDimMap.get(colNum));
				}
				if (!(node == null || node == IDNumberTreeNode.NotFoundTreeNode)) {
					displayContent = node.getName() + "_" + node.getNumber();
					if ("btn_number".equalsIgnoreCase(showType)) {
						displayContent = node.getNumber();
					} else if ("btn_name".equalsIgnoreCase(showType)) {
						displayContent = node.getName();
					}
					if (entry.getKey().equals(DimTypesEnum.ENTITY.getNumber())) {
						String processNum = commonDimMap.get(DimTypesEnum.PROCESS.getNumber());
						String atNum = commonDimMap.get(DimTypesEnum.AUDITTRIAL.getNumber());
						// The expand marker is shown only when the entity folds under the common
						// process, audit trail and real currency.
						if (checkEntityCanFold(node, processNum, atNum, getRealCurrencyNode(commonDimMap).getNumber())) {
							displayContent = EXPAND_PLUS + displayContent;
						}
					}
				}
				// A null node means no source for this column, so the cell is cleared locally and
				// nothing is sent.
				if (node == null) {
					cell.setValue(null);
				} else if (node == IDNumberTreeNode.NotFoundTreeNode) {
					FieldEntry fieldEntry = getExtendsModel().getFieldEntryByNumber(colNum);
					if (fieldEntry != null && fieldEntry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType()) {
						String mapped = fieldEntry.getExtField().getMapped();
						Object value = map.get(colNum);
						if (mapped.contains("numext")) {
							// Numeric extension values become BigDecimal, with a missing value
							// shown as zero; date values are parsed and stored as OA dates.
							value = value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
						} else if (mapped.contains("dateext") && value != null && StringUtils.isNotEmpty(value.toString())) {
							try {
								value = DateTimeUtils.convertToOADate(DateTimeUtils.parseStrDate(value.toString()));
							} catch (ParseException e) {
								throw new KDBizException(ResManager.loadKDString("日期格式解析错误。", "ExtDataTracePlugin_1",
										"fi-bcm-formplugin"));
							}
						}
						if (value != null) {
							cell.setValue(value);
							cellValues.add(packedUpdateCellMap(row, col, value));
						}
					}
				} else {
					cell.setValue(displayContent);
					cell.setUserObject("number", node.getNumber());
					cell.setUserObject("name", node.getName());
					cell.setUserObject("id", node.getId());
					cell.setUserObject("level", node.getLevel());
					cell.setUserObject("cellFlag", GlobalIdUtil.genStringId());
					cell.setUserObject("isleaf", node.isLeaf());
					cellValues.add(packedUpdateCellMap(row, col, displayContent));
				}
			}
			row++;
		}
	}

	/**
	 * Returns the currency member given as p2 by TransMemberUtil for the common entity, process
	 * and currency.
	 */
	private IDNumberTreeNode getRealCurrencyNode(Map<String, String> commonDimMap) {
		String processNum = commonDimMap.get(DimTypesEnum.PROCESS.getNumber());
		String curNum = commonDimMap.get(DimTypesEnum.CURRENCY.getNumber());
		String realNum = TransMemberUtil.getTransOrgAndCurbyOrgId(
				MemberReader.findEntityMemberById(Long.valueOf(getModelId()), (Long) getFormCustomParam("COMMON_ENTITY_ID")),
				getModelId(), processNum, curNum).p2;
		return MemberReader.findCurrencyMemberByNum(getModelNumber(), realNum);
	}

	/**
	 * Shades the header row, freezes it, and sets widths. The index array keeps 0 at position 0,
	 * so every column gets width 150 first. The second call then widens column 0 to 200.
	 */
	private void initCellStyle() {
		// 设置第一行底色
		SearchHelper
				.setCellBackColor(getClientViewProxy(), spreadKey, 0, 0, 1, getEffectiveSheet().getMaxColumnCount(),
						"#f4f4f4", true);
		Map<String, Object> features = new HashMap<>(16);
		// 第一行
		features.put(SpreadProperties.SetFrozenSheetMethod.R.k(), 1);
		// 第一列
		features.put(SpreadProperties.SetFrozenSheetMethod.C.k(), 0);
		features.put(SpreadProperties.SetFrozenSheetMethod.FLC.k(), "#ccc");
		SpreadClientInvoker.invokeSetFrozenSheetMethod(getClientViewProxy(), spreadKey, features);
		// 设置列宽，第一列单独加宽
		Map<String, Object> map = new HashMap<>(16);
		int[] colIndex = new int[getEffectiveSheet().getMaxColumnCount()];
		for (int i = 1; i < colIndex.length; i++) {
			colIndex[i] = i;
		}
		map.put("index", colIndex);
		map.put("num", 150);
		SpreadClientInvoker.invokeSetColumsWidthMethod(getClientViewProxy(), spreadKey, map);

		Map<String, Object> map2 = new HashMap<>(16);
		map2.put("index", new int[1]);
		map2.put("num", 200);
		SpreadClientInvoker.invokeSetColumsWidthMethod(getClientViewProxy(), spreadKey, map2);
	}

	/**
	 * Writes the header row in a fixed order. First come the five fixed dimensions, then extension
	 * dimensions, then shown extension fields tied to a related dimension. Next are unique-checked
	 * fields not in the selection, then the selected extension columns in their given order, then
	 * the remaining text fields. Each header cell's number is its column key, and member columns
	 * also carry dimId.
	 */
	private void buildSpreadHead(List<Map<String, Object>> cellValues) {
		int colIndex = 0;
		Sheet sheet = getEffectiveSheet();
		List<String> showCols = getShowCols();
		Set<String> allCols = new HashSet<>(16);
		// 添加固定的维度
		for (String fixHeadDim : FIX_HEAD_DIMS) {
			Cell cell = sheet.getCell(0, colIndex);
			Long dimId = 0L;
			// The source column uses the Entity dimension id but its own caption.
			if (SOURCE_ENTITY.equals(fixHeadDim)) {
				dimId = MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber());
			} else {
				dimId = MemberReader.getDimensionIdByNum(getModelId(), fixHeadDim);
			}
			String dimName = MemberReader.getDimensionNameById(dimId);
			if (SOURCE_ENTITY.equals(fixHeadDim)) {
				dimName = ResManager.loadKDString("来源组织", "ExtDataTracePlugin_0", "fi-bcm-formplugin");
			}
			cell.setValue(dimName);
			cell.setUserObject("number", fixHeadDim);
			cell.setUserObject("dimId", dimId);
			cellValues.add(packedUpdateCellMap(0, colIndex, dimName));
			colIndex++;
			allCols.add(fixHeadDim);
		}

		// 获取需要显示的维度和拓展列信息
		List<String> selectExt = (List<String>) getView().getFormShowParameter().getCustomParams().get("SELECT_EXT_COLS");
		Map<String, MultiF7Results> relDim = getRelDim();

		// 再添加拓展维度列
		List<DimFieldEntry> dimFieldEntry = getExtendsModel().getDimFieldEntry();
		for (DimFieldEntry fieldEntry : dimFieldEntry) {
			// 去重
			if (!allCols.contains(fieldEntry.getDimension().getNumber())) {
				Cell cell = sheet.getCell(0, colIndex);
				cell.setValue(fieldEntry.getDimension().getName());
				cell.setUserObject("number", fieldEntry.getDimension().getNumber());
				cell.setUserObject("dimId", fieldEntry.getDimension().getId());
				cellValues.add(packedUpdateCellMap(0, colIndex, fieldEntry.getDimension().getName()));
				colIndex++;
				allCols.add(fieldEntry.getDimension().getNumber());
			}
		}

		// 再添加普通拓展列中的关联维度列
		for (String col : showCols) {
			// 默认维度在前面已经加过，这里要加的都是拓展维度
			FieldEntry entry = getExtendsModel().getFieldEntryByNumber(col);
			// Related-dimension fields get the related dimension's id as dimId, so their cells are
			// filled as member labels in new rows.
			if (entry != null && entry.getFieldType() == FieldTypeEnum.EXT_FIELD.getType() && (relDim.containsKey(entry.getExtField().getNumber()))) {
				setExtFieldCellValue(cellValues, entry.getExtField(), sheet, colIndex);
				Cell cell = sheet.getCell(0, colIndex);
				cell.setUserObject("dimId", relDim.get(entry.getExtField().getNumber()).getDimDy().getLong("id"));
				colIndex++;
				allCols.add(entry.getExtField().getNumber());
			}
		}

		// 优先加入唯一列
		List<ExtFieldEntry> fieldEntry = getExtendsModel().getExtFieldEntry();
		for (ExtFieldEntry extFieldEntry : fieldEntry) {
			String extNumber = extFieldEntry.getExtField().getNumber();
			if (extFieldEntry.getUniqueCheck() && !selectExt.contains(extNumber)) {
				// 去重
				if (allCols.add(extNumber)) {
					setExtFieldCellValue(cellValues, extFieldEntry.getExtField(), sheet, colIndex);
					colIndex++;
				}
			}
		}
		// 再添加本次展现的拓展列
		for (String ext : selectExt) {
			// 显示的固定拓展列
			setExtFieldCellValue(cellValues, getExtendsModel().getFieldEntryByNumber(ext).getExtField(), sheet, colIndex);
			colIndex++;
			allCols.add(ext);
		}
		// 最后再加文本列
		for (ExtFieldEntry extFieldEntry : fieldEntry) {
			// 还应该去重
			if (!allCols.contains(extFieldEntry.getExtField().getNumber()) && extFieldEntry.getExtField().getMapped().contains("textext")) {
				setExtFieldCellValue(cellValues, extFieldEntry.getExtField(), sheet, colIndex);
				colIndex++;
			}
		}
		// 添加空白间区
		insertSpaceCol(colIndex);
	}

	/**
	 * 添加空白间区，留作缩进使用
	 *
	 * @param colIndex
	 *     当前列数
	 */
	private void insertSpaceCol(int colIndex) {
		Map<String, Object> map = new HashMap<>(16);
		List<Map<String, Object>> rangeList = new ArrayList<>(16);
		Map<String, Object> data = new HashMap<>(16);
		data.put("index", 0);
		data.put("count", colIndex);
		rangeList.add(data);
		map.put("status", true);
		map.put("data", rangeList);
		SpreadClientInvoker.invokeInsertCol(getClientViewProxy(), spreadKey, map);
	}

	/**
	 * Extension field headers get no dimId, which makes buildSingleNewRow write their values
	 * unchanged.
	 */
	private void setExtFieldCellValue(List<Map<String, Object>> cellValues, ExtField extField, Sheet sheet, int colIndex) {
		Cell cell = sheet.getCell(0, colIndex);
		cell.setValue(extField.getName());
		cell.setUserObject("number", extField.getNumber());
		cellValues.add(packedUpdateCellMap(0, colIndex, extField.getName()));
	}

	private void initSpreadStyle() {
		SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), spreadKey);
		SpreadClientInvoker.invokeLockOrHideSpreadMenuItems(getClientViewProxy(), spreadKey);
		SpreadClientInvoker.invokeCloseToolBar(getClientViewProxy(), spreadKey);
	}

	/**
	 * The scenario, year and period fields take the ids of the common members, which getPageDim
	 * later reads for merge checks.
	 */
	private void setPageData(Map<String, Object> customParams) {
		getModel().setValue(model, customParams.get(model));
		getModel().setValue(EXTEND_MODEL, getExtendsModel().getId());
		getModel().setValue(scenario, getCommonDimId(DimTypesEnum.SCENARIO.getNumber()));
		getModel().setValue(year, getCommonDimId(DimTypesEnum.YEAR.getNumber()));
		getModel().setValue(period, getCommonDimId(DimTypesEnum.PERIOD.getNumber()));
	}

	/**
	 * Loads the extension model whose number is SELECT_EXTEND_MODEL within the current model and
	 * stores it in the page cache. If none matches, nothing is stored and the field stays null.
	 */
	private void initProperty(Map<String, Object> customParams) {
		// 初始化拓展模型
		String selectFields = "id,number";
		QFBuilder qfBuilder = new QFBuilder("number", "=", customParams.get("SELECT_EXTEND_MODEL"))
				.add("model.id", "=", getModelId());
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_extendsmodel", selectFields, qfBuilder.toArray());
		if (!query.isEmpty()) {
			extendsModel = new ExtendsModel(query.get(0).getLong("id"));
			getPageCache().put(EXTEND_MODEL, toByteSerialized(extendsModel));
		}
	}

	@Override
	public long getModelId() {
		return LongUtil.toLong(getView().getFormShowParameter().getCustomParams().get("model"));
	}

	@Override
	public String getModelNumber() {
		return MemberReader.findModelNumberById(getModelId());
	}

	/**
	 * The Entity dimension returns COMMON_ENTITY_ID; other dimensions are looked up by the member
	 * number in COMMON_DIM_INFO.
	 */
	private Long getCommonDimId(String dim) {
		Map<String, String> pageMemberMap = (Map<String, String>) getFormCustomParam("COMMON_DIM_INFO");
		if (DimTypesEnum.ENTITY.getNumber().equals(dim)) {
			return (Long) getFormCustomParam("COMMON_ENTITY_ID");
		} else {
			return MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), dim, pageMemberMap.get(dim)).getId();
		}
	}

	/**
	 * 返回单元格展示列是否包含该列
	 *
	 * @param col
	 *     列名
	 * @return 返回过的单元格是否展示过该列
	 */
	private boolean isContainSuchCol(String col) {
		List<Map<String, String>> selectDimCell = (List<Map<String, String>>) getFormCustomParam("SELECT_DIM_CELL");
		return selectDimCell != null && !selectDimCell.isEmpty() && selectDimCell.get(0).containsKey(col);
	}

	private List<String> getSelectExt() {
		return (List<String>) getView().getFormShowParameter().getCustomParams().get("SELECT_EXT_COLS");
	}

	/**
	 * The selected extension columns always come first. When the entity does not fold, all
	 * extension dimensions follow, then any unique-checked or text fields not yet listed.
	 */
	private List<String> getCurSelectExtCols(IDNumberTreeNode entityNode, String processNum, String auditTrailNum, String currencyNum) {
		List<String> selects = new ArrayList<>(10);
		selects.addAll(getSelectExt());
		if (!checkEntityCanFold(entityNode, processNum, auditTrailNum, currencyNum)) {
			List<DimFieldEntry> dimEntry = getExtendsModel().getDimFieldEntry();
			dimEntry.forEach(dim -> {
				selects.add(dim.getDimension().getNumber());
			});
			List<ExtFieldEntry> fieldEntry = getExtendsModel().getExtFieldEntry();
			fieldEntry.forEach(extFieldEntry -> {
				if (!selects.contains(extFieldEntry.getExtField().getNumber())) {
					if (extFieldEntry.getUniqueCheck() || extFieldEntry.getExtField().getMapped().contains("textext")) {
						selects.add(extFieldEntry.getExtField().getNumber());
					}
				}
			});
		}
		return selects;
	}

	/**
	 * Lazily restores the extension model from the page cache, so it is available in later
	 * requests after initProperty stored it.
	 */
	public ExtendsModel getExtendsModel() {
		if (extendsModel == null) {
			extendsModel = (ExtendsModel) deSerializedBytes(getPageCache().get(EXTEND_MODEL));
		}
		return this.extendsModel;
	}

	private DynamicObject getPageDim(String dim) {
		return (DynamicObject) getModel().getValue(dim);
	}

	/**
	 * 按合并数据源收集不参与合并的组织
	 */
	private void filterNoMergeSet(IDNumberTreeNode entity, long scenario,
			long year, long period, Set<Long> notMergeSet, Map<Long, String> mdsSourceMap) {
		Map<String, String> mdNumberSourceMap = new HashMap<>(mdsSourceMap.size());
		for (Map.Entry<Long, String> entry : mdsSourceMap.entrySet()) {
			mdNumberSourceMap.put(MemberReader.findEntityMemberById(Long.valueOf(getModelId()),
					entry.getKey()).getNumber(), entry.getValue());
		}
		getNoMergeOrg(mdNumberSourceMap, notMergeSet, entity);
	}


	/**
	 * Walks down from an entity. A CSTE entity adds all its descendants and stops. Otherwise each
	 * child with CSTE adds its descendants, while other children are searched recursively. For a
	 * tree A to B to C and D with B as CSTE, C and D are excluded and B stays.
	 */
	public void getNoMergeOrg(Map<String, String> mdsSourceMap, Set<Long> notMergeSet, IDNumberTreeNode entity) {
		if (MergeDataSourceEnum.CSTE.getIndex().equals(mdsSourceMap.get(entity.getNumber()))) {
			for (IDNumberTreeNode allChild : entity.getAllChildren()) {
				notMergeSet.add(allChild.getId());
			}
			return;
		}
		for (IDNumberTreeNode child : entity.getChildren()) {
			if (mdsSourceMap.get(child.getNumber()) != null && MergeDataSourceEnum.CSTE.getIndex().equals(mdsSourceMap.get(child.getNumber()))) {
				for (IDNumberTreeNode allChild : child.getAllChildren()) {
					notMergeSet.add(allChild.getId());
				}
			} else {
				getNoMergeOrg(mdsSourceMap, notMergeSet, child);
			}
		}
	}

	/**
	 * Builds the mapping filter for one child of the expanded process or audit trail. It overrides
	 * the entity, process and audit-trail filters of the cached query with the row's values and
	 * the child. For any other dimension it returns an empty map, in which nothing matches. The
	 * cached query object is changed in place, so each call leaves its org and filters set for the
	 * next.
	 */
	private Map<String, Map<String, Set<String>>> getMappingFilter(long orgId, int rowNumber, String dim, String dimMem,
			Map<String, Integer> columnIndexMap) {
		Sheet sheet = getEffectiveSheet();
		Map<String, Map<String, Set<String>>> res = new HashMap<>(16);
		EdQueryComInfo queryComInfo = (EdQueryComInfo) ThreadCache.get(GET_QUERYMAPPING_FILTER);
		queryComInfo.setMainOrgId(orgId);
		Map<String, String[]> initMap = new HashMap<>(queryComInfo.getDimFilter());
		if (DimTypesEnum.PROCESS.getNumber().equals(dim) || DimTypesEnum.AUDITTRIAL.getNumber().equals(dim)) {
			// Adjustment entity rows filter by the parent-son number instead of the plain number.
			String orgNum = sheet.getCell(rowNumber, 0).getUserObject("isadjust") != null
					? MemberReader.findEntityMemberById(Long.valueOf(getModelId()), (Long) sheet.getCell(rowNumber, 0).getUserObject("id")).getParent_SonNumber()
					: (String) sheet.getCell(rowNumber, 0).getUserObject("number");
			initMap.put(DimTypesEnum.ENTITY.getNumber(), new String[] { orgNum });
			if (DimTypesEnum.PROCESS.getNumber().equals(dim)) {
				String auditNum = (String) sheet
						.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.AUDITTRIAL.getNumber())).getUserObject("number");
				initMap.put(DimTypesEnum.PROCESS.getNumber(), new String[] { ExtDataTraceHelper.switchQueryMem(DimTypesEnum.PROCESS.getNumber(), dimMem) });
				initMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[] { auditNum });
			} else {
				String processNum = (String) sheet
						.getCell(rowNumber, columnIndexMap.get(DimTypesEnum.PROCESS.getNumber())).getUserObject("number");
				processNum = ExtDataTraceHelper.switchQueryMem(DimTypesEnum.PROCESS.getNumber(), processNum);
				initMap.put(DimTypesEnum.PROCESS.getNumber(), new String[] { processNum });
				initMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[] { dimMem });
			}
			queryComInfo.setDimFilter(initMap);
			res = ExtDataServiceHelper.getQueryMappingFilter(queryComInfo);
		}
		return res;
	}

	/**
	 * Same lookup with explicit entity, process and audit trail; the process is passed through
	 * switchQueryMem like the other overload.
	 */
	private Map<String, Map<String, Set<String>>> getMappingFilter(long orgId, String process, String audit) {
		EdQueryComInfo queryComInfo = (EdQueryComInfo) ThreadCache.get(GET_QUERYMAPPING_FILTER);
		queryComInfo.setMainOrgId(orgId);
		Map<String, String[]> initMap = new HashMap<>(queryComInfo.getDimFilter());
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberById(Long.valueOf(getModelId()), orgId);
		initMap.put(DimTypesEnum.ENTITY.getNumber(), new String[] { entityNode.getNumber() });
		initMap.put(DimTypesEnum.PROCESS.getNumber(),
				new String[] { ExtDataTraceHelper.switchQueryMem(DimTypesEnum.PROCESS.getNumber(), process) });
		initMap.put(DimTypesEnum.AUDITTRIAL.getNumber(), new String[] { audit });
		queryComInfo.setDimFilter(initMap);
		return ExtDataServiceHelper.getQueryMappingFilter(queryComInfo);
	}

	/**
	 * The "iscontainson" field decides whether members without data are still listed with empty
	 * values.
	 */
	private boolean showNoData() {
		return (boolean) getModel().getValue("iscontainson");
	}

	/**
	 * Relabels every member cell below the header with the chosen show type and keeps a
	 * two-character expand or expanded marker. The combined form here is "name|number". Cells
	 * lacking a name or number user object are left as they are.
	 */
	private void changeDisplay(String type) {
		Sheet sheet = getEffectiveSheet();
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		for (int i = 1; i < sheet.getTable().size(); i++) {
			for (int j = 0; j < sheet.getMaxColumnCount(); j++) {
				Cell cell = sheet.getCell(i, j);
				if (cell.getUserObject("name") != null && cell.getUserObject("number") != null) {
					String dinNumber = (String) cell.getUserObject("number");
					String dinName = (String) cell.getUserObject("name");
					String value = cell.getValue().toString();
					StringBuilder sb = new StringBuilder();
					if (value.startsWith(EXPAND_PLUS) || value.startsWith(EXPAND_SUB)) {
						sb.append(value, 0, 2);
					}
					switch (type) {
					case "btn_number":
						sb.append(dinNumber);
						break;
					case "btn_name":
						sb.append(dinName);
						break;
					case "btn_numname":
						sb.append(dinName);
						sb.append("|");
						sb.append(dinNumber);
						break;
					default:
						break;
					}
					cell.setValue(sb.toString());
					cellValues.add(packedUpdateCellMap(cell.getRow(), cell.getCol(), sb.toString()));
				}
			}
		}
		SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), spreadKey, Lists.newArrayList(cellValues));
		cacheSpreadModel();
	}

	/**
	 * The shown columns are the keys of the first SELECT_DIM_CELL map; the list must not be empty.
	 */
	private List<String> getShowCols() {
		List<Map<String, String>> selectDimCell = (List<Map<String, String>>) getFormCustomParam("SELECT_DIM_CELL");
		Map<String, String> showMap = selectDimCell.get(0);
		return new ArrayList<>(showMap.keySet());
	}

	/**
	 * Maps extension field numbers to their related dimension results. The result is computed once
	 * and then reused from ThreadCache under its key.
	 */
	public Map<String, MultiF7Results> getRelDim() {
		return (Map<String, MultiF7Results>) ThreadCache.get(GET_MULTI_F7_VALUE_BY_EXT_MEMS, () -> {
			List<String> cols = getExtendsModel().getExtFieldEntry().stream().map(extFieldEntry -> extFieldEntry.getExtField().getNumber()).collect(Collectors.toList());
			return ExtDataUtil.getMultiF7ValueByExtMems(
					cols,
					getModelId()
			);
		});
	}

	/**
	 * For each selected column, a value that names an existing member is stored as a member map,
	 * kept if already present. Any other value overwrites the column.
	 */
	public void updateInfoValue(String modelNumber, List<String> selectCols, Map<String, Object> row,
			Map<String, Object> info, Set<String> dims) {
		for (String col : selectCols) {
			Object value = row.get(col);
			if (putDimOrExtDim(modelNumber, dims, col, value, info)) {
				info.put(col, value);
			}
		}
	}

	/**
	 * Returns false when the value is a string naming an existing member of the column's dimension
	 * or related dimension; the member map is then put in info if absent. Returns true otherwise,
	 * and the caller stores the raw value. A number in a dimension column or an unknown member
	 * number returns true.
	 */
	public boolean putDimOrExtDim(String modelNumber, Set<String> dims, String col, Object value, Map<String, Object> info) {
		Map<String, MultiF7Results> relDim = getRelDim();
		if ((dims.contains(col) || relDim.containsKey(col)) && value instanceof String) {
			String dim = col;
			if (relDim.containsKey(col)) {
				dim = relDim.get(col).getDimDy().getString("number");
			}
			IDNumberTreeNode colNode = MemberReader.findMemberByNumber(modelNumber, dim, (String) value);
			if (colNode != IDNumberTreeNode.NotFoundTreeNode) {
				info.putIfAbsent(col, getEntityMap(getModelId(), dim, colNode.getId()));
				return false;
			}
		}
		return true;
	}

	@Override
	public String getSpreadKey() {
		return ExtDataTracePlugin.spreadKey;
	}
}
