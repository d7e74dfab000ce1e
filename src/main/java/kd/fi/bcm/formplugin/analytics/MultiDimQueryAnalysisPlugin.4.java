package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.analytics.service.MultiDimQAStyleService;
import kd.fi.bcm.formplugin.pageinteraction.DynamicPage;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.spread.domain.view.Header;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.model.HeadObject;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;

public class MultiDimQueryAnalysisPlugin extends AbstractTemplateBasePlugin implements DynamicPage, MainPage {

	/**
	 * Reads the Year and Period members on the same row or column as the internal-company cell and
	 * returns the ICs that are invalid for that year and period. Returns an empty set when
	 * "filteric" is not set, and also when anything throws, after logging it.
	 */
	private Set<Long> getInvalidIC4AllInRowCol(int r, int c, Sheet sheet, long memberId, long modelId,String order) {
		try {
			// The order holds the serialized dimension numbers of the header in which
			// InternalCompany, Year and Period sit together.
			List<String> dimNums = (List)ObjectSerialUtil.deSerializedBytes(order);
			int icIndex = dimNums.indexOf("InternalCompany");
			int yearIndex = dimNums.indexOf("Year");
			int periodIndex =dimNums.indexOf("Period");
			String rowColFlag = this.getPageCache().get("filteric");
			if (org.apache.commons.lang3.StringUtils.isEmpty(rowColFlag)) {
				return new HashSet<>();
			}
			Tuple<HeadObject, String, Boolean> yearTuple;
			Tuple<HeadObject, String, Boolean> periodTuple;
			if ("row".equals(rowColFlag)) {// row
				// Year and Period are found by their offset from InternalCompany in the dimension
				// order. For example, c=5, icIndex=2 and periodIndex=4 give periodC=7.
				int periodC = c - icIndex + periodIndex;
				int yearC = c - icIndex + yearIndex;
				yearTuple = MDQADataQueryHelper.getHeadObjectTuple(r, yearC, sheet);
				periodTuple = MDQADataQueryHelper.getHeadObjectTuple(r, periodC, sheet);
			} else {
				int periodR = r - icIndex + periodIndex;
				int yearR = r - icIndex + yearIndex;
				yearTuple = MDQADataQueryHelper.getHeadObjectTuple(yearR, c, sheet);
				periodTuple = MDQADataQueryHelper.getHeadObjectTuple(periodR, c, sheet);
			}
			// When a member map has no "id", the value is 0.
			long yearId  = MDQADataQueryHelper.getValue(yearTuple.p1.getSingleDimMember(yearTuple.p2), "id", 0L);
			long periodId  = MDQADataQueryHelper.getValue(periodTuple.p1.getSingleDimMember(periodTuple.p2), "id", 0L);
			VersionParam versionParam = new VersionParam(modelId, 0L, yearId, periodId);
			MembRangeItem item = new MembRangeItem(DimEntityNumEnum.INTERCOMPANY.getEntityNum(), memberId, null, RangeEnum.VALUE_30, false, modelId);
			Set<Long> invalidIC = item.getInvalidIC(versionParam);
			return invalidIC;
		} catch (Exception e) {
			log.error(e);
			return new HashSet<>();
		}
	}
	
