/*
 * Saves the data of a multi-dimensional report page inside one transaction, then writes an
 * operation log and shows the outcome to the user. The main cell data is saved through
 * MDDataHandleService. When the report has extension areas, those are saved through
 * ExtDataHandleService, and their formulas may be recalculated on a serialized copy of the spread
 * model whose values are copied back. Steps share state through page cache keys such as isWithCwp,
 * delExts, datamodel2datasetcacheid and calExtVFormula, and some of it is passed on to downstream
 * code via ThreadCache. The class also toggles the CWP toolbar and page-dimension controls, and
 * evaluates process and audit-trail filter members.
 */
package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.fulltext.common.util.PinYinUtil;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.OrgRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.report.ReportContextProvider;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.RangeModel;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.extreport.ExtReportModelHandle;
import kd.fi.bcm.formplugin.report.extreport.ExtReportViewHandle;
import kd.fi.bcm.formplugin.report.style.EXTReportStyleHandle;
import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;
import kd.fi.bcm.formplugin.util.CellDataTypeUtil;
import kd.fi.bcm.spread.datacollect.EDFormulaUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.dao.ExtDataHandleService;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

/**
 * Page plugin for multi-report tabs that also acts as an F7 selection listener; its save and CWP
 * helpers build on the report context supplied by AbstractReportBasePlugin.
 */
