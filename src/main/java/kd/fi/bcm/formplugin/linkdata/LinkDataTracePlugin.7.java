package kd.fi.bcm.formplugin.linkdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.linkdatatrace.DataTraceNode;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.formplugin.analytics.MDQADataQueryHelper;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.HeadObject;
import org.apache.commons.lang.StringUtils;

public class LinkDataTracePlugin extends AbstractTemplateBasePlugin implements DynamicPage, TreeNodeClickListener {

	/**
	 * For these dimensions leafness gives no "▶" marker. The entity marker depends on data and
	 * scheme checks instead.
	 */
	private static final Set<String> SPECIAL_DIM = new HashSet<>(Arrays.asList(DimEntityNumEnum.ENTITY.getNumber(),
			DimEntityNumEnum.PROCESS.getNumber(), DimEntityNumEnum.CURRENCY.getNumber()));

	/**
	 * Only the keys are read here, by isUnfold.
	 */
	private static final Map<String, String> TRANSFER_PROCESS_1 = MapInitHelper.ofMap("SADJ", "ADJ", "SCADJ",
			"CADJ", "SCCADJ", "CCADJ", "SEJE", "EJE", "SRPT", "Rpt");


	/**
	 * With the entity dimension present, each data row must hold entity, process and currency at
	 * positions 0, 1 and 2. Members are gathered two scheme levels below each combination.
	 */
	private void getFilterList(List<String> dims, List<List<String>> data, Map<String, Set<String>> listMap) {
		// 包含实体维度时，按实体、流程、币别组合收集要查询的成员
		if (dims.contains(DimEntityNumEnum.ENTITY.getNumber())) {
			for (List<String> list : data) {
				// 实体、流程、币别组合
				String entity = list.get(0);
				String process = list.get(1);
				String currency = list.get(2);
				// 储存要查询的实体、流程和币别成员
				listMap.putIfAbsent(DimEntityNumEnum.ENTITY.getNumber(), new HashSet<>(10));
				listMap.putIfAbsent(DimEntityNumEnum.PROCESS.getNumber(), new HashSet<>(10));
				listMap.putIfAbsent(DimEntityNumEnum.CURRENCY.getNumber(), new HashSet<>(10));
				// 设置实体数据
				Set<String> entitySet = listMap.get(DimEntityNumEnum.ENTITY.getNumber());
				IDNumberTreeNode par = MemberReader.findEntityMemberByNum(getModelNumber(), entity);
				Long orgId = (Long) this.getView().getFormShowParameter().getCustomParam("orgId");
				// When the page was opened with an orgId whose member has this number, that exact
				// member is used, so its parent-son number is the one collected.
				if (orgId != null && entity.equals(MemberReader
						.findEntityMemberById(getModelId(), orgId).getNumber())) {
					par = MemberReader.findEntityMemberById(getModelId(), orgId);
				}
				entitySet.add(par.getNumber());
				// Both numbers are collected because relation processes are keyed by the
				// parent-son number.
				entitySet.add(par.getParent_SonNumber());
				//设置流程数据
				Set<String> processSet = listMap.get(DimEntityNumEnum.PROCESS.getNumber());
				processSet.add(switchProcess(process));
				// 设置币别数据
				Set<String> currencySet = listMap.get(DimEntityNumEnum.CURRENCY.getNumber());
				currencySet.add(currency);
				// 根据方案获取下一层节点(实体，流程，币别)
				List<List<DataTraceNode>> nextLevel = getNextLevelByScheme(getDataTraceNode(par), process, currency);
				// 根据上面树节点接着查找子节点。
				for (List<DataTraceNode> nodes : nextLevel) {
					// Each node list is entity, process and currency, so this call reaches the
					// second level below the combination.
					List<List<DataTraceNode>> tempLevel = getNextLevelByScheme(nodes.get(0), nodes.get(1).getNumber(),
							nodes.get(2).getNumber());
					for (List<DataTraceNode> traceNodes : tempLevel) {
						entitySet.add(traceNodes.get(0).getNumber());
						entitySet.add(traceNodes.get(0).getParentSonNum());
						processSet.add(switchProcess(traceNodes.get(1).getNumber()));
						currencySet.add(traceNodes.get(2).getNumber());
					}
				}
				// 下一层节点也加入要查询的成员中
				for (List<DataTraceNode> treeNodes : nextLevel) {
					DataTraceNode entityNode = treeNodes.get(0);
					DataTraceNode processNode = treeNodes.get(1);
					DataTraceNode currencyNode = treeNodes.get(2);
					entitySet.add(entityNode.getNumber());
					entitySet.add(entityNode.getParentSonNum());
					processSet.add(switchProcess(processNode.getNumber()));
					currencySet.add(currencyNode.getNumber());
					// 查看实体是否是底层
					if (entityNode.isLeaf()) {
						// 当前实体和流程是否可以展开线上下一个流程
						if (canExpandToChildIRpt(processNode)) {
							processSet.add("IRpt");
						}
						if (canExpandToChildRAdj(processNode)) {
							processSet.add("RAdj");
						}
					} else {
						// 当前实体和流程是否可以展开线上下一个流程
						if (canExpandToChildIRpt(processNode)) {
							processSet.add("IRpt");
							// 展开线上的流程后，子实体也要展开
							List<IDNumberTreeNode> childNodeList = getValidChildNodeList(entityNode);
							for (IDNumberTreeNode childNode : childNodeList) {
								entitySet.add(childNode.getNumber());
							}
						}
						// 当前实体和流程是否可以展开线上下一个流程
						if (canExpandToChildRAdj(processNode)) {
							processSet.add("RAdj");
							// 展开线上的流程后，子实体也要展开
							List<IDNumberTreeNode> childNodeList = getValidChildNodeList(entityNode);
							for (IDNumberTreeNode childNode : childNodeList) {
								entitySet.add(childNode.getNumber());
							}
						}
					}
				}
			}
		} else {
			//没有实体维度时，每个维度分别收集成员及其子成员
			for (List<String> da : data) {
				// Each data row holds one member per dimension in dims order. Children with SKIP
				// aggregation are left out.
				for (int i = 0; i < dims.size(); i++) {
					String rowDim = dims.get(i);
					String number = da.get(i);
					listMap.putIfAbsent(rowDim, new HashSet<>(16));
					listMap.get(rowDim).add(number);
					IDNumberTreeNode node = MemberReader.findMemberByNumber(getModelNumber(), rowDim, number);
					if (!node.isLeaf()) {
						node.getChildren().forEach(child -> {
							if (!AggOprtEnum.SKIP.name.equals(child.getAggOprt())) {
								listMap.get(rowDim).add(child.getNumber());
							}
						});
					}
				}
			}
		}
	}