	/**
	 * Same as the method above, but for when either Year or Period is a page dimension. The page
	 * one comes from the cached "periodOrYear" map, and the other one is read from the row or
	 * column.
	 */
	private Set<Long> getInvalidIC4periodOrYearInPage(int r, int c, Sheet sheet, long memberId, long modelId) {
		Set<Long> result = new HashSet<>(16);
		try {
			Object periodOrYearInPage = SearchHelper.getObjectCache(getView(),"periodOrYear");
			String rowColFlag = this.getPageCache().get("filtericWithPageDim");
			String order = this.getPageCache().get("dinNumOrder");
			if (org.apache.commons.lang3.StringUtils.isEmpty(rowColFlag)||!(periodOrYearInPage instanceof Map) || org.apache.commons.lang3.StringUtils.isEmpty(order)) {
				return result;
			}
			if (periodOrYearInPage instanceof Map) {
				List<String> dimNums = (List)ObjectSerialUtil.deSerializedBytes(order);
				int icIndex = dimNums.indexOf("InternalCompany");
				Map<String,Long> dimNums2MemId = (Map)periodOrYearInPage;
				boolean yearInPage = dimNums2MemId.containsKey("Year");
				// If Year is on the page, Period must be read from the header, and the other way
				// round.
				String dimNumInRowCol  = yearInPage?"Period":"Year";
				int periodOryearIndex = dimNums.indexOf(dimNumInRowCol);
				Tuple<HeadObject, String, Boolean> periodOrYearTuple;
				if ("row".equals(rowColFlag)) {// row
					int periodOrYearC = c - icIndex + periodOryearIndex;
					periodOrYearTuple = MDQADataQueryHelper.getHeadObjectTuple(r , periodOrYearC, sheet);
				} else {
					int periodOrYearR = r - icIndex + periodOryearIndex;
					periodOrYearTuple = MDQADataQueryHelper.getHeadObjectTuple(periodOrYearR, c, sheet);
				}
				long periodOrYearId  = MDQADataQueryHelper.getValue(periodOrYearTuple.p1.getSingleDimMember(periodOrYearTuple.p2), "id", 0L);
				VersionParam versionParam = yearInPage?new VersionParam(modelId, 0L, dimNums2MemId.get("Year"), periodOrYearId):
					new VersionParam(modelId, 0L, periodOrYearId, dimNums2MemId.get("Period"));			
				MembRangeItem item = new MembRangeItem(DimEntityNumEnum.INTERCOMPANY.getEntityNum(), memberId, null, RangeEnum.VALUE_30, false, modelId);
				Set<Long> invalidIC = item.getInvalidIC(versionParam);
				if (CollectionUtils.isNotEmpty(invalidIC)) {
					result.addAll(invalidIC);
				}
			}
			return result;
		} catch (Exception e) {
			log.error(e);
			return result;
		}
	}
	
