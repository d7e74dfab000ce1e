package kd.fi.bcm.formplugin.report.csl;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.MergeDataSourceEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.report.ExtMergeEnum;
import kd.fi.bcm.common.enums.rule.ExecBizRuleActionEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.util.ISSchemeDataCollectHelper;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.CHKMultiTabReportProcessPlugin;
import kd.fi.bcm.formplugin.report.IReportConstant;
import kd.fi.bcm.formplugin.report.export.util.ReportExportControllerUtil;
import kd.fi.bcm.formplugin.report.export.util.ReportExportParam;
import kd.fi.bcm.formplugin.report.export.util.ReportExportResult;
import kd.fi.bcm.formplugin.report.model.ITableChangeTrackerSupplier;
import kd.fi.bcm.formplugin.template.language.SpreadLanguageService;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimension;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class CslReportProcessPlugin extends CHKMultiTabReportProcessPlugin implements MainPage,IReportConstant, ITableChangeTrackerSupplier {

    /**
     * Collects every multidimensional cell inside the area ranges, keyed by its members as
     * "dim:member" pairs sorted by dimension number and joined by commas, e.g.
     * "Account:A1,Entity:E1". The result has three maps: "number" for numeric cells whose members
     * are all leaves, "number_unleaf" for numeric cells with a non-leaf or label member, and "txt"
     * for non-numeric cells. A later cell with the same key overwrites an earlier one.
     */
    private Map<String, Map<String, ? extends Object>> getAllData() {
        Map<String, Map<String, ? extends Object>> data = new HashMap<>();
        Map<String, BigDecimal> numberData = new HashMap<>();
        Map<String, BigDecimal> unleafNumberData = new HashMap<>();
        Map<String, Object> txtData = new HashMap<>();
        StringBuilder sb = new StringBuilder();
        
        for (PositionInfo p : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            // The area range is "start:end". Index 0 of each point is used as the column and index
            // 1 as the row.
            String[] range = p.getAreaRange().split(":");
            int[] startXY = ExcelUtils.pos2Point(range[0]).toArray();
            int[] endXY = ExcelUtils.pos2Point(range[1]).toArray();
            for (int r = startXY[1]; r <= endXY[1]; r++) {
                for (int c = startXY[0]; c <= endXY[0]; c++) {
                    Cell cell = getEffectiveSheet().getCell(r, c);
                    if (!isDiffableCell(cell)) {
                        continue;
                    }
                    // @formatter:off
                    sb.setLength(0);
                    // Sorting by dimension number makes the key independent of the order the
                    // members are stored in on the cell.
                    cell.getMemberFromUserObject()
                        .stream()
                        .sorted((a, b) -> a.getDimension().getNumber().compareTo(b.getDimension().getNumber()))
                        .forEach(m -> sb.append(m.getDimension().getNumber()).append(':').append(m.getNumber()).append(','));
                    // @formatter:on
                    boolean isLeaf = !cell.getMemberFromUserObject().stream().anyMatch(m -> isNoneLeafOrLableMember(m));
                    if (sb.length() > 0) {
                        if (!cell.getVariant().isNumber()) {
                            // Each branch drops the trailing comma exactly once. A null cell value
                            // is stored as null, not as the text "null".
                            txtData.put(sb.deleteCharAt(sb.length() - 1).toString(), cell.getValue() != null ? cell.getValue().toString() : null);
                        } else if (isLeaf) {
                            numberData.put(sb.deleteCharAt(sb.length() - 1).toString(), cell.getVariant().toBigDecimal());
                        } else {
                            unleafNumberData.put(sb.deleteCharAt(sb.length() - 1).toString(), cell.getVariant().toBigDecimal());
                        }                        
                    }
                }
            }
        }
        data.put("number", numberData);
        data.put("number_unleaf", unleafNumberData);
        data.put("txt", txtData);
        return data;
    }

    private boolean isDiffableCell(Cell cell) {
        // Only data-domain cells carrying at least one member can produce a key.
        return cell.isMdDataDomain() && cell.getMemberFromUserObject() != null && !cell.getMemberFromUserObject().isEmpty();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
        case "btn_schemecollect":
            schemeCollectCallback(evt);
            break;
        case "import":
            if (evt.getReturnData() != null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("导入成功", "CslReportProcessPlugin_19", "fi-bcm-formplugin", new Object[0]));
                refresh();
            }
            break;
        case "extty_callback":
            extTYCallback();
            break;
        case "mergeByTemplate":
            Object data = evt.getReturnData();
            if (data != null) {
                execMergeSumBYTemplate((Pair) data);
            }
            break;
        case "mergesum_callback":
            execMergeSumByTplCallBack();
            break;
        case "bcm_tableadjustment_exten":
            tableAdjustmentCallBack_ext(evt);
            break;
        case "bcm_tableadjustment":
            tableAdjustmentCallBack(evt);
            break;
            
        case "bcm_extmergetype":
            if (evt.getReturnData() == null) {
                return;
            }
            // The flag is true only when the dialog returned the KEEPENTITY type.
            extTY(ExtMergeEnum.KEEPENTITY.getType().equals(evt.getReturnData().toString()));
            break;
           
        case "enumTreeF7Param":
            dealF7EnumTreeCallBack(evt);
            break;
        case "bar_language":
            dealLangCloseCallback(evt);
            break;
        case "opcomfirm":
            dealOPConfirmForm(evt);
            break;
        case "filtermember" :
            closeCallback_filterMember(evt);
            break;
        default:
            break;
        }
    }

    public void closeCallback_filterMember(ClosedCallBackEvent evt) {
        EntryGrid entryGrid = this.getView().getControl("filterentry");
        // With no selected filter row there is no row to write the result into.
        if(entryGrid.getSelectRows() == null || ( entryGrid.getSelectRows()!= null && entryGrid.getSelectRows().length ==0)) {
            return;
        }
        // Only the first selected row is updated.
        int selRow = entryGrid.getSelectRows()[0];
        Object confirmdata = evt.getReturnData();
        if(confirmdata == null) {
            return;
        }
        DynamicObjectCollection doc = (DynamicObjectCollection) confirmdata;
        // A non-empty selection stores the display text and the serialized member list on the row.
        // It also caches the list under a key made of the filtered dimension, "filter_data" and
        // the row index.
        if(doc != null && !doc.isEmpty()) {
            MultiF7Results results = MultiF7Results.buildParam(doc, getModelId());
            getModel().setValue("filtermember", results.getShowText(), selRow);
            getModel().setValue("filter_data", SerializationUtils.toJsonString(results.toList()), selRow);
            Object value = this.getModel().getValue("filterdim", selRow);          // 已过滤的维度
            this.getPageCache().put(value + "filter_data" + selRow, SerializationUtils.toJsonString(results.toList()));
        }else if(doc != null && doc.isEmpty()) {
            // An empty selection blanks both row fields with a single space and caches an empty
            // list.
            getModel().setValue("filter_data", " ", selRow);
            getModel().setValue("filtermember", " ", selRow);
            this.getPageCache().put("filter_data" + selRow, SerializationUtils.toJsonString(new ArrayList<>(16)));
        }
    }

    private void dealOPConfirmForm(ClosedCallBackEvent evt) {
        // Any failure is only logged, so the user gets no notification when the export fails.
        try {
            Object confirmdata = evt.getReturnData();
            if(confirmdata == null) {
                return;
            }
            ReportExportParam param = new ReportExportParam();
            param.setModelNum(MemberReader.findModelSNumberById(this.getModelId()));
            Map<DimTypesEnum, Object> commonMap = getCurrentReportCommonParam("number");
            param.setSceneNum((String) commonMap.get(DimTypesEnum.SCENARIO));
            param.setYear((String) commonMap.get(DimTypesEnum.YEAR));
            param.setPeriod((String) commonMap.get(DimTypesEnum.PERIOD));
            param.setCurrency((String) commonMap.get(DimTypesEnum.CURRENCY));
            // The export covers only the current report's entity and template.
            param.setOrgs(Lists.newArrayList((String) commonMap.get(DimTypesEnum.ENTITY)));
            param.setTmps(Lists.newArrayList(getTemplateModel().getNumber()));
            Map<String, String> dim2Mems = getSpreadModel().getFilter().getPageFilterDim2MembNums();
            // Process and audit-trail members are filled only when the page filter lacks them;
            // members the user chose are kept.
            dim2Mems.putIfAbsent(DimTypesEnum.PROCESS.getNumber(), "EIRpt");
            dim2Mems.putIfAbsent(DimTypesEnum.AUDITTRIAL.getNumber(), "EntityInput");
            param.setDim2Mems(dim2Mems);
            List<ReportExportResult> reuslts = ReportExportControllerUtil.getReportExportResults(param);
            for (ReportExportResult reuslt : reuslts) {
                this.downloadFile(reuslt.getUrl(), "bcm_report_list", "47150e89000000ac");
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    private void dealLangCloseCallback(ClosedCallBackEvent evt) {
        Object langData = evt.getReturnData();
        // Only a Map result is handled; any other return value leaves the language unchanged.
        if (langData instanceof Map) {
            Map<String, String> map = (Map<String, String>) langData;
            getEffectiveSheet().setLanguage(map.get("language"));
            SpreadLanguageService.buildTempMultiLanguage(getSpreadModel(), getTemplateModel().getId(), getModelId(),
                    map.getOrDefault("type", " 1"));
            cacheSpreadModel();
            refresh();
        }
    }

    private void schemeCollectCallback(ClosedCallBackEvent evt) {
        if (evt.getReturnData() == null) {
            return;
        }
        // The OLAP source flag is set on the thread only around the clean, then removed so later
        // saves on this thread are not tagged with it.
        ThreadCache.put("mdsave.ose", OlapSourceEnum.I1);
        callBackAllClean();
        ThreadCache.remove("mdsave.ose");
        Map<String, Pair<Long, String>> currentReportCommonParam4Pair = getCurrentReportCommonParam4Pair();
        IDataModel model = getModel();
        Pair<Long, String> entityPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Entity.getNumber());
        Pair<Long, String> scene = currentReportCommonParam4Pair.get(SysDimensionEnum.Scenario.getNumber());
        Pair<Long, String> periodPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Period.getNumber());
        Pair<Long, String> yearPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Year.getNumber());
        Pair<Long, String> currencyPair = currentReportCommonParam4Pair.get(SysDimensionEnum.Currency.getNumber());

        DynamicObject currencyDim = model.getDataEntity().getDynamicObject(SysDimensionEnum.Currency.getMemberTreefrom());
        ListSelectedRowCollection selectRows = (ListSelectedRowCollection) evt.getReturnData();
        DynamicObjectCollection col = new DynamicObjectCollection();
        // @formatter:off
        for (DynamicObject scheme : BusinessDataServiceHelper.load(selectRows.stream().map(row -> row.getPrimaryKeyValue()).toArray(),
                MetadataServiceHelper.getDataEntityType("bcm_isscheme"))) {
            col.add(scheme);
        }
        // @formatter:on
        if (entityPair == null || periodPair == null || yearPair == null || currencyDim == null) {
            getView().showTipNotification(ResManager.loadKDString("视点页面维中不存在组织/期间/财年/币种。", "CslReportProcessPlugin_18", "fi-bcm-formplugin", new Object[0]));
        } else {
            try {
                Pair<Long, String> _currencyPair = Pair.onePair(currencyDim.getLong("id"), currencyDim.getString("number"));
                // @formatter:off
                if (!IntegrateDispatcher2.submitTask(true, entityPair.p1, col, _currencyPair, Pair.onePair(getModelId(), getModelNumber()),
                        scene, currencyPair, yearPair, periodPair, Sets.newHashSet(getTemplateId()), ctx -> {
                            ctx.putCustomParam("isFromProcess", Boolean.TRUE);
                            ctx.putCustomParam("pageDomain", getSpreadModel().getFilter().getPageDomain());
                            ISSchemeDataCollectHelper.collectRpt(ctx, this);
                        })) {
                    // @formatter:on
                    getView().showTipNotification(ResManager.loadKDString("执行时间较长已进入后台执行中，执行情况请查看具体日志。", "CslReportProcessPlugin_16", "fi-bcm-formplugin", new Object[0]),
                            3000);
                    return;
                }
            } catch (Exception e) {
                getView().showTipNotification(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
                return;
            }
            refresh();
            invokeSaveSpreadJsonAfterCalculate();
            getView().showSuccessNotification(ResManager.loadKDString("采集完成，相关结果可到集成日志中进行查看。", "CslReportProcessPlugin_17", "fi-bcm-formplugin", new Object[0]), 3000);
           
        }
        // Reached after a synchronous collect, and also after the missing-dimension tip.
        Set<String> numbers = (Set<String>) col.stream().map(c -> c.getString("number")).collect(Collectors.toSet());
        this.writeMultiLangLog(new OpNameMultiLangEnumBridge("集成取数","CslReportProcessPlugin_25","fi-bcm-formplugin","schemecollect"),
        new OPDescMultiLangEnumBridge("方案编码：%s，执行成功。","CslReportProcessPlugin_26","fi-bcm-formplugin",new String[]{String.join(",",numbers)}));
        
    }


    private void tableAdjustmentCallBack_ext(ClosedCallBackEvent evt) {
        if (evt.getReturnData() != null) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7", "fi-bcm-formplugin", new Object[0]));
            refresh();
            setICMemeberBackgroundColor();
        }
        // Runs whether or not the dialog returned data.
        afterAdjustInit();
    }

    /**
     * Unlike the extended adjustment, a plain adjustment first runs the save rules and regenerates
     * period/YTD and opening-carry data, so the refresh shows the derived values.
     */
    private void tableAdjustmentCallBack(ClosedCallBackEvent evt) {
        if (evt.getReturnData() != null) {
            execBizRule(ExecBizRuleActionEnum.SAVE.getValue(), false);
            generateDataOfCurrPeriodOrYDT();
            generateBeginPeriodCarry();
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "TableAdjustPlugin_7", "fi-bcm-formplugin", new Object[0]));
            refresh();
            setICMemeberBackgroundColor();
        }
        afterAdjustInit();
    }

    private void dealF7EnumTreeCallBack(ClosedCallBackEvent evt) {
        if(evt.getReturnData() == null) {
            return ;
        }
        ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) evt.getReturnData();
        List<Object> ids = listSelectedRows.stream().map(m -> m.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObjectCollection enumvalueDoc =
                QueryServiceHelper.query("bcm_enumvalue_new", "enumvalue,enumitemid", new QFilter("id", "in", ids).toArray());
        // No matching enum values means nothing is written to the cell.
        if(enumvalueDoc.isEmpty()) {
            return;
        }
        List<String> enumNames =
                enumvalueDoc.stream().map(e->e.getString("enumvalue")).collect(Collectors.toList());
        // The separator comes from the enum item of the first value, so all selected values are
        // joined with that one item's separator.
        Long enumitemId = enumvalueDoc.stream().findFirst().get().getLong("enumitemid");
        DynamicObject enumitemDy = QueryServiceHelper.queryOne("bcm_enumitem_new", "multiseparator", new QFilter("id", "=", enumitemId).toArray());
        String multiseparator = enumitemDy.getString("multiseparator");
        String value = String.join(multiseparator, enumNames);
        // The joined value goes only into the selection's start cell, then is pushed to the client
        // and cached.
        if(getSpreadSelector()!=null) {
            Cell cell = getEffectiveSheet().getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            cell.setValue(value);
            invokeJsupdateCellValues(cell.getRow(), cell.getCol(), cell.getValue());
            cacheSpreadModel();
        }
    }

    private void afterAdjustInit() {
        // Only when the model's CM055 parameter is on is the adjustment cache entry dropped and
        // the button state rebuilt.
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM055")) {
            this.getPageCache().remove("bcm_tableadjustment");
            initBtnState();
        }
    }

    /**
     * True only when a merge-setting row exists for the current org, scenario, year, period and
     * model and its data source is CSTE.
     */
    private boolean checkMergeDataSource() {
        Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
        QFBuilder builder = new QFBuilder();
        // Requires an entity id in the current report parameters.
        Long orgid = Long.valueOf(ids.get(DimTypesEnum.ENTITY).toString());
        IDNumberTreeNode entity = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", orgid);
        // A copied entity (copy-from id non-zero) is looked up by its source org, so copies share
        // the source's merge setting.
        Long baseId = entity.getCopyfromId() != 0L ? entity.getCopyfromId() : entity.getId();
        builder.add("org", "=", baseId);
        builder.add("scenario", "=", ids.get(DimTypesEnum.SCENARIO));
        builder.add("year", "=", ids.get(DimTypesEnum.YEAR));
        builder.add("period", "=", ids.get(DimTypesEnum.PERIOD));
        builder.add("model", "=", Long.valueOf(getModelId()));
        DynamicObject dot = QueryServiceHelper.queryOne("bcm_mergesetentity", "mergedatasource", builder.toArray());

        return dot != null
                && MergeDataSourceEnum.CSTE.getIndex().equals(dot.getString("mergedatasource"));
    }

    @Override
    protected void setPageComponentEnable() {
        for (IDimension page : getSpreadModel().getFilter().getPageDomain().getDimensions()) {
            String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()),
                    page.getNumber());
            if (!DimTypesEnum.ENTITY.getNumber().equals(page.getNumber())) {
                // 组织以外的页面维，有组织时才可用
                setRPTEnable(!noEntity(), f7key);
            } else {
                Set<String> nums = getSpreadModel().getFilter().getFilterDomain().getDimensions().stream()
                        .map(d -> d.getNumber()).collect(Collectors.toSet());
                if (!nums.contains(page.getNumber())) {
                    // 组织同时是过滤维度时，由下面过滤维度的循环设置
                    setRPTEnable(ConfigServiceHelper.isHwApp(), f7key);
                }
            }
        }
        // Filter dimensions are always enabled. Because this loop runs after the page loop, it
        // overrides the state set above for any dimension that is both a page and a filter
        // dimension.
        for (IDimension page : getSpreadModel().getFilter().getFilterDomain().getDimensions()) {
            String f7key = sugarF7Key(DimEntityNumEnum.getEntieyNumByNumber(page.getNumber()),
                    page.getNumber());
            setRPTEnable(true, f7key);
        }
        // Shortcut selection needs an entity, like the other page dimensions.
        setRPTEnable(!noEntity(), "shortcut_select");
    }

    @Override
    protected void afterSwitchChangeValue(boolean addTabListener) {
        //切换预加载sheet后切换到正式页签
        String tapkey = this.getPageCache().get("readytoselect");
        // "readytoselect" holds the tab key to switch to. It is removed before selecting, so the
        // switch happens once per stored key.
        if(StringUtils.isNotEmpty(tapkey)){
            this.setModified(false);//预加载模板后不弹出保存提示框
            this.getPageCache().remove("readytoselect");
            forcePushCache();
            Tab reporttab = (Tab) this.getControl("reporttab");
            if (reporttab != null) {
                if(addTabListener){
                    reporttab.addTabSelectListener(this::reportTabSelected);

                }
                reporttab.selectTab(tapkey);
            }
        }
    }
}
