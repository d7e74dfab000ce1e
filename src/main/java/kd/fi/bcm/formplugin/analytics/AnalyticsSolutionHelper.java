/*
 * Turns a spreadsheet cell selection into an analytics solution record of entity
 * bcm_analyticssoluentry. collectCellDimMember first sorts the selected cells' members into two
 * maps: selectDimMemberInfoMap holds dimensions with several candidate members, and
 * commonMemberMap holds dimensions fixed to one member by the page or viewpoint. The build methods
 * then turn these maps into row, column and page dimension entries on the solution. Each builder
 * adds the dimension numbers it places to the shared rowColDimNumberList. buildPageDimForSolution
 * must run last, because it only sends the dimensions not yet placed to the page panel. Row and
 * column member lists are stored as comma-separated "id;10" strings, while Entity is stored as
 * passed in.
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.analytics.service.AnalyticsDimMemService;
import kd.fi.bcm.formplugin.analytics.service.IQuickAnalyticsService;
import kd.fi.bcm.formplugin.analytics.service.QuickAnalysticFactory;
import kd.fi.bcm.formplugin.analytics.vo.SolutionRowColOrder;
import kd.fi.bcm.formplugin.util.CodeRuleUtil;
import kd.fi.bcm.formplugin.util.TemplateUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.ColumnDimDomain;
import kd.fi.bcm.spread.domain.PageDimDomain;
import kd.fi.bcm.spread.domain.RowDimDomain;
import kd.fi.bcm.spread.domain.ViewPointDimDomain;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.Tuple;
import kd.fi.bcm.spread.util.SpreadMemberUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static methods and constants, so it keeps no state between calls; all state moves
 * through the maps and lists the caller passes in.
 */
public class AnalyticsSolutionHelper {

	/**
	 * Upper limit on the product of column member counts; when adding Year or Period would push
	 * the product past this limit, that dimension gets only one member.
	 */
	private static final int initMaxColumnCount = 150;

	/**
	 * Panel keys used both as collection names on the solution and as keys of the three field-name
	 * maps below.
	 */
	public static final String ROW_DIM = "rowdim";
	public static final String COL_DIM = "coldim";

	/**
	 * Maps each exclusion code to the dimension numbers it covers, for example ORG_YEAR gives Year
	 * and Entity; the values have the same shape as the excludeDims list of
	 * buildRolColForSolution.
	 */
	public static final Map<String, List<String>> EXCLUDETYPE_DIM = Collections.unmodifiableMap(new HashMap<String, List<String>>() {
		{
			put("ORG", Collections.singletonList("Entity"));
			put("Period", Collections.singletonList("Period"));
			put("Year", Collections.singletonList("Year"));
			put("ORG_PERIOD", Arrays.asList("Entity", "Period"));
			put("ORG_YEAR", Arrays.asList("Year", "Entity"));
			put("YEAR_PERIOD", Arrays.asList("Year", "Period"));
			put("ORG_YEAR_PERIOD", Arrays.asList("Year", "Period", "Entity"));
		}
	});

	/**
	 * Field that holds the dimension reference on a row-panel or column-panel entry.
	 */
	private final static Map<String, String> DIMID_NAME = Collections.unmodifiableMap(new HashMap<String, String>() {
		{
			put(ROW_DIM, "rowdimid");
			put(COL_DIM, "columndimid");
		}
	});

	/**
	 * Field that holds the order index on a row-panel or column-panel entry.
	 */
	private final static Map<String, String> ORDERINDEX_NAME = Collections.unmodifiableMap(new HashMap<String, String>() {
		{
			put(ROW_DIM, "roworderindex");
			put(COL_DIM, "colorderindex");
		}
	});

	/**
	 * Field that holds the member id string on each panel entry, spelled "menber" as in the
	 * entity.
	 */
	private final static Map<String, String> MEMBERID_NAME = Collections.unmodifiableMap(new HashMap<String, String>() {
		{
			put(ROW_DIM, "rowmenberid");
			put(COL_DIM, "columnmenberid");
		}
	});

	/**
	 * Hands the work to the service that QuickAnalysticFactory returns for type; userId is not
	 * passed on to it.
	 */
	public static DynamicObject buildSolution(long modelId, long userId, Map<String, List<String>> selectDimMemberInfoMap, Map<String, String> commonMemberMap,
			Collection<String> rowDims, String type) {
		IQuickAnalyticsService instance = QuickAnalysticFactory.newInstance(type);
		return instance.buildSolution(modelId, selectDimMemberInfoMap, commonMemberMap, rowDims);
	}

	/**
	 * Prefers the fixed member from commonMemberMap and otherwise falls back to the first selected
	 * member, so dim must have an entry in one of the two maps.
	 */
	private static String getDimMemNumber(Map<String, List<String>> selectDimMemberInfoMap, Map<String, String> commonMemberMap, String dim) {
		String sceneNumber = commonMemberMap.get(dim);
		if (StringUtil.isEmptyString(sceneNumber)) {
			sceneNumber = selectDimMemberInfoMap.get(dim).get(0);
		}
		return sceneNumber;
	}

