package kd.fi.bcm.formplugin.template.multiview;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.SequenceInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	/**
	 * Rejects the operation when the selection touches no data area, or when any selected cell
	 * inside an area falls within a base point's dynamic range. The first such cell throws and
	 * stops the scan.
	 */
	private void checkIsInDynaScopeModify() {
		String[] area = getSelectorRect().split(":");
		int[] startXY = ExcelUtils.pos2XY(area[0]);
		int[] endXY = ExcelUtils.pos2XY(area[1]);
		List<PositionInfo> poss = getOverlapPositions(getSelectorRect());
		if (poss.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请选择数据区域内的单元格进行该操作。", "MultiViewTemplateProcess_23", "fi-bcm-formplugin", new Object[0]));
		}
		for (PositionInfo pos : poss) {
			if (pos.getBasePoints().isEmpty()) {
				continue;
			}
			pos.getBasePoints().forEach(bp -> {
				String[] dynaRange = bp.getDynaRange().split(":");
				int[] fromXY = ExcelUtils.pos2XY(dynaRange[0]);
				int[] toXY = ExcelUtils.pos2XY(dynaRange[1]);
				// pos2XY yields [column, row], so the row bounds are passed first here. The whole
				// selection is scanned again for every base point.
				getEffectiveSheet().iteratorRangeCells(startXY[1], endXY[1], startXY[0], endXY[0], true, cell -> {
					String position = ExcelUtils.xy2Pos(cell.getCol(), cell.getRow());
					// A single cell is written as "B3:B3" so the range-overlap check can be
					// reused.
					if (ExcelUtils.isOverlap(pos.getAreaRange(), String.join(":", position, position))) {// 跳过选中范围不在数据区域内的单元格
						boolean isInnerRange = false;
						// A horizontal base point floats along columns, so only the column is
						// compared; otherwise only the row.
						if (bp.isDirectHoriz()) {
							if (cell.getCol() >= fromXY[0] && cell.getCol() <= toXY[0]) {
								isInnerRange = true;
							}
						} else {
							if (cell.getRow() >= fromXY[1] && cell.getRow() <= toXY[1]) {
								isInnerRange = true;
							}
						}
						if (isInnerRange) {
							throw new KDBizException(ResManager.loadKDString("选中范围包含浮动单元格，不可执行该操作。", "MultiViewTemplateProcess_19", "fi-bcm-formplugin", new Object[0]));
						}
					}
				});
			});
		}

	}

	private void handleDeleteAreaEvent() {
		List<PositionInfo> positions = getOverlapPositions(getSelectorRect());
		if (!positions.isEmpty()) {
			// The callback id must match the "deletearea_comfirm" case in confirmCallBack.
			this.getView().showConfirm(
					String.format(ResManager.loadKDString("是否确定删除数据区域%s？如确认将删除该区域内所有维度成员相关设置信息。", "MultiViewTemplateProcess_21",
							"fi-bcm-formplugin", new Object[0]), positions.stream().map(ps -> ps.getAreaRange()).collect(Collectors.toList())),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deletearea_comfirm", this));

		} else {
			throw new KDBizException(ResManager.loadKDString("请选择数据区域内的单元格进行该操作。", "MultiViewTemplateProcess_23", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * The overlapping areas are recomputed from the current selection rather than carried over
	 * from the prompt. With no overlap, nothing is changed, cached or notified.
	 */
	private void deleteAreaRelaSetting() {
		TemplateSeqUtil.updateSequenceInfo(getSpreadModel());//先更新行次信息再删除
		List<PositionInfo> positionInfoList = getOverlapPositions(getSelectorRect());
		List<String> areaList = new ArrayList<>(16);
		List<SequenceInfo> removeSequenceInfo = new ArrayList<>(16);
		if (!positionInfoList.isEmpty()) {
			Set<PositionInfo> positionInfoSet = new HashSet<>(16);
			positionInfoList.forEach(ps -> {
				// Only areas with extend info are flagged as column-changed and applied to the
				// cached "oldspread" snapshot.
				if (ps.getExtendInfo() != null) {
					ps.getExtendInfo().setColChange(true);
					positionInfoSet.add(ps);
				}
				SequenceInfo sequenceInfo = ps.getSequenceInfo();
				if (sequenceInfo != null) {
					removeSequenceInfo.add(sequenceInfo);
				}
				areaList.add(ps.getAreaRange());
				// The template entry is looked up by range before the position is removed from the
				// area manager.
				AreaRangeEntry area = getTemplateModel().findAreaByArea(ps.getAreaRange());
				getSpreadModel().getAreaManager().removeArea(ps);
				cleanCrossCellInfo(ps.getAreaRange());
				getTemplateModel().getAreaRangeEntries().remove(area);
			});
			if (!positionInfoSet.isEmpty()) {
				SpreadManager manager = JsonSerializerUtil.toSpreadManager(getPageCache().get("oldspread"));
				// The snapshot's float cells are recached only when updateOldExtPos reports a
				// change.
				if (TemplateExtDataAreaUtil.updateOldExtPos(positionInfoSet, manager)) {
					MarkSpecialCell.cacheOldFloat(this.getPageCache(), manager);
				}
			}
			// Sequence areas are adjusted once, after every overlapping area has been removed.
			TemplateSeqUtil.adjustSeqArea(getSpreadModel(), removeSequenceInfo);
			Tab reporttab = this.getControl("tab_view");
			String selectorKey = "spread_selector_view";
			// The selector is stored under the same key handleAreaSettingEvent uses, before the
			// view is rebuilt.
			getPageCache().put(selectorKey, ObjectSerialUtil.toByteSerialized(getSpreadSelector()));
			new ViewSwitchers().switchView(reporttab.getCurrentTab(), this, "template_spread", true);
			cacheSpreadModel();
			cacheTemplateModel();
			this.getView().showSuccessNotification(String.format(
					ResManager.loadKDString("成功删除区域%s。", "MultiViewTemplateProcess_22", "fi-bcm-formplugin", new Object[0]), areaList));
			this.getPageCache().remove("diminfo");
			// Marks the page as changed; save_comfirm clears this flag.
			this.getPageCache().put("isModified", "true");
		} 
	}

	private void openSeqSetting() {
		String select = getSpreadSelector().getRect();
		PositionInfo ps0 = this.getMappingFloatPosition(select, false);
		PositionInfo ps = this.checkAreaSetting(ps0, false);
		FormShowParameter formShowParameter = new FormShowParameter();
		TemplateModel template = this.getTemplateModel();

		formShowParameter.setFormId("bcm_template_seqsetting");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		template.setData(this.getSpreadModelSerial());
		formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
		// The checked position is passed, not the raw mapping.
		formShowParameter.setCustomParam("ps", toByteSerialized(ps));
		formShowParameter.setCustomParam("select", select);

		formShowParameter.setCaption(ResManager.loadKDString("行次设置", "MultiViewTemplateProcess_102", "fi-bcm-formplugin", new Object[0]));
		formShowParameter.setPageId(getPageIdAndCache(this.getPageCache(), "bcm_template_seqsetting"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4SeqSetting");
		formShowParameter.setCloseCallBack(closeCallBack);
		// Every settings form overwrites the same "pageId" cache entry.
		this.getPageCache().put("pageId", formShowParameter.getPageId());
		this.getView().showForm(formShowParameter);
		// Visible controls stay disabled while the floating form is open.
		this.getView().setEnable(false, this.getVisibleCtrlKeys());

	}

	private void handleModifyCrossSetting() {
		// Only the selection's start cell is checked against the data areas.
		List<Tuple<String, String, String>> rowColDimList = this.findRowColDimList(this.getSpreadSelector().getStartPosition(), true);
		if(rowColDimList.isEmpty()) {
			 throw new KDBizException(String.format(ResManager.loadKDString("所选单元格%s未在任何数据区域内。",
                     "MultiViewTemplateProcess_24", "fi-bcm-formplugin", new Object[0]), this.getSpreadSelector().getStartPosition()));
		}
		openFormPage("bcm_template_membsetlist", "modifyCrossCellF7");

	}

	/**
	 * Only cells inside a data area are touched, and edit_cross is always dropped. With isClear
	 * true the cells become not_cross and lose their cross data and value. With false they are
	 * marked cross again and keep their values.
	 */
	private void handleDimCrossSetting(boolean isClear) {
		List<PositionInfo> positions = this.getOverlapPositions(this.getSelectorRect());
		if (positions.isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("请选择数据区域内的单元格进行该操作。", "MultiViewTemplateProcess_23", "fi-bcm-formplugin", new Object[0]));
		}
		List<RangeModel> rangeModels = positions.stream().map(ps -> new RangeModel(ps.getAreaRange())).collect(Collectors.toList());
		RangeModel rangeModel = new RangeModel(this.getSelectorRect());
		getEffectiveSheet().iteratorRangeCells(rangeModel, cell -> { // 迭代selector范围内的单元格
			if (rangeModels.stream().anyMatch(e -> e.checkIsInArea(cell))) { // 判断单元格属于指定数据区域
				cell.setUserObject("not_cross", isClear);
				cell.removeUserObject("edit_cross");
				if (isClear) {// 清除交叉区域信息。
					cell.removeUserObject("cross_nums");
					cell.removeUserObject("cross_name");
					cell.setMdDataDomain(false);
					cell.setValue(null);
				}
			}
		});
		new ViewSwitchers().switchView("tab_cross", this, "template_spread", true);
		cacheSpreadModel();
	}

	/**
	 * 浮动区域设置
	 */
	private void openFloatSetting() {
		String select = this.getSpreadSelector().getRect();
		PositionInfo ps0 = this.getMappingFloatPosition(select, true);
		PositionInfo ps = this.checkAreaSetting(ps0, true);
		// Float setting opens only for a mapped position that has no analytic position info.
		if (ps0 != null && ps0.getAnalyPosInfo() == null) {
			FormShowParameter formShowParameter = new FormShowParameter();
			TemplateModel template = this.getTemplateModel();

			formShowParameter.setFormId("bcm_template_floatsetting");
			formShowParameter.setParentPageId(this.getView().getPageId());
			formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
			template.setData(this.getSpreadModelSerial());

			// True when the model has no MYCOMPANY dimension or the template rank already contains
			// it.
			formShowParameter.setCustomParam("mycompanyisrc",!MemberReader.isExistDimension(MemberReader.findModelNumberById(this.getModelId()),DimTypesEnum.MYCOMPANY.getNumber())
					|| getTemplateModel().getRank().contains(DimTypesEnum.MYCOMPANY.getNumber()));
			formShowParameter.setCustomParam("FilterDimensions",getFilterDimList());
			formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
			formShowParameter.setCustomParam("ps", toByteSerialized(ps));
			formShowParameter.setCustomParam("select", select);

			formShowParameter.setCaption(ResManager.loadKDString("浮动设置", "MultiViewTemplateProcess_26", "fi-bcm-formplugin", new Object[0]));
			formShowParameter.setPageId(getPageIdAndCache(this.getPageCache(), "bcm_template_floatsetting"));
			CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4FloatSetting");
			formShowParameter.setCloseCallBack(closeCallBack);
			this.getPageCache().put("pageId", formShowParameter.getPageId());
			this.getView().showForm(formShowParameter);
			this.getView().setEnable(false, this.getVisibleCtrlKeys());
		} else {
			throw new KDBizException(ResManager.loadKDString("所选范围不可设置当前区域的浮动。", "TemplateFloatSettingPlugin_4", "fi-bcm-formplugin", new Object[0]));
		}

	}

	private void openFloatSetting_Analy() {
		String select = this.getSpreadSelector().getRect();
		PositionInfo ps0 = this.getMappingFloatPosition(select, true);
		PositionInfo ps = this.checkAreaSetting(ps0, true);
		FormShowParameter formShowParameter = new FormShowParameter();
		TemplateModel template = this.getTemplateModel();

		formShowParameter.setFormId("bcm_analytmp_areaset");
		formShowParameter.setParentPageId(this.getView().getPageId());
		formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		template.setData(this.getSpreadModelSerial());

		formShowParameter.setCustomParam("type", "area");
		formShowParameter.setCustomParam("area", this.getSpreadSelector().getRect());
		formShowParameter.setCustomParam(KEY_TEMPLATE_MODEL, this.getTemplateModelSerial());
		formShowParameter.setCustomParam("ps", toByteSerialized(ps));
		formShowParameter.setCustomParam("select", select);

		formShowParameter.setCaption(ResManager.loadKDString("分析型报表-浮动区域设置。", "MultiViewTemplateProcess_125", "fi-bcm-formplugin", new Object[0]));
		formShowParameter.setPageId(getPageIdAndCache(this.getPageCache(), "bcm_template_floatsetting"));
		CloseCallBack closeCallBack = new CloseCallBack(this, "callBack4FloatSetting_Analy");
		formShowParameter.setCloseCallBack(closeCallBack);
		this.getPageCache().put("pageId", formShowParameter.getPageId());
		this.getView().showForm(formShowParameter);
		this.getView().setEnable(false, this.getVisibleCtrlKeys());

	}

	/**
	 * Filter dimensions are passed by number, in template order.
	 */
	private List<String> getFilterDimList(){
		List<String> filterDimList =new ArrayList<>(16);
	    this.getTemplateModel().getFilterDimensionEntries().forEach(filterDimensionEntry -> filterDimList.add(filterDimensionEntry.getDimension().getNumber()));
		return filterDimList;
	}


	/**
	 * 保存行为
	 */
	protected void handleSaveEvent() {
		// Saving runs only from the style tab. From any other tab, the style tab is activated and
		// a dosave flag is recorded instead.
		if ("tab_style".equals(getPageCache().get("tab_current_key"))) {
			invokeSaveEvent();
		} else {
			Tab reporttab = this.getControl("tab_view");
			String tabid = "tab_style";
			reporttab.activeTab(tabid);
			cacheTrueOrFalseFlag("dosave",true);
		}
	}

	/**
	 * Saving is asynchronous: the client is asked for the spread JSON and answers through
	 * invokeAction with actionSave.
	 */
	private void invokeSaveEvent() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("callback", "invokeAction");
		params.put("invokemethod", "actionSave");
		SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
	}

	/**
	 * 确认回调
	 *
	 * @param e 事件对象
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		String key = e.getCallBackId();
		switch (key) {
			case "deletearea_comfirm":
				if (MessageBoxResult.Yes == e.getResult()) {
					deleteAreaRelaSetting();
				}
				break;
			// Without savenoclose, the window is flagged to close after saving. A No answer closes
			// it at once. formulaedit and isModified are dropped whatever the answer, and
			// savenoclose is always cleared.
			case "save_comfirm":
				if (getPageCache().get("savenoclose")==null){
					//关闭时不保存、保存后关闭
					cacheTrueOrFalseFlag("close_window",true);
				}
				getPageCache().remove("formulaedit");
				getPageCache().remove("isModified");
				if (MessageBoxResult.Yes == e.getResult()) {
					checkPerm("btn_save");
					this.handleSaveEvent();
				}else if (getPageCache().get("savenoclose") == null){
					this.getView().close();
				}
				getPageCache().remove("savenoclose");
				break;
			case "exitorgtemplate_comfirm":
				if (MessageBoxResult.Yes == e.getResult()) {
					this.getPageCache().put("isSaveEntry", Boolean.TRUE.toString());
					this.handleSaveEvent();
				} 
				break;
			// Cancel does nothing. Yes saves with the recoverOrgTemplate flag; any other answer
			// saves without it.
			case "recoverOrgTemplate_comfirm":
				if(MessageBoxResult.Cancel == e.getResult()) {
					break;
				}else if(MessageBoxResult.Yes == e.getResult()) {
					this.getPageCache().put("recoverOrgTemplate", Boolean.TRUE.toString());
				}
				this.handleSaveEvent();
				break;
			default:
				break;
		}
	}

	/**
	 * Areas are sorted by starting row, so the mismatch reported is the topmost one. Returns
	 * (TRUE, null) when every sequence fits, otherwise (FALSE, (seqArea, areaRange)) for the first
	 * failing area. For example, horizontal sequence B1:E1 fits area B2:E10 because both span
	 * columns B to E.
	 */
	private Pair<Boolean, Pair<String, String>> checkSequenceInfo() {
		Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
		List<PositionInfo> postionInfoList = postionInfoSet.stream().sorted(Comparator.comparing(o -> new RangeModel(o.getAreaRange()).getY_start())).collect(Collectors.toList());
		for (PositionInfo positionInfo : postionInfoList) {
			if (positionInfo.getSequenceInfo() != null) {
				RangeModel areaRange = new RangeModel(positionInfo.getAreaRange());
				RangeModel seqArea = new RangeModel(positionInfo.getSequenceInfo().getSeqArea());
				// Direct 1 requires the same column span; any other direct value requires the same
				// row span.
				if (positionInfo.getSequenceInfo().getDirect() == 1) {//横向
					if (areaRange.getX_start() == seqArea.getX_start() && areaRange.getX_end() == seqArea.getX_end()) {
						continue;
					} else {
						return Pair.onePair(Boolean.FALSE, Pair.onePair(positionInfo.getSequenceInfo().getSeqArea(), positionInfo.getAreaRange()));
					}
				} else {//纵向
					if (areaRange.getY_start() == seqArea.getY_start() && areaRange.getY_end() == seqArea.getY_end()) {
						continue;
					} else {
						return Pair.onePair(Boolean.FALSE, Pair.onePair(positionInfo.getSequenceInfo().getSeqArea(), positionInfo.getAreaRange()));
					}
				}
			}
		}
		return Pair.onePair(Boolean.TRUE, null);
	}

	private void handleAreaSettingEvent() {
		this.addDataArea();
		getPageCache().put("spread_selector_view", ObjectSerialUtil.toByteSerialized(getSpreadSelector()));
		this.cacheSpreadModel();
		this.cacheTemplateModel();
		this.getView().showSuccessNotification(String.format(
				ResManager.loadKDString("数据开始位置[%s]设置成功。", "MultiViewTemplateProcess_29", "fi-bcm-formplugin", new Object[0]),
				getSpreadSelector().getStartPosition()));
		this.getPageCache().put("areasetting", "true");
	}

	private void addDataArea() {
		AreaRangeEntry areaEntry = this.addArea2TemplateModel();
		this.getTemplateModel().getAreaRangeEntries().add(areaEntry);

		// spread
		PositionInfo newps = new PositionInfo(areaEntry.getStartPosition(), areaEntry.getAreaRange());
		newps.setSplit(true);
		getSpreadModel().getAreaManager().addArea(newps, null, null);

		// Adding an area wipes values and all user objects in the selected range.
		this.cleanCrossCellInfo(this.getSelectorRect());

	}

	/**
	 * Broader than the clear in handleDimCrossSetting: every user object on the cell is removed,
	 * not just the cross keys.
	 */
	private void cleanCrossCellInfo(String area) {
		SpreadUtils.cleanCellInfoBySpecifiedArea(getEffectiveSheet(), area, cell->{
			cell.setValue(null);
			cell.setMdDataDomain(false);
			cell.clearAllUserObject();
		});
	}

	private AreaRangeEntry addArea2TemplateModel() {
		AreaRangeEntry area = new AreaRangeEntry(this.getTemplateModel());
		area.setAreaRange(getSpreadSelector().getRect());
		area.setStartPosition(getSpreadSelector().getStartPosition());
		return area;
	}

	/**
	 * An overlap only shows a tip and returns false; nothing is thrown.
	 */
	private boolean checkDataPositionSettingCondition2() {
		AreaRangeEntry e = this.getOverlapAreaRange(getSpreadSelector().getRect());
		if (e != null) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请选择区域外的单元格后重试。", "MultiViewTemplateProcess_31",
							"fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}

}