	// 根据方案模型查询流程是否可以展开子节点为IRpt或EIRpt
	private boolean canExpandToChildIRpt(DataTraceNode process) {
		// Cached per thread by process. With no focused tree node nothing can expand.
		return (boolean) ThreadCache.get("canExpandToChildIRpt" + process, () -> {
			String selectedNodeId = getPageCache().get("treeFocusNodeId");
			if (StringUtils.isEmpty(selectedNodeId)) {
				return false;
			}
			Set<String> processes = new HashSet<>(16);
			getAllSchemeProcessList(process.getNumber(), selectedNodeId, processes);
			return processes.contains("IRpt") || processes.contains("EIRpt") || process.getNumber().equals("IRpt")
					|| process.getNumber().equals("EIRpt");
		});
	}


	// 根据方案模型查询流程是否可以展开子节点为RAdj或ERAdj
	private boolean canExpandToChildRAdj(DataTraceNode process) {
		return (boolean) ThreadCache.get("canExpandToChildRAdj", () -> {
			String selectedNodeId = getPageCache().get("treeFocusNodeId");
			Set<String> processes = new HashSet<>(16);
			getAllSchemeProcessList(process.getNumber(), selectedNodeId, processes);
			return processes.contains("RAdj") || processes.contains("ERAdj") || process.getNumber().equals("RAdj")
					|| process.getNumber().equals("ERAdj");
		});
	}

	// 使用DFS遍历处理流程链条上的所有节点
	private void getAllSchemeProcessList(String process, String selectedNodeId, Set<String> processes) {
		// 查询当前流程的子流程节点列表
		List<String> res = getSchemeProcessList(process, selectedNodeId);
		// 将子流程节点列表中的流程添加到结果Set中
		if (!processes.containsAll(res)) {
			// Descends only when some returned process is new, which ends the walk on a repeating
			// chain. With A→B and B→A, starting from A adds B, then A, then stops because {B} is
			// already held.
			for (String re : res) {
				processes.add(re);
				getAllSchemeProcessList(re, selectedNodeId, processes);
			}
		}
	}