	/**
	 * Places each selected dimension in either the row panel or the column panel and returns the
	 * column member product together with the next row and column order indexes. Example:
	 * rows={Account}, selections Account(4), Currency(2), Product(3) → after sorting, Currency
	 * gets col order 0, Product col 1, Account row 0; total=2*3=6, result (6,1,2).
	 */
	public static SolutionRowColOrder buildRolColForSolution(long modelId, Map<String, List<String>> selectDimMemberInfoMap, DynamicObject solutionDy,
			Map<String, DynamicObject> allDimMap, List<String> rowColDimNumberList, Collection<String> rowDims, List<String> excludeDims) {
		int total = 1;
		int orderRow = 0;
		int orderCol = 0;
		List<Map.Entry<String, List<String>>> list = new ArrayList<>(selectDimMemberInfoMap.entrySet());
		// Sorts ascending by member count, so dimensions with fewer members get the lower order
		// indexes. List.sort is stable, so ties keep the iteration order of the map.
		list.sort(Comparator.comparingInt(o -> o.getValue().size()));
		boolean hasExcludDims = CollectionUtils.isNotEmpty(excludeDims);
		for (Map.Entry<String, List<String>> entry : list) {
			String dimNumber = entry.getKey();
			List<String> memberNums = entry.getValue();
			// Skips dimensions already placed by an earlier builder, and any dimension in
			// excludeDims.
			if (rowColDimNumberList.contains(dimNumber) || (hasExcludDims && excludeDims.contains(dimNumber))) {
				continue;
			}
			// The dimension is recorded before it is built so that the later page pass skips it.
			rowColDimNumberList.add(dimNumber);
			if (rowDims.contains(dimNumber)) {
				buildRowDim(modelId, solutionDy, allDimMap, dimNumber, memberNums, orderRow);
				orderRow++;
			} else {
				buildColDim(modelId, solutionDy, allDimMap, dimNumber, memberNums, orderCol);
				orderCol++;
				// Only column dimensions count toward total; the caller compares this product
				// against the column limit.
				total *= memberNums.size();
			}
		}
		return new SolutionRowColOrder(total, orderRow, orderCol);
	}

	/**
	 * Sends every model dimension not yet in rows or columns to the page panel, using its member
	 * from commonMemberMap. The page order counts only page entries and follows the "number desc"
	 * order of getAllDimdyByModelid.
	 */
	public static void buildPageDimForSolution(long modelId, Map<String, String> commonMemberMap, DynamicObject solutionDy, DynamicObjectCollection allDimList,
			Map<String, DynamicObject> allDimMap, List<String> rowColDimNumberList) {
		int order = 0;
		for (DynamicObject dim : allDimList) {
			String dimNum = dim.getString("number");
			if (rowColDimNumberList.contains(dimNum)) {
				continue;
			}
			String memberNumber = commonMemberMap.get(dimNum);
			buildPageDim(modelId, solutionDy, allDimMap, dimNum, memberNumber, order);
			order++;
		}
	}

	/**
	 * Creates a new, unsaved solution with creator and updater set to userId, the same timestamp
	 * for both, and a number drawn from the code rule keyed on createtime. Saving it is left to
	 * the caller.
	 */
	public static DynamicObject genNewSolutin(long modelId, long userId) {
		Date now = TimeServiceHelper.now();
		DynamicObject solutionDy = BusinessDataServiceHelper.newDynamicObject("bcm_analyticssoluentry");
		solutionDy.set("createuserid", userId);
		solutionDy.set("createtime", now);
		solutionDy.set("updateuserid", userId);
		solutionDy.set("updatetime", now);
		solutionDy.set("solutionnumber", CodeRuleUtil.getCodeRuleNumber("bcm_analyticssoluentry", "createtime"));
		solutionDy.set("model", modelId);
		solutionDy.set("turnstatus", 0);
		solutionDy.set("scope", '1');
		return solutionDy;
	}

