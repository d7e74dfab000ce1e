package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Table;
import com.google.common.collect.TreeMultimap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.util.TemplateStartPeriodUtil;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
        IRefreshList,MainPage {
    private static final String period = "period";
    private final MergeControlService mergeService = MergeControlService.getInstance();
    private boolean isOpenMultiPeriodReport = false;

    /**
     * 任务完成回调
     */
    public void taskCompleteCallback(ClosedCallBackEvent e) {
        // The return data must be a map. Its "taskinfo" entry is a JSON TaskInfo, and the result
        // is shown only once the task has ended.
        if (e.getReturnData() != null) {
            Object returnData = e.getReturnData();
            Map<String, Object> result = (Map)returnData;
            if (result.containsKey("taskinfo")) {
                String taskInfoStr = (String)result.get("taskinfo");
                if (kd.bos.util.StringUtils.isNotEmpty(taskInfoStr)) {
                    TaskInfo taskInfo =
                        (TaskInfo)SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (taskInfo.isTaskEnd()) {
                        String data = taskInfo.getData();
                        String operate = this.isCycleTablesView() && this.isShowCTStatus()
                            ? ResManager.loadKDString("套表", "ReportListPlugin_98", "fi-bcm-formplugin", new Object[0])
                            : ResManager.loadKDString("报表", "ReportListPlugin_14", "fi-bcm-formplugin", new Object[0]);
                        // The task data is JSON whose "data" field holds the serialized
                        // OperationResult.
                        JSONObject dataObj = (JSONObject)JSONObject.parse(data);
                        OperationResult operationResult =
                            (OperationResult)ObjectSerialUtil.deSerializedBytes((String)dataObj.get("data"));
                        ShowOperationMsgUtil.showOperationResultMulti(operationResult, this.getView());
                        this.refreshBillListWithSelectRows("baritemap_ok");
                    }
                }
            }
        }
    }

    /**
     * 阶段提交、打回
     *
     * @param evt 打开的弹出页面关闭的参数
     */
    private void stageOp(ClosedCallBackEvent evt) {
        // A popup closed without data returns null, and nothing is done.
        Map<String, Object> resultMap = (Map<String, Object>)evt.getReturnData();
        if (resultMap == null) {
            return;
        }
        String opType = (String)resultMap.get("stageoptype");
        StageOpTypeEnum opEnum = StageOpTypeEnum.getEnumByCode(opType);
        // Any code other than BACK uses the commit button key, including a code that matches no
        // enum value.
        String itemKey = StageOpTypeEnum.BACK == opEnum ? "btn_stageback" : "btn_stagecommit";
        Map<String, Long> idParams = new HashMap<>(16);
        Map<String, String> numberParams = new HashMap<>(16);
        // beforeCheck fills both maps. If either is still empty, the check did not pass and
        // nothing is done.
        this.beforeCheck(idParams, numberParams, itemKey);
        if(idParams.isEmpty() || numberParams.isEmpty()) {
            return;
        }

        // The entity serves as the item's entity, as its org, and as the only entry in its org
        // list.
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(idParams.get("model"),
                        numberParams.get("model")), SimpleItem.newOne(idParams.get("scenario"), numberParams.get("scenario")),
                SimpleItem.newOne(idParams.get("year"), numberParams.get("year")),
                SimpleItem.newOne(idParams.get("period"), numberParams.get("period")),
                SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrg(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrgList(Collections.singletonList(SimpleItem.newOne(idParams.get("entity"),
                numberParams.get("entity"))));
        MemberReader.findEntityMemberById(idParams.get("model"), idParams.get("entity"));
        String opTypeText = "";
        String stageId = (String) resultMap.get("stageId");
        StringBuilder msg;
        // When a stage is given, its name is added to the message prefix.
        if(StringUtils.isNotBlank(stageId)){
            DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
            msg=new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s|%5$s： ", numberParams.get("scenario"),
                    numberParams.get("year"), numberParams.get("period"),
                    numberParams.get("entity"), stage.getString("name")));
        }else {
            msg = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ", numberParams.get("scenario"),
                    numberParams.get("year"), numberParams.get("period"),
                    numberParams.get("entity")));
        }

        // An unknown operation type runs nothing and writes no log.
        if (opEnum != null) {
            opTypeText = opEnum.getText();
            // Outside EC, the currency number is passed only when it is an effective PC number;
            // otherwise null is passed.
            if (!"EC".equals(resultMap.get("isEc"))) {
                String pcCurrencyNumber =
                    ConvertServiceHelper.isEffectPcNumber(numberParams.get("currency")) ? numberParams.get(
                        "currency") : null;
                resultMap.put("pcCurrencyNumber", pcCurrencyNumber);
            }
            ResultBox result = MethodOpProxy
                .createInstance(getBizAppId(),fixedItem.getModelNum(), this.getClass(), opEnum.getItem())
                .executeWithResult(() -> mergeService.stageOp(fixedItem, resultMap));
            OPDescMultiLangEnumBridge descBridge;
            if (result.isSuccess()) {
                msg.append(String.format(
                    ResManager.loadKDString("%s成功。", "ReportListPlugin_37", "fi-bcm-formplugin", new Object[0]),
                    opEnum.getText()));
                if(StringUtils.isNotBlank(stageId)){
                    DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
                    descBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s|%5$s： %6$s成功。",
                            "ReportListPlugin_373", "fi-bcm-formplugin",
                            new String[] {(numberParams.get("scenario")), numberParams.get("year"),
                                    numberParams.get("period"), numberParams.get("entity"),stage.getString("name"), opEnum.getText()});
                }else {
                    descBridge = new OPDescMultiLangEnumBridge("“%1$s”“%2$s”“%3$s”“%4$s”：%5$s成功。",
                            "ReportListPlugin_372", "fi-bcm-formplugin",
                            new String[] {(numberParams.get("scenario")), numberParams.get("year"),
                                    numberParams.get("period"), numberParams.get("entity"), opEnum.getText()});
                }
                getView().showSuccessNotification(msg.toString());
            } else {
                msg.append(String.format(
                    ResManager.loadKDString("%s失败。", "ReportListPlugin_59", "fi-bcm-formplugin", new Object[0]),
                    opEnum.getText()));
                List<MessageInfo> messageList = result.getMessageList();
                List<String> allErrors = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
                // Each error message is shown on its own line as the detail.
                getView().showMessage(msg.toString(), Joiner.on("\n").join(allErrors), MessageTypes.Default);
                if(StringUtils.isNotBlank(stageId)){
                    DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
                    descBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s|%5$s： %6$s失败。%7$s",
                            "ReportListPlugin_592", "fi-bcm-formplugin",
                            new String[] {(numberParams.get("scenario")), numberParams.get("year"),
                                    numberParams.get("period"), numberParams.get("entity"), stage.getString("name"), opEnum.getText(), result.getMessageText()});
                }else {
                    descBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： %5$s失败。%6$s",
                            "ReportListPlugin_593", "fi-bcm-formplugin",
                            new String[] {(numberParams.get("scenario")), numberParams.get("year"),
                                    numberParams.get("period"), numberParams.get("entity"), opEnum.getText(), result.getMessageText()});
                }
            }
            // The log is written for both success and failure.
            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(opEnum.getBridge(),opEnum.getCode()),
                    descBridge);
        }
    }

    /**
     * 打开多期间报表
     */
    private void openMultiPeriodReport(List<Long> periods){
       // The flag is set before the empty check, so it stays true even when nothing is opened.
       isOpenMultiPeriodReport = true;
        if (null == periods || periods.isEmpty()) {
            return;
        }
        DynamicObjectCollection periodsObj=QueryServiceHelper.query("bcm_periodmembertree",
                "name",new QFilter[]{new QFilter("id","in",periods)},"number");
        String periodsTemp="";
        if(periodsObj != null && !periods.isEmpty()){
            // Strips brackets and "PlainObject" from the collection's text so that only the period
            // names are left for the log message.
            periodsTemp=periodsObj.toString().replaceAll("(?:\\[|\\]|PlainObject)","");
        }
        DynamicObject[] templates = this.getSelectTemplates(true);
        Map<String, Long> filter = getF7id(null);
        List<Long> tmpIds = Arrays.stream(templates).map(t -> t.getLong("template.id"))
                .collect(Collectors.toList());
        // This table is built before the current period is removed from periods, so it still
        // covers the current period. It is keyed by period id and template id, and it filters the
        // records at 278.
        Table<Long, Long, Long> result = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVBatchPeriod(getModelId(),
                filter.get("yearf7id"), periods, tmpIds, false);
        DynamicObject periodDyna = (DynamicObject)this.getModel().getValue(period);
        // Long.valueOf makes this call remove(Object) rather than remove(int index). It returns
        // true only if the current period was in the list. The caller's list is changed, so
        // periods from here on holds only the other periods.
        boolean includeCurrentPeriod = periods.remove(Long.valueOf(periodDyna.getLong("id")));
        // On the non-entity tab, entity ids are compared as strings, so "10" sorts before "9".
        Comparator<DynamicObject> cp = this.isSelectEntityTab()
                ? (d1, d2) -> d1.getString("template.number").compareTo(d2.getString("template.number"))
                : (d1, d2) -> d1.getString("entity.id").compareTo(d2.getString("entity.id"));
        // Within one key, records that the comparator calls equal are kept only once. On the
        // entity tab that means one record per template number; otherwise one per entity.id
        // string. A later put of an equal record is dropped. Keys sort naturally, so firstEntry at
        // 284 is the smallest key.
        TreeMultimap<String, DynamicObject> period2Templates = TreeMultimap.create(Ordering.natural(), cp);
        Map<String, DynamicObject> templateNumMap = new HashMap<>(templates != null ? templates.length : 10);
        if (null != templates) {
            for (DynamicObject t : templates) {
                templateNumMap.put(t.getString("template.number"), t);
                if (includeCurrentPeriod) {
                    period2Templates.put(this.packPeriodAndOrgKey(t), t);
                }
            }
        }
        if (!periods.isEmpty()) {
            Set<Long> templateIds = new HashSet<>(10);
            HashMultimap<Long, String> selectOrg2TmplMap = HashMultimap.create();
            Set<Long> selectOrgIds = new HashSet<>(8);
            for (DynamicObject t : templates) {
                selectOrgIds.add(t.getLong("entity.id"));
            }
            // Keys are the selected entity ids. The values become orgrange, so selected entities
            // that map to the same value share one query.
            Map<Long, Long> base2ShareOrgMap = getEntityBaseMemberIds(selectOrgIds);
            for (DynamicObject t : templates) {
                selectOrg2TmplMap.put(base2ShareOrgMap.get(t.getLong("entity.id")), t.getString("template.number"));
            }
            for (DynamicObject template : templates) {
                templateIds.add(template.getLong("template.id"));
            }
            Map<String, Long> templateNumber2Id = kd.fi.bcm.business.util.TemplateUtil.getTemplateNumbersByIds(templateIds);
            Set<Long> orgrange = new HashSet<>(base2ShareOrgMap.values());
            if (filter != null) {
                Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId(filter.get("modelf7id"),orgrange,
                        filter.get("yearf7id"),filter.get("periodf7id"));
                QFBuilder qf = new QFBuilder();
                qf.add("model", "=", filter.get("modelf7id"));
                qf.and("fyear", "=", filter.get("yearf7id"));
                qf.and("period", "in", periods);
                qf.and("scene", "=", filter.get("scenariof7id"));
                qf.add("template.number", "in", templateNumber2Id.keySet());
                boolean isEC = this.isSelectEC();
                String selector = this.getRptSelector();
                for (Long org : orgrange) {
                    QFBuilder qftemp = new QFBuilder();
                    qftemp.add("entity", "=", org);
                    // In EC mode each org uses its own currency from org_curr, so every org in
                    // orgrange needs an entry there. Otherwise the currency chosen in the filter
                    // is used.
                    qftemp.and("currency", "=",
                            isEC ? Long.valueOf(org_curr.get(org).getLong("id")) : filter.get("currencyf7id"));
                    qftemp.and(qf);
                    DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(),
                            "bcm_reportentity", selector, qftemp.toArray(),null);
                    for (DynamicObject rpt : reportColls) {
                        // Query rows are reshaped into report-list records so they sort and open
                        // the same way as the selected rows.
                        period2Templates.put(this.packPeriodAndOrgKey(rpt), this.trans2ReportListRecord(rpt));
                    }
                }
            }
            // Fills each period and org or template combination that has no saved report with a
            // placeholder copied from a selected row.
            aligningTemplate(period2Templates, periods, orgrange, templateNumMap, selectOrg2TmplMap);
            change2OriginalEntity(new ArrayList<>(period2Templates.values()));
        }
        // One tab page is opened per key. Records whose period and template pair is absent from
        // result are left out.
        period2Templates.asMap().values().forEach(e -> {
            List<DynamicObject> fe = new ArrayList<>(e.size());
            for (DynamicObject report : e) {
                if (null != result.get(report.getLong("period.id"), report.getLong("template.id"))) {
                    fe.add(report);
                }
            }
            openMultTabReportProcessPage(fe.toArray(new DynamicObject[] {}));
        });
        // Only the records under the first key are written to the operation log.
        Map.Entry<String, Collection<DynamicObject>> firstEntry = period2Templates.asMap().firstEntry();
        Collection<DynamicObject> value = firstEntry == null ? null : firstEntry.getValue();
        if(value!=null && !value.isEmpty()){
            for(DynamicObject item:value){
                this.writeMultiLangLog(
                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.OPEN_MUTIPERIOD_REPORT.getMultiLangEnumBridge(),
                                OpItemEnum.OPEN_MUTIPERIOD_REPORT.getCode()),
                        new OPDescMultiLangEnumBridge(
                                "%1$s %2$s %3$s%4$s%5$s%6$s%7$s%8$s。",
                                "ReportListPlugin_672", "fi-bcm-formplugin",
                                new String[] {item.getString("entity.number"), item.getString("entity.name"),
                                item.getString("template.number"), item.getString("template.name"),OpItemEnum.OPEN_MUTI_PERIOD.getName(),
                                periodsTemp,OpItemEnum.REPORT.getName(),ResultStatusEnum.SUCCESS.getName()}));
            }
        }
    }

    
    /**
     * Builds a bcm_reportlistentity row whose basedata fields are new objects holding only ids,
     * plus numbers for entity and template. They are not loaded from the database.
     */
    private DynamicObject trans2ReportListRecord(DynamicObject report) {
        DynamicObject reportListObject = BusinessDataServiceHelper
            .newDynamicObject("bcm_reportlistentity");
        // model、year、period、currency、scene、report、entity、template要尽量保持完整
        trans2ObjectByGivenAndSet(reportListObject, "model",
            PairList.newWithParam("id", report.getLong("model.id")));
        trans2ObjectByGivenAndSet(reportListObject, "scene",
            PairList.newWithParam("id", report.getLong("scene.id")));
        trans2ObjectByGivenAndSet(reportListObject, "fyear",
            PairList.newWithParam("id", report.getLong("fyear.id")));
        trans2ObjectByGivenAndSet(reportListObject, "period",
            PairList.newWithParam("id", report.getLong("period.id")));
        trans2ObjectByGivenAndSet(reportListObject, "currency",
            PairList.newWithParam("id", report.getLong("currency.id")));
        trans2ObjectByGivenAndSet(reportListObject, "report",
            PairList.newWithParam("id", report.getLong("id")));
        trans2ObjectByGivenAndSet(reportListObject, "entity",
            PairList.newWithParam("id", report.get("entity.id")).addPair("number", report.get("entity.number")));
        trans2ObjectByGivenAndSet(reportListObject, "template",
            PairList.newWithParam("id", report.get("template.id")).addPair("number", report.get("template.number"))
                .addPair("isfintemplate", report.get("template.isfintemplate")));
        return reportListObject;
    }

    // 形式：<目标字段名，【（dyna中属性名,值），（dyna中属性，值）……】，
    private void trans2ObjectByGivenAndSet(DynamicObject target, String tarPropName,
        PairList<String, Object> values) {
        // tarPropName must name a basedata property of target, or this cast fails.
        String entity = ((BasedataProp)target.getDataEntityType().getProperties().get(tarPropName)).getBaseEntityId();
        DynamicObject dyna = BusinessDataServiceHelper.newDynamicObject(entity);
        // p1 is the property name on the new object, and p2 is its value.
        values.forEach(v -> dyna.set(v.p1, v.p2));
        target.set(tarPropName, dyna);
    }
    
    /**
     * 补齐模板
     */
    private void aligningTemplate(TreeMultimap<String, DynamicObject> period2Templates, List<Long> period,
        Set<Long> orgrange, Map<String, DynamicObject> selectTmplNumMap,
        HashMultimap<Long, String> selectOrg2TmplMap) {
        // Every pair of period id and either org id (entity tab) or template number (otherwise).
        // For example, periods [P1, P2] and orgs {A, B} give 4 pairs. If either list is empty,
        // there are no pairs and nothing is added.
        List<List<Object>> cartesList = Lists.cartesianProduct(
            Arrays.asList(period, this.isSelectEntityTab() ? new ArrayList<>(orgrange) : new ArrayList<>(selectTmplNumMap.keySet())));
        CloneUtils clone = new CloneUtils(true, true);
        List<DynamicObject> notExistRecords = null;
        // Template id to the org ids it is distributed to. A null entry is treated below as no
        // restriction.
        Map<Long, Set<Long>> distributeMap =
            this.getDistributeMapFromCacheNew(this.getModelId(),
                new HashSet<>(Lists.transform(new ArrayList<>(selectTmplNumMap.values()), t -> t.getLong("template.id"))),
                orgrange);
        DynamicObject modelDo = EntityVersioningUtil.getModelFilter(this.getModelId());
        Map<Long, List<DynamicObject>> templateGroups =
            kd.fi.bcm.business.util.TemplateUtil.getAllInPeriodTmpl(selectTmplNumMap.values()
                .stream()
                .map(t -> t.getLong("template.id"))
                .collect(Collectors.toSet()));
        String yearNum = ((DynamicObject)this.getModel().getValue("year")).getString("number");
        Map<Long, DynamicObject> id2Periods = EntityVersioningUtil.mapIdPeriod2Entity(this.getModelId());
        for (List<Object> item : cartesList) {
            // This key must equal the one packPeriodAndOrgKey gives for the same period and second
            // element. Otherwise the lookup misses existing records and duplicate placeholders are
            // added.
            String key = joiner(Arrays.asList(this.getPeriodNumber((Long)item.get(0)), item.get(1)));
            // On the entity tab this map is checked by template number; otherwise it is checked by
            // org id.
            Map<Object, DynamicObject> templateNumber2DynaMap =
                templateNumber2DynaMap(period2Templates.get(key));
            if (this.isSelectEntityTab()) {
                notExistRecords = selectTmplNumMap.values()
                    .stream()
                    .filter(p -> !templateNumber2DynaMap.containsKey(p.getString("template.number")))
                    .collect(Collectors.toList());
                notExistRecords.forEach(r -> {
                    // 根据实体模板的 取出 模板分配的 实体。
                    Set<Long> dispenseOrgIds1 = distributeMap.get(r.getLong("template.id"));
                    // A placeholder is made only if the template is distributed to this org and
                    // the org had this template among the selected rows. Guava's HashMultimap.get
                    // returns an empty set for an unknown key, so such an org gets nothing.
                    if ((null == dispenseOrgIds1 || dispenseOrgIds1.contains(item.get(1)))
                        && selectOrg2TmplMap.get((Long)item.get(1)).contains(r.getString("template.number"))) {
                        DynamicObject copy1 = (DynamicObject)clone.clone(r);
                        // A null report id marks a combination with no saved report yet.
                        copy1.set("report.id", null);
                        copy1.set("period.id", item.get(0));
                        copy1.set("entity.id", item.get(1));
                        // The copy is inserted before template.id may be swapped below. On this
                        // tab the comparator orders by template.number, so changing the id
                        // afterwards does not disturb its place.
                        period2Templates.put(key, copy1);
                        // 处理在模板的多版本期间
                        for (DynamicObject t : templateGroups.get(r.getLong("template.id"))) {
                            DynamicObject periodDo = id2Periods.get(item.get(0));
                            Date firstDate =
                                EntityVersioningUtil.getFilterDayNew(true, modelDo, yearNum, periodDo);
                            Date lastDate =
                                EntityVersioningUtil.getFilterDayNew(false, modelDo, yearNum, periodDo);
                            if (TemplateStartPeriodUtil.isRangeForStartPeriod(this.getModelId(),
                                firstDate, lastDate, t, periodDo, null)) {
                                copy1.set("template.id", t.getLong("id"));
                            }
                        }
                    }
                });
            } else {
                List<Long> notExistOrgRecords = orgrange.stream()
                    .filter(p -> !templateNumber2DynaMap.containsKey(p))
                    .collect(Collectors.toList());
                Set<Long> dispenseOrgIds = null;
                for (Long org : notExistOrgRecords) {
                    DynamicObject template = selectTmplNumMap.get(item.get(1));
                    dispenseOrgIds = distributeMap.get(template.getLong("template.id"));
                    if ((null == dispenseOrgIds || dispenseOrgIds.contains(org))
                            && selectOrg2TmplMap.get(org).contains(template.getString("template.number"))) {
                        DynamicObject copy = (DynamicObject)clone.clone(template);
                        copy.set("report.id", null);
                        copy.set("period.id", item.get(0));
                        copy.set("entity.id", org);
                        period2Templates.put(key, copy);
                    }
                }
            }

        }
    }
}