	/**
	 * Returns one list per header dimension. The clicked dimension's slot holds its child nodes,
	 * and each other slot holds that line's single member. Returns null when there is no tuple, no
	 * head object or no children. A member that is not found leaves its slot null.
	 */
	public List<IDNumberTreeNode>[] getRowColIDNumberTreeNodes(Sheet sheet, int r, int c) {
		Tuple<HeadObject, String, Boolean> tuple = MDQADataQueryHelper.getHeadObjectTuple(r, c, sheet);
		if (tuple == null)
			return null;
		HeadObject headObject = tuple.p1;
		List<IDNumberTreeNode>[] result = null;
		if (headObject != null) {
			boolean isRow = tuple.p3;
			Header header = isRow ? sheet.getRowHeader() : sheet.getColHeader();
			List<String> dimNums = header.getDimNums();
			Map<String, Object> memberMap = headObject.getSingleDimMember(tuple.p2);
			List<IDNumberTreeNode> idNumberTreeNodes = getShowChilds(r, c, memberMap, isRow, tuple.p2, sheet);
			boolean isleaf = idNumberTreeNodes.size() > 1;
			if (!idNumberTreeNodes.isEmpty()) {
				result = new List[dimNums.size()];
				int index = isRow ? c : r;
				for (int i = 0; i < result.length; i++) {
					if (i == index) {
						result[i] = idNumberTreeNodes;
					} else {
						String dimNum = dimNums.get(i);
						// With "openFirstOrg" set, Process is fixed to "Rpt" only when there is at
						// most one child node.
						if (getFormCustomParam("openFirstOrg") != null && PresetConstant.PROCESS_DIM.equalsIgnoreCase(dimNum)
								&& !isleaf) {
							IDNumberTreeNode node = MemberReader.findProcessMemberByNum(this.getModelNumber(), "Rpt");
							if (node != null) {
								result[i] = Collections.singletonList(node);
							}
						} else if (getFormCustomParam("openFirstOrg") != null
								&& PresetConstant.AUDITTRIAL_DIM.equalsIgnoreCase(dimNum)) {
							IDNumberTreeNode node = MemberReader.findMemberByNumber(this.getModelNumber(),
									DimTypesEnum.AUDITTRIAL.getNumber(), "ATTotal");
							if (node != null) {
								result[i] = Collections.singletonList(node);
							}
						} else {
							Map<String, Object> otherDimMap = headObject.getSingleDimMember(dimNum);
							IDNumberTreeNode node = MemberReader.findMemberById(this.getModelId(),
									DimEntityNumEnum.getEntieyNumByNumber(dimNum),
									MDQADataQueryHelper.getValue(otherDimMap, "id", 0L));
							if (node != null) {
								result[i] = Collections.singletonList(node);
							}
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Pages the children so that new lines times the other axis's header size stay near 1,000,000
	 * cells. The other axis's header size must be nonzero, or the division throws.
	 */
	private List<IDNumberTreeNode> filterThresholdChilds(int r, int c, Map<String, Object> memberMap, boolean isShowRow, List<IDNumberTreeNode> childs) {
		Sheet sheet = getEffectiveSheet();
		int exitRowOrColSize = isShowRow ? sheet.getMaxColHeaderSize() : sheet.getMaxRowHeaderSize();
		// "solution_currentcell" holds the 1-based position of the next child to show, and 0 means
		// the first page. For example, with 12000 children and size 5000, the calls take 0..4999
		// and store 5001, then take 5000..9999 and store 10001, then take 10000..11999 and remove
		// the key.
		int row = MDQADataQueryHelper.getValue(memberMap, "solution_currentcell", 0);
		int size = (int) Math.floor(1000000 / exitRowOrColSize);
		if (size == 0)
			size = 1;
		boolean isFirst = row == 0;
		int count = row;
		List<IDNumberTreeNode> nodeList = new ArrayList<>(16);
		int start = row;
		if (row != 0) {
			start = row - 1;
		}
		// Strictly greater: when exactly one page is left, it is the last page and the marker is
		// removed.
		if (childs.size() > start + size) {
			for (int i = start; i < start + size; i++) {
				nodeList.add(childs.get(i));
			}
			childs = nodeList;
			count = isFirst ? childs.size() + 1 : count + childs.size();
			memberMap.put("solution_currentcell", count);
		} else {
			memberMap.remove("solution_currentcell");
			count = childs.size();
			if (!isFirst) {
				for (int i = start; i < count; i++) {
					nodeList.add(childs.get(i));
				}
				childs = nodeList;		}
		}
		// The first page sets openCount on the clicked member. Later pages add to the openCount of
		// the header entry whose cellFlag equals this cell's openParent.
		if (isFirst) {
			memberMap.put("openCount", count);

		} else {
			fillMoreCellOpenCount(sheet, MDQADataQueryHelper.getValue(memberMap, "openParent", ""), isShowRow, r, c, childs.size());
		}
		return childs;
	}

	/**
	 * Only the first matching header before the given index is updated. Its index is stored in
	 * ThreadCache for the later read in expandRowOrColDimMems.
	 */
	private void fillMoreCellOpenCount(Sheet sheet, String openParent, boolean isRow, int r, int c,int count) {
		Header header = sheet.getHeader(isRow);
		String dimNum = header.getDimNums().get(isRow ? c : r);
		int end = isRow ? r : c;
		for (int i = 0; i < end; i++) {
			HeadObject headObject = header.get(i, false);
			if (headObject != null) {
				Map<String, Object> sMap = headObject.getSingleDimMember(dimNum);
				if (MDQADataQueryHelper.getValue(sMap, "cellFlag", "").equals(openParent)) {
					sMap.put("openCount", count+MDQADataQueryHelper.getValue(sMap, "openCount", 0));
					ThreadCache.put("trueparentshowmoreindex", i);
					return;
				}
			}
		}
	}

	/**
	 * Expands a member down to level x. x of -9999 expands every collapsed descendant.
	 */
	public void expandRowOrColDimMemsToXLevel(Sheet sheet,Map<String, Object> map, int r, int c,boolean isRow,int x) {
		int curLevel =   MDQADataQueryHelper.getValue(map, "level", 0);
		int insertCount = expandRowOrColDimMems(sheet, r, c, false, true, x, map, isRow);
		// The children just inserted are already at level x, so no nested pass is needed.
		if (curLevel == x - 1) {
			return;
		}
		int insertCountSum = insertCount;
		Header header = sheet.getHeader(isRow);
		List<String> dimNums = header.getDimNums();
		if (insertCount > 0) {
			int start = (isRow ? r : c) + 1;
			int end = isRow ? r + insertCount : c + insertCount;
			String dimNum = dimNums.get(isRow ? c : r);
			// end grows with each nested insert, so lines added inside this loop are scanned too.
			for (int i = start; i < end + 1; i++) {
				HeadObject headObject = header.get(i, false);
				if (headObject != null) {
					Map<String, Object> sMap = headObject.getSingleDimMember(dimNum);
					String value = MDQADataQueryHelper.getValue(sMap, "msv", "");
					// Strips leading full-width and ASCII spaces so that the "+  " collapsed
					// marker can be seen.
					value = value.replaceAll("^[\u3000 ]+", "");
					int level =  MDQADataQueryHelper.getValue(sMap, "level",0);
					if(value.startsWith("+  ")&& (x==-9999 ||level<x)) {
						int rIndex = isRow ? i : r;
						int cIndex = isRow ? c : i;
						int addSzie = expandRowOrColDimMems(sheet, rIndex, cIndex, false, false, x, sMap,isRow);//不更新父级
						if (addSzie>0) {
							end += addSzie;
							insertCountSum += addSzie;
							MDQADataQueryHelper.updateParenOpenRowCount(header, sMap, addSzie, true, start - 1,i);
						}
					}	
				}
			}
		}
		// For -9999 and -8888 the parent counts are updated inside expandRowOrColDimMems instead.
		if(x!=-9999 && x!=-8888) {
			int end = isRow ?r: c;
			MDQADataQueryHelper.updateParenOpenRowCount(header, map, insertCountSum, true, end);
			map.put("openCount", insertCountSum);
		}
	}
	 

	/**
	 * Inserts the child lines below or after the cell and returns how many were inserted. Every
	 * dimension of the line needs a member, or a tip is shown and 0 is returned.
	 */
	private int expandRowOrColDimMems(Sheet sheet, int r, int c,boolean isNeedLoadDta, boolean updateParent, int x, Map<String, Object> memberMap, boolean isRow) {
		Header header = sheet.getHeader(isRow);
		int index;
		if(isRow) {
			index = r;
		}else {
			index = c;
		}
		int dimSize = header.getDimNums().size();
		HeadObject headObject = header.get(index, false);
		if (headObject != null && dimSize == headObject.size()) {
			boolean isMoreCell = MDQADataQueryHelper.getValue(memberMap, "solution_currentcell", 0) != 0;
			SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
			String value = MDQADataQueryHelper.getValue(memberMap, "msv", "");
			List<IDNumberTreeNode>[] dimAndMember = getRowColIDNumberTreeNodes(sheet, r, c);
			if (dimAndMember == null) {
				memberMap.put("openCount", 0);
				return 0;
			}
			// flag is true for a normal expand and false when continuing from a "more" cell.
			boolean flag = MDQADataQueryHelper.getValue(memberMap, "solution_currentcell", 0) == 0;
			int insertCount = MultiDimQAStyleService.insertSpaceRowOrCol(this.getClientViewProxy(), "report",dimAndMember, r, c, sheet,isRow,flag);
			// Switches the marker from collapsed to expanded in the model, the sheet and the
			// client.
			String newCellValue = value.replace("+  ", "-  ");
			memberMap.put("msv", newCellValue);
			sheet.getCell(r, c).setValue(newCellValue);
			if(sheet.getExportMode()) {
				newCellValue = MultiDimQAStyleService.getCellValueForExportMode(newCellValue);
			}
			invoker.updataValue(r, c,newCellValue);
			invoker.setBatch(true);
			addNewRowOrColHeaderObj(r, c, sheet, dimAndMember, invoker,isRow);
			if(!flag) {
				MDQADataQueryHelper.fillMoreCell(sheet, isRow, insertCount, r, c, invoker);
			}
			if (updateParent) {
				int ctIndex = isRow?r:c;
				// "level" must be present and numeric, or parseInt throws.
				int x_cell = Integer.parseInt(memberMap.get("level").toString());
				if(x==-9999||x == -8888) {
					Map<String, Object>	moreMap = new HashMap<>(16);
					int count;
					if(isMoreCell) {
						// The index was stored by fillMoreCellOpenCount earlier in this same
						// thread.
						ctIndex = (int) ThreadCache.get("trueparentshowmoreindex");
						moreMap =  (Map<String, Object>) MDQADataQueryHelper.getSingleDimMemPair(isRow ? ctIndex : r, isRow ? c : ctIndex, sheet).p1;
						// Counts one line fewer, since the "more" cell at r/c is deleted at the
						// end of this method.
						count = insertCount - 1;
					}else {
						moreMap = memberMap;
						count = MDQADataQueryHelper.getValue(moreMap, "openCount", 0);
					}
					MDQADataQueryHelper.updateParenOpenRowCount(header, moreMap, count, true, ctIndex);
				}
				if(x_cell == x - 1)
				MDQADataQueryHelper.updateParenOpenRowCount(header, memberMap, insertCount, true,ctIndex);
			}
			// "cellSelectRow" must be cached first (doubleClickLockedCell sets it to 1), or the
			// unboxing throws.
			int jumpCount = (int)SearchHelper.getObjectCache(getView(),"cellSelectRow");
			if (isRow) {
				invoker.lockCell(r + jumpCount, 0, insertCount, dimSize);
				MultiDimQAStyleService.setCellBackColor(invoker, r + 1, 0, insertCount, dimSize, "#D9D9D9", false);
				invoker.clearCellsStyle(r + jumpCount, dimSize, insertCount, sheet.getMaxColHeaderSize() - dimSize);
			}else {
				List<Integer> colIndexs = new ArrayList<>(16);
				for (int i = 0; i < insertCount; i++) {
					colIndexs.add(i+c+1);
				}
				invoker.setColumnsWidth(colIndexs, 150);
				invoker.lockCell(0, c + 1, dimSize, insertCount);
				MultiDimQAStyleService.setCellBackColor(invoker, 0, c + 1,dimSize, insertCount, "#D9D9D9", false);
				invoker.clearCellsStyle(dimSize, c + 1,  sheet.getMaxRowHeaderSize()-dimSize, insertCount);
			}
			if (isNeedLoadDta && checkPageDimAllSelect(false)) {
				RangeWindow curLastWindow = getRangeWindow();
				buildSpreadData(curLastWindow, sheet, true);
				if(!flag) {
					setStyleForlockMoreCell(memberMap, r, c,insertCount, sheet, isRow, invoker);
				}
			}
			// The batch is sent before the "more" cell is deleted, so the inserts land at the
			// indices that were used above.
			invoker.startToInvoke();
			if(isMoreCell) {
				deleteMoreCell(isRow,r,c,sheet);
			}
			return  insertCount;
		} else {
			this.getView().showTipNotification(ResManager.loadKDString(
					"本行或本列有部分维度没有设置成员，请先给所有维度设置成员。", "MultiDimQueryAnalysisPlugin_40", "fi-bcm-formplugin", new Object[0]));
		}
		return 0;
	}

	/**
	 * Deletes from both the sheet model and the client, to keep their indices aligned.
	 */
	private void deleteMoreCell(boolean isRow,int r,int c,Sheet sheet) {
		SpreadEasyInvoker easyInvoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
		if(isRow) {
			sheet.delRow(r);
			easyInvoker.batchDelRow(r, 1);
		}else {
			sheet.delColumn(c);
			easyInvoker.batchDelCol(c, 1);
		}
	}

	private void setStyleForlockMoreCell(Map<String, Object> memberMap,int r,int c,int insertCount,Sheet sheet,boolean isRow,SpreadEasyInvoker invoker) {
		// Targets the line just after the inserted block.
		int sr = isRow ? r + insertCount: 0;
		int sc = isRow?0:c + insertCount;
		int rc = isRow ? 1 : sheet.getMaxRowHeaderSize();
		int cc = isRow ? sheet.getMaxColHeaderSize() : 1;
		if (isRow) {// 行设置缩进
			int indent = sheet.getExportMode() ? 0
					: MDQADataQueryHelper.getValue(memberMap, "ti", 0) + 2;
			MultiDimQAStyleService.setIndent(invoker, sr, c, 1, 1, indent);
		}
		MultiDimQAStyleService.setCellBackColor(invoker, sr, sc,rc, cc, "#8594f0", false);
		
	}

	private void addNewRowOrColHeaderObj(int r, int c, Sheet sheet, List<IDNumberTreeNode>[] dimAndMember,SpreadEasyInvoker invoker, boolean isRow) {
		int start;
		int dimIdx;
		if(isRow) {
			start = r;
			dimIdx = c;
		}else {
			start = c;
			dimIdx = r;
		}
		Header header = sheet.getHeader(isRow);
		List<String> dimNums = header.getDimNums();
		String dimNum = dimNums.get(dimIdx);
		HeadObject headObject = header.get(start, true);
		Map<String, Object> memMap = headObject.getSingleDimMember(dimNum);
		String openParent;
		// A "more" cell passes on its openParent. Otherwise the expanded cell's own cellFlag
		// becomes the parent of the new lines.
		if (MDQADataQueryHelper.isMoreCells(headObject)) {
			openParent = MDQADataQueryHelper.getValue(memMap, "openParent", null);
		} else {
			openParent  = MDQADataQueryHelper.getValue(memMap, "cellFlag", null);
		}
		Map<String, String> orgNameMap = new HashMap<>(16);
		if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
			orgNameMap = getOrgNameMap(dimAndMember);
		}
		// On a double click that exceeds the sheet size check, only the tip is shown and no
		// headers are built.
		if(ThreadCache.get("isDoubleClick") !=null &&AnalyticsSolutionHelper.checkSheetSize(dimAndMember, getEffectiveSheet(), isRow)) {
			showMoreThanTips();
			return;
		}
		int i = MDQADataQueryHelper.buildRowColHeader(sheet, dimAndMember, isRow, orgNameMap, start + 1, false,openParent);
		MultiDimQAStyleService.setRowOrColHeaderValue(invoker, sheet, start, start + i, getModel().getValue("showtype").toString(), isRow);
		if(isRow) {
			MultiDimQAStyleService.setIndentForExpandRowOrCol(invoker, sheet, r, c, i);	
		}
	}

	@Override
	public void doubleClickLockedCell(int r, int c) {
		// Solution type "1" ignores double clicks.
		if (ObjectUtils.equals("1", this.getView().getPageCache().get("solutiontype"))) {
			return;
		}
		if (checkModel(true)) {
			return;
		}
		// Read by addNewRowOrColHeaderObj for the size check.
		ThreadCache.put("isDoubleClick", true);
		SearchHelper.setObjectCache(this.getView(),"cellSelectRow", 1);
		// Header expansion runs only when the click was not handled as a data-area cell.
		if(!doubleClickDataAreaCell(r, c)) {
			if(beforeCheckEmptySheet("doubleclicklockcell")) {
				return;
			}else {
				doubleClickRowColHeaderCell(r, c);
			}
			
		}
	}


}
