package kd.fi.bcm.formplugin.report.csl;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.business.epm.EPMUtils;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.AbstractMultiReportPlugin;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.helper.ReportAnalysisHelper;
import kd.fi.bcm.formplugin.report.model.CellChange;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.report.model.TableChangeTracker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimension;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Page plugin for consolidation report toolbar clicks, including the quick adjustment mode that
 * tracks cell edits and saves them in one pass.
 */
@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage, IReportConstant, ITableChangeTrackerSupplier {

    @Override
    @SdkDeprecated
    public void itemClick(ItemClickEvent evt) {
        // The pre-check and the parent handler both run before this switch, so every item key gets
        // the parent's handling first.
        doCheckBeforeItemClick(evt.getItemKey());
        super.itemClick(evt);

        switch (evt.getItemKey()) {
            case "btn_refresh":
                itemClickFresh();
                break;
            case "btn_showsource":
                showSourcePage();
                break;
            case "btn_newtap":
                showNewPage();
                break;
            case "btn_modify":
                super.switchTab(getPageCache().get("tabkey_selected"));
                super.loadReport();
                break;
            case "btn_offset":
                // Offset rows are only rebuilt when an audit trail dimension exists and its total
                // member is selected.
                if (isExistAuditTrailDimension() && isATTotal()) {
                    // The flag is put on the thread before the reload so code running later in
                    // this same request can see it.
                    ThreadCache.put("Offset", true);
                    // The cached spread model is removed from both the page cache and the thread
                    // cache, so the tab is rebuilt from the template's report data.
                    getPageCache().remove(IReportConstant.KEY_SPREAD_MODEL);
                    ThreadCache.remove(IReportConstant.KEY_SPREAD_MODEL);
                    getCurrentTabModel().setSpreadJson(getTemplateModel().getRptSpreadJson(), getTemplateModel().getRptData());
                    getCurrentTabModel().cache();
                    SpreadManager newsm = JsonSerializerUtil.toSpreadManager(getTemplateModel().getRptData());
                    // The rebuilt spread would lose the current filter and sheet 0's "dataunit"
                    // user object, so both are copied from the old model.
                    newsm.setFilter(getSpreadModel().getFilter());
                    newsm.getBook().getSheet(0).getUserObject().put("dataunit",
                            getEffectiveSheet().getUserObject("dataunit"));
                    this.spread = newsm;
                    reloadReportSchema();
                    refreshReport();
                    updateClientSpreadValues();
                    // The message depends on whether "cwp" was put into the thread cache during
                    // the refresh above.
                    if (ThreadCache.get("cwp") != null) {
                        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CslReportProcessPlugin_3", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("当前报表没有指定抵销列或不存在可删除的已抵销行。", "CslReportProcessPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    }
                    anchor();
                } else {
                    getView().showTipNotification(ResManager.loadKDString("请先切换到数据汇总。", "CslReportProcessPlugin_5", "fi-bcm-formplugin", new Object[0]));
                }
                break;
            case "btn_allclean":
                actionAllClean();
                break;
            case "btn_schemecollect":
            case "btn_collect":
                actionSchemeCollect();
                break;
            case "bar_formulaview":
                beforeShowFormulaView();
                break;
            case "bar_formulalogview":
                beforeShowFormulaLogView();
                break;
            case "bar_cvtformulaview":
                beforeShowCvtFormulaView();
                break;
            case "ext_showmore":
                // A true result ends the click here, which skips the member colouring and the
                // attachment panel refresh at the end.
                if (showMoreData(false)) {
                    return;
                }
                setICMemeberBackgroundColor();
                break;
            case "b1tn_showall":
                if (showMoreData(true)) {
                    return;
                }
                setICMemeberBackgroundColor();
                break;
            case "btn_extdata2olap":
                // These checks run in order: period closed, scenario archived, flow locked, then
                // flow archived. The first one that fails shows its tip and returns.
                if (checkPeriodCanNotSave()) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作。",
                            "AbstractMultiReportPlugin_52", "fi-bcm-formplugin"));
                    return;
                }
                AbstractMultiReportPlugin.OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
                if (orgCommit2Archive.isStageArchive) {
                    getView().showTipNotification(ResManager.loadKDString("当前情景财年期间已归档，不可执行此操作。",
                            "AbstractMultiReportPlugin_851", "fi-bcm-formplugin"));
                    return;
                }
                if (orgCommit2Archive.isFlowCommit) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织的智能合并默认币流程已锁定，不允许执行操作。",
                            "CslReportProcessPlugin_2931", "fi-bcm-formplugin"));
                    return;
                }
                if (orgCommit2Archive.isFlowArchive) {
                    getView().showTipNotification(ResManager.loadKDString("当前组织的智能合并默认币流程已归档，不允许执行操作。",
                            "CslReportProcessPlugin_2932", "fi-bcm-formplugin"));
                    return;
                }
                execExtData2OlapBizRule();
                // The refresh runs after the rule so the values it wrote are shown.
                itemClickFresh();
                getView().showSuccessNotification(ResManager.loadKDString("执行完成，可在规则执行情况中查看日志。",
                        "CslReportProcessPlugin_294", "fi-bcm-formplugin", new Object[0]));
                break;
            // The unit buttons pass true and also refresh the status bar. The analysis helper
            // button passes false and does neither.
            case "btn_unit0" :
			case "btn_unit3" :
			case "btn_unit4" :
			case "btn_unit6" :
			case "btn_unit7" :
			case "btn_unit8" :
              ReportAnalysisHelper.openAnalysisHelperView(this, true);
              updateReportStausBar();
              break;
			case "btn_analysishelper" :
              ReportAnalysisHelper.openAnalysisHelperView(this, false);
              break;
			case "btn_openexcel" :
                getView().showTipNotification(ResManager.loadKDString("请确认已安装WPS或Office和最新版本的EPM客户端。如无法打开，请联系系统管理员。",
                        "ReportListPlugin_90", "fi-bcm-formplugin", new Object[0]));
                JSONObject reportObject = getEPMReportObject(Lists.newArrayList(getTemplateId()));
                String epmUrl = EPMUtils.getEPMUrl(getApplicationType().index, getModelId(), reportObject);
                getView().download(epmUrl);
                break;
            case "btn_mergeext":
                selectExtMergeType();
                break;
            case "btn_saveversion":
                beforeshowReportVersionSaveView();
                break;
            case "btn_viewversioindata":
                showReportVersionView();
                break;
            case "query_export":
            case "export":
                // The workbench entity exports under its own back-end entity number. Every other
                // entity exports under its own number.
                invokeExportEvent("bcm_workbenchreport".equals(getBizEntityNumber()) ? "bcm_report_workbenchback" : getBizEntityNumber());
                break;
            case "export_formula":
                invokeExportEventAddFormula();
                break;
            case "btn_mergesum":
                // Merging is refused while the report is complete or submitted. The permission
                // check applies only in CM.
                if (ReportStatusEnum.isCompleteOrCommit(getCurrentReportStatus())) {
                    getView().showTipNotification(ResManager.loadKDString("编制状态为“编制完成”或“已上报”，不可合并。", "ReportListPlugin_109", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                if (isCM()) {
                    doCheckPermission("bcm_mergecontrollist", "13X5UC=DY6XF", getModelId(), getBizAppId());
                }
                showMergeParma();
                break;
            case "btn_close_cwp":
                // A save prompt appears only when every condition holds. Otherwise the mode exits
                // at once and unsaved edits are not saved.
                if (checkCwp(getModelId(), false, false) && isCanSave() && isModified() && !isView()
                        && getTemplateModel().getTemplateType() != TemplateTypeEnum.MSN.getType()
                        && isHasPerm()) {
                    //需要弹出确认框
                    showConfirm(ResManager.loadKDString("需要退出快捷调整模式，是否进行保存？", "AbstractMultiReportPlugin_287",
                            "fi-bcm-formplugin", new Object[0]), "change_confirm");

                } else {
                    exitQuickCwpInitBtn();
                    controlSpreadStyle(null);
                }
                break;
            case "btn_save_cwp":
                // Quick adjustment saving only happens in big data mode. In any other mode this
                // item does nothing.
                if(isBigData()){
                	checkPerm("btn_save", "bcm_cslreportprocess");
                	boolean check=this.checkCwp(getModelId(), false, true);
                	if(!check){
                		return;
                	}
                    boolean success = this.actionsave4cwp();
                    // The view is refreshed only after a save that actually wrote changes.
                    if (success) {
                    	this.refresh4cwp();
                    }
                }
                break;
            	case "bar_language" :
                     showLanguageForm();
                     break;
                case "execcalculate" :
                    execcalculate();
                    break;
                case "newLinkData" :
                    newLinkData();
                    break;
                case "linkDataSource" :
                    linkDataSource();
                    break;
                case "btn_tableAdjust" :
                    tableAdjust();
                    break;
                case "btn_quickreportadjust" :
                    quickReportAdjust();
                    break;
                default :
              break;
		}

        // This runs after every branch that reaches the end of the switch. Branches that return
        // skip it.
        Tab reporttab =  this.getControl("annotatetab");
        if("attachment".equals(reporttab.getCurrentTab())){
        	showAttachmentPanel();
        }
    }

    private void showLanguageForm(){

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_languageselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "bar_language");
        showParameter.setCloseCallBack(callBack);
        // The current sheet language is passed in. The selection comes back through the
        // "bar_language" close callback.
        showParameter.setCustomParam("language", this.getEffectiveSheet().getLanguage());
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        this.getView().showForm(showParameter);

    }

	/**
	 * 保存快捷调整
	 */
	@Override
	protected boolean actionsave4cwp() {
		// A true result from the check means the save is aborted.
		if (beforeSaveCheck()) {
			return false;
		}
		String opName = ResManager.loadKDString("保存", "AbstractMultiReportPlugin_142", "fi-bcm-formplugin",
				new Object[0]);
		// The log is written before the changes are inspected, so it is also recorded when nothing
		// changed or verification fails.
		writeOpLog(opName, ResultStatusEnum.SUCCESS.getName(), "bcm_tableadjustment");
		TableChangeTracker tk = getTableChangeTracker();
		// When there are no changes, a success tip is still shown. Returning false stops the
		// caller from refreshing.
		if (tk == null || tk.getChanges() == null || tk.getChanges().isEmpty()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7",
					"fi-bcm-formplugin", new Object[0]));
			return false;
		} else {
			SpreadManager sm = getSpreadModel();
			// Input values are checked with the same rules as the report page before the tracker
			// saves them.
			collectChangeValues(sm, tk.getChanges());
			VerifyResult vr = tk.actionSave(this.isWithCwp(), this.getTemplateModel(), sm, getModelNumber(),
					(IRelaMembSupplier) this.getViewpointOrgRelaMembSupplier(), this.getOrgRelaMembSupplier(), this.getOrgTranECSupplier(),
					(IRelaMembSupplier) this.getPeriodRelaMembSupplier());
			// Verification errors are shown and nothing below runs, including the save rules and
			// carry generation.
			if (vr != null && !vr.isEmpty()) {
				this.getView().showTipNotification(vr.toString());
				return false;
			} else {
				// The save rules run first, then current period or YTD data is generated, then the
				// begin period carry.
				execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);
				generateDataOfCurrPeriodOrYDT();
				generateBeginPeriodCarry();
			}
		}
		this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7",
				"fi-bcm-formplugin", new Object[0]));
		return true;
	}

	@Override
	protected void refresh4cwp() {
		// The tracked changes are already saved, so they are dropped before the reload.
		this.removeTableChangeTrackerCache();
		this.actionRefresh();
        this.controlSpreadStyle(null);
	}

    /**
     * The changes map row to column to change, and both are walked in ascending order. Only sheet
     * 0 is read.
     */
    public void collectChangeValues(SpreadManager sm, TreeMap<Integer, TreeMap<Integer, CellChange>> changes) {
        Sheet sheet = sm.getBook().getSheet(0);
        for (Map.Entry<Integer, TreeMap<Integer, CellChange>> entry : changes.entrySet()) {
            Integer rowIndex = entry.getKey();
            TreeMap<Integer, CellChange> colIndex2change = entry.getValue();
            for (Map.Entry<Integer, CellChange> col2change : colIndex2change.entrySet()) {
                Integer colIndex = col2change.getKey();
                Cell cell = sheet.getCell(rowIndex, colIndex);
                // Cells outside the model data domain are skipped and never checked.
                if (!cell.isMdDataDomain()) {
                    //对maddata cell做相关变化才能在保存按钮保存的时候保存变化
                    continue;
                }
                CellChange value = col2change.getValue();
                Object currentValue = value.getCurrentValue();
                //快捷调整界面，要像表页界面一样規制输入值
                this.checkCellValue(currentValue, cell, true);
            }
        }
    }

	/**
	 * 退出快捷调整--清理缓存，初始化按钮
	 */
	@Override
	protected void exitQuickCwpInitBtn() {
		// Leaving the mode clears the tracker and restores the toolbars. It also removes the page
		// cache keys used only by quick adjustment.
		this.removeTableChangeTrackerCache();
		this.initQuickCwpBtn(false);
		this.getPageCache().remove("isWithCwp");
		this.getPageCache().remove("TableAdjCellSize");
	}

	/**
	 * initQuickCwpBtn: 启动快捷调整模式按钮
	 */
	@Override
	protected void initQuickCwpBtn(boolean isStart) {
		// The spread menu items and the status bar are changed only in big data mode.
		if (this.isBigData()) {
			this.clearReportStausBar4cwp();
			this.invokeSpreadMenuItems(this.getClientViewProxy(), this.getSpreadKey(), isStart);
		}
		// The two toolbars are swapped: "toolbarap1" shows while adjusting and "toolbarap"
		// otherwise.
		getView().setVisible(!isStart, "toolbarap");
		getView().setVisible(isStart, "toolbarap1");
        FilterView filter = this.getSpreadModel().getFilter();
        List<IDimension> pageDims = filter.getPageDomain().getDimensions();
        List<IDimension> dimensions = filter.getFilterDomain().getDimensions();
        // "shortcut_select" is always included, followed by the page and filter dimensions when
        // those lists are not null. All of them are disabled while adjusting.
        List<String> pageDimNums = new ArrayList<>(16);
        pageDimNums.add("shortcut_select");
        if (pageDims != null) {
            collectPageDim(pageDims, pageDimNums);
        }
        if (dimensions != null) {
            collectPageDim(dimensions, pageDimNums);
        }

        getView().setVisible(!isStart, "shortcut_select");
        getView().setEnable(!isStart, pageDimNums.toArray(new String[0]));
	}

}
