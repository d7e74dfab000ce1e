package kd.fi.bcm.formplugin.template.multiview;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.fs.util.StringUtils;
import kd.fi.bcm.business.template.model.AreaRangeEntry;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.AbstractTemplateBasePlugin;
import kd.fi.bcm.formplugin.template.ICommunicateBtwForm;
import kd.fi.bcm.formplugin.template.language.SpreadLanguageService;
import kd.fi.bcm.formplugin.template.multiview.handle.StyleViewHandle;
import kd.fi.bcm.formplugin.template.multiview.handle.ViewSwitchers;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.formplugin.util.MarkSpecialCell;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.common.SheetConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.PrintLogger;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;

/**
 * Handles the results of child forms closed from the multi-view template editor, dispatched by
 * action id. It keeps the spread model and template model in the page cache in step with those
 * results.
 */
public class MultiViewTemplateProcess extends AbstractTemplateBasePlugin implements IAfterEventHandle, ICommunicateBtwForm, MainPage {

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		// A null action id makes this String switch throw NullPointerException.
		switch (actionId) {
			case "areafloat":
				this.getPageCache().put("pageId", null);
				this.getView().setEnable(true, this.getVisibleCtrlKeys());
				break;
			case "analyarea":
				this.getPageCache().put("pageId", null);
				// Only with an area parameter does the view switch back to the member tab and both
				// models get recached.
				if (getFormCustomParam("area") != null) {
					String area = (String) getFormCustomParam("area");
					ViewSwitchers switchers = new ViewSwitchers();
					switchers.switchView("tab_memb", this, "template_spread", true);
					cacheSpreadModel(getSpreadModel());
					cacheTemplateModel();
				}
				// Cleared whether or not an area parameter was present.
				this.getView().getFormShowParameter().setCustomParam("analyarea", null);
				this.getView().setEnable(true, this.getVisibleCtrlKeys());
				break;
			case "callBack4AnalyMembSetting":
				if (event.getReturnData() != null) {
					PositionInfo positionInfo = (PositionInfo) event.getReturnData();
					JsonSerializerUtil.toSpreadManager(this.getPageCache().get("oldspread"));
					SpreadManager newspread = this.getSpreadModel();
					cacheLastOPSpreadManager();
					// The returned original range must still exist in the current spread model. A
					// null lookup here throws NullPointerException on the next line.
					PositionInfo oldInfo = newspread.getAreaManager()
							.searchStorePositionInfo(positionInfo.getOriginalAreaRange());
					oldInfo.setAnalyPosInfo(positionInfo.getAnalyPosInfo());
					this.cacheSpreadModel(newspread);
					this.cacheTemplateModel();
					this.setCellMemberShowMsg(positionInfo);
					CommandParam com = new CommandParam("bcm_template_floatsetting", null,
							"changeMark", this.getSpreadModel());
					sendMsg(this.getView(), com);
				}
				break;
			case "analyareasource":
				if (event.getReturnData() != null) {
					PositionInfo positionInfo = (PositionInfo) event.getReturnData();
					JsonSerializerUtil.toSpreadManager(this.getPageCache().get("oldspread"));
					SpreadManager newspread = this.getSpreadModel();
					PositionInfo oldInfo = newspread.getAreaManager()
							.searchStorePositionInfo(positionInfo.getOriginalAreaRange());
					oldInfo.setAnalyPosInfo(positionInfo.getAnalyPosInfo());
					this.cacheSpreadModel(newspread);
					this.cacheTemplateModel();
					// Opens the next dialog with callBack4AnalyMembSetting as action id, so its
					// result comes back through this same method.
					this.openFormPage("bcm_analyreportrc_set", "callBack4AnalyMembSetting");
				}
				this.getView().setEnable(true, this.getVisibleCtrlKeys());
				break;
			case "callBack4DimSetting":
				// Runs even when the dialog returned nothing.
				cacheReturnTemplateSerial(event);
				if (event.getReturnData() != null) {
					changePageViewDim();
				}
				break;
			case "callBack4MembSetting":
				cacheReturnTemplateSerial(event);
				String area = this.getPageCache().get("current_area");
				List<PositionInfo> positions = this.getOverlapPositions(area);
				PositionInfo ps = null;
				if (!positions.isEmpty()) {
					// Only the first overlapping position is used. With none, ps stays null.
					ps = positions.get(0);
				}
				if (event.getReturnData() != null && ps != null) {
					// A missing isChange key means false. A present value must be a non-null
					// Boolean.
					boolean isChange = this.getTemplateModel().containsKey("isChange")
							? ((Boolean) (getTemplateModel().get("isChange"))).booleanValue()
							: false;
					if (isChange) {
						ps.getBasePoints().clear();
						this.cleanCrossCellInfo(ps.getAreaRange());
						ps.setSplit(true);
					}
					this.getPageCache().put("spread_selector_view",
							ObjectSerialUtil.toByteSerialized(this.getSpreadSelector()));
					ViewSwitchers switchers = new ViewSwitchers();
					switchers.switchView("tab_memb", this, "template_spread", true);
					cacheSpreadModel();
					PrintLogger.outputLogFile(getEffectiveSheet());
				} else if (getPageCache().get("isFromChangeArea") != null) {
					AreaRangeEntry overlapAreaRange = this.getOverlapAreaRange(area);
					if (ps != null) {
						this.getSpreadModel().getAreaManager().removeArea(ps);
						this.cacheSpreadModel();
					}
					if (overlapAreaRange != null) {
						this.getTemplateModel().getAreaRangeEntries().remove(overlapAreaRange);
						this.cacheTemplateModel();
					}
				}
				// Cleared on every path, including when neither branch above ran.
				this.getPageCache().remove("isFromChangeArea");
				this.getPageCache().remove("current_area");
				break;

			case "callBack4BaseSetting":
				// Captured before cacheReturnTemplateSerial replaces the template model. It is the
				// only record of the previous mode for the checks further down.
				boolean oldDim = this.getTemplateModel().isSaveByDim();
				this.cacheReturnTemplateSerial(event);
				if (this.getTemplateModel().isSaveByDim()) {
					this.getView().setVisible(true, new String[] { "tab_view" });
					// Breaking here skips the dimension reset below, so a switch into by-dimension
					// mode keeps the existing viewpoint and page entries.
					break;
				} else {
					this.getView().setVisible(false, new String[] { "tab_view" });
					TemplateDimSettingUtil.setDefaultValue(this, getTemplateModel(), this.getView(), false);
					TemplateDimSettingUtil.fillBack2TemplateModel(this, getTemplateModel(), false);
					if (!this.getTemplateModel().getAreaRangeEntries().isEmpty()) {
						// 清空所有区域
						SpreadManager spreadModel = this.getSpreadModel();
						// These two steps read the existing areas, so they must run before the
						// area lists are cleared. drawMarkPoint then redraws with no areas left.
						TemplateExtDataAreaUtil.adjustExtendColChange(spreadModel, true);
						MarkSpecialCell.cacheOldFloat(this.getPageCache(), spreadModel);
						this.getTemplateModel().getAreaRangeEntries().clear();
						this.getSpreadModel().getAreaManager().getPostionInfoSet().clear();
						MarkSpecialCell.drawMarkPoint(this.getPageCache(), this.getView(), this.getSpreadModel(),
								"template_spread");
					}
					// Values and members are synced only when the template was saved by dimension
					// before this change.
					if (this.getTemplateModel().getSpreadJson() != null && oldDim) {
						doSyncValueAndMember(this.getTemplateModel().getSpreadJson());
					}
					this.cacheSpreadModel();
					this.cacheTemplateModel(getTemplateModel());
				}
				TemplateModel template = this.getTemplateModel();
				// Reached only when the new model is not saved by dimension, because the
				// by-dimension branch breaks out earlier. So this reset runs only on a switch from
				// by-dimension to not by-dimension.
				if (this.getTemplateModel().isSaveByDim() != oldDim) {
					template.getViewPointDimensionEntries().clear();
					template.getPagePropEntries().clear();
					template.getPageDimensionEntries().clear();
					getPageCache().remove("allPoint");
					clearProps();
					TemplateDimSettingUtil.setDefaultValue(this, template, this.getView(), false);
					TemplateDimSettingUtil.fillBack2TemplateModel(this, template, false);
					changePageViewDim();
				}
				break;

			case "cellF7":
				// false for a plain cell F7. modifyCrossCellF7 passes true for cross cells.
				handleCellF7ReturnValues(event, false);
				cacheSpreadModel();
				break;

			case "modifyCrossCellF7":
				handleCellF7ReturnValues(event, true);
				cacheSpreadModel();
				break;

			case "callBackweaveinfo":
				this.handleCallBackWeaveInfo(event);
				break;

			case "callBack4BaseweaveSetting":
				this.cacheReturnTemplateSerial(event);
				break;

			case "setFormula":
				if (event.getReturnData() != null) {
					this.handleCallBackFormula(event.getReturnData().toString());
				}
				break;

			case "selectFormula":
				if (event.getReturnData() != null) {
					this.handleCallBackFormula(event.getReturnData().toString());
				}
				break;

			case "callBack4FloatSetting":
				// Only a String result is shown. A non-empty message names the items with no
				// floating member range set.
				if (event.getReturnData() != null
						&& String.class.isAssignableFrom(event.getReturnData().getClass())) {
					String meassage = (String) event.getReturnData();
					if (kd.bos.util.StringUtils.isNotEmpty(meassage)) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置浮动成员范围。",
								"MultiViewTemplateProcess_97", "fi-bcm-formplugin", new Object[0]), meassage));
					}
				}
				this.getPageCache().put("pageId", null);
				this.getView().setEnable(true, this.getVisibleCtrlKeys());
				break;
			case "callBack4FloatSetting_Analy":
				if (event.getReturnData() != null
						&& String.class.isAssignableFrom(event.getReturnData().getClass())) {
					String meassage = (String) event.getReturnData();
					if (kd.bos.util.StringUtils.isNotEmpty(meassage)) {
						this.getView().showTipNotification(String.format(ResManager.loadKDString("%s未设置浮动成员范围。",
								"MultiViewTemplateProcess_97", "fi-bcm-formplugin", new Object[0]), meassage));
					}
				}
				this.getPageCache().put("pageId", null);
				this.getView().setEnable(true, this.getVisibleCtrlKeys());
				// Unlike callBack4FloatSetting, this also sends changeMark with the current spread
				// model to bcm_template_floatsetting.
				CommandParam com = new CommandParam("bcm_template_floatsetting",
						null, "changeMark", this.getSpreadModel());
				sendMsg(this.getView(), com);
				break;

			case "callBack4SeqSetting":
				this.getPageCache().put("pageId", null);
				this.getView().setEnable(true, this.getVisibleCtrlKeys());
				break;
			case "callBack4paramSetting":
				if (event.getReturnData() != null) {
					Map<String, Object> map = (Map<String, Object>) event.getReturnData();
					this.getTemplateModel().setAccountreclass((String) map.get("accountreclass"));
					this.getTemplateModel().setAutoCalculate((Boolean) map.get("isautocalculate"));
					this.getTemplateModel().setAllowaddic((Boolean) map.get("isallowaddic"));
					(this.getSpreadModel()).getBook().getSheet(0).putUserObject(
							SheetConstant.ISONLYSHOWBEFCURPERIOD,
							(Boolean) map.get(SheetConstant.ISONLYSHOWBEFCURPERIOD));
					AutoFloatUtil.setAlternateFloat(getSpreadModel().getBook().getSheet(0),
							(Boolean) map.get("alternatefloat"));
					this.getTemplateModel().setIsCheckStatus((Boolean) map.get("ischeckstatus"));
					this.getTemplateModel().setGlBookClosing((Boolean) map.get("isglbookclosing"));
					this.getTemplateModel().setUnCheckEntity((String) map.get("uncheckentity"));
					this.getTemplateModel().setIsCheckCrossStatus((Boolean) map.get("crosscheckstatus"));
					this.getTemplateModel().setCheckScope((String) map.get("checkscope"));
					// Read before setIsDefaultHasAuth overwrites it, so isChangeDefault is set
					// only when the flag really changes. A missing isdefaulthasauth key throws
					// NullPointerException at toString.
					boolean oldDefault = this.getTemplateModel().getIsDefaultHasAuth();
					if(oldDefault != Boolean.parseBoolean(map.get("isdefaulthasauth").toString())){
						getPageCache().put("isChangeDefault", Boolean.TRUE.toString());
					}
					boolean b = false;
					// Only a Boolean value raises isModified. Any other value leaves the cache
					// flag as it was.
					if (map.get("templateisModified") instanceof java.lang.Boolean) {
						b = (Boolean) map.get("templateisModified");
					}
					if (b) {
						getPageCache().put("isModified", "true");
					}
					this.getTemplateModel().setIsDefaultHasAuth((Boolean) map.get("isdefaulthasauth"));
					cacheTemplateModel();
					cacheSpreadModel();
				}
				break;
			case "bcm_sync_template":
				// 拿模板配置样板同步的类型
				Integer returnData = (Integer) event.getReturnData();
				// A null result leaves the method without calling destory.
				if (null == returnData) {
					return;
				}
				// Cases 1 and 2 ask the client for the spread JSON and name the method
				// invokeAction should run with it. Case 3 syncs on the server from the model. Each
				// case calls destory and returns.
				switch (returnData) {
					case 1:
						Map<String, String> params = new HashMap<>(16);
						params.put("callback", "invokeAction");
						params.put("invokemethod", "doSyncFormulasBySample");
						SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params);
						destory();
						return;
					case 2:
						Map<String, String> params1 = new HashMap<>();
						params1.put("callback", "invokeAction");
						params1.put("invokemethod", "doSyncValueAndMember");
						SpreadClientInvoker.invokeGetSpreadJsonMethod(getClientViewProxy(), "template_spread", params1);
						destory();
						return;
					case 3:
						this.doSyncByModel();
						destory();
						return;
					default:
						break;
				}
				destory();
				return;
			case "callBack4ExtendAreaSetting":
				this.getView().setEnable(true, this.getVisibleCtrlKeys());
				break;
			case "callBack4ExtendMembSetting":
				if (event.getReturnData() != null) {
					PositionInfo positionInfo = (PositionInfo) event.getReturnData();
					ExtendInfo extendInfo = positionInfo.getExtendInfo();
					// With no extend info, the change counts as a column change.
					boolean isColChange = true;
					if (extendInfo != null) {
						isColChange = extendInfo.isColChange();
					}
					SpreadManager manager = JsonSerializerUtil.toSpreadManager(this.getPageCache().get("oldspread"));
					// Applies only when extend info exists. A newly added area or a column change
					// forces the flag on.
					if (extendInfo != null && (TemplateExtDataAreaUtil.isAddPosForMemView(positionInfo, manager) || isColChange)) {
						// 对于新增的区域或扩展列的区域变更则假设列数变更
						extendInfo.setColChange(true);
					}
					// 缓存模板信息
					SpreadManager newspread = this.getSpreadModel();
					// A stored position under the original range means an existing area is being
					// edited. Otherwise the area is new.
					PositionInfo oldInfo = newspread.getAreaManager().searchStorePositionInfo(positionInfo.getOriginalAreaRange());
					if (oldInfo != null) { // 说明是编辑修改
						// Matches on the old range and start position, so this must run before
						// oldInfo.setAreaRange below overwrites the old range.
						this.getTemplateModel().getAreaRangeEntries().forEach(areaRangeEntry -> {
							if (areaRangeEntry.getAreaRange().equals(oldInfo.getAreaRange())
									&& areaRangeEntry.getStartPosition().equals(oldInfo.getStartPosition())) {
								areaRangeEntry.setStartPosition(positionInfo.getStartPosition());
								areaRangeEntry.setAreaRange(positionInfo.getAreaRange());
							}
						});
						// 修改前后列数不一致
						if (oldInfo.getExtendInfo() != null && isColChange) {
							oldInfo.getExtendInfo().setColChange(true);
							// manager is rebuilt from oldspread, the state before the edit. Its
							// old float marks are cached only when updateOldExtPos reports a
							// change.
							if (TemplateExtDataAreaUtil.updateOldExtPos(Collections.singleton(oldInfo), manager)) {
								//修改了表样
								MarkSpecialCell.cacheOldFloat(this.getPageCache(), manager);
							}
							MarkSpecialCell.markExtDataAreaCells(Collections.singleton(oldInfo), false, getView(),
									"template_spread", newspread, this.getTemplateModel().getModelId(), true);
							// Compares against the old range, so this must stay ahead of
							// oldInfo.setAreaRange.
							if(!positionInfo.getAreaRange().equals(oldInfo.getAreaRange())){
								// 区域变化时更新扩展序号
								TemplateSeqUtil.updateSequenceInfoByPs(newspread, oldInfo, positionInfo, getView(), "template_spread");
							}
						}
						oldInfo.setAreaRange(positionInfo.getAreaRange());
						oldInfo.setExtendInfos(extendInfo);
					} else {
						// A new area is added to both the spread area manager and the template
						// area entries, keeping the two lists in step.
						newspread.getAreaManager().addArea(positionInfo, null, null);
						AreaRangeEntry areaRangeEntry = new AreaRangeEntry(this.getTemplateModel());
						areaRangeEntry.setAreaRange(positionInfo.getAreaRange());
						areaRangeEntry.setStartPosition(positionInfo.getStartPosition());
						this.getTemplateModel().getAreaRangeEntries().add(areaRangeEntry);
					}
					// Marks the new position with true. The edit path above passed false for the
					// old one.
					MarkSpecialCell.markExtDataAreaCells(Collections.singleton(positionInfo), true, getView(),
							"template_spread", newspread, this.getTemplateModel().getModelId(), true);
					this.cacheSpreadModel(newspread);
					this.cacheTemplateModel();
				}
				break;
			case "callBack4ExtDataCalSetting":
				if (event.getReturnData() != null) {
					PositionInfo positionInfo = (PositionInfo) event.getReturnData();
					SpreadManager newspread = this.getSpreadModel();
					// Looked up by the current area range, not the original one. The position and
					// its extend info must both exist, or this throws NullPointerException.
					PositionInfo info = newspread.getAreaManager().searchStorePositionInfo(positionInfo.getAreaRange());
					info.getExtendInfo().setCalculateInfos(positionInfo.getExtendInfo().getCalculateInfos());
					this.cacheSpreadModel();
				}
				break;
			case "component_confirm":
				// The result must be the string true, not a Boolean.
				if (event.getReturnData() != null && "true".equals(event.getReturnData())) {
					this.getView().showSuccessNotification(ResManager.loadKDString("组件保存成功", "MultiViewTemplateProcess_98", "fi-bcm-formplugin", new Object[0]));
				}
				break;
			case "importFormulas":
				if (event.getReturnData() != null) {
					this.refreshFromulas();
				}
				break;
			case "bcm_celldifference":
				if (event.getReturnData() != null) {
					// The result is a serialized Tuple. p1 holds cell maps with r, c and v keys,
					// and p3 picks the direction: newentry writes the values into the server
					// sheet, and option pushes them to the client. Any other p3 shows no tip.
					Tuple<List<Map<String, Object>>, SpreadManager, String> result = (Tuple<List<Map<String, Object>>, SpreadManager, String>) ObjectSerialUtil.deSerializedBytes((String) event.getReturnData());
					String p3 = (String )result.p3;
					String tips = null;
					List<Map<String, Object>> maps = (List<Map<String, Object>>) result.p1;
					if ("newentry".equals(p3)) {
						for (Map<String, Object> map : maps) {
							Cell cell = getEffectiveSheet().getCell(Integer.parseInt(map.get("r").toString()), Integer.parseInt(map.get("c").toString()));
							cell.setValue(map.get("v"));
							cell.setChangeVal(false);
						}
						cacheSpreadModel();
						tips = ResManager.loadKDString("单元格值前端同步后台成功。", "MultiViewTemplateProcess_120", "fi-bcm-formplugin", new Object[0]);
					}
					if ("option".equals(p3)) {
						SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "template_spread", maps);
						tips = ResManager.loadKDString("单元格值后台同步前端成功。", "MultiViewTemplateProcess_119", "fi-bcm-formplugin", new Object[0]);
					}
					if (kd.bos.util.StringUtils.isNotEmpty(tips)) {
						getView().showTipNotification(tips);
					}
				}
				break;
			case "callBack4AnalyCellSetting":
				analyCellSettingCallBack(event);
				break;
			case "bar_language":
				Object data = event.getReturnData();
				if (data instanceof Map) {
					// With unsaved template changes the language is not applied. savenoclose is
					// set, a save confirmation is shown, and the method returns before destory.
					if (this.isTemplateChanged()) {
						getPageCache().put("savenoclose", "1");
						getView().showConfirm(ResManager.loadKDString("模板发生了变化，是否进行保存？", "MultiViewTemplateProcess_61", "fi-bcm-formplugin",
								new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("save_comfirm", this));
						return;
					}
					Map<String, String> map1 = (Map<String, String>) data;
					this.getEffectiveSheet().setLanguage(map1.get("language"));
					SpreadLanguageService.buildTempMultiLanguage(this.getSpreadModel(), this.getTemplateModel().getId(), this.getModelId(), map1.getOrDefault("type", " 1"));
					StyleViewHandle.updateSheetValue2JS(getEffectiveSheet(), this);
					this.cacheSpreadModel();
				}
				break;
			case "sourcerowcolnum":
				if (event.getReturnData() == null) {
					return;
				}
				Object result = event.getReturnData();
				if (result instanceof Pair) {
					IDataModel model = getModel();
					setSourceValue((Pair) result, model);
				}
				break;
			case "tarpagenum":
				if (event.getReturnData() == null) {
					return;
				}
				Object pages = event.getReturnData();
				if (pages instanceof Pair) {
					IDataModel model = getModel();
					model.setValue("tarpage", ((Pair) pages).p1);
					model.setValue("tarpagenum", ((Pair) pages).p2);
				}
				break;
			case "tarrowcolnum":
				if (event.getReturnData() == null) {
					return;
				}
				Object tarRowCol = event.getReturnData();
				if (tarRowCol instanceof Pair) {
					IDataModel model = getModel();
					model.setValue("tarpage", ((Pair) tarRowCol).p1);
					model.setValue("tarpagenum", ((Pair) tarRowCol).p2);
				}
				break;
			default:
				break;
		}

		// Runs for every case that breaks. Cases that return early skip it: bcm_sync_template
		// calls destory itself, while a null result in sourcerowcolnum, tarpagenum or
		// tarrowcolnum, or unsaved changes in bar_language, return without it.
		this.destory();
	}

	private void setSourceValue(Pair result, IDataModel model) {
		model.setValue("sourcerowcol", result.p1);
		model.setValue("sourcerowcolnum", result.p2);

	}
}
