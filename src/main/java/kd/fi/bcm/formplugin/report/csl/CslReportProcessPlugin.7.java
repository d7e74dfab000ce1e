package kd.fi.bcm.formplugin.report.csl;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertStatusHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.extdata.ExtDataUtil;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.metrics.BcmBizMetricsServiceHelper;
import kd.fi.bcm.common.metrics.BcmMetricsEnum;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.report.style.adjust.CMHKReportService;
import kd.fi.bcm.formplugin.report.style.adjust.FloatDataProvider;
import kd.fi.bcm.formplugin.template.util.TemplateFloatUtil;
import kd.fi.bcm.spread.common.variant.Variant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.FloatDimInfo;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.model.IDimMember;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage, IReportConstant,
        ITableChangeTrackerSupplier {

    @Override
    protected void beforeUpdateMultiValue(NotifyEvent e) {
        // Either config flag turns on my-company path display.
        boolean isCmhkShowMcPath = ConfigServiceHelper.getBoolParam(getModelId(), "isCmhkShowMcPath")
                || ConfigServiceHelper.getBoolParam(getModelId(), "isShowMcPath");

        if (isCmhkShowMcPath) {
            SpreadPostDataInfo dataInfo = (SpreadPostDataInfo) e.getParam();
            List<LinkedHashMap<String, Object>> values = dataInfo.getValues();
            for (LinkedHashMap<String, Object> value : values) {
                // Each posted value must carry integer-parsable "r" and "c" entries.
                int firstr = Integer.parseInt(value.get("r").toString());
                int firstc = Integer.parseInt(value.get("c").toString());
                BasePointInfo basePointInfo = TemplateFloatUtil.getBasePointInfoByRowAndCol(getSpreadModel(), firstr, firstc);
                PositionInfo ps = TemplateFloatUtil.getPositionInfoByRowAndCol(getSpreadModel(), firstr, firstc);
                // The single posted value is wrapped in a list because the dynamic-dimension
                // lookup takes a list.
                List<LinkedHashMap<String, Object>> temp = Lists.newArrayList(value);
                HashMultimap<String, String> dynaDimValues = FloatLogicImpl.getCellDynaDimValues(temp, basePointInfo, ps);
                Set<Map.Entry<String, String>> entries = dynaDimValues.entries();

                // Inside a float area, brackets are stripped only when a dynamic dimension of the
                // cell is MYCOMPANY. Outside one, they are stripped only when an extension MC
                // float pattern exists at the cell.
                if (basePointInfo != null && ps != null) {
                    for (Map.Entry<String, String> map : entries) {
                        if (DimTypesEnum.MYCOMPANY.getNumber().equals(map.getKey())) {
                            // This can run more than once for the same value when the multimap
                            // holds several MYCOMPANY entries; that is harmless because the
                            // stripping gives the same result when repeated.
                            replateMcValue(value);
                        }
                    }
                } else {
                    PositionInfo.FloatMemDisplayPattern extMcFloatPattern = TemplateFloatUtil.getExtMcFloatPattern(getSpreadModel(), firstr, firstc);
                    if (extMcFloatPattern != null) {
                        replateMcValue(value);
                    }
                }
            }
        }
        // The base handling runs after stripping, so it receives the values without the bracketed
        // path parts.
        super.beforeUpdateMultiValue(e);
    }


    /**
     * Strips every "[...]" segment from the cell's "v" text, so "v" must be a non-null String. The
     * class [^\]]* lets a match run across an inner '[': "A[x[y]z]" becomes "Az]". The result
     * never holds a '[' followed later by a ']', so a second call changes nothing.
     */
    private void replateMcValue(LinkedHashMap<String, Object> value) {
        // 去掉值中所有方括号内容
        String regex = "\\[([^\\]]*)\\]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher((String) value.get("v"));
        String newValue = m.replaceAll("");
        value.put("v", newValue);
    }

    private void checkProcess() {
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        IDNumberTreeNode org = MemberReader.findEntityMemberById(getModelNumber(), entityPair.p1);
        if (!org.isLeaf()) {
            Map<String, String> commonMap = getCommonMemberMap();
            String process = commonMap.get("Process");
            if (!"CSTE".equals(process)) {
                throw new KDBizException(ResManager.loadKDString("合并节点集成取数，过程维需切换至CSTE。", "CslReportProcessPlugin_27", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

	private void filterSchemeByScenarioAndDate(List<Long> schemeIds) {
		Map<DimTypesEnum, Object> map = getCurrentReportCommonParam("number");
		String scenario = map.get(DimTypesEnum.SCENARIO).toString();
		String year = map.get(DimTypesEnum.YEAR).toString();
		String period = map.get(DimTypesEnum.PERIOD).toString();
		String entity = map.get(DimTypesEnum.ENTITY).toString();
		IntegrationUtil.filterSchemeByScenarioAndDate(getModelId(), scenario, period, year, schemeIds);
		IntegrationUtil.filterIdSingleMapMems(
				MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.YEAR.getNumber()), schemeIds, year);
		IntegrationUtil.filterIdSingleMapMems(
				MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.ENTITY.getNumber()), schemeIds, entity);
		IntegrationUtil.filterIdSingleMapMems(
				MemberReader.getDimensionIdByNum(getModelId(), DimTypesEnum.PERIOD.getNumber()), schemeIds, period);
	}

    public void filterSchemeAssignOrg(List<Long> schmeIds) {
        // An empty list returns unchanged, so no "in" filter with an empty set is built.
        if (schmeIds.isEmpty()) {
            return;
        }
        String selectProperties = "scheme,entity,entity.id,entity.number,property,propertyvalue,range,applytype";
        // Rows are sorted by scheme and then by applytype descending, so for one scheme the "0"
        // rows are applied after the others. That lets an exclusion override an inclusion in the
        // lambda below.
        DynamicObject[] schemeAssignEntitys = BusinessDataServiceHelper.load("bcm_isschemeassignentity", selectProperties, new QFilter("scheme", "in", schmeIds).toArray(), "scheme, applytype desc");
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        Set<Long> temp = new HashSet<>();
        for (DynamicObject schemeAssign : schemeAssignEntitys) {
            DynamicObject entity = schemeAssign.getDynamicObject("entity");
            DynamicObject schemeDyn = schemeAssign.getDynamicObject("scheme");
            if (schemeDyn == null) {
                continue;
            }
            Long mId = 0L;
            String mnumber = null;
            boolean isCustom = false;
            // A row with no entity defines its range by a property value; if that value is empty
            // the row cannot match and is skipped.
            if (entity == null) {
                isCustom = true;
                DynamicObject propertyvalue = schemeAssign.getDynamicObject("propertyvalue");
                if (ObjectUtils.isEmpty(propertyvalue)) {
                    continue;
                }
                mId = propertyvalue.getLong("id");
                mnumber = propertyvalue.getString("number");
            } else {
                mId = entity.getLong("id");
                mnumber = entity.getString("number");
            }
            MembRangeItem rangItem = new MembRangeItem("bcm_entitymembertree", mId, mnumber,
                    RangeEnum.getRangeByVal(schemeAssign.getInt("range")), isCustom, getModelId());
            String applytype = schemeAssign.getString("applytype");
            // Order-dependent: a later applytype "0" match removes a scheme that an earlier row
            // added, and any other applytype re-adds it.
            rangItem.matchItems(c -> {
                if (kd.bos.dataentity.utils.StringUtils.equals(entityPair.p2, c.number)) {
                    if ("0".equals(applytype)) {
                        temp.remove(schemeDyn.getLong("id"));
                    } else {
                        temp.add(schemeDyn.getLong("id"));
                    }
                }
            });
        }
        // The caller's list is replaced in place. Duplicates are dropped and the original order is
        // lost because the ids pass through a HashSet.
        schmeIds.clear();
        schmeIds.addAll(temp);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The open-report lock taken here is released near the end of this method, after the
        // selection is restored.
        BcmDLockUtil.lockOpenReport(getView().getPageId());
        getView().showLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍后...", "AbstractMultiReportPlugin_20",
                "fi-bcm-formplugin", new Object[0])));
        // A data change is a shortcut selection or any property whose name starts with "bcm".
        boolean isChangeData = "shortcut_select".equals(e.getProperty().getName()) || e.getProperty().getName().startsWith("bcm");
        if (isChangeData && getSpreadSelector(false) != null) {
            // The current selection is stored before the base class reloads the report, so it can
            // be reselected below.
            getCurrentReportTabInfo().setSelectCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
        }
        super.propertyChanged(e);
        switch (e.getProperty().getName()) {
            case "filtermember":
                EntryGrid entryGrid = (EntryGrid) this.getView().getControl("filterentry");
                // With no selected filter row there is nothing to clear.
                if (entryGrid.getSelectRows() == null || entryGrid.getSelectRows().length == 0) {
                    return;
                }
                int selRow = entryGrid.getSelectRows()[0];
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue == null || StringUtils.isEmpty(String.valueOf(newValue))) {
                    // Clearing the member also clears that row's filter data and its page cache
                    // entry, keyed by filterdim value + "filter_data" + row.
                    this.getModel().setValue("filter_data", "", selRow);
                    Object value = this.getModel().getValue("filterdim", selRow);
                    this.getPageCache().remove(value + "filter_data" + selRow);
                }
            default:
                break;
        }
        // With isAutoFocus off, the cell is reselected only when the page was opened with
        // "numtomems". With it on, every data change reselects. A row or column of -1 means
        // nothing was stored.
        if (!ParamSettingServiceHelper.getBoolean(this.getModelId(), "isAutoFocus")) {
            if (this.getView().getFormShowParameter().getCustomParams().containsKey("numtomems") && isChangeData && getCurrentReportTabInfo().getSelRow() != -1 && getCurrentReportTabInfo().getSelCol() != -1) {
                selectCell(getCurrentReportTabInfo().getSelRow(), getCurrentReportTabInfo().getSelCol());
            }
        } else if (isChangeData && getCurrentReportTabInfo().getSelRow() != -1 && getCurrentReportTabInfo().getSelCol() != -1) {
            selectCell(getCurrentReportTabInfo().getSelRow(), getCurrentReportTabInfo().getSelCol());
        }

        BcmDLockUtil.canUnlockOpenReport(getView().getPageId());
        this.forcePushCache();
        this.showTipsUpdateTemplate();
        mutexControl();
        getView().hideLoading();
    }

    @Override
    public void updateClientSpreadValues() {
        boolean isCmhkShowMcPath = ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isCmhkShowMcPath") || ConfigServiceHelper.getBoolParam(Long.valueOf(modelId), "isShowMcPath");
        if (isCmhkShowMcPath) {
            // Paths are written into the sheet before the base class pushes values, so the client
            // receives the path text.
            showMCPath();
        }
        super.updateClientSpreadValues();
        if(isCsl()){
          anchor();
        }
    }

    private void showMCPath() {
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(getModelNumber(), getCurrentOrgInfo().p1);
        // A leaf entity has no children, so there is no path to show.
        if (orgNode.isLeaf()) {
            return;
        }
        Sheet sheet = getSpreadModel().getBook().getSheet(0);
        Set<PositionInfo> postionInfoSet = getSpreadModel().getAreaManager().getPostionInfoSet();
        Set<Long> orgAllChilds = orgNode.getAllChildrenIds();
        // These are the entity ids that belong to the current consolidation scheme.
        Set<Long> orgIds = (Set<Long>) QueryServiceHelper.query("bcm_entitymembertree", "id",
                new QFilter("cslscheme", "=", getSchemeId()).toArray()).stream()
                .map(o -> o.getLong("id")).collect(Collectors.toSet());
        Map<DimTypesEnum, Object> commonFilters = getCurrentReportCommonParam("number");
        Object scenNum = commonFilters.get(DimTypesEnum.SCENARIO);
        Object fyNum = commonFilters.get(DimTypesEnum.YEAR);
        Object periodNum = commonFilters.get(DimTypesEnum.PERIOD);
        DynamicObjectCollection orgTrees = FloatDataProvider.getOrgMergeStruct((String) scenNum, (String) fyNum, (String) periodNum, getModelId(), orgIds);
        Set<Long> effOrgIds = orgTrees.stream().map(o -> o.getLong("id")).collect(Collectors.toSet());
        // Only children present in the merge structure for the current scenario, year and period
        // keep a path.
        orgAllChilds.removeIf(o -> !effOrgIds.contains(o));
        for (PositionInfo positionInfo : postionInfoSet) {
            for (BasePointInfo basePoint : positionInfo.getBasePoints()) {
                PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern = basePoint.getFloatMemDisplayPattern(positionInfo);
                RangeModel rangeModel = new RangeModel(basePoint.getDynaRange());
                dealMcShowPath(rangeModel, orgNode, sheet, orgAllChilds, floatMemDisplayPattern);
            }
            if (positionInfo != null && positionInfo.getExtendInfo() != null) {
                ExtendInfo extendInfo = positionInfo.getExtendInfo();
                List<String> floatDimNums = extendInfo.getFloatdims().stream().map(f ->
                        f.getDimension().getNumber()).collect(Collectors.toList());
                // Extension areas without a MYCOMPANY float dimension get no path.
                if (!floatDimNums.contains(PresetConstant.MYCOMPANY_DIM)) {
                    continue;
                }
                // NAMEANDNUMBER is the default; when several float dims are MYCOMPANY, the last
                // one's pattern wins.
                PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern = PositionInfo.FloatMemDisplayPattern.NAMEANDNUMBER;
                for (FloatDimInfo floatDimInfo : extendInfo.getFloatdims()) {
                    if (PresetConstant.MYCOMPANY_DIM.equals(floatDimInfo.getDimension().getNumber())) {
                        floatMemDisplayPattern = floatDimInfo.getFloatMemDisplayPattern();
                    }
                }
                RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                this.dealMcShowPath(rangeModel, orgNode, sheet, orgAllChilds, floatMemDisplayPattern);
            }
        }
    }

    private void dealMcShowPath(RangeModel rangeModel, IDNumberTreeNode orgNode, Sheet sheet, Set<Long> orgAllChilds, PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern) {
        List<IDNumberTreeNode> children = orgNode.getChildren();
        // Rows (Y) come before columns (X) in this call.
        sheet.iteratorRangeCells(rangeModel.getY_start(), rangeModel.getY_end(), rangeModel.getX_start(), rangeModel.getX_end(), cell -> {
            if (cell != null) {
                List<IDimMember> dimMembers = cell.getMemberFromUserObject();
                if (dimMembers != null) {
                    for (IDimMember dimMember : dimMembers) {
                        if (PresetConstant.MYCOMPANY_DIM.equals(dimMember.getDimension().getNumber())) {
                            String showName = CMHKReportService.getInstance().getMCPath(getModelNumber(), orgNode, orgAllChilds, children, dimMember.getNumber(), floatMemDisplayPattern);
                            // An empty path leaves the cell's existing value in place.
                            if (StringUtils.isNotEmpty(showName)) {
                                cell.setValue(showName);
                            }
                        }
                    }
                }
            }
        });
    }
    @Override
    public void actionSave() {
        long start = System.currentTimeMillis();
        checkPerm("btn_save");
        if (checkmodelWhenSave()) {
            endSave();
            return;
        }
        // A consolidation report with AT totals and no working-paper link saves through the spread
        // JSON event instead of the base save. A failure is recorded in the page cache flag and
        // shown, not rethrown.
        if(isCsl() && isATTotal4Save() && !isWithCwp()) {
            log.startWatch();
            try {
                invokeSaveSpreadJsonEvent();
            } catch (Throwable t) {
                getPageCache().put("isSaveFail", "true");
                getView().showErrorNotification(t.getMessage());
                log.error("actionSave------------" + ThrowableHelper.toString(t));
            }
        } else {
            super.actionSave();
            if(isCSTE_EntityInput() && checkMergeDataSource()) {
                // When CT uses dynamic storage, the audit trail goes straight from CSTE to IRpt.
                // Otherwise it runs CSTE to CT and then CT to IRpt, and that order matters because
                // the second step starts from CT.
                if(MemberReader.isDynamicStorageType(getModelNumber(), PresetConstant.PROCESS_DIM, "CT")) {
                    runAuditTrailProcess("CSTE", "IRpt");
                } else {
                    runAuditTrailProcess("CSTE", "CT");
                    runAuditTrailProcess("CT", "IRpt");
                }
                Map<DimTypesEnum, Object> idMap = getCurrentReportCommonParam("id");
                // Convert status is reset by ids, so every id in the map must parse as a long.
                ConvertStatusHelper.resetConvertStatus(getModelId(), getCurrentOrgId(), Long.parseLong(idMap.get(DimTypesEnum.SCENARIO).toString()),
                        Long.parseLong(idMap.get(DimTypesEnum.YEAR).toString()), Long.parseLong(idMap.get(DimTypesEnum.PERIOD).toString()), "Rpt");
            }
        }
        // 监控保存指标
        long cost = System.currentTimeMillis() - start;
        // The cost is wall-clock milliseconds for the whole save, including the base save and
        // audit trail runs.
        BcmBizMetricsServiceHelper.bizMetrics(BcmMetricsEnum.REPORT_DATA_SAVE,
                ImmutableMap.of("tempnum", getTemplateModel().getNumber()), cost);
    }

    @Override
    public void checkAndInitExtFixValue(Cell cell, PositionInfo positionInfo, boolean isExtArea) {
        // Errors are logged and not rethrown, so failing to prefill fix values never interrupts
        // cell processing.
        try {
            if (isExtArea && positionInfo != null && positionInfo.getExtendInfo() != null) {
                String extCol = getSpreadModel().getExtHeadCol2(cell.getRow(), cell.getCol());
                Map<String, Integer> dimNum2Indexs = getSpreadModel().getExtHeadInfoColNum2Indexs(positionInfo);
                List<Map<String, Object>> cellValues = new ArrayList<>();
                List<String> cols = positionInfo.getExtendInfo().getFixValueMap().keySet().stream().collect(Collectors.toList());
                Map<String, MultiF7Results> multiF7ValueByExtMems = ExtDataUtil.getMultiF7ValueByExtMems(cols, getModelId());
                for (Map.Entry<String, String> col2FixValue : positionInfo.getExtendInfo().getFixValueMap().entrySet()) {
                    // The column being edited is skipped, and so are fix-value columns that have
                    // no header index.
                    if (!(col2FixValue.getKey().equals(extCol)) && dimNum2Indexs.containsKey(col2FixValue.getKey())) {
                        String fixValue = col2FixValue.getValue();
                        Cell fixCell = getEffectiveSheet().getCell(cell.getRow(), dimNum2Indexs.get(col2FixValue.getKey()));
                        // Cells the user has changed keep their values.
                        if (fixCell == null || fixCell.isChangeVal()) {
                            continue;
                        }
                        // Only empty cells on new rows, meaning an EXTROWPKID of exactly 0,
                        // receive a default.
                        if (fixCell.getValue() != null || fixCell.getEXTROWPKID() == null || fixCell.getEXTROWPKID() != 0L) {
                            continue;
                        }
                        Variant var = new Variant(fixValue);
                        if (org.apache.commons.lang3.StringUtils.isNotEmpty(fixValue)) {
                            DataTypeEnum cellDataType = getCellDataType(fixCell);
                            // Numeric columns need a numeric default, enum columns are never
                            // prefilled, and date columns need a parsable date. An empty fix value
                            // skips these checks and is written as is.
                            if (numExtFields.contains(cellDataType) ? !var.isNumeric() : (
                                    DataTypeEnum.ENUMTP == cellDataType || (
                                            DataTypeEnum.DATETP == cellDataType && !var.isDate()))) {
                                continue;
                            }
                            // Columns that map to multi-select F7 values are not prefilled.
                            if (multiF7ValueByExtMems.get(col2FixValue.getKey()) != null) {
                                continue;
                            }
                        }
                        fixCell.setValue(fixValue);
                        cellValues.add(packedUpdateCellMap(fixCell.getRow(), fixCell.getCol(), fixCell.getValue()));
                    }
                }
                // All prefilled cells go to the client in one batched update.
                if (!cellValues.isEmpty()) {
                    mergeInvokeUpdateValueCommands(cellValues);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
    }
}
