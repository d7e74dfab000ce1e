package kd.fi.bcm.formplugin.report.csl;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.enumvalue.EnumItemServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.AssoStorageMemUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadSelector;
import kd.fi.bcm.spread.model.IDimMember;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage, IReportConstant,
		ITableChangeTrackerSupplier {

	private static final List<String> CAN_ADJUST_PROCESS = Arrays.asList("EIRpt", "ERpt", "IRpt", "Rpt");
	private static final List<String> CANNOT_ADJUST_CHANGETYPE = Collections.singletonList("BFLY");

	/**
	 * Validates the selection and context, collects each selected cell's dimension members and
	 * resolves associated members, then opens the table adjustment form. Every failed check shows
	 * a message and returns before any form is opened.
	 */
	public void tableAdjust() {
		if (isBigData()) {
			this.getView().showTipNotification(getBigDataTip());
			return;
		}

		long modelId = this.getModelId();

		checkPerm("btn_save", "bcm_cslreportprocess");
		if (!checkCwp(modelId, true, true)) return;

		boolean tableAdj = getPageCache().get("bcm_tableadjustment") != null;
		if (tableAdj) {
			this.getView().showTipNotification(
					ResManager.loadKDString(
							"当前状态不支持该操作，请先关闭“快捷表式调整”弹窗。",
							"AbstractMultiReportPlugin_394",
							"fi-bcm-formplugin",
							new Object[0]));
			return;
		}
		if(isMutexLock()) return;
		Map<String, Object> selectColNumAndExtModelNum = new HashMap<>(8);
		SpreadSelector selector = this.getSpreadSelector();
		int startCol = selector.getStartCol();
		int endCol = selector.getEndCol();
		int startRow = selector.getStartRow();
		int endRow = selector.getEndRow();
		boolean isOne = startCol == endCol && startRow == endRow;
		List<Map<String, Integer>> selectorSelections = selector.getSelections();
		Sheet sheet = this.getEffectiveSheet();
		if (selectorSelections != null) {
			for (Map<String, Integer> selection : selectorSelections) {
				for (int row = selection.get("row"); row < selection.get("row") + selection.get("rowCount"); ++row) {
					for (int col = selection.get("col"); col < selection.get("col") + selection.get("colCount"); ++col) {
						// Negative row or column indexes in a selection are skipped rather than
						// read from the sheet.
						if (col >= 0 && row >= 0) {
							Cell cell = sheet.getCell(row, col);
							// For multi-cell selections the cells that pass the lock check are
							// flagged so their adjustment results are allowed; the loop continues
							// over the rest.
							if (checkAndTipCellLock(cell, isOne, true)) {
								if (isOne) {
									return;
								}
								//允许表式调整结果
								cell.setUserObject("canTableAdjust", "1");
							}
						}
					}
				}
			}
		} else {
			for (int i = startRow; i < endRow + 1; i++) {
				for (int j = startCol; j < endCol + 1; j++) {
					Cell cell = sheet.getCell(i, j);
					if (checkAndTipCellLock(cell, isOne, true)) {
						if (isOne) {
							return;
						}
						//允许表式调整结果
						cell.setUserObject("canTableAdjust", "1");
					}
				}
			}
		}


		List<String> sortPVDim = new ArrayList<>(16);
		Map<String, String> commonMemberMap = new HashMap<>(16);
		List<IDimMember> commonMemberList = this.getSpreadModel().getFilter().getPageDomain().getAllMembers();
		commonMemberList.addAll(this.getSpreadModel().getFilter().getViewPointDomain().getAllMembers());
		// Page members come before viewpoint members, and sortPVDim keeps that order. If a
		// dimension appears in both, the map keeps the viewpoint member.
		for (IDimMember mem : commonMemberList) {
			String dimNum = mem.getDimension().getNumber();
			sortPVDim.add(dimNum);
			commonMemberMap.put(dimNum, mem.getNumber());
		}

		// 得到选中单元格的维度成员
		String child = "MyCompany";
		// True only when the MyCompany dimension's common member is the MyCompany member itself.
		boolean isMyCompany = commonMemberMap.containsKey(child) && child.equals(commonMemberMap.get(child));
		Pair<List<Map<String, String>>, List<Map<String, String>>> result = getSelectCellDim(selectColNumAndExtModelNum, isMyCompany);
		// p1 and p2 cannot both hold cells; with MyCompany on the page, fixed-area and
		// floating-area cells cannot be adjusted together.
		if(!result.p1.isEmpty() && !result.p2.isEmpty()){
			this.getView().showErrorNotification(ResManager.loadKDString("我方组织成员在页面维时不支持固定区域和浮动区域同时执行快捷表式调整。","AbstractMultiReportPlugin_253",
					"fi-bcm-formplugin", new Object[0]));
			return;
		}

		List<Map<String, String>> selectDimCell = result.p2;
		// getSelectCellDim fills this map only for extension cells, which skip the storage-type
		// and data-type checks below and open a different form.
		boolean isExtCell = !selectColNumAndExtModelNum.isEmpty();
		QFBuilder qfBuilder = new QFBuilder();
		qfBuilder.add("model", "=", Long.valueOf(this.getModelId()));
		IDNumberTreeNode adjeTreeNode = MemberReader
				.findMemberByNumber(getModelNumber(), "AuditTrail", "ADJE");
		Long adjeId = adjeTreeNode.getId();
		qfBuilder.add("parent", "=", adjeId);
		qfBuilder.add("datasource", "=", DataSourceEnum.TABLEADJUSTMENT.index);
		// Adjustment needs an AuditTrail member under ADJE whose data source is table adjustment.
		if (!QueryServiceHelper.exists("bcm_audittrialmembertree", qfBuilder.toArray())) {
			this.getView().showErrorNotification(
					ResManager.loadKDString(
							"缺失数据来源为表式调整的审计线索成员，不可表式调整。",
							"AbstractMultiReportPlugin_260",
							"fi-bcm-formplugin",
							new Object[0]));
			return;
		}

		//我方组织成员在页面维时，并入固定区域单元格并从公共维中移除我方组织
		if(!result.p1.isEmpty()){
			// MyCompany is dropped from the common members so that it comes from the cells merged
			// into selectDimCell.
			commonMemberMap.remove("MyCompany");
			selectDimCell.addAll(result.p1);
		}

		// 保存公共维成员替换关联成员前的原始值
		HashMap<String, String> originCommonMemberMap = new HashMap<>(16);
		// Keeps the common members before associated-member substitution; both versions are passed
		// to the form.
		originCommonMemberMap.putAll(commonMemberMap);
		String cube = this.getModelNumber();
		Table<String, String, String> allAssoMembers =
				(Table) ThreadCache.get("assoMembInModel" + cube,
						() -> AssoStorageMemUtil.getAllAssoMembers(cube));
		//处理公共维中的关联成员
		if(!selectDimCell.isEmpty()){
			for (Map.Entry<String, String> entry : commonMemberMap.entrySet()) {
				String dim = entry.getKey();
				String member = entry.getValue();
				if (allAssoMembers.contains(entry.getKey(), member)) {
					String assoMember = allAssoMembers.get(dim, member);
					// $Cur keeps the member as it is. $ECur takes the common Entity member when
					// there is one; otherwise it stays "$ECur".
					if (DimTypesEnum.MYCOMPANY.getNumber().equals(dim) && "MyCompany".equals(member)) {
						if ("$Cur".equals(assoMember)) {
							assoMember = member;
						} else if ("$ECur".equals(assoMember) && commonMemberMap.containsKey(DimTypesEnum.ENTITY.getNumber())) {
							assoMember = commonMemberMap.get(DimTypesEnum.ENTITY.getNumber());
						}
					}
					entry.setValue(assoMember);
				}
			}
		}
		// 年、期间、过程不在公共维时即在行列维上
		boolean yearOnRowCol = !commonMemberMap.containsKey("Year");
		boolean periodOnRowCol = !commonMemberMap.containsKey("Period");
		boolean prossOnRowCol = !commonMemberMap.containsKey("Process");
		// 过程不是EIRpt,ERpt,IRpt,Rpt时，不可表式调整
		if(!prossOnRowCol && !CAN_ADJUST_PROCESS.contains(commonMemberMap.get("Process")) ){
			this.getView().showErrorNotification(
					ResManager.loadKDString(
							"过程不是EIRpt、ERpt、IRpt和Rpt时，不可表式调整。",
							"AbstractMultiReportPlugin_261",
							"fi-bcm-formplugin",
							new Object[0]));
			return;
		}
		// When ChangeType is not a common member the lookup gives null, so this check passes.
		if(CANNOT_ADJUST_CHANGETYPE.contains(commonMemberMap.get("ChangeType"))){
			this.getView().showErrorNotification(
					ResManager.loadKDString(
							"变动类型是“BFLY”，不可“表式调整”。",
							"AbstractMultiReportPlugin_232",
							"fi-bcm-formplugin",
							new Object[0]));
			return;
		}
		// 存储行列单元格维度成员number->name
		Table<String, String, String> dimMemNum2Name = HashBasedTable.create();
		// 获取年期间过程组织等共有维度成员
		Map<DimTypesEnum,Object> commonParamNumber = this.getCurrentReportCommonParam("number");
		Set<String> processMems =new HashSet<>(16);
		// 过滤出可表式调整的单元格
		selectDimCell = selectDimCell.stream().filter(
				e -> yearAndPeriodAndProcessCheck(yearOnRowCol, periodOnRowCol, prossOnRowCol, commonParamNumber, e, isOne, processMems)
							&&
						(isExtCell || checkRolColMemCanSave(cube, allAssoMembers, e, dimMemNum2Name, commonMemberMap, isOne))
							&&
						(isExtCell || dateTypeCheck(e, commonMemberMap, isOne)))
				.collect(Collectors.toList());
		// 深拷贝selectDimCell
		List<Map<String, String>> originSelectDimCell = (List<Map<String, String>>) ObjectSerialUtil.deSerializedBytes(
				ObjectSerialUtil.toByteSerialized(selectDimCell));
		// 将单元格维度成员替换为关联成员
		for (Map<String, String> dimCell : selectDimCell) {
			for (Map.Entry<String, String> dim2mem : dimCell.entrySet()) {
				String dimNum = dim2mem.getKey();
				// "cellvalue" holds the cell's value, not a member number, so it is never
				// substituted.
				if ("cellvalue".equals(dimNum)) {
					continue;
				}
				String memNum = dim2mem.getValue();
				//计算关联成员
				String assoMember = allAssoMembers.contains(dimNum, memNum) ? allAssoMembers.get(dimNum, memNum) : memNum;
				if ("MyCompany".equals(dimNum)) {
					if ("$Cur".equals(assoMember)) {
						assoMember = memNum;
					} else if ("$ECur".equals(assoMember) && commonMemberMap.containsKey("Entity")) {
						assoMember = commonMemberMap.get("Entity");
					}
				}
				dim2mem.setValue(assoMember);
			}
		}

		if (selectDimCell.isEmpty()) {
			if(ThreadCache.get("adjcheckmsg") != null){
				this.getView().showErrorNotification(ThreadCache.get("adjcheckmsg").toString());
			}else {
				this.getView().showErrorNotification(
						ResManager.loadKDString(
								"没有可执行表式调整的数据记录，请重新选择单元格。",
								"AbstractMultiReportPlugin_233",
								"fi-bcm-formplugin",
								new Object[0]));
			}
			return;
		}

		// Both the substituted and the original common members go through the same process-based
		// currency handling.
		dealCurrencyByProcess(commonMemberMap);
		dealCurrencyByProcess(originCommonMemberMap);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParam("model", this.getModelId());
		showParameter.setCustomParam("cube", cube);
		showParameter.setCustomParam("selectDimCell", selectDimCell);
		showParameter.setCustomParam("oriSelectDimCell", originSelectDimCell);
		showParameter.setCustomParam("commonMember", commonMemberMap);
		showParameter.setCustomParam("oriCommonMember", originCommonMemberMap);
		showParameter.setCustomParam("dimMemNum2Name", ObjectSerialUtil.toByteSerialized(dimMemNum2Name));
		showParameter.setCustomParam("orgId",this.getCurrentOrgInfo().p1);
		showParameter.setCustomParam("sortPVDim", ObjectSerialUtil.toByteSerialized(sortPVDim));
		String yearNum = (String)commonParamNumber.get(DimTypesEnum.YEAR);
		String periodNum = (String)commonParamNumber.get(DimTypesEnum.PERIOD);
		String orgNum = (String)commonParamNumber.get(DimTypesEnum.ENTITY);
		String templateNumber = this.template.getNumber();
		showParameter.setCustomParam("year",yearNum);
		showParameter.setCustomParam("period",periodNum);
		showParameter.setCustomParam("entity",orgNum);
		showParameter.setCustomParam("template",templateNumber);
		showParameter.setAppId(this.getBizAppId());
		String enumMems = null;
		// A serialized copy in the page cache is reused; otherwise every enum dimension member of
		// the model is loaded and serialized.
		if(getPageCache().get("memenum") != null){
			enumMems = getPageCache().get("memenum");
		}else {
			//获取所有枚举维度成员
			enumMems = ObjectSerialUtil.toByteSerialized(EnumItemServiceHelper.getAllEnumDimensionMember(getModelId()));
		}

		showParameter.setCustomParam("memenum",enumMems);

		if(!isExtCell){
			showParameter.setFormId("bcm_tableadjustment");
			showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tableadjustment"));
		}else{
			showParameter.setFormId("bcm_tableadjustment_exten");
			showParameter.setCustomParam("extModelNumber", selectColNumAndExtModelNum.get("extModelNumber"));
			showParameter.setCustomParam("selects", ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get("selects")));
			showParameter.setCustomParam("extGroupr", selectColNumAndExtModelNum.get("extGroupr"));
			// The column order is taken from the keys of the first selected cell, following that
			// map's iteration order.
			List<String> sortExtCols =selectDimCell.get(0).entrySet().stream().map(e->e.getKey()).collect(Collectors.toList());
			showParameter.setCustomParam("sortCol",ObjectSerialUtil.toByteSerialized(sortExtCols));
			showParameter.setCustomParam("floatDimNums",ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get("floatDimNums")));
			showParameter.setCustomParam("extcols",ObjectSerialUtil.toByteSerialized(selectColNumAndExtModelNum.get("extcols")));
			IDNumberTreeNode treeNode = MemberReader.findMemberById(getModelId(),"bcm_entitymembertree", (Long)this.getRealOrgInfo().p1);
			// An organization without a parent sends an empty string.
			String parentOrgNum ="";
			if(treeNode.getParent() !=null ){
				parentOrgNum =treeNode.getParent().getNumber();
			}
			showParameter.setCustomParam("parentOrgNum",parentOrgNum);
			showParameter.setCloseCallBack(new CloseCallBack(this, "bcm_tableadjustment_exten"));
		}

		if(ConfigServiceHelper.getBoolParam(modelId,"CM055")){
			showParameter.getOpenStyle().setShowType(ShowType.Floating);
			// 浮动弹窗打开时隐藏工具栏，并记录弹窗已打开
			this.getView().setVisible(false,"toolbarap");
			this.getPageCache().put("bcm_tableadjustment","true");
		}else{
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
		}
		this.getView().showForm(showParameter);
	}

	/**
	 * Admins always pass, and so does a model without a CWP AuditTrail member. No permission on
	 * CWP returns false. Read-only returns checkOnlyNoPerm, so tableAdjust, which passes true,
	 * only shows a tip and continues.
	 */
	@Override
	protected boolean checkCwp(long modelId, boolean checkOnlyNoPerm, boolean needTip) {
		// CWP审计线索成员无权时不可表式调整；只读时返回checkOnlyNoPerm
		PermissionService instance = PermissionServiceImpl.getInstance(modelId);
		if (!instance.isAdmin()) {
			Long dimId = MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.AUDITTRIAL.getNumber());
			IDNumberTreeNode cwp = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(modelId), DimTypesEnum.AUDITTRIAL.getNumber(),
					"CWP");
			if (cwp != IDNumberTreeNode.NotFoundTreeNode) {
				if (instance.hasNoPerm(dimId, cwp.getId())) {
					if (needTip) {
						this.getView().showTipNotification(ResManager.loadKDString("CWP成员无权，不可表式调整。", "AbstractMultiReportPlugin_503", "fi-bcm-formplugin", new Object[0]));
					}
					return false;
				} else if (instance.hasReadPerm(dimId, cwp.getId())) {
					if (needTip) {
						this.getView().showTipNotification(ResManager.loadKDString("CWP成员只读。", "AbstractMultiReportPlugin_504", "fi-bcm-formplugin", new Object[0]));
					}
					return checkOnlyNoPerm;
				}
			}
		}
		return true;
	}

	/**
	 * Stops at the first dimension that is not storable: it caches the message, and throws when
	 * only one cell is selected. A cell with no entries returns true.
	 */
	private static Boolean checkRolColMemCanSave(String cube, Table<String, String, String> allAssoMembers,
												 Map<String, String> e, Table<String, String, String> dimMemNum2Name,
												 Map<String, String> commonMemberMap, boolean isOne) {
		Boolean canSave = true;
		for (Map.Entry<String, String> dim2mem : e.entrySet()) {
			canSave = checkDimMemCanSave(cube, allAssoMembers, dim2mem, dimMemNum2Name, commonMemberMap);
			if (!canSave) {
				cacheMsg(ResManager.loadKDString("所选单元格的维度组合不是可存储的数据类型，不可表式调整。", "AbstractMultiReportPlugin_256",
						"fi-bcm-formplugin", new Object[0]));
				if (isOne) {
					throw new KDBizException(ResManager.loadKDString("所选单元格的维度组合不是可存储的数据类型，不可表式调整。", "AbstractMultiReportPlugin_256",
							"fi-bcm-formplugin", new Object[0]));
				}
			}
			if (!canSave) {
				break;
			}
		}
		return canSave;
	}

	/**
	 * Decides storability from the associated member's storage type, not the cell's own member. It
	 * also records the cell member's name under the cell's dimension and member number for the
	 * form.
	 */
	private static Boolean checkDimMemCanSave(String cube, Table<String, String, String> allAssoMembers,
											  Map.Entry<String, String> dim2mem, Table<String, String, String> dimMemNum2Name,
											  Map<String, String> commonMemberMap) {
		String dimNum = dim2mem.getKey();
		if ("cellvalue".equals(dimNum)) {
			return true;
		}
		String memNum = dim2mem.getValue();

		//计算关联成员
		String assoMember = allAssoMembers.contains(dimNum, memNum) ? allAssoMembers.get(dimNum, memNum) : memNum;
		if ("MyCompany".equals(dimNum)) {
			if ("$Cur".equals(assoMember)) {
				assoMember = memNum;
			} else if ("$ECur".equals(assoMember) && commonMemberMap.containsKey("Entity")) {
				assoMember = commonMemberMap.get("Entity");
			}
		}
		// 我方组织仍关联到$ECur时视为可存储
		if ("$ECur".equals(assoMember) && "MyCompany".equals(dimNum)) {
			return true;
		}
		// 实体成员编码只取“|”前的部分
		if ("Entity".equals(dimNum)) {
			// The split happens after the association lookup, so only name and node lookups use
			// the shortened number; for example "E01|X" becomes "E01".
			memNum = memNum.split("\\|")[0];
		}
		IDNumberTreeNode assoMemberNode;
		if (org.apache.commons.lang.ObjectUtils.notEqual(assoMember, memNum)) {
			IDNumberTreeNode member = MemberReader.findMemberByNumber(cube, dimNum, memNum);
			assoMemberNode = MemberReader.findMemberByNumber(cube, dimNum, assoMember);
			dimMemNum2Name.put(dimNum, memNum, member.getName());
		} else {
			assoMemberNode = MemberReader.findMemberByNumber(cube, dimNum, memNum);
			dimMemNum2Name.put(dimNum, memNum, assoMemberNode.getName());
		}
		// 过程和审计线索以外的维度，标签或动态成员不可存储
		if ((!"Process".equals(dimNum) && !"AuditTrail".equals(dimNum)) && (StorageTypeEnum.LABEL == assoMemberNode.getStorageType()
				|| StorageTypeEnum.DYNAMIC == assoMemberNode.getStorageType())) {
			return false;
		}
		return true;
	}

}