	/**
	 * Column headers start right of the row-header columns and row headers start below the
	 * column-header rows. With 2 row dims and 3 column dims, the first data row is 3 and the first
	 * data column is 2.
	 */
	private void buildRowAndColHeader(List<String> rowDims, List<String> colDims,
			List<List<String>> rows, List<List<String>> cols, List<Map<String, Object>> rowColValues) {
		Sheet sheet = getEffectiveSheet();
		String modelNum = MemberReader.findModelNumberById(getModelId());
		int colStartIndex = rowDims.size();
		Header colHeader = sheet.getColHeader();
		colHeader.setDimNums(colDims);
		int rowStartIndex = colDims.size();
		Header rowHeader = sheet.getRowHeader();
		rowHeader.setDimNums(rowDims);
		boolean opposite = isOpposite();
		boolean iscontainson = (Boolean) this.getModel().getValue("iscontainson");
		this.getPageCache().put("iscontainson", String.valueOf(iscontainson));
		Map<String, Object> result = new HashMap<>(16);
		// With sons included the OLAP query is skipped and every combination is treated as having
		// data; otherwise the result decides which entities get a marker.
		if (!iscontainson) {
			// 查询数据用来判断那些节点可以展开
			SelectCommandInfo queryInfo  = getInitSelectCommandInfo(sheet, rowDims, colDims, rows, cols);
			result = OlapServiceHelper.queryData(queryInfo, modelNum);
		}
		List<HeadObject> entityHeadObject = new ArrayList<>(10);
		Long orgId = (Long) this.getView().getFormShowParameter().getCustomParam("orgId");
		for (List<String> row : rows) {
			HeadObject headObject = rowHeader.get(rowStartIndex, true);
			for (int i = 0; i < row.size(); i++) {
				Cell cell = sheet.getCell(rowStartIndex, i);
				String dim = rowDims.get(i);
				IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, row.get(i));
				String value = node.getNumber() + "|" + node.getName();
				// Non-leaf members of ordinary dimensions get "▶ ". Process and currency get a
				// leading space instead. The entity marker is set later per combination in the
				// final loop.
				if (SPECIAL_DIM.contains(dim) || node.isLeaf()) {
					if (dim.equals(DimEntityNumEnum.PROCESS.getNumber()) || dim.equals(DimEntityNumEnum.CURRENCY.getNumber())) {
						value = " " + value;
					}
				} else {
					value = "▶ " + value;
				}
				if (dim.equals(SysDimensionEnum.Entity.getNumber()) && orgId != null) {
					IDNumberTreeNode treeNode = MemberReader
							.findEntityMemberById(getModelId(), orgId);
					if (treeNode.getNumber().equals(node.getNumber())) {
						node = treeNode;
					}
				}
				Map<String, Object> userObjects = MDQADataQueryHelper.getHeadMap(node, Collections.emptyMap());
				userObjects.forEach(cell::setUserObject);
				userObjects.put("msv", value);
				headObject.addMember(node.getDimNumber(), userObjects);
				cell.setValue(value);
				rowColValues.add(packedUpdateCellMap(rowStartIndex, i, value));
				// Only the first member of each entity-side header is kept, so entityHeadObject
				// index i matches combination i in the final loop.
				if (i == 0 && opposite) {
					entityHeadObject.add(headObject);
				}
			}
			rowStartIndex++;
		}
		for (List<String> col : cols) {
			HeadObject headObject = colHeader.get(colStartIndex, true);
			for (int i = 0; i < col.size(); i++) {
				Cell cell = sheet.getCell(i, colStartIndex);
				String dim = colDims.get(i);
				IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNum, dim, col.get(i));
				String value = node.getNumber() + "|" + node.getName();
				if (SPECIAL_DIM.contains(dim) || node.isLeaf()) {
					if (dim.equals(DimEntityNumEnum.PROCESS.getNumber()) || dim.equals(DimEntityNumEnum.CURRENCY.getNumber())) {
						value = " " + value;
					}
				} else {
					value = "▶ " + value;
				}
				if (dim.equals(SysDimensionEnum.Entity.getNumber()) && orgId != null) {
					IDNumberTreeNode treeNode = MemberReader
							.findEntityMemberById(getModelId(), orgId);
					if (treeNode.getNumber().equals(node.getNumber())) {
						node = treeNode;
					}
				}
				Map<String, Object> userObjects = MDQADataQueryHelper.getHeadMap(node, Collections.emptyMap());
				userObjects.forEach(cell::setUserObject);
				userObjects.put("msv", value);
				headObject.addMember(node.getDimNumber(), userObjects);
				cell.setValue(value);
				rowColValues.add(packedUpdateCellMap(i, colStartIndex, value));
				if (i == 0 && !opposite) {
					entityHeadObject.add(headObject);
				}
			}
			colStartIndex++;
		}
		List<List<String>> list = opposite ? rows : cols;
		List<String> dims = opposite ? rowDims : colDims;
		for (int i = 0; i < list.size(); i++) {
			List<String> dim = list.get(i);
			String entity = dim.get(0);
			String process = dim.get(1);
			String currency = dim.get(2);
			boolean canUnfold = isUnfold(entity, process, currency);
			// Position of the entity cell for combination i. Not opposite with 2 row dims and i =
			// 1 gives cell (0, 3).
			int row = opposite ? colDims.size() : 0;
			int col = opposite ? 0 : rowDims.size();
			if (opposite) {
				row += i;
			} else {
				col += i;
			}
			Cell cell = sheet.getCell(row, col);
			String newValue = cell.getValue() == null ? "" : cell.getValue().toString();
			IDNumberTreeNode par = MemberReader.findEntityMemberByNum(getModelNumber(), entity);
			if (orgId != null && entity.equals(MemberReader
					.findEntityMemberById(getModelId(), orgId).getNumber())) {
				par = MemberReader.findEntityMemberById(getModelId(), orgId);
			}
			// "▶ " needs both data below the combination and isUnfold; every other case gets a
			// plain leading space.
			if (iscontainson || checkExistEntityData(result, par, process, currency, opposite)) {
				if (canUnfold) {
					newValue = "▶ " + cell.getValue();
				} else {
					newValue = " " + newValue;
				}
			} else {
				newValue = " " + newValue;
			}
			HeadObject tempHeader = entityHeadObject.get(i);
			((Map) tempHeader.getAllMemberMap().get(SysDimensionEnum.Entity.getNumber())).put("msv", newValue);
			cell.setValue(newValue);
			rowColValues.add(packedUpdateCellMap(row, col, newValue));
		}
	}

	/**
	 * Candidates are the direct next level, IRpt and RAdj on a leaf entity itself or on each valid
	 * child of a parent, plus the scheme's next level of each direct node. The answer is true as
	 * soon as one candidate key is in the query result.
	 */
	private boolean checkExistEntityData(Map<String, Object> result, IDNumberTreeNode entity, String process,
			String currency, boolean isRow) {
		List<List<DataTraceNode>> nextLevel = getNextLevelByScheme(getDataTraceNode(entity), process, currency);
		List<List<DataTraceNode>> tempLevel = new ArrayList<>(nextLevel);
		for (List<DataTraceNode> dataTraceNodes : nextLevel) {
			DataTraceNode entityNode = dataTraceNodes.get(0);
			DataTraceNode processNode = dataTraceNodes.get(1);
			// 查看实体是否是底层
			if (entityNode.isLeaf()) {
				// 当前实体和流程是否可以展开线上下一个流程
				if (canExpandToChildIRpt(processNode)) {
					tempLevel.add(Lists.newArrayList(entityNode, getDataTraceNode(MemberReader
							.findProcessMemberByNum(getModelNumber(), "IRpt")), dataTraceNodes.get(2)));
				}
				if (canExpandToChildRAdj(processNode)) {
					tempLevel.add(Lists.newArrayList(entityNode, getDataTraceNode(MemberReader
							.findProcessMemberByNum(getModelNumber(), "RAdj")), dataTraceNodes.get(2)));
				}
			} else {
				List<IDNumberTreeNode> childNodeList = getValidChildNodeList(entityNode);
				for (IDNumberTreeNode childNode : childNodeList) {
					if (canExpandToChildIRpt(processNode)) {
						tempLevel.add(Lists.newArrayList(getDataTraceNode(childNode), getDataTraceNode(MemberReader
								.findProcessMemberByNum(getModelNumber(), "IRpt")), dataTraceNodes.get(2)));
					}
					if (canExpandToChildRAdj(processNode)) {
						tempLevel.add(Lists.newArrayList(getDataTraceNode(childNode), getDataTraceNode(MemberReader
								.findProcessMemberByNum(getModelNumber(), "RAdj")), dataTraceNodes.get(2)));
					}
				}
			}
			tempLevel.addAll(getNextLevelByScheme(entityNode, processNode.getNumber(), dataTraceNodes.get(2).getNumber()));
		}
		// No candidates means nothing to unfold, and the query result is not read.
		if (tempLevel.isEmpty()) {
			return false;
		}
		boolean exist = false;
		Set<String> rowKeys = getAllRowKey(result, isRow);
		for (List<DataTraceNode> idNumberTreeNodes : tempLevel) {
			DataTraceNode entityNode = idNumberTreeNodes.get(0);
			DataTraceNode processNode = idNumberTreeNodes.get(1);
			DataTraceNode currencyNode = idNumberTreeNodes.get(2);
			StringJoiner joiner = new StringJoiner("|");
			// Relation processes are stored against the parent-son entity number, so the key must
			// use it to match the OLAP result.
			if (OrgRelaProcessMembPool.isRelaProcess(processNode.getNumber())) {
				joiner.add(entityNode.getParentSonNum());
			} else {
				joiner.add(entityNode.getNumber());
			}
			joiner.add(switchProcess(processNode.getNumber()));
			joiner.add(currencyNode.getNumber());
			if (rowKeys.contains(joiner.toString())) {
				exist = true;
				break;
			}
		}
		return exist;
	}

	/**
	 * Keys are split on "|" and reduced to the first three parts for rows or the last three for
	 * columns. For example, "E1|IRpt|CNY|A1" gives "E1|IRpt|CNY" for rows and "IRpt|CNY|A1" for
	 * columns. Keys with three or fewer parts are skipped, and the result is kept in the thread
	 * cache under a single key.
	 */
	private Set<String> getAllRowKey(Map<String, Object> result, boolean isRow) {
		return (Set<String>) ThreadCache.get("getAllRowKey", () -> {
			Set<String> set = new HashSet<>(16);
			for (String key : result.keySet()) {
				String[] splits = key.split("\\|");
				int[] indexArr = isRow ? new int[]{0, 1, 2} : new int[]{splits.length - 3, splits.length - 2,
						splits.length - 1};
				if (splits.length > 3) {
					StringJoiner joiner = new StringJoiner("|");
					for (int index : indexArr) {
						joiner.add(splits[index]);
					}
					set.add(joiner.toString());
				}
			}
			return set;
		});
	}

	private Map<String, Set<String>> getExistDataMap(List<String> rowDims, List<String> colDims,
			Map<String, Object> result, boolean isRow, boolean isEntity) {
		// Key parts line up with rowDims followed by colDims.
		return (Map<String, Set<String>>) ThreadCache.get("getExistDataMap", () -> {
			Map<String, Set<String>> existDataMap = new HashMap<>(16);
			List<String> rowColDimNumberList = new ArrayList<>(rowDims);
			rowColDimNumberList.addAll(colDims);
			Set<String> specialExistData = new HashSet<>(16);
			result.forEach((k, v) -> {
				String[] splits = k.split("\\|");
				for (int i = 0; i < rowColDimNumberList.size(); i++) {
					String dimNum = rowColDimNumberList.get(i);
					Set<String> members = existDataMap.computeIfAbsent(dimNum, e -> new HashSet<>(10));
					members.add(splits[i]);
					// For an entity part containing "_", the part after the first underscore is
					// also recorded.
					if (SysDimensionEnum.Entity.getNumber().equals(dimNum) && splits[i].contains("_")) {
						members.add(splits[i].split("_")[1]);
					} else if (SysDimensionEnum.Process.getNumber().equals(dimNum)) {
						// IRpt、RAdj 同时记为 EIRpt、ERAdj
						if ("IRpt".equals(splits[i])) {
							members.add("EIRpt");
						} else if ("RAdj".equals(splits[i])) {
							members.add("ERAdj");
						}
					}
				}
				if (isEntity) {
					if (isRow) {
						specialExistData.add(splits[0] + "|" + splits[1] + "|" + splits[2]);
					} else {
						// Column-side entity combinations start right after the row dimensions in
						// each key.
						int ind = rowDims.size();
						specialExistData.add(splits[ind] + "|" + splits[ind + 1] + "|" + splits[ind + 2]);
					}
				}
			});
			// Every dimension maps to a set even when the query returned nothing.
			if (existDataMap.isEmpty()) {
				for (String dim : rowColDimNumberList) {
					existDataMap.put(dim, new HashSet<>(2));
				}
			}
			if (!specialExistData.isEmpty()){
				ThreadCache.put("specialExistDataKey", specialExistData);
			}
			return existDataMap;
		});
	}

	private boolean isUnfold(String entity, String process, String currency) {
		String modelNum = MemberReader.findModelNumberById(getModelId());
		IDNumberTreeNode entityNode = MemberReader.findEntityMemberByNum(modelNum, entity);
		IDNumberTreeNode processNode = MemberReader.findProcessMemberByNum(modelNum, process);
		// 底层实体上的末端流程不能展开
		if (entityNode.isLeaf() && (boolean) ThreadCache.get("isFinal" +
				process, () -> {
			String selectedNodeId = getPageCache().get("treeFocusNodeId");
			if(StringUtils.isEmpty(selectedNodeId)) {
				return false;
			}
			return getSchemeProcessIsFinal(process, selectedNodeId);
		})) {
			return false;
		}
		// 非末级流程、非底层实体上的IRpt或转换流程、币别与实体本位币不同的IRpt可以展开
		if (!processNode.isLeaf() || ((processNode.getNumber().equals("IRpt")
				|| TRANSFER_PROCESS_1.containsKey(processNode.getNumber())) && !entityNode.isLeaf())
				|| (processNode.getNumber().equals("IRpt") && !currency.equals(entityNode.getCurrency()))) {
			return true;
		}
		// EIRpt 仅在合并数据来源不是CSTE时可展开
		if (processNode.getNumber().equals("EIRpt") && !entityNode.isLeaf()
				&& currency.equals(entityNode.getCurrency())) {
			return MergeDataSourceEnum.CSTE != MergeControlHelper.getMergeSource(this.getModelId(),
					this.getPageDimId(SysDimensionEnum.Scenario.getNumber()),
					this.getPageDimId(SysDimensionEnum.Year.getNumber()),
					this.getPageDimId(SysDimensionEnum.Period.getNumber()), entityNode.getId());
		}
		return false;
	}

	private List<String> getRowAdnColDims(boolean isRow) {
		List<String> dims = new ArrayList<>(10);
		// The entity combination sits on columns unless the sheet is opposite, so the other side
		// takes every model dimension except entity, process, currency and the page or hidden
		// ones.
		if ((isRow && !isOpposite()) || (!isRow && isOpposite())) {
			String modelNum = MemberReader.findModelNumberById(getModelId());
			Collection<String> allDims = MemberReader.getDimensionShortNumber2NumberMap(modelNum).values();
			Map<String, JSONObject> pageAndHideDimMap = this.getPageAndHideDimMap();
			for (String dim : allDims) {
				if (!dim.equals(DimEntityNumEnum.PROCESS.getNumber())
						&& !dim.equals(DimEntityNumEnum.CURRENCY.getNumber())
						&& !dim.equals(DimEntityNumEnum.ENTITY.getNumber())
						&& !pageAndHideDimMap.containsKey(dim)) {
					dims.add(dim);
				}
			}
		} else {
			// This side always holds exactly entity, process and currency in that order, which the
			// reads of positions 0, 1 and 2 in getFilterList, buildRowAndColHeader and
			// getExistDataMap rely on.
			dims.addAll(Arrays.asList(DimEntityNumEnum.ENTITY.getNumber(), DimEntityNumEnum.PROCESS.getNumber(),
					DimEntityNumEnum.CURRENCY.getNumber()));
		}
		return dims;
	}
}
