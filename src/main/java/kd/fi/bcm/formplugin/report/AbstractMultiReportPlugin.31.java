/*
 * Backs a multi-tab report form: it pulls carry-forward or period data into the open report, and
 * saves the report's grid. Both data-pull methods read the current dimension point by id and by
 * number, then resolve the currency, and hand the result to conversion helpers. Saving is a
 * two-step client round trip. syncDataAndSave locks the page, copies the browser grid into the
 * spread model and calls back invokeSaveEvent. That method validates dynamic templates and then
 * calls actionSave. saveReportRecord writes the report entity in a transaction and refreshes the
 * cached tab state, status bar and tab model.
 */
package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.InitPeriodServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.MyTaskStatusHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Recorder;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.convert.ConvertUtils;
import kd.fi.bcm.formplugin.report.floatreport.FloatLogicImpl;
import kd.fi.bcm.formplugin.report.floatreport.ReportOPValidator;
import kd.fi.bcm.formplugin.report.record.MultiRecordImpl;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.spread.domain.view.FilterView;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.util.DynamicUtils;

public class AbstractMultiReportPlugin extends AbstractReportBasePlugin implements MainPage, IIncreaseReportTab, IActiveReportTab, BeforeF7SelectListener {
    
    protected Map<String,Map<String,Map<String,String>>> result = new HashMap<>(8);

    /**
     * generate begin period carry
     */
    protected boolean generateBeginPeriodCarry() {
        // Both maps are keyed by dimension: one holds member ids and the other member numbers. The
        // id/number pairs below take one value from each map.
        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");

        Long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);
        Long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
        Long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
        Pair<Long, String> period = Pair.onePair((Long) idparam.get(DimTypesEnum.PERIOD), (String) numparam.get(DimTypesEnum.PERIOD));
        Pair<Long, String> model = Pair.onePair(getModelId(), getModelNumber());
        Pair<Long, String> entity = Pair.onePair((Long) idparam.get(DimTypesEnum.ENTITY), (String) numparam.get(DimTypesEnum.ENTITY));
        Pair<Long, String> fy = Pair.onePair((Long) idparam.get(DimTypesEnum.YEAR), (String) numparam.get(DimTypesEnum.YEAR));
        Pair<Long, String> scene = Pair.onePair((Long) idparam.get(DimTypesEnum.SCENARIO), (String) numparam.get(DimTypesEnum.SCENARIO));
        String ocurrency = (String) numparam.get(DimTypesEnum.CURRENCY);
        Pair<Long, String> currency;
        // The currency is resolved to a real member. For "EC" it is the org's currency for this
        // year and period. For "DC" with a process member in the filter, it is the currency
        // derived from the org and process. Otherwise it is the filter's own currency id and
        // number.
        if ("EC".equals(ocurrency)) {
            DynamicObject currencyDyna = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
            currency = Pair.onePair(currencyDyna.getLong("id"), currencyDyna.getString("number"));
        } else if (ocurrency.equals("DC")) {
            String bp = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if (bp != null) {
                // The real org id is used here, not the filter's entity id, to translate the
                // process and "DC" into a currency number.
                Long orgidnumber= getRealOrgInfo().p1;
                Pair<String, String> bpAndOrigncurrency = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), orgidnumber, bp, ocurrency, 0L, 0L);
                String cyNumber = bpAndOrigncurrency.p2;
                DynamicObject cyObj = OrgCurrencyServiceHelper.getCurrencyDyn(cyNumber, getModelId());

