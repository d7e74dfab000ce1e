package kd.fi.bcm.formplugin.report.csl;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;
import kd.fi.bcm.business.util.MyTemplateUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.IsConInputTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.licence.BcmLicenceControl;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.report.multi.ReportModelTypeEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.style.ReportStyleHandle;
import kd.fi.bcm.formplugin.report.workBench.CheckBeforeItemClickService;
import kd.fi.bcm.formplugin.report.workBench.WorkBenchContext;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.datacollect.SpecialCalLogic;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetCellStyleMethod;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage, IReportConstant, ITableChangeTrackerSupplier {

	/**
	 * Toolbar buttons shown when the template is not in consolidation mode (neither isCsl nor
	 * isCSTE); the buttons in all are hidden first, so only these stay visible.
	 */
	private static final String[] rpt = { "btn_mergesum", "btn_save", "btn_complete", "btn_weaving", "btn_commit", "btn_back",
            "btn_check", "btn_datacollect", "btn_selectdynaitem", "btn_postil", "btn_dataunit", "btn_more_normal",
            "btn_refresh","btn_viewversioindata" };

	/**
	 * Toolbar buttons shown in consolidation mode; they replace rpt after all has been hidden.
	 */
	private static final String[] cs = { "btn_mergesum", "btn_mergeext", "btn_save", "btn_offset", "btn_refresh", "btn_more",
			"btn_complete", "btn_weaving", "btn_commit", "btn_back", "btn_check", "btn_selectdynaitem",
            "btn_postil", "btn_dataunit","btn_viewversioindata"};
	@Override
	protected void afterLoadReport() {
		// With no entity the base load is skipped as well, so anchoring, area hiding and header
		// styling never run.
		if (noEntity()) {
			return;
		}
		super.afterLoadReport();
		anchor();
		FloatLogicImpl.hideArea(getSpreadModel(), "bar_allfloat", getClientViewProxy(), true);
		if (TemplateFloatUtil.isTrue("isHideText", false, getApplicationType(), String.valueOf(getModelId()))) {
			FloatLogicImpl.hideArea(getSpreadModel(), "bar_txtfloat", getClientViewProxy(), false);
		}
		if (TemplateFloatUtil.isTrue("isHideNullOrZero", false, getApplicationType(), String.valueOf(getModelId()))) {
			FloatLogicImpl.hideArea(getSpreadModel(), "bar_nullzerofloat", getClientViewProxy(), false);
		}

		lockSheetWithUnit();
        if(ConfigServiceHelper.getBoolParam(getModelId(),"isNotShowLockCell")){
            SpreadClientInvoker.invokeShowLockCell(getClientViewProxy(), "report", false);
        }
        String platFormVersion = BcmLicenceControl.getPlatFormVersion();
        // The check is a plain string comparison, not a numeric one: "8.0.9" sorts after "8.0.10"
        // and passes, as does "8.0.100".
        if ("8.0.10".compareToIgnoreCase(platFormVersion) <= 0){
            // 平台版本不低于 8.0.10 时，工作台中设置行列表头样式
            if(isWorkBench()){
                initColHeaderStyle();
                initRowHeaderStyle();
            }
        }

    }

	/**
	 * Sends the same white, centred style as initColHeaderStyle to the row-header area, with the 1
	 * and 2000 of the range swapped.
	 */
	public void initRowHeaderStyle() {
		List<Map<String, Object>> rangeList = new ArrayList<>(10);
		Map<String, Object> rangeMap = new HashMap(16);
		rangeMap.put(SetCellStyleMethod.R.k(), 0);
		rangeMap.put(SetCellStyleMethod.C.k(), 0);
		rangeMap.put(SetCellStyleMethod.RC.k(), 2000);
		rangeMap.put(SetCellStyleMethod.CC.k(), 1);
		rangeList.add(rangeMap);
		Map<String, Object> rowStyleMap = new HashMap(16);
		rowStyleMap.put(SetCellStyleMethod.BACKCOLOR.k(), "#ffffff");
		rowStyleMap.put(SetCellStyleMethod.HORIZONTALALIGN.k(), "1");
		rowStyleMap.put(SetCellStyleMethod.DIRECTIONALIGN.k(), "1");
		Map<String, Object> rowFeatures = new HashMap(16);
		rowFeatures.put(SetCellStyleMethod.AREA.k(), "rowHeader");
		rowFeatures.put(SetCellStyleMethod.STYLE.k(), rowStyleMap);
		rowFeatures.put(SetCellStyleMethod.RANGE.k(), rangeList);
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), getSpreadKey(),
				Lists.<Map<String, Object>>newArrayList(new Map[] { rowFeatures }));
	}

	/**
	 * Sends a white, centred style for the column-header area, starting from 0, 0, with 1 and 2000
	 * as the extent values.
	 */
	public void initColHeaderStyle() {

		List<Map<String, Object>> crangeList = new ArrayList<>(10);
		Map<String, Object> crangeMap = new HashMap(16);
		crangeMap.put(SetCellStyleMethod.R.k(), 0);
		crangeMap.put(SetCellStyleMethod.C.k(), 0);
		crangeMap.put(SetCellStyleMethod.RC.k(), 1);
		crangeMap.put(SetCellStyleMethod.CC.k(), 2000);
		crangeList.add(crangeMap);
		Map<String, Object> cstyleMap = new HashMap(16);
		cstyleMap.put(SetCellStyleMethod.BACKCOLOR.k(), "#ffffff");
		cstyleMap.put(SetCellStyleMethod.HORIZONTALALIGN.k(), "1");
		cstyleMap.put(SetCellStyleMethod.DIRECTIONALIGN.k(), "1");
		Map<String, Object> features = new HashMap(16);
		features.put(SetCellStyleMethod.RANGE.k(), crangeList);
		features.put(SetCellStyleMethod.AREA.k(), "colHeader");
		features.put(SetCellStyleMethod.STYLE.k(), cstyleMap);
		SpreadClientInvoker.invokeSetCellStyleMethod(getClientViewProxy(), getSpreadKey(),
				Lists.<Map<String, Object>>newArrayList(new Map[] { features }));
	}
    @SdkDeprecated
	@Override
	protected void initBtnState() {
		// With Cwp the toolbar is left exactly as it is; none of the steps below run.
		if (isWithCwp()) {
			return;
		}
		// 调整中表格上工具栏单独处理
		if (getPageCache().get("bcm_tableadjustment") != null) {
			setReportViewVisible(false, "toolbarap");
			return;
		}
		// 不存在时
		if (noEntity()) {
			setReportViewVisible(false, "toolbarap");
			return;
		}
		setReportViewVisible(true, "toolbarap");
		if (!isCsl() && !isCSTE()) {
			/*
			 * 当模板为非材化模式时，报表页面“抵销”按钮和所有“抵销”后缀按钮应隐藏 “采集”按钮应隐藏，“方案采集”在“更多”菜单中应显示
			 */
			setReportViewVisible(false, all);
			setReportViewVisible(true, rpt);
			setReportViewVisible(false, "btn_collect");
			setReportViewVisible(true, "btn_schemecollect");
		}
		else {
			// All buttons are hidden before the per-mode list is shown, so a button missing from
			// cs stays hidden even if an earlier pass showed it.
			setReportViewVisible(false, all);
			setReportViewVisible(true, cs);
			// When consolidation input uses formulas or works without dimensions, the merge
			// collect button replaces the normal one.
			if (ConfigServiceHelper.getIsConInput(getModelId(), IsConInputTypeEnum.FORMULA.getNumber())
					|| ConfigServiceHelper.getBoolParam(getModelId(), "isConInputWithOutDim")) {
				setReportViewVisible(false, "btn_datacollect");
				setReportViewVisible(true, "btn_datacollect_merge");
			}
			configControl();
			setReportViewVisible(true, "btn_collect");
			setReportViewVisible(false, "btn_schemecollect");
		}
		// These three are hidden in both modes, after the per-mode lists have been applied.
		setReportViewVisible(false, "ebimport", "ebexport", "btn_datatrace");

		// The base state runs after the mode lists, and every hide below runs after it, so these
		// later calls have the final say on visibility.
		super.initBtnState();
		// 操作按钮都置为否
		boolean isOnlyRead = isOrgRead();
		if (isOnlyRead) {
			setRPTEnable(false, "btn_save", "btn_batchoprt", "execcalculate", "btn_allcomplete", "btn_allweaving",
					"btn_allcommit", "btn_allback", "btn_allclean", "btn_ybcarried", "allclean", "floatmember",
					"btn_ybcarried", "btn_schemecollect", "bar_formulaview", "bar_formulalogview", "bar_cvtformulaview",
					"btn_copyhis");
		}
		if (BlackListUtils.hasFeatureInCm("CMTra")){
			setReportViewVisible(false, "btn_convert");
		}
		if (BlackListUtils.hasFeatureInCm("CMMI")){
			setReportViewVisible(false, "btn_schemecollect");
		}
		if (BlackListUtils.hasFeatureInCm("CMlist")){
			setReportViewVisible(false, "btn_openexcel");
		}
		boolean hwApp= ConfigServiceHelper.isHwApp();
		if (hwApp){
			setReportViewVisible(false, "btn_datacollect","linkquery","btn_ybcarried","btn_copyhis","btn_convert");
			setReportViewVisible(false, "btn_batchoprt");
		}else{
			setReportViewVisible(false, "btn_link_integration");
		}

		// The entity id is read as a string and parsed; a missing entity key or a non-numeric id
		// throws here.
		long orgId = TreeStructureServiceHelper
				.getEntityBaseMemberId(Long.parseLong(getCurrentReportCommonParam4StringKey("id").get(DimTypesEnum.ENTITY.getNumber()).toString()));
		Pair<Long,Long> individuationOrgAndTemplate = SpecialCalLogic.getIndividuationOrgAndTemplate(getTemplateModel().getModelId(),orgId,getTemplateId());
		long mytempalteOrgId = individuationOrgAndTemplate.p1;
		long mytmpId = individuationOrgAndTemplate.p2;
		DynamicObject orgTemplate = MyTemplateUtil.getMyTemplate(getTemplateModel().getModelId(), mytempalteOrgId, mytmpId);
		// The formula log view stays only when the new personal template is on and the org has no
		// template or an empty data string; in every other case it is hidden.
		if(!(ConfigServiceHelper.getBoolParam(getModelId(),"isSupportNewMytemplate") &&(orgTemplate == null || StringUtils.isEmpty(orgTemplate.getString("data"))))){//无数据时显示
			setReportViewVisible(false, "bar_formulalogview");
		}
		String bizAppId = getBizAppId();
		if(StringUtil.equals(bizAppId,ApplicationTypeEnum.RPT.getAppnum())){
			setReportViewVisible(false, "btn_analysishelper");
		}
		// A source view hides editing, collection and export actions on top of the mode rules
		// above.
		if (isSource()) {
			hideBtn("btn_save", "btn_mergesum", "btn_datacollect", "btn_convert", "btn_complete", "btn_checkupchk",
                    "linkquery","btn_analysishelper","btn_newtap");
			hideBtn("btn_viewversioindata","btn_copyhis", "btn_ybcarried", "btn_allclean", "btn_collect", "btn_offset",
					"btn_extdata2olap", "btn_openexcel", "btn_mergeext", "btn_batchnote", "btn_showsource", "print", "import",
                    "history","showdescription", "bar_formulaview", "bar_formulalogview", "bar_cvtformulaview", "btn_schemecollect",
                    "floatmember", "reportinfomemory","allclean");
		}
		if (isNewTab()) {
			hideBtn("btn_close", "btn_newtap");
			hideBtn("linkquery");
		}
		if (isView()) {
			hideBtn("execcalculate");
		}
		// The newLinkData button is still kept here when CM054 is on; linkDataSource is hidden
		// either way.
		if (!getTemplateModel().isSaveByDim() || isNewTab()) {
			if(!ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.CM054.getNumber())){
				hideBtn("newLinkData");
			}
			hideBtn("linkDataSource");
		}
        if (!ParamSettingServiceHelper.getBoolean(getModelId(),"CM071")){
            hideBtn("bar_language");
        }
	}

	/**
	 * The first call reads the model setting and stores it as a string; later calls parse the
	 * cached string and do not re-read the setting.
	 */
	public int getOrCacheFloatPageSizeByPageCache() {
		final String str = getPageCache().get("floatpagesize");
		int size;
		if (org.apache.commons.lang3.StringUtils.isEmpty(str)) {
			size = AutoFloatLogicImpl.getPageSizeSetting(getModelId());
			getPageCache().put("floatpagesize", String.valueOf(size));
		}
		else {
			size = Integer.parseInt(str);
		}
		return size;
	}
	@Override
	protected boolean checkbyRedirectMembers(NotifyEvent e) {
		SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
		ReportStyleHandle reportStyleHandle = new ReportStyleHandle(this);
		// Starts at 1000000 and ends at 0 so the first posted cell sets all four bounds; with no
		// posted values they stay at these limits.
		Recorder<Integer> x_start = new Recorder<>(1000000);
		Recorder<Integer> x_end = new Recorder<>(0);
		Recorder<Integer> y_start = new Recorder<>(1000000);
		Recorder<Integer> y_end = new Recorder<>(0);

		data.getValues().stream().forEach(c -> {
			x_start.setRecord(Math.min((Integer) c.get("c"), x_start.getRecord()));
			y_start.setRecord(Math.min((Integer) c.get("r"), y_start.getRecord()));

			x_end.setRecord(Math.max((Integer) c.get("c"), x_end.getRecord()));
			y_end.setRecord(Math.max((Integer) c.get("r"), y_end.getRecord()));
		});
		// Only the top-left cell of the box decides whether the edit falls in an area with no
		// extend info; other areas fall through and return false.
		PositionInfo ps = getSpreadModel().getInAreaPositionByRow(y_start.getRecord(), x_start.getRecord());

		if (ps != null && ps.getExtendInfo() == null) {
			reportStyleHandle.setRangeModel(new RangeModel(x_start.getRecord(), x_end.getRecord(), y_start.getRecord(),
					y_end.getRecord()));
			List<Map<String, Object>>  cells= reportStyleHandle.statusControlRedirect(false,true,isWithCwp());
			if(!cells.isEmpty()) {
				int unitSize = getReportUnitInfo();
				// Values are stored scaled up by the report unit. For example, unitSize 3 gives
				// 1000, and 12345000 goes back to the client as 12345.
				BigDecimal unit = BigDecimal.TEN.pow(unitSize);
				List<LinkedHashMap<String, Object>> clearvalues = new ArrayList<>(16);
				for(Map<String, Object> cell:cells) {
					Integer r = (Integer) cell.get("r");
					Integer c = (Integer) cell.get("c");
					Cell sCell = getEffectiveSheet().getCell(r, c);
					// 单元格的值
					if(!(sCell.hasFormula() && TempFormulaUtil.checkIsOnlyExcel(sCell.getFormula())) &&(sCell.hasReactMember() || getSpreadModel().getFilter().isHasReactFixMember())) {
						Object value= sCell.getValue();
						LinkedHashMap<String,Object> cellMap = new LinkedHashMap<String, Object>(4);
						cellMap.put("r", r);
						cellMap.put("c", c);
						// Only default and currency cells with a non-null value are scaled; text
						// and other types are sent back unchanged.
						if(unitSize != 0 && value != null && (getCellDataType(sCell) == DataTypeEnum.DEFAULT || getCellDataType(sCell) == DataTypeEnum.CURRENCY)){
                            if (StringUtil.checkNumber(value.toString())){
                                // String values are parsed first; any other numeric value is cast
                                // to BigDecimal before dividing.
                                if(value instanceof String){
                                    cellMap.put("v", new BigDecimal(value.toString()).divide(unit));
                                }else{
                                    cellMap.put("v", ((BigDecimal)value).divide(unit));
                                }
                            }else{
                                cellMap.put("v", value);
                            }
                        }else{
                            cellMap.put("v", value);
                        }
						clearvalues.add(cellMap);
					}
				}
				// Returns true only when at least one cell value was pushed back to the client.
				if(!clearvalues.isEmpty()) {
					SpreadClientInvoker.invokeUpdataValueMethod(getClientViewProxy(), "report", clearvalues);
					return true;
				}
			}
		}
		return false;
	}
	@Override
	protected ReportModelTypeEnum getLoadReportModelType() {
		return ReportModelTypeEnum.REPORT;
	}

	@Override
	protected void actionRefresh() {
		super.actionRefresh();
		setICMemeberBackgroundColor();
		anchor();
	}

	@Override
	protected void itemClickFresh() {
		// The ThreadCache flag is set only when the page cache already holds isTop.
		if (getPageCache().get("isTop") != null) {
			ThreadCache.put("isTop", "0");
		}
		// The pending confirm flags are cleared before refresh so the next refresh starts without
		// them.
		getPageCache().remove(("isClosePageConfirm"));
		getPageCache().remove("before_convert_change_confirm");
		refresh();
		setICMemeberBackgroundColor();
		controlSpreadStyle(null);
		mutexControl();
	}

    /**
     * In this class this is always false, so the workbench-only header styling and checks behave
     * as outside the workbench.
     */
    protected boolean isWorkBench() {
        return false;
    }

    /**
     * 工作台报表页面中，按按钮对当前报表上下文做点击前校验
     */
    public void doCheckBeforeItemClick(String key) {
        // Checks run only for the workbench report entity; for any other entity the call does
        // nothing.
        if ("bcm_report_workbenchback".equals(getEntityNumber())) {

            Map<DimTypesEnum, Object> idMap = this.getCurrentReportCommonParam("id");

            // 更新参数
            ReportTabInfo tabInfo = getCurrentReportTabInfo();
            // The tab info is updated with the current save-by-dim and read-only state before it
            // goes into the context, so the checker sees present values.
            tabInfo.setSaveDim(this.getTemplateModel().isSaveByDim());
            tabInfo.setOnlyRead(this.isOnlyReadTemplate());

            WorkBenchContext context = new WorkBenchContext(getModelId(),
                    LongUtil.toLong(idMap.get(DimTypesEnum.SCENARIO)), LongUtil.toLong(idMap.get(DimTypesEnum.YEAR)),
                    LongUtil.toLong(idMap.get(DimTypesEnum.PERIOD)), LongUtil.toLong(idMap.get(DimTypesEnum.ENTITY)),
                    LongUtil.toLong(idMap.get(DimTypesEnum.CURRENCY)),
                    SpreadMemUtil.getMemFromFilter(getSpreadModel(), DimTypesEnum.PROCESS.getNumber()), tabInfo);
            CheckBeforeItemClickService checker = new CheckBeforeItemClickService(WorkBenchButtonEnum.getEnumByNumber(key),
                    context, getApplicationType());
            checker.doInternalCheck(isWorkBench());
        }
    }
}