	/**
	 * The descending number order here sets the order in which buildPageDimForSolution numbers the
	 * page dimensions.
	 */
	public static DynamicObjectCollection getAllDimdyByModelid(Long modelId) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		DynamicObjectCollection allDimList = QueryServiceHelper.query("bcm_dimension", "id,number,name,shortnumber,issysdimension", new QFilter[] { qFilter },
				"number desc");
		return allDimList;
	}

	/**
	 * Indexes the rows by dimension number; if two rows share a number, the later one replaces the
	 * earlier one.
	 */
	public static Map<String, DynamicObject> getDimNum2Dimdy(DynamicObjectCollection allDimList) {
		Map<String, DynamicObject> allDimMap = new HashMap<>();
		for (DynamicObject dim : allDimList) {
			allDimMap.put(dim.getString("number"), dim);
		}
		return allDimMap;
	}

	/**
	 * Decides whether a dimension needs extra handling, and may move it between the maps. If dim
	 * is selected, the result is true, and a single selected member that is a leaf is moved into
	 * commonMemberMap. Example: Process=[X] with X a leaf → Process removed from the selection,
	 * common Process=X, returns true. If dim is not selected, the result is whether its common
	 * member is a leaf.
	 */
	public static boolean chekcNeedDealMem(Map<String, String> commonMemberMap, Map<String, List<String>> selectDimMemberInfoMap, String dim, String dimType, String cube) {
		boolean needDeal = false;
		if (selectDimMemberInfoMap.containsKey(dim)) {
			needDeal = true;
			List<String> dimMems = selectDimMemberInfoMap.get(dim);
			if (dimMems != null && dimMems.size() == 1) {
				String mem = dimMems.get(0);
				IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(cube, dimType, mem);
				boolean leaf = memberByNumber.isLeaf();
				if (leaf) {
					selectDimMemberInfoMap.remove(dim);
					commonMemberMap.put(dim, mem);
				}
			}
		} else {
			IDNumberTreeNode memberByNumber = MemberReader.findMemberByNumber(cube, dimType, commonMemberMap.get(dim));
			boolean leaf = memberByNumber.isLeaf();
			needDeal = leaf;
		}
		return needDeal;
	}

	/**
	 * Does nothing if Year is already placed. Otherwise it multiplies total by the number of leaf
	 * years. Example: total 20 with 10 years gives 200 > 150, so only yearNum is used; total 10
	 * gives 100, so every year is used. The multiplied total stays local and is not returned.
	 */
	public static void buildYearDim(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap, List<String> rowColDimNumberList, int orderCol, int total,
			String rowcol, String yearNum) {
		if (!rowColDimNumberList.contains("Year")) {
			List<String> years = new ArrayList<String>(16);
			DynamicObjectCollection allYear = AnalyticsSolutionHelper.getAllYear(modelId);
			total = total * allYear.size();
			if (total > initMaxColumnCount) {
				years.add(yearNum);
			} else {
				for (DynamicObject year : allYear) {
					String temp = year.getString("number");
					// Skips year numbers already added, in case the query returns the same number
					// twice.
					if (!years.contains(temp)) {
						years.add(temp);
					}
				}
			}
			// Any rowcol value other than "coldim" puts the dimension in rows, and orderCol then
			// serves as the row order index.
			if ("coldim".equals(rowcol)) {
				buildColDim(modelId, solutionDy, allDimMap, "Year", years, orderCol);
			} else {
				buildRowDim(modelId, solutionDy, allDimMap, "Year", years, orderCol);
			}
			rowColDimNumberList.add("Year");
		}
	}

	/**
	 * Works like buildYearDim, but counts the periods of scene sceneNum. If the scene has no
	 * periods, a Period entry with no member ids is still added and Period is still recorded as
	 * placed.
	 */
	public static void buildPeriodDim(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap, List<String> rowColDimNumberList, int orderCol, int total,
			String rowcol, String sceneNum, String periodNum) {
		if (!rowColDimNumberList.contains("Period")) {
			DynamicObjectCollection periodCollection = getAllPeriod(modelId, sceneNum);
			List<String> periods = new ArrayList<String>(16);
			if (periodCollection != null && !periodCollection.isEmpty()) {
				total = total * periodCollection.size();
				if (total > initMaxColumnCount) {
					periods.add(periodNum);
				} else {
					for (DynamicObject period : periodCollection) {
						String temp = period.getString("number");
						if (!periods.contains(temp)) {
							periods.add(temp);
						}
					}
				}
			}
			if ("coldim".equals(rowcol)) {
				buildColDim(modelId, solutionDy, allDimMap, "Period", periods, orderCol);
			} else {
				buildRowDim(modelId, solutionDy, allDimMap, "Period", periods, orderCol);
			}
			rowColDimNumberList.add("Period");
		}
	}

	/**
	 * Adds a Period entry at order 0 in the panel named by rowcol, which must be ROW_DIM or
	 * COL_DIM for the field-name lookups to find a name. Ids of the scene's sorted periods are
	 * joined as "id;10" items. Example: ids 5 and 6 give "5;10,6;10" once the trailing comma is
	 * cut.
	 */
	public static void buildDimByPeriod(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String sceneNumber, String rowcol) {
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, rowcol, "Period", DIMID_NAME.get(rowcol), ORDERINDEX_NAME.get(rowcol), 0);
		DynamicObjectCollection periodCollection = AnalyticsSolutionHelper.getAllPeriod(modelId, sceneNumber);
		if (periodCollection != null && !periodCollection.isEmpty()) {
			StringBuilder stringBuilder = new StringBuilder();
			for (DynamicObject member : periodCollection) {
				stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');
			}
			dimMember.set(MEMBERID_NAME.get(rowcol), stringBuilder.substring(0, stringBuilder.length() - 1));
		}
	}

	/**
	 * Uses the periods the caller passes in instead of querying the scene. Unlike buildPeriodDim,
	 * it records Period in rowColList only when the collection is non-empty, although the entry
	 * itself is always added.
	 */
	public static void buildPeriodInCol(DynamicObject solution, Map<String, DynamicObject> allDimMap, List<String> rowColList, DynamicObjectCollection periodCollection) {
		DynamicObject dimMember = buildSaveDimOfDimInfo(solution, allDimMap, COL_DIM, "Period", DIMID_NAME.get(COL_DIM), ORDERINDEX_NAME.get(COL_DIM), 0);
		if (periodCollection != null && !periodCollection.isEmpty()) {
			StringBuilder stringBuilder = new StringBuilder();
			for (DynamicObject member : periodCollection) {
				stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');
			}
			dimMember.set(MEMBERID_NAME.get(COL_DIM), stringBuilder.substring(0, stringBuilder.length() - 1));
			rowColList.add("Period");
		}
	}

	/**
	 * Places Entity at order 0 in the given panel. Process follows at order 1 unless
	 * needDealProcess is set and only when parameter CM074 is on. AuditTrail follows at order 2
	 * under the same rule, and only if the model has that dimension. Each dimension takes its
	 * single common member if there is one, otherwise its selected list.
	 */
	public static void buildDimByOrg(long modelId, DynamicObject solutionDy, Map<String, DynamicObject> allDimMap, Map<String, String> commonMemberMap, Map<String, List<String>> selectDimMemberInfoMap,
			List<String> rowColDimNumberList, boolean needDealAt, boolean needDealProcess, String rowcol) {
		List<String> entitys = getValueSetByDimNumber("Entity", commonMemberMap, selectDimMemberInfoMap);
		boolean isCol = "coldim".equals(rowcol);
		if (isCol)
			buildColDim(modelId, solutionDy, allDimMap, "Entity", entitys, 0);
		else
			buildRowDim(modelId, solutionDy, allDimMap, "Entity", entitys, 0);
		rowColDimNumberList.add("Entity");

		if (!needDealProcess && ConfigServiceHelper.getBoolParam(modelId, "CM074")) {
			List<String> processSet = getValueSetByDimNumber("Process", commonMemberMap, selectDimMemberInfoMap);
			if (isCol)
				buildColDim(modelId, solutionDy, allDimMap, "Process", processSet, 1);
			else
				buildRowDim(modelId, solutionDy, allDimMap, "Process", processSet, 1);
			rowColDimNumberList.add("Process");
		}
		if (!needDealAt && MemberReader.isExistAuditTrailDimension(modelId) && ConfigServiceHelper.getBoolParam(modelId, "CM074")) {
			List<String> auditSet = getValueSetByDimNumber("AuditTrail", commonMemberMap, selectDimMemberInfoMap);
			if (isCol)
				buildColDim(modelId, solutionDy, allDimMap, "AuditTrail", auditSet, 2);
			else
				buildRowDim(modelId, solutionDy, allDimMap, "AuditTrail", auditSet, 2);
			rowColDimNumberList.add("AuditTrail");
		}
	}

	/**
	 * The fixed common member wins over the selection; the result is null when the key is in
	 * neither map.
	 */
	private static List<String> getValueSetByDimNumber(String key, Map<String, String> commonMemberMap, Map<String, List<String>> selectDimMemberInfoMap) {
		String value = commonMemberMap.get(key);
		if (value != null) {
			return Collections.singletonList(value);
		}
		return selectDimMemberInfoMap.get(key);
	}

	/**
	 * Loads the scene by number, collects the period ids from its sceneperiod multi-value field,
	 * and queries those periods in dseq order. It then re-sorts them with sortPeriodNums and wraps
	 * the result in a new collection.
	 */
	private static DynamicObjectCollection getAllPeriod(Long modelId, String sceneNumber) {
		QFilter qFilter = new QFilter("model", "=", modelId);
		qFilter.and("number", "=", sceneNumber);
		DynamicObject sceneDy = BusinessDataServiceHelper.loadSingle("bcm_scenemembertree", "id,number,sceneperiod", new QFilter[] { qFilter });
		DynamicObjectCollection periodCollection = sceneDy.getDynamicObjectCollection("sceneperiod");
		Set<Long> periodIdSet = new HashSet<>();
		if (periodCollection != null && !periodCollection.isEmpty()) {
			for (DynamicObject member : periodCollection) {
				periodIdSet.add(member.getLong("fbasedataid_id"));
			}
		}
		QFilter filter1 = new QFilter("model", "=", modelId).and("id", "in", periodIdSet);
		DynamicObjectCollection periodArray = QueryServiceHelper.query("bcm_periodmembertree", "id,number", new QFilter[] { filter1 }, "dseq");
		List<DynamicObject> periods = sortPeriodNums(modelId, DimTypesEnum.PERIOD.getNumber(), periodArray);
		DynamicObjectCollection collection = new DynamicObjectCollection();
		collection.addAll(periods);
		return collection;
	}

	/**
	 * Orders the members by the sort index from AnalyticsDimMemService. Numbers without an index
	 * go last. Stream sorting is stable, so members with equal keys keep the incoming dseq order.
	 */
	public static List<DynamicObject> sortPeriodNums(long modelId, String dimnum, DynamicObjectCollection periodArray) {
		Map<String, Integer> periodSort = AnalyticsDimMemService.getMemberSort(modelId, dimnum, null);
		List<DynamicObject> periods = periodArray.stream()
				.sorted(Comparator.comparing(e -> periodSort.get(e.getString("number")), Comparator.nullsLast(Integer::compareTo)))
				.collect(Collectors.toList());
		return periods;
	}

	/**
	 * Adds a Year entry at order 0 listing every year from getAllYear as "id;10" items. If no
	 * years exist, the member field is left unset.
	 */
	public static void buildDimByYear(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String rowcol) {
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, rowcol, "Year", DIMID_NAME.get(rowcol), ORDERINDEX_NAME.get(rowcol), 0);
		DynamicObjectCollection members = getAllYear(modelId);
		if (CollectionUtils.isNotEmpty(members)) {
			StringBuilder stringBuilder = new StringBuilder();
			for (DynamicObject member : members) {
				stringBuilder.append(member.getLong("id")).append(';').append(10).append(',');
			}
			dimMember.set(MEMBERID_NAME.get(rowcol), stringBuilder.substring(0, stringBuilder.length() - 1));
		}
	}

	/**
	 * Returns only leaf years, without the LastYear and CurrentYear members, ordered by number.
	 */
	private static DynamicObjectCollection getAllYear(Long modelId) {
		QFilter qFilter = new QFilter("model", "=", modelId).and("isleaf", "=", '1').and("number", "!=", "LastYear")
				.and("number", "!=", "CurrentYear");
		return QueryServiceHelper.query("bcm_fymembertree", "id,number", new QFilter[] { qFilter }, "number");
	}

	/**
	 * Adds a row entry. For Entity, only the first value is kept, as "value;10", so the list needs
	 * at least one item. For other dimensions, each number is resolved to an id through the thread
	 * member cache for the model. Numbers that are not found are dropped, and if none resolve the
	 * member field is left unset.
	 */
	private static void buildRowDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimNumber, List<String> memberNumberSet, int order) {
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "rowdim", dimNumber, "rowdimid", "roworderindex", order);
		if ("Entity".equalsIgnoreCase(dimNumber)) {
			StringBuilder stringBuilder = new StringBuilder();
			// The value is stored as it arrives; in the collectCellDimMember flow, Entity values
			// are already id strings.
			stringBuilder.append(memberNumberSet.get(0)).append(';').append(10);
			dimMember.set("rowmenberid", stringBuilder);
		} else {
			String modelNum = MemberReader.findModelNumberById(modelId);
			StringBuilder stringBuilder = new StringBuilder();
			for (String memNum : memberNumberSet) {
				IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNum, dimNumber, memNum);
				if (node != IDNumberTreeNode.NotFoundTreeNode) {
					stringBuilder.append(node.getId()).append(';').append(10).append(',');
				}
			}
			if (stringBuilder.length() != 0) {
				dimMember.set("rowmenberid", stringBuilder.substring(0, stringBuilder.length() - 1));
			}
		}
	}

	/**
	 * Column-panel counterpart of buildRowDim, with the same Entity rule and the same handling of
	 * numbers that are not found.
	 */
	private static void buildColDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimNumber, List<String> memberNumberSet, int order) {
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "coldim", dimNumber, "columndimid", "colorderindex", order);
		if ("Entity".equalsIgnoreCase(dimNumber)) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(memberNumberSet.get(0)).append(';').append(10);
			dimMember.set("columnmenberid", stringBuilder);
		} else {
			String modelNum = MemberReader.findModelNumberById(modelId);
			StringBuilder stringBuilder = new StringBuilder();
			for (String memNum : memberNumberSet) {
				IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNum, dimNumber, memNum);
				if (node != IDNumberTreeNode.NotFoundTreeNode) {
					stringBuilder.append(node.getId()).append(';').append(10).append(',');
				}
			}
			if (stringBuilder.length() != 0) {
				dimMember.set("columnmenberid", stringBuilder.substring(0, stringBuilder.length() - 1));
			}
		}

	}

	/**
	 * Adds a page entry with a single member. Entity, matched without regard to case, stores
	 * memNumber as given; other dimensions store the resolved id, or nothing if the number is not
	 * found.
	 */
	private static void buildPageDim(long modelId, DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimNumber, String memNumber, int order) {
		DynamicObject dimMember = buildSaveDimOfDimInfo(obj, allDimMap, "pagedim", dimNumber, "dimid", "orderindex", order);

		if ("entity".equalsIgnoreCase(dimNumber)) {
			dimMember.set("menberid", memNumber);
		} else {
			String modelNum = MemberReader.findModelNumberById(modelId);
			IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dimNumber, memNumber);
			if (node != IDNumberTreeNode.NotFoundTreeNode) {
				dimMember.set("menberid", node.getId());
			}
		}
	}

	/**
	 * Appends a new row to the panel collection and sets its dimension reference and order index.
	 * The reference is null if dimNumber is not in allDimMap. The row is returned so the caller
	 * can fill in its members.
	 */
	private static DynamicObject buildSaveDimOfDimInfo(DynamicObject obj, Map<String, DynamicObject> allDimMap, String dimPanel, String dimNumber, String dimIdName,
			String orderIndexName, int order) {
		DynamicObjectCollection dimCol = obj.getDynamicObjectCollection(dimPanel);
		DynamicObject dimMember = dimCol.addNew();
		DynamicObject dim = allDimMap.get(dimNumber);
		dimMember.set(dimIdName, dim);
		dimMember.set(orderIndexName, order);
		return dimMember;
	}

	/**
	 * Estimates the size of the expanded sheet: the product of the member counts, times the row
	 * count when isH is set, otherwise times the column count. Each step is capped at
	 * Integer.MAX_VALUE so that the final cast to int cannot wrap. Example: 100 and 50 members
	 * with 300 rows gives 1,500,000, so the check returns true.
	 */
	public static boolean checkSheetSize(List<IDNumberTreeNode>[] dimAndMember, Sheet sheet, boolean isH) {
		int othersize = isH ? sheet.getMaxRowCount() : sheet.getMaxColumnCount();
		long focussize = 1;
		for (List<IDNumberTreeNode> mems : dimAndMember) {
			focussize = Math.min(focussize * mems.size(), Integer.MAX_VALUE);
		}
		return checkSize((int) Math.min(othersize * focussize, Integer.MAX_VALUE));
	}

	/**
	 * True when num exceeds one million, unless an isDoubleClick marker is in the thread cache,
	 * which skips the limit.
	 */
	public static boolean checkSize(int num) {
		return num > 1000000 && !ThreadCache.exists("isDoubleClick");
	}

	/**
	 * Collects members from the selected cells, or from the whole selected range if no single
	 * cells are picked. It then checks that the selected entities are usable, copies in the page
	 * and viewpoint members, and leaves in selectDimMemberInfoMap only the dimensions that still
	 * vary. rowDims is filled from the first qualifying cell when the caller passes it empty.
	 */
	public static void collectCellDimMember(long modelId, Map<DimTypesEnum, Object> params, Map<DimTypesEnum, Object> paramIds, SpreadManager sm, SpreadSelector selector,
			Map<String, List<String>> selectDimMemberInfoMap, Map<String, String> commonMemberMap, Set<String> rowDims) {
		Sheet sheet = sm.getBook().getSheet(0);
		List<Map<String, Integer>> selectorSelections = selector.getSelections();
		List<Long> orgList = new ArrayList<Long>(16);
		// Header mode means the sheet has both row and column headers; cell members then come from
		// the data area range instead of each cell's own domain.
		boolean isHeaderMode = sheet.getMaxRowHeaderSize() > 0 && sheet.getMaxColHeaderSize() > 0;
		RangeModel rangeModel = isHeaderMode ? getDataRangeModel(sm) : null;
		boolean inPageView = entityInPageView(sm);
		if (CollectionUtils.isNotEmpty(selectorSelections)) {
			for (Map<String, Integer> selection : selectorSelections) {
				Integer row = selection.get("row");
				Integer col = selection.get("col");
				collectSingleCellDimMems(sheet.getCell(row, col), modelId, params, sm, selectDimMemberInfoMap, rowDims, orgList, isHeaderMode, rangeModel, inPageView, paramIds);
			}
		} else {
			// 无单独选中的单元格时，遍历整个选区
			sheet.iteratorRangeCells(new RangeModel(selector.getRangePosition()), false,
					cell -> collectSingleCellDimMems(cell, modelId, params, sm, selectDimMemberInfoMap, rowDims, orgList, isHeaderMode, rangeModel, inPageView, paramIds));
		}
		// Reached when no selected cell is a data cell or has resolvable members.
		if (selectDimMemberInfoMap.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("所选单元格无有效维度组合。", "AbstractMultiReportPlugin_189", "fi-bcm-formplugin", new Object[] {}));
		}
		String modelNum = MemberReader.findModelNumberById(modelId);
		List<Long> orgList_copy = new ArrayList<Long>(16);
		// 公司
		if (!orgList.isEmpty()) {
			long scenarioId = getMemberId(modelNum, PresetConstant.SCENE_DIM, (String) params.get(DimTypesEnum.SCENARIO));
			long periodId = getMemberId(modelNum, PresetConstant.PERIOD_DIM, (String) params.get(DimTypesEnum.PERIOD));
			String yearNum = (String) params.get(DimTypesEnum.YEAR);
			// When any org was collected, paramIds must hold the current Entity id as a Long.
			String originNumber = MemberReader.findEntityMemberById(modelNum, (Long) paramIds.get(DimTypesEnum.ENTITY)).getNumber();
			for (Long orgId : orgList) {
				String number = MemberReader.findEntityMemberById(modelNum, orgId).getNumber();
				// A cell entity that has the same number as the current entity is replaced by the
				// current entity's id, so both refer to the same id.
				if (number.equals(originNumber)) {
					orgList_copy.add((Long) paramIds.get(DimTypesEnum.ENTITY));
				} else {
					orgList_copy.add(orgId);
				}
			}
			orgList.clear();
			orgList.addAll(orgList_copy);
			// Any collected org returned by the versioning check stops the action, and the message
			// shows the node name, or the raw id if the node is not found.
			List<Long> disableOrg = EntityVersioningUtil.getOrgsByVersion(modelId, scenarioId, yearNum, periodId, orgList);
			if (CollectionUtils.isNotEmpty(disableOrg)) {
				for (Long id : disableOrg) {
					if (orgList.contains(id)) {
						IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNum, PresetConstant.ENTITY_DIM, id);
						throw new KDBizException(String.format(
								ResManager.loadKDString("选中的单元格组织“%s”不可用。", "AbstractMultiReportPlugin_236", "fi-bcm-formplugin", new Object[] {}),
								treeNode != null ? treeNode.getName() : id));
					}
				}
			}
			// From here on, the selected Entity values are id strings rather than numbers.
			selectDimMemberInfoMap.put(PresetConstant.ENTITY_DIM, orgList.stream().map(c -> Long.toString(c)).collect(Collectors.toList()));
		}
		if (MapUtils.isNotEmpty(selectDimMemberInfoMap)) {
			fillDimMemToMap(sm.getFilter().getPageDomain().getAllMembers(), commonMemberMap);
			fillDimMemToMap(sm.getFilter().getViewPointDomain().getAllMembers(), commonMemberMap);
			// Year and Period stay variable only when the cells disagree with the page. Example:
			// page Period=P3 with cells P1 and P2 → the common Period is removed, so Period
			// remains a selected dimension. Cells only P3 → the common Period is kept and removed
			// from the selection below. If the other of the two is already a row dimension, the
			// freed one joins the rows as well.
			selectDimMemberInfoMap.forEach((k, v) -> {
				if (PresetConstant.FY_DIM.equals(k) || PresetConstant.PERIOD_DIM.equals(k)) {
					String pageParam = commonMemberMap.get(k);
					if (CollectionUtils.isNotEmpty(v) && StringUtils.isNotEmpty(pageParam) && (!v.contains(pageParam) || v.size() > 1)) {
						commonMemberMap.remove(k);
						if (PresetConstant.PERIOD_DIM.equals(k) && rowDims.contains(PresetConstant.FY_DIM)) {
							rowDims.add(PresetConstant.PERIOD_DIM);
						}
						if (PresetConstant.FY_DIM.equals(k) && rowDims.contains(PresetConstant.PERIOD_DIM)) {
							rowDims.add(PresetConstant.FY_DIM);
						}
					}
				}
			});
			// Any dimension fixed on the page or viewpoint is dropped from the selection, so the
			// fixed member wins over the cell values.
			commonMemberMap.forEach((k, v) -> {
				List<String> list = selectDimMemberInfoMap.remove(k);
			});
			// The common Entity is turned into an id: the current page entity id when Entity is
			// shown in the page or viewpoint, otherwise a lookup of the number, which gives 0 if
			// the number is not found.
			String orgNum = commonMemberMap.get(PresetConstant.ENTITY_DIM);
			if (StringUtils.isNotEmpty(orgNum)) {
				if (inPageView && paramIds != null && paramIds.get(DimTypesEnum.ENTITY) != null) {
					commonMemberMap.put(PresetConstant.ENTITY_DIM, paramIds.get(DimTypesEnum.ENTITY).toString());
				} else {
					commonMemberMap.put(PresetConstant.ENTITY_DIM, Long.toString(getMemberId(modelNum, PresetConstant.ENTITY_DIM, orgNum)));
				}
			}
		}
	}

	/**
	 * True if Entity is one of the page or viewpoint dimensions; false when the manager or its
	 * filter is null.
	 */
	private static boolean entityInPageView(SpreadManager sm) {
		if (sm != null && sm.getFilter() != null) {
			PageDimDomain pageDomain = sm.getFilter().getPageDomain();
			if (pageDomain != null) {
				for (IDimension dimension : pageDomain.getDimensions()) {
					if ("Entity".equals(dimension.getNumber())) {
						return true;
					}
				}
			}
			ViewPointDimDomain viewPointDomain = sm.getFilter().getViewPointDomain();
			if (viewPointDomain != null) {
				for (IDimension dimension : viewPointDomain.getDimensions()) {
					if ("Entity".equals(dimension.getNumber())) {
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Later calls replace earlier keys, so calling it for the page domain and then the viewpoint
	 * domain lets viewpoint members win. For Entity, the parent-child number is used when it is
	 * present.
	 */
	private static void fillDimMemToMap(List<IDimMember> dimMembers, Map<String, String> commonMemberMap) {
		dimMembers.forEach(d -> {
			String dimNum = d.getDimension().getNumber();
			if (PresetConstant.ENTITY_DIM.equals(dimNum)) {
				commonMemberMap.put(dimNum, StringUtils.isNotEmpty(d.getPar_SonNum()) ? d.getPar_SonNum() : d.getNumber());
			} else {
				commonMemberMap.put(dimNum, d.getNumber());
			}
		});
	}

	/**
	 * Returns 0 when the member is not found; callers treat 0 as "no id".
	 */
	private static long getMemberId(String modelNum, String dimNum, String memNum) {
		IDNumberTreeNode node = BcmThreadCache.findMemberByNum(modelNum, dimNum, memNum);
		long id = 0l;
		if (node != IDNumberTreeNode.NotFoundTreeNode) {
			id = node.getId();
		}
		return id;
	}

	/**
	 * Adds one cell's dimension members to the selection map, skipping the cell unless it is a
	 * data-domain cell or the sheet is in header mode. Each member is added once per dimension, in
	 * order of first appearance. The Entity id, however, is added to orgList for every cell, so
	 * orgList can hold duplicates.
	 */
	private static void collectSingleCellDimMems(Cell cell, long modelId, Map<DimTypesEnum, Object> params, SpreadManager sm, Map<String, List<String>> selectDimMemberInfoMap,
			Set<String> rowDims, List<Long> orgList, boolean isHeaderMode, RangeModel rangeModel, boolean usePageEntity, Map<DimTypesEnum, Object> paramIds) {
		if (cell.isMdDataDomain() || isHeaderMode) {
			// The model number is cached per thread under a key that includes modelId, so repeated
			// cells do not look it up again.
			String modelNum = (String) ThreadCache.get(String.join("_", "collectSingleCellDimMems", modelId + ""), () -> MemberReader.findModelNumberById(modelId));
			// rowDims is filled only while it is empty, so the first qualifying cell decides the
			// row dimensions.
			if (CollectionUtils.isEmpty(rowDims)) {
				if (isHeaderMode) {
					rowDims.addAll(sm.getBook().getSheet(0).getRowHeader().getDimNums());
				} else {
					fillRowDims(cell.getRow(), cell.getCol(), sm, rowDims);
				}
			}
			Map<String, String> cellDimMemberMap = new HashMap<String, String>(16);
			if (isHeaderMode) {
				Map<String, String> pageMemberMap = new HashMap<String, String>(16);
				fillDimMemToMap(sm.getFilter().getPageDomain().getAllMembers(), pageMemberMap);
				fillDimMemToMap(sm.getFilter().getViewPointDomain().getAllMembers(), pageMemberMap);
				// In header mode, the page and viewpoint members are passed along so getCellInfo
				// can complete the cell's coordinates; if it returns an empty map, the cell adds
				// nothing.
				Map<String, Object> cellInfo = MDQADataQueryHelper.getCellInfo(modelId, sm.getBook().getSheet(0), cell.getRow(), cell.getCol(), pageMemberMap, rangeModel);
				if (MapUtils.isNotEmpty(cellInfo)) {
					cellDimMemberMap = (LinkedHashMap<String, String>) cellInfo.get("dimNumber2MembNumber");
				}
			} else {
				cellDimMemberMap = SpreadMemberUtil.getCellDimMemberMap(sm, params, cell, modelId, true);
			}

			cellDimMemberMap.forEach((k, v) -> {
				List<String> mems = selectDimMemberInfoMap.computeIfAbsent(k, c -> new ArrayList<String>(16));
				if (!mems.contains(v)) {
					mems.add(v);
				}
				// 提取组织
				if (PresetConstant.ENTITY_DIM.equals(k)) {
					long memberId = 0;
					// With usePageEntity, the current page entity id takes precedence over looking
					// up the cell's entity number.
					if (usePageEntity && paramIds != null && paramIds.get(DimTypesEnum.ENTITY) != null) {
						memberId = LongUtil.toLong(paramIds.get(DimTypesEnum.ENTITY));
					}
					if (memberId == 0) {
						memberId = getMemberId(modelNum, k, v);
					}
					if (memberId != 0) {
						orgList.add(memberId);
					}
				}
			});
		}
	}

	/**
	 * Runs only when the page or viewpoint fixes Period but not Year; otherwise it returns null.
	 * It collects the periods of the selected cells. With exactly one distinct period, it returns
	 * null if that period matches the page period, or else that period's number. With zero or
	 * several periods, it returns an empty string.
	 */
	public static String getPeriodNums(long modelId, Map<DimTypesEnum, Object> params, SpreadManager sm, SpreadSelector selector) {
		Sheet sheet = sm.getBook().getSheet(0);
		List<Map<String, Integer>> selectorSelections = selector.getSelections();
		Map<String, String> commonMemberMap = new HashMap<String, String>(16);
		fillDimMemToMap(sm.getFilter().getPageDomain().getAllMembers(), commonMemberMap);
		fillDimMemToMap(sm.getFilter().getViewPointDomain().getAllMembers(), commonMemberMap);
		if (commonMemberMap.containsKey(PresetConstant.PERIOD_DIM) && !commonMemberMap.containsKey(PresetConstant.FY_DIM)) {
			String curPeriodNum = commonMemberMap.get(PresetConstant.PERIOD_DIM);
			List<Long> orgList = new ArrayList<Long>(16);
			Set<String> rowDims = new HashSet<String>(16);
			Map<String, List<String>> selectDimMemberInfoMap = new HashMap<String, List<String>>(16);
			boolean isHeaderMode = sheet.getMaxRowHeaderSize() > 0 && sheet.getMaxColHeaderSize() > 0;
			RangeModel rangeModel = isHeaderMode ? getDataRangeModel(sm) : null;
			if (CollectionUtils.isNotEmpty(selectorSelections)) {
				for (Map<String, Integer> selection : selectorSelections) {
					Integer row = selection.get("row");
					Integer col = selection.get("col");
					// Passes false and null so the page entity is not used in place of each cell's
					// own entity.
					collectSingleCellDimMems(sheet.getCell(row, col), modelId, params, sm, selectDimMemberInfoMap, rowDims, orgList, isHeaderMode, rangeModel, false, null);
				}
			} else {
				// 无单独选中的单元格时，遍历整个选区
				sheet.iteratorRangeCells(new RangeModel(selector.getRangePosition()), false,
						cell -> collectSingleCellDimMems(cell, modelId, params, sm, selectDimMemberInfoMap, rowDims, orgList, isHeaderMode, rangeModel, false, null));
			}
			List<String> periods = selectDimMemberInfoMap.get(PresetConstant.PERIOD_DIM);
			if (CollectionUtils.isNotEmpty(periods) && periods.size() == 1) {
				return periods.contains(curPeriodNum) ? null : periods.get(0);
			}
			return "";
		}
		return null;
	}

	/**
	 * Covers the span of all template areas, or "A1" when no area gives both corners.
	 */
	public static RangeModel getDataRangeModel(SpreadManager sm) {
		RangeModel rangeModel = new RangeModel("A1");
		Pair<Point, Point> pair = getAreaRange(sm);
		if (pair != null && pair.p1 != null && pair.p2 != null) {
			rangeModel = new RangeModel(pair.p1 + ":" + pair.p2);
		}
		return rangeModel;
	}

	/**
	 * Merges the "start:end" ranges of all areas, keeping the start with the smallest row and the
	 * end with the largest row. Only rows are compared, so each column comes from whichever point
	 * won on its row. Example: areas A3:D10 and B2:C20 give B2:C20. Both corners are then clamped
	 * to the sheet.
	 */
	private static Pair<Point, Point> getAreaRange(SpreadManager spreadManager) {
		Point startPoint = null;
		Point endPoint = null;
		for (PositionInfo ps : spreadManager.getAreaManager().getPostionInfoSet()) {
			String areaRange = ps.getAreaRange();
			String[] split = areaRange.split(":");
			Point currentStartPoint = ExcelUtils.pos2Point(split[0]);
			Point currentEndPoint = ExcelUtils.pos2Point(split[1]);
			if (startPoint == null || endPoint == null) {
				startPoint = currentStartPoint;
				endPoint = currentEndPoint;
			} else {
				if (startPoint.y > currentStartPoint.y) {
					startPoint = currentStartPoint;
				}
				if (endPoint.y < currentEndPoint.y) {
					endPoint = currentEndPoint;
				}
			}
		}
		if (startPoint != null && endPoint != null) {
			Sheet sheet = spreadManager.getBook().getSheet(0);
			startPoint = correnctAreaRange(sheet, startPoint);
			endPoint = correnctAreaRange(sheet, endPoint);
		}
		return Pair.onePair(startPoint, endPoint);
	}

	/**
	 * Clamps a zero-based point to the last row and column of the sheet. Example: a 100-row sheet
	 * turns row 150 into row 99. A new point is built only when clamping happens; otherwise the
	 * same object is returned.
	 */
	private static Point correnctAreaRange(Sheet sheet, Point point) {
		if (point != null) {
			int row = point.y;
			int col = point.x;
			int maxRowCount = sheet.getMaxRowCount();
			int maxColumnCount = sheet.getMaxColumnCount();
			boolean isNeedCo = false;
			if (row > (maxRowCount - 1)) {
				row = maxRowCount - 1;
				isNeedCo = true;
			}
			if (col > (maxColumnCount - 1)) {
				col = maxColumnCount - 1;
				isNeedCo = true;
			}
			if (isNeedCo) {
				return ExcelUtils.pos2Point(ExcelUtils.xy2Pos(col, row));
			}
		}
		return point;
	}

	/**
	 * Takes the row dimensions of the template area that overlaps the cell (r,c); nothing is added
	 * if no area overlaps it or it has no row domain.
	 */
	private static void fillRowDims(int r, int c, SpreadManager sm, Set<String> rowDims) {
		PositionInfo position = TemplateUtil.getOverlapPosition(r, c, sm);
		if (position != null) {
			Tuple<RowDimDomain, ColumnDimDomain> rcDomainByPosition = sm.getAreaManager().getRowAndColDomainByPosition(position);
			if (rcDomainByPosition != null && rcDomainByPosition.k != null) {
				rcDomainByPosition.k.getDimensions().forEach(d -> rowDims.add(d.getNumber()));
			}
		}
	}
}