                currency = Pair.onePair(cyObj.getLong("id"), cyObj.getString("number"));
            } else {
                currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
            }
        } else {
            currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
        }

        // The carry is generated only when the template shows a "BOP" change type member and the
        // period is not an init period. A first period also passes even when it is an init period.
        // In any other case nothing is generated and false is returned.
        boolean firstPeriod = PeriodUtils.isFirstPeriod(period.p2);
        if (isExistBeginPeriodOfChangeType() && (!InitPeriodServiceHelper.isInitPeriod(model.p1, entity.p1, scene.p1, fy.p2, period.p1) || firstPeriod)) {
            return ConvertServiceHelper.generateBeginPeriodCarry(getTemplateModel(), model, entity, fy, period, scene,
                    currency);
        }
        return false;
    }

    /**
     * Determine whether the template contains the "BOP" member of the change type dimension <br/>
     *
     * @return true if a "BOP" change type member is found in the filter, page domain or cells
     */
    private boolean isExistBeginPeriodOfChangeType() {
        // If the model has no change type dimension, every check below yields false, so the method
        // returns false.
        boolean existChangeTypeDimension = MemberReader.isExistChangeTypeDimension(MemberReader.findModelNumberById(getModelId()));
        // 检查视点、点页域
        boolean isExist = getSpreadModel().getFilter().getViewPointDomain().getAllMembers()
                .stream().anyMatch(m -> {
                            return existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP");
                        }
                );
        // The page domain is scanned only when the view point domain had no match.
        isExist = isExist || getSpreadModel().getFilter().getPageDomain().getAllMembers()
                .stream().anyMatch(m -> {
                            return existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP");
                        }
                );
        // The Recorder holds the cell result because the lambda cannot assign a local variable.
        // Each predicate returns the current finding, so the walk can stop at the first matching
        // cell.
        Recorder<Boolean> r = new Recorder<>(false);
        if (isExist) {
            return isExist;
        }
        // 检查表格
        getEffectiveSheet().iteratorCellsByPredicateBreak(
                cell -> {
                    // Only cells in the multidimensional data domain are tested, against the
                    // members in their user object.
                    r.setRecord(
                            cell.isMdDataDomain() && cell.getMemberFromUserObject().stream()
                                    .anyMatch(m -> {
                                                return existChangeTypeDimension && m.getDimension().getNumber().equals(DimTypesEnum.CHANGETYPE.getNumber()) && m.getNumber().equals("BOP");
                                            }
                                    )
                    );
                    return r.getRecord();
                }
        );
        return r.getRecord();
    }

	/**
     * Generate data of the current period or year-to-date.<br/>
	 *
	 * @return returns true if data was pulled successfully, otherwise false
	 */
    protected boolean generateDataOfCurrPeriodOrYDT() {
        // The currency is resolved the same way as for the begin-period carry: the org currency
        // for "EC", and the process-derived currency for "DC" when a process member is set.
        Map<DimTypesEnum, Object> idparam = getCurrentReportCommonParam("id");
        Map<DimTypesEnum, Object> numparam = getCurrentReportCommonParam("number");

        Pair<Long, String> model = Pair.onePair(getModelId(), getModelNumber());
        Long orgId = (Long) idparam.get(DimTypesEnum.ENTITY);
        Long yearId = (Long) idparam.get(DimTypesEnum.YEAR);
        Long periodId = (Long) idparam.get(DimTypesEnum.PERIOD);
        Pair<Long, String> entity = Pair.onePair(orgId, (String) numparam.get(DimTypesEnum.ENTITY));
        Pair<Long, String> fy = Pair.onePair(yearId, (String) numparam.get(DimTypesEnum.YEAR));
        Pair<Long, String> period = Pair.onePair(periodId, (String) numparam.get(DimTypesEnum.PERIOD));
        Pair<Long, String> scene = Pair.onePair((Long) idparam.get(DimTypesEnum.SCENARIO), (String) numparam.get(DimTypesEnum.SCENARIO));

        String ocurrency = (String) numparam.get(DimTypesEnum.CURRENCY);
        Pair<Long, String> currency;
        if ("EC".equals(ocurrency)) {
            DynamicObject currencyDyna = getCurrencyDynaObjByOrgId(orgId, yearId, periodId);
            currency = Pair.onePair(currencyDyna.getLong("id"), currencyDyna.getString("number"));
        } else if (ocurrency.equals("DC")) {
            String bp = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
            if (bp != null) {
                Long ordInfo = getRealOrgInfo().p1;
                Pair<String, String> bpAndOrigncurrency = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), ordInfo, bp, ocurrency, 0L, 0L);
                String origCurrency = bpAndOrigncurrency.p2;
                DynamicObject cyObj = OrgCurrencyServiceHelper.getCurrencyDyn(origCurrency, getModelId());
                currency = Pair.onePair(cyObj.getLong("id"), cyObj.getString("number"));
            } else {
                currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
            }
        } else {
            currency = Pair.onePair((Long) idparam.get(DimTypesEnum.CURRENCY), ocurrency);
        }

        // 动态报表提数
        if (DynamicUtils.isDynamicReport(getSpreadModel())) {
            // Dynamic reports are filled through the spread model and the template field. Other
            // reports go through the template model. Both return whether the pull succeeded.
            return ConvertUtils.generateDataOfCurrPeriodOrYDT4Report(template, getSpreadModel(), model, entity, fy, period, scene,
                    currency, true);
        } else {
            return ConvertServiceHelper.generateDataOfCurrPeriodOrYDT(getTemplateModel(), model, entity, fy, period, scene,
                    currency, true);
        }
    }

    /**
     * Always false here.
     */
    public boolean isTemplateStyleShow() {
        return false;
    }

    private void updateCellValIsNotChangedState() {
        // Every cell in the book gets false for its unchanged state. The model is then re-cached
        // so the next request sees the change.
        SpreadUtils.updateCellOnUnchangeState(getSpreadModel().getBook(), false);
        cacheSpreadModel();
    }

    /**
     * Synchronize the Spread.js data to the SpreadModel and trigger the save.
     */
    public void syncDataAndSave() {
        // Concurrency control
        BcmDLockUtil.lockOpenReportWhenSave(this.getView().getPageId());
        // The "saveupdate" flag stays in the thread cache until invokeSaveEvent removes it at the
        // start of the save step.
        ThreadCache.put("saveupdate", 1);
        // All float areas are hidden before the grid is read back from the client.
        FloatLogicImpl.hideArea(getSpreadModel(), "bar_allfloat", this.getClientViewProxy(), true);
        // Templates not saved by dimension also ask the client for its full spread json. The
        // client returns it through invokeAction to setSpreadManagerCellFormat, whose body is
        // empty here.
        if (!this.getTemplateModel().isSaveByDim()) {
            Map<String, String> params = new HashMap<>(3);
            params.put("callback", "invokeAction"); // front-end callback
            params.put("invokemethod", "setSpreadManagerCellFormat"); //server-script method
            SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), "report", params);
        }
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), "report");
        invoker.syncSpreadJsData2SpreadModel(getSpreadModel());
        // The sheet size at sync time is stored as "rows@columns", for example "40@12" for a 40 by
        // 12 sheet.
        getPageCache().put("syncDataAndSave_rc", getEffectiveSheet().getMaxRowCount() + "@" + getEffectiveSheet().getMaxColumnCount());
        //mark the sync as done
        getPageCache().put("syncSpreadJsData2SpreadModel", "1");
        // The save runs as a callback, after the client has applied the sync, rather than in this
        // request.
        invokeCallBack("invokeSaveEvent");
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("处理中...", "AbstractMultiReportPlugin_144", "fi-bcm-formplugin", new Object[]{})));
    }

    public void invokeSaveEvent() {
        ThreadCache.remove("saveupdate");
        // Float member checks and clearing apply only to dynamic templates. Other template types
        // go straight to actionSave.
        if (TemplateTypeEnum.DYNA.getType() == getTemplateModel().getTemplateType()) {
            // pre-validate the float strategy on save
            List<ReportOPValidator.ValidatorResult> validatorResults = ReportOPValidator.validateFloatMemberInput(getSpreadModel());
            if (!validatorResults.isEmpty()) {
                //interrupt the save
                getPageCache().remove("syncSpreadJsData2SpreadModel");
                // The save is ended before the exception is thrown, so the form does not stay in a
                // saving state.
                endSave();
                List<String> cellPoss = new ArrayList<>(16);
                try {
                    for (ReportOPValidator.ValidatorResult validatorResult : validatorResults) {
                        // Each failing cell's column and row are turned into an Excel-style
                        // position. Any error while doing so is only logged, so the exception
                        // below still lists the positions built before it.
                        String cellPos = ExcelUtils.xy2Pos(validatorResult.getCol(), validatorResult.getRow());
                        cellPoss.add(cellPos);
                    }
                } catch (Exception e) {
                    log.error(e);
                }

                throw new KDBizException(String.format(ResManager.loadKDString("请选择浮动成员，若未选择，数据将无法保存。当前缺失浮动成员的单元格为：%s。",
                        "FloatLogicImpl_3", "fi-bcm-formplugin", new Object[0]), String.join(",", cellPoss)));
            }

            // purge cells that have no float member
            List<Map<String, Object>> cellValues = FloatLogicImpl.getNoMemberCellToClear(getSpreadModel());
            // Cells with no float member are cleared on the client before the save, so their
            // values are not written.
            SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), "report", cellValues);
        }
        // save after validation passes
        actionSave();
    }

	/**
     * Callback for spread.js, invoked with the spread json from the front end.
     *
	 * @param spreadJson the spread json sent by the client
     */
    public void setSpreadManagerCellFormat(String spreadJson) {}

    /**
     * Same as the three-argument form, with the task status sync turned on.
     */
    private Object[] saveReportRecord(String spreadJson, DynamicObject record) {
        return this.saveReportRecord(spreadJson, record, true);
    }

    /**
     * Save the report entity.
     *
     * @param spreadJson: the spread json
     * @param record the existing record, or null to query or create one
     * @param changeTask : Whether to trigger task status change
     */
    protected Object[] saveReportRecord(String spreadJson, DynamicObject record, boolean changeTask) {
        // Returns null, and writes nothing, when the report does not use a report record.
        if (!willBeReferenceReportRecord()) {
            return null;
        }

        Map<String, Long> filterMap = commonFilterMap();

        // A caller-supplied record skips the query. Whether a record was found decides if this is
        // a new report, which sets the creator fields and the list-refresh flag.
        record = record == null ? queryReportRecord(filterMap) : record;
        boolean isExists = true;
        if (record == null) {
            isExists = false;
        }
        // create a new record, or reload the existing one
        record = record == null ? ReportRecordUtil.getReportRecordDyo(getTemplateId(), getModelId(),
                getCurrentReportCommonParam(), isCsl()) : BusinessDataServiceHelper.loadSingle(record.getLong("id"),
                "bcm_reportentity");
        if (isExists) {
            record.set("creator", record.get("creator"));
            record.set("createtime", record.get("createtime"));
        } else {
            // List markers
            this.setRefreshListFlag();
        }
        // set the common business fields
        fillValue2Record(record, filterMap, isExists, spreadJson);

        Object currency = getCurrentReportCommonParam("number").get(DimTypesEnum.CURRENCY);
        Object process = SpreadMemUtil.getMemFromFilter(this.getSpreadModel(), DimTypesEnum.PROCESS.getNumber());
        // Only "EC" and "DC" are turned into a concrete currency member. Templates not saved by
        // dimension always use "EC" for this lookup. Any other currency keeps the value set from
        // the filter map.
        if (CurrencyEnum.EC.getNumber().equals(currency) || CurrencyEnum.DC.getNumber().equals(currency)) {

            //templates not saved by dimension store EC
            if (!this.getTemplateModel().isSaveByDim()) {
                currency = CurrencyEnum.EC.getNumber();
            }
            Map<DimTypesEnum, Object> ids = getCurrentReportCommonParam("id");
            Object orgId = ids.get(DimTypesEnum.ENTITY);

            // The translated pair's second value is the currency number. It is then looked up in
            // this model's currency member tree.
            Pair<String, String> pair = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), (Long) orgId, (String) process, (String) currency, 0L, 0L);
            // query the currency
            final QFilter numberFilter = new QFilter("number", "=", pair.p2);
            final QFilter modelFilter = new QFilter("model.id", "=", getModelId());
            DynamicObject currencyDynaObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_currencymembertree", "id, name, number",
                    new QFilter[]{numberFilter, modelFilter});

            record.set("currency", currencyDynaObj.getLong("id"));
        }
        // the reporttype field holds the report mode
        record.set("reporttype", MultiRecordImpl.getReportType(getSpreadModel()));
        if (ReportStatusEnum.COMMIT.status().equals(record.get("reportstatus"))
                && (record.get("completer") == null || record.get("completetime") == null)) {
            throw new KDBizException(ResManager.loadKDString("报表状态已变化，请退出刷新后重试。", "AbstractMultiReportPlugin_863", "fi-bcm-formplugin", new Object[0]));
        }

        Object[] result = null;
        // The write runs inside a required transaction, joining the caller's transaction if one is
        // active.
        try (TXHandle h = TX.required()) {
            result = BusinessDataWriter.save(record.getDataEntityType(), new Object[] { record });
        }

        // The task status is synced only after the record is saved, and only when changeTask is
        // true.
        if (changeTask) {
            MyTaskStatusHelper.synchronizeTaskStatus(new DynamicObject[]{record}, false);
        }
        // After a save the tab is marked unmodified and its list info is set to the current user,
        // the current time, weaving status and the saved record id. The tab manager and tab model
        // are then re-cached, so a later request sees the saved state.
        setModified(false);
        getCurrentReportTabInfo().setReportListModifier(getUserId());
        getCurrentReportTabInfo().setReportListModifytime(getCurrentSysTime());
        getCurrentReportTabInfo().setReportListStatus(ReportStatusEnum.WEAVING.status());
        getCurrentReportTabInfo().setReportListInfo("report", record.getLong("id"));
        getCurrentReportTabInfo().setReportId(record.getString("id"));
        this.cacherReportTabManager();
        setReportStausBar(null);
        getCurrentTabModel().setSpreadJson(spreadJson, getSpreadModel());
        cacheCurrentTabModel();
        return result;
    }

	/**
     * Fill the filter dimension points, status and spread data into the report entity.
	 *
	 * @param record
	 * @param filterMap: filter dimension point information
	 * @param isExists: whether the report already exists
	 */
    private void fillValue2Record(DynamicObject record, Map<String, Long> filterMap, boolean isExists, String spreadJson) {
        // Each filter entry is written to the record field for its entity type. The entity is
        // stored as its base member rather than the filter member.
        filterMap.entrySet().forEach(e -> {
            //entity field: save the base member
            if ("bcm_entitymembertree".equals(e.getKey())) {
                record.set(getPropertyName(e.getKey()), getEntityBaseMemberId(getFilterVal(e.getKey(), filterMap)));
            } else {
                record.set(getPropertyName(e.getKey()), getFilterVal(e.getKey(), filterMap));
            }
        });

		// entity filter: save with the base member
        handleEntityFilter().ifPresent(e -> {
            record.set(getPropertyName("bcm_entitymembertree"), getEntityBaseMemberId(e.getValue()));
        });

        // set the status
        record.set("reportstatus", ReportStatusEnum.WEAVING.status());
        record.set("modifier", getUserId());
        record.set("modifytime", getCurrentSysTime());
        record.set("template", getTemplateId());
        record.set("model", getModelId());

        //the cell count, compared with the model parameter, decides whether the spread data is stored
        Long size = ParamSettingServiceHelper.getInt(getModelId(), "CM064");
        int cellSize = getEffectiveSheet().getMaxRowCount() * getEffectiveSheet().getMaxColumnCount();
        final TemplateModel model = getTemplateModel();
        if ((TemplateTypeEnum.DYNA.getType() != model.getTemplateType()
                && !getSpreadModel().isExtReport()) || cellSize < size) {
            FilterView filterView = getSpreadModel().getFilter();
            // The filter is detached while the model is serialized, so the stored json leaves it
            // out. It is then put back on the live model.
            getSpreadModel().setFilter(null);
            record.set("data", JsonSerializerUtil.toJson(getSpreadModel()));
            getSpreadModel().setFilter(filterView);
            record.set("spreadjson", spreadJson);
        } else {
            record.set("spreadjson", null);
            record.set("data", null);
        }

        // Creator fields are set only for new records. Existing records keep theirs.
        if (!isExists) {
            record.set("creator", getUserId());
            record.set("createtime", getCurrentSysTime());
        }
    }

    protected DynamicObject queryReportRecord(Map<String, Long> filterMap) {
        // Delegates with a null second argument.
        return this.queryReportRecord(filterMap, null);
    }
}