public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage,IIncreaseReportTab,IActiveReportTab,BeforeF7SelectListener {

    /**
     * Returns false after rolling back when a KDBizException occurs; any other exception is rolled
     * back and rethrown. Logging and notifications run only after the transaction block has closed
     * without a business error.
     */
    public boolean saveData(String action) {
        String message = "";
        // TX.required() either joins the current transaction or opens one; both catch blocks mark
        // it for rollback so neither the cell save nor the extension save is committed alone.
        try (TXHandle tx = TX.required()) {
            try {
                OlapTraceServiceHelper.setTraceOpInfo(getTemplateModel().getNumber());
                // The sheet model is shrunk before saving, so the save services receive the
                // trimmed sheet.
                getEffectiveSheet().shrinkSheetModel(false);

                SpreadManager sm = getSpreadModel();

                // When the template has a viewpoint range on the entity tree, the entity members
                // come from the viewpoint supplier instead of the regular org supplier.
                boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", getTemplateModel());
                //表属性是否含CWP审批
                boolean isWithCwp = isWithCwp();
                VerifyResult vr = null;
                if(isInner){ //发布视角范围处理

                    OrgRelaMembSupplier s = getViewpointOrgRelaMembSupplier();
                    vr = MDDataHandleService.save(sm, getModelNumber(), (IRelaMembSupplier) s, getOrgTranECSupplier(), (IRelaMembSupplier) getPeriodRelaMembSupplier(),isWithCwp);

                }else{

                    vr = MDDataHandleService.save(sm, getModelNumber(), getOrgRelaMembSupplier(), getOrgTranECSupplier(), (IRelaMembSupplier) getPeriodRelaMembSupplier(),isWithCwp);

                }
                // Verification problems are only shown as a tip; the save is not aborted because
                // of them.
                if(vr != null && !vr.isEmpty()){
                    getView().showTipNotification(vr.toString());
                }
                if(sm.isExtReport()){
                    message= saveExtArea(message, sm);
                }
                // Change markers are reset only once every save step above has completed without
                // throwing.
                updateCellValIsNotChangedState();
            }catch(KDBizException e){
                tx.markRollback();
                // On a business failure the cached entry under syncSpreadJsData2SpreadModel is
                // dropped, which the generic exception path below does not do.
                getPageCache().remove("syncSpreadJsData2SpreadModel");
                getView().showTipNotification(e.getMessage());
                return false;
            }catch(Exception e){
                tx.markRollback();
                throw e;
            }
        }
        // Org, year and period numbers are read after commit for the log text; each is cast to
        // String.
        Map<DimTypesEnum, Object> numberMap = getCurrentReportCommonParam("number");
        String orgNumber = (String) numberMap.get(DimTypesEnum.ENTITY);
        String yearNumber = (String) numberMap.get(DimTypesEnum.YEAR);
        String periodNumber = (String) numberMap.get(DimTypesEnum.PERIOD);

        String opNamePy = "";
        String opName = "";
        // A failed pinyin conversion is only logged; opNamePy then stays empty and the log is
        // still written.
        try {
            if(action != null) {
                opNamePy = PinYinUtil.converterToSpell(action);
            }
        } catch (Exception e) {
            log.error(e);
        }
        // CWP saves log a fixed save name against bcm_tableadjustment. Other saves log the action
        // with year, period, org, template number and name.
        if (isWithCwp()) {
            opName = ResManager.loadKDString("保存", "AbstractMultiReportPlugin_142", "fi-bcm-formplugin", new Object[0]);
            writeOpLog(opName, ResultStatusEnum.SUCCESS.getName(), "bcm_tableadjustment");
        } else {
            writeMultiLangLog(new OpNameMultiLangEnumBridge(action, "AbstractMultiReportPlugin_124", "fi-bcm-formplugin", opNamePy),
                new OPDescMultiLangEnumBridge("“%1$s %2$s %3$s %4$s %5$s”报表%6$s成功。", "AbstractMultiReportPlugin_129", "fi-bcm-formplugin", new String[]{yearNumber, periodNumber, orgNumber, getTemplateModel().getNumber(), getTemplateModel().getName(), action}));
        }

        // A message returned by the extension save replaces the success notice. The success notice
        // is also suppressed whenever afsa_cmp exists in the page cache.
        if (!StringUtils.isEmpty(message)) {
            getView().showTipNotification(message);
        } else if (getPageCache().get("afsa_cmp") == null) {
            getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "AbstractMultiReportPlugin_131", "fi-bcm-formplugin",new Object[0]), action));
        }

        return true;
    }

    /**
     * A missing key yields false, and so does any value that Boolean.parseBoolean does not read as
     * "true". The result is written to ThreadCache on every call.
     */
    protected boolean isWithCwp(){
        String isWithCwpStr = getPageCache().get("isWithCwp");
        boolean isCwp = isWithCwpStr != null ? Boolean.parseBoolean(isWithCwpStr) : false;
        ThreadCache.put("isWithCwp", isCwp);
        return isCwp;
    }

    /**
     * Follows the same parsing rule as isWithCwp, applied to the TableAdjCellSize cache entry, but
     * nothing is written to ThreadCache.
     */
    protected boolean isBigData() {
        String adjCellSize=getPageCache().get("TableAdjCellSize");
        return adjCellSize!=null?Boolean.parseBoolean(adjCellSize):false;
    }

    /**
     * Empty hook; here it does nothing.
     */
    public void quickReportAdjust() {

    }

    protected void exitQuickCwpInitBtn() {

    }

    /**
     * Always returns true here.
     */
    protected boolean actionsave4cwp () {
        return true;
    }

    protected void refresh4cwp () {

    }

    /**
     * Shows or hides the buttons in CWP_HIDE_BTN and enables or disables shortcut_select plus one
     * control per page dimension, all with the same status.
     */
    protected void initQuickCwpBtn(boolean status) {

        String[] toolBarID = AbstractMultiReportPlugin.CWP_HIDE_BTN;
        getView().setVisible(status, toolBarID);

        List<IDimension> pageDims = getSpreadModel().getFilter().getPageDomain().getDimensions();
        //CWP 调整；需要放开与调整相关的维度
        List<String> pageDimNums = new ArrayList<String>(16);
        pageDimNums.add("shortcut_select");
        // With no page dimensions, only shortcut_select is toggled.
        if(pageDims!=null){
            for(IDimension pageDim:pageDims){
                String dimNumber=pageDim.getNumber();
                String entityNum=DimEntityNumEnum.getEntieyNumByNumber(dimNumber);
                // User-defined dimensions share one entity number, so their control key gets the
                // lower-cased dimension number appended, e.g. UD1 gives
                // bcm_userdefinedmembertree_ud1.
                if("bcm_userdefinedmembertree".equals(entityNum)){
                    entityNum+="_"+dimNumber.toLowerCase();
                }
                pageDimNums.add(entityNum);
            }
        }

        getView().setEnable(Boolean.valueOf(status), pageDimNums.toArray(new String[0]));
    }

    /**
    *保存扩展区域数据
    * msg信息提示
    * */
    private String saveExtArea(String message, SpreadManager sm) {
        EDFormulaUtil.calExtFormula(getModelNumber(), getSpreadModel());
        ExtDataHandleService service = new ExtDataHandleService();
        String delExtsStr= getPageCache().get("delExts");
        if(!StringUtils.isEmpty(delExtsStr)){
            // delExts holds, as JSON, the rows deleted per original position since the last save;
            // they are handed to the service so it can delete them.
            service.setOriPos2DelRows(SerializationUtils.fromJsonString( delExtsStr, Map.class));
        }

        Map<String,String> dataModelNum2CacheId=new HashMap<>(16);
        String seriaStr1 = getPageCache().get("datamodel2datasetcacheid");
        if(StringUtils.isNotEmpty(seriaStr1)){
            Map<String,Map<String,String>> orgtemp2ModelNum2CacheId =  SerializationUtils.fromJsonString(
                    seriaStr1, Map.class);
            // The outer key is the template id directly followed by the main org id, e.g. template
            // 10 and org 25 give "1025". When no entry matches, the map becomes null and nothing
            // is placed in ThreadCache.
            dataModelNum2CacheId = orgtemp2ModelNum2CacheId.get(""+getTemplateModel().getId()+ ""+((OrgRelaMembSupplier)getOrgRelaMembSupplier()).get_mainOrgId());
            if(dataModelNum2CacheId!=null){
                ThreadCache.put("datamodel2datasetcacheid", dataModelNum2CacheId);
            }
        }
        Map<String,String> dataModelNum2zeroCacheId=new HashMap<>(16);
        // Zero-value dataset cache ids are looked up with the same key but are only published
        // through ThreadCache; they are not passed to saveExtData.
        String zeroSeriaStr = getPageCache().get("datamodel2datasetcacheid4zero");
        if(StringUtils.isNotEmpty(zeroSeriaStr)){
            Map<String,Map<String,String>> orgtemp2ModelNum2zeroCacheId =  SerializationUtils.fromJsonString(
                    zeroSeriaStr, Map.class);
            dataModelNum2zeroCacheId = orgtemp2ModelNum2zeroCacheId.get(""+getTemplateModel().getId()+""+((OrgRelaMembSupplier)getOrgRelaMembSupplier()).get_mainOrgId());
            if(dataModelNum2zeroCacheId!=null){
                ThreadCache.put("datamodel2datasetcacheid4zero", dataModelNum2zeroCacheId);
            }
        }

        // 所有锁定区域
        Set<String> lockAreas = new HashSet<>(16);
        Set<String> extModelNums = new HashSet<>(16);
        EXTReportStyleHandle extStyleHandle = new EXTReportStyleHandle(this);
        for (PositionInfo positionInfo : getSpreadModel().getAreaManager().getPostionInfoSet()) {
            if(positionInfo.getExtendInfo()!=null){
                // 多个区域引用同一拓展模型时，标记需要重新计算拓展公式
                if(!extModelNums.add(positionInfo.getExtendInfo().getExtModelNumber())){
                    getPageCache().put("calExtVFormula", "1");
                }

                // Locked areas are recorded by their original range, not by their current expanded
                // range.
                if (extStyleHandle.isAreaLock(positionInfo)) {
                    lockAreas.add(positionInfo.getOriginalAreaRange());
                }
            }
        }
        service.putLockAreas(lockAreas);

        ExtReportViewHandle viewHandle = new ExtReportViewHandle(getClientViewProxy(), "report", getView());
        viewHandle.setPlugin(this);
        Pair<String, List<Integer>> lockRow = viewHandle.lockStageLockCols(sm, false);

        // Row indexes locked by the consolidation stage are removed from the changed rows, so
        // their edits are not saved. isRemove later selects the stage-lock message.
        boolean isRemove = sm.getBook().getSheet(0).getChangedRows().removeAll(lockRow.p2);
        service.saveExtData(sm,  MemberReader.findModelSNumberById(getModelId()), getOrgRelaMembSupplier(), dataModelNum2CacheId);
        // 执行一次拓展数据公式,所有拓展数据明细行都进行公式计算
        if (!isWithCwp()) {
            calculateAndSaveAllExtData(sm, service, dataModelNum2CacheId);
        }

        ExtReportModelHandle modelHandle = new ExtReportModelHandle(sm, viewHandle);
        modelHandle.refleshExt(getSpreadModel());
        // delExts is cleared only after the save and refresh, so the same deletions are not sent
        // again.
        getPageCache().remove("delExts");

        // Each key of the service message names an area and each value a disabled model; both are
        // joined into one tip, while the other areas are still saved.
        if (!service.getMessage().isEmpty()) {
            message = String.format(ResManager.loadKDString("%1$s拓展数据区域所引用的%2$s拓展数据模型已被禁用，不能进行数据修改操作，其他区域内容保存成功。",
                    "AbstractMultiReportPlugin_830", "fi-bcm-formplugin", new Object[0]),
                    String.join("、", service.getMessage().keySet()),
                    String.join("、", service.getMessage().values()));
        }

        if (StringUtils.isEmpty(message) && isRemove) {
            message = String.format(ResManager.loadKDString("当前组织的智能合并默认币流程“%s”阶段已锁定，相关数据不允许修改。",
                    "AbstractMultiReportPlugin_858", "fi-bcm-formplugin", new Object[0]),
                    String.join("、", service.getMessage().keySet()),
                    String.join(lockRow.p1, service.getMessage().values()));
        }
        return message;
    }

    /**
     * Runs only when some cell in an extension area has a formula that is not Excel-only. In that
     * case every extension row is loaded into a copy, recalculated, saved and written back to the
     * displayed sheet. The Recorder is needed because the lambda cannot assign a local boolean.
     */
    private void calculateAndSaveAllExtData(SpreadManager sm, ExtDataHandleService service, Map<String, String> dataModelNum2CacheId) {
        Recorder<Boolean> isVFormula = new Recorder<Boolean>(false);
        for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
            if(positionInfo.getExtendInfo()!=null){
                RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                getEffectiveSheet().iteratorRangeCells(rangeModel, c -> {

                    // Once a qualifying formula is found, later cells skip the check.
                    if (StringUtils.isNotEmpty(c.getFormula()) && !isVFormula.getRecord()) {
                        if (!TempFormulaUtil.checkIsOnlyExcel(c.getFormula())) {
                            isVFormula.setRecord(true);
                        }
                    }
                });
            }
        }

        if (isVFormula.getRecord()) {
            // A JSON round trip gives an independent model, so loading all rows does not change
            // the layout of sm shown to the user.
            String smJS = JsonSerializerUtil.toJson(sm);
            SpreadManager copysm = JsonSerializerUtil.toSpreadManager(smJS);
            String modelShowNumber = MemberReader.findModelSNumberById(getModelId());

            ExtReportViewHandle viewHandle = new ExtReportViewHandle(getPageCache());
            ExtReportModelHandle modelHandle = new ExtReportModelHandle(getModelId(), modelShowNumber, copysm, getTemplateModel(), viewHandle);
            // The configured page size is multiplied by 100000, e.g. a setting of 50 becomes
            // 5,000,000. The single call per area below can therefore fetch far more rows than one
            // normal page.
            modelHandle.setPageSize(ExtDataHandleService.getPageSizeSetting(getModelId()) * 100000);
            for (PositionInfo positionInfo : copysm.getAreaManager().getPostionInfoSet()) {
                if(positionInfo.getExtendInfo()!=null){
                    RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                    modelHandle.nextPageExtDataFloat(getTemplateModel().getIsOnlyRead(), copysm, rangeModel.getY_start(), rangeModel.getX_start(), getOrgRelaMembSupplier());
                }
            }
            //标记cell
            for (PositionInfo positionInfo : copysm.getAreaManager().getPostionInfoSet()) {
                if(positionInfo.getExtendInfo()!=null){
                    RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                    RangeModel firstColRange = new RangeModel(rangeModel.getX_start(), rangeModel.getX_start(), rangeModel.getY_start(), rangeModel.getY_end());
                    // Every cell in the first column of each area is marked as changed, so the
                    // loaded rows count as changed for the formula run and save that follow.
                    copysm.getBook().getSheet(0).iteratorRangeCells(firstColRange, c -> {
                        c.setChangeVal(true);
                    });
                }
            }

            EDFormulaUtil.calExtFormula(getModelNumber(), copysm);
            service.saveExtData(copysm, MemberReader.findModelSNumberById(getModelId()), getOrgRelaMembSupplier(), dataModelNum2CacheId);

            closeDataSetCache();
            // calExtVFormula is set after the copy is saved; the dataset cache is closed just
            // before this.
            getPageCache().put("calExtVFormula", "1");
            // Maps each extension area's original range to its range in the copy. Collectors.toMap
            // throws if two areas share an original range.
            Map<String, String> posOriRange2Range = copysm.getAreaManager().getPostionInfoSet().stream().filter(f -> f.getExtendInfo() != null).collect(Collectors.toMap(f -> f.getOriginalAreaRange(), v -> v.getAreaRange()));

            Sheet sheet = sm.getBook().getSheet(0);
            Sheet copySheet = copysm.getBook().getSheet(0);
            for (PositionInfo positionInfo : sm.getAreaManager().getPostionInfoSet()) {
                if(positionInfo.getExtendInfo()!=null){
                    RangeModel rangeModel = new RangeModel(positionInfo.getAreaRange());
                    RangeModel copyRangeModel = new RangeModel(posOriRange2Range.get(positionInfo.getOriginalAreaRange()));
                    //copy后的启动行就是copyRangeModel的起始行
                    int startIndex = rangeModel.getY_start();
                    int copystartIndex = copyRangeModel.getY_start();
                    for (int r = startIndex; r < rangeModel.getY_end(); r++) {
                        for (int c = rangeModel.getX_start(); c < rangeModel.getX_end(); c++) {
                            Cell cell = sheet.getCell(r, c);
                            // Only cells carrying an extrowSpkid user object receive copied
                            // values; other cells keep their current content.
                            if(cell.getUserObject("extrowSpkid") != null){
                                cell.setValue(copySheet.getCell(copystartIndex, c).getValue());
                            }
                        }
                        copystartIndex++;
                    }
                }
            }
        }
    }

    /**
     * The first value is true when both Process and AuditTrail appear among the filter dimensions.
     * The second is true only when the audit trail and process members both match one of the rules
     * below for the current form.
     */
    private Pair<Boolean, Boolean> checkAllClean() {
        SpreadManager spreadModel = getSpreadModel();
        Map<String, String> dimNumbers = CellDataTypeUtil.getSpreadModelAllFilterDimNumbers(spreadModel);
        boolean dimInPageOrView = false;
        boolean bPmemberRight = false;
        boolean aTmemberRight = false;

        String process=(String)(dimNumbers.get("Process"));
        String auditTrail=(String)(dimNumbers.get("AuditTrail"));
        DynamicObjectCollection atDoc = ReportContextProvider.getDataSourceAT(getModelId());
        // Audit-trail numbers whose data source is REPORTENTRY; membership in this list is tested
        // only against the consolidation report forms.
        List<String> inputATNums = atDoc.stream().filter(f->DataSourceEnum.REPORTENTRY.getOIndex().equals(f.getString("datasource"))).map(at->at.getString("number")).collect(Collectors.toList());
        if (process != null && auditTrail != null) {
            dimInPageOrView = true;

            String formID= getView().getEntityId();
            boolean isCslReport = "bcm_cslreportprocess".equals(formID)
                    || "bcm_workbenchreport".equals(formID)
                    || "bcm_workbenchrptcompile".equals(formID);
            boolean isCWPReport = "bcm_cwpportproces".equals(formID);

            // For consolidation forms an entry-type audit trail is accepted, and for the CWP form
            // the CWP audit trail is accepted, each with its own list of allowed process numbers.
            if (inputATNums.contains(auditTrail) && isCslReport) {
                aTmemberRight = true;
                if ("IRpt".equals(process) || "CSTE".equals(process) || "EIRpt".equals(process) ) {
                    bPmemberRight = true;
                }

            } else if ("CWP".equals(auditTrail) && isCWPReport) {
                aTmemberRight = true;
                if ("IRpt".equals(process) || "ERAdj".equals(process) || "CSTE".equals(process) || "CS".equals(process) || "EIRpt".equals(process)) {
                    bPmemberRight = true;
                }
            }

            // This check runs independently of the branches above, so the CWP audit trail on a
            // consolidation form can still set both flags for ERAdj or RAdj.
            if ("CWP".equals(auditTrail) && isCslReport) {
                aTmemberRight = true;
                if ("ERAdj".equals(process) || "RAdj".equals(process)) {
                    bPmemberRight = true;
                }
            }
        }
        // bPmemberRight can only become true within a branch that also sets aTmemberRight.
        return Pair.onePair(dimInPageOrView, bPmemberRight && aTmemberRight);
    }
}
