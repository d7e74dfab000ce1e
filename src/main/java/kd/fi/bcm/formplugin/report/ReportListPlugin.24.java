package kd.fi.bcm.formplugin.report;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.carry.CarryContext;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.business.util.CurrencyTool;
import kd.fi.bcm.business.util.SpreadMemUtil;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.business.util.TransMemberUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.dimension.DataFromEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Report list plugin
 *
 */
@SdkDeprecated
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener,TreeNodeClickListener, IRefreshList, MainPage {
    private static final String currency = "currency";
    private static final Set<String> dimKeys = Sets.newHashSet(new String[]{"scenario", "year", "period", "currency", "entity"});
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ReportListPlugin.class);


    /**
     * 将报表信息放到map中，key：模板编码（选中组织页签时）或组织ID，value：报表信息
     */
    private Map<Object, DynamicObject> templateNumber2DynaMap(Iterable<DynamicObject> it) {
        Map<Object, DynamicObject> templateNumMap = new HashMap<>(16);
        // On the entity tab the key is the template number, otherwise the entity id. A later row
        // with the same key replaces the earlier one.
        it.forEach(dyna -> templateNumMap.put(isSelectEntityTab()?dyna.getString("template.number"):dyna.getLong("entity.id"),dyna));
        return templateNumMap;
    }

    /**
     * 拼接的key ，格式为 ： 期间编码|组织ID或模板编码
     */
    private String packPeriodAndOrgKey(DynamicObject dyna) {
        // The second part is the reverse of templateNumber2DynaMap: the entity id on the entity
        // tab, otherwise the template number. For example, period M01 and entity 1001 give
        // "M01|1001".
        return joiner(Arrays.asList(getPeriodNumber(dyna.getLong("period.id")), isSelectEntityTab() ? dyna.getLong("entity.id") : dyna.getString("template.number")));

    }

    private String getModelNum() {
        return ((DynamicObject) getModel().getValue("model")).getString("number");
    }

    private String getPeriodNumber(Long periodId) {
        return MemberReader.findPeriodMemberById(getModelNum(), periodId).getNumber();
    }

    private String joiner(List<?> keys) {
        return Joiner.on('|').join(keys);
    }

    private String getRptSelector() {
        return "id,template.id,template.number,template.isfintemplate,scene.id,period.id,period.number,fyear.id,fyear.number,model.id,entity.id,entity.number,currency.id,currency.number";
    }

    private boolean isSelectEC() {
        DynamicObject currencyDyna = (DynamicObject) getModel().getValue(currency);
        if (currencyDyna != null) {
            // An empty currency field counts as not EC.
            return CurrencyEnum.EC.number.equals(currencyDyna.getString("number"));
        }
        return false;
    }

    private void callbackCopyHis(ClosedCallBackEvent evt) {
        Object rt = evt.getReturnData();
        if (rt instanceof Integer) {
            int type = (Integer) rt;
            // Only return values 1 (the entity alone) and 2 (the entity and its subordinates)
            // start the copy. Null or any other value does nothing.
            if (type == 1 || type == 2) {
                executeCopyHis(type);
            }
        }
    }

    private void executeCopyHis(int type) {
        DynamicObject obj = getSelectedEntity();
        if (obj == null) {
            return;
        }
        // 引入组织  1明细2明细+下级
        Pair<Long, String> entityPair = Pair.onePair(obj.getLong("id"), obj.getString("number"));
        Pair<Long, String> modelPair = getPair("model");
        Pair<Long, String> scenePair = getPair("scenario");
        Pair<Long, String> yearPair = getPair("year");
        Pair<Long, String> periodPair = getPair("period");
        Pair<Long, String> currencyPair = getPair("currency");

        Map<String, Long> orgNumToIdMap = new HashMap<>(16);
        QFBuilder qf = new QFBuilder();
        // Every exchange-rate entity of the model is included, whichever import type was chosen.
        // The list is then cut to the entity tree version valid for the chosen year, period and
        // scenario.
        qf.add("model", "=", getPair("model").p1);
        qf.add("isexchangerate", "=", "1");
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number", qf.toArray());
        EntityVersioningUtil.filterVersionOrgTree(dcs, modelPair.p1, yearPair.p1, periodPair.p1, scenePair.p1);
        dcs.forEach(e -> orgNumToIdMap.put(e.getString("number"), e.getLong("id")));

        if (type == 1) {
            orgNumToIdMap.put(entityPair.p2, entityPair.p1);
        } else {
            DynamicObject org = QueryDimensionServiceHelper.getMemMsgById(entityPair.p1.toString(), "bcm_entitymembertree");
            // The longnumber prefix match returns the selected entity together with all of its
            // descendants.
            DynamicObjectCollection result = QueryServiceHelper.query("bcm_entitymembertree", "id, number, parent.number",
                    new QFilter[]{new QFilter("longnumber", "like", org.getString("longnumber") + "%"), new QFilter("model", "=", getPair("model").p1)});
            EntityVersioningUtil.filterVersionOrgTree(result, modelPair.p1, yearPair.p1, periodPair.p1, scenePair.p1);
            result.forEach(e -> {
                orgNumToIdMap.put(e.getString("number"), e.getLong("id"));
                // The same member is also stored under "parent number_number" so each parent path
                // gets its own key. For example, E1 under P1 gives both "E1" and "P1_E1", and both
                // map to one id.
                orgNumToIdMap.put(e.getString("parent.number") + "_" + e.getString("number"), e.getLong("id"));
            });
        }

        OperationResult operationResult = new OperationResult();
        // 所有选择行对应模板
        Set<Long> templateids = new HashSet<>(10);
        qf.clear();
        qf.add("id", "in", getSelectedPks());
        // The bill count is the number of selected rows, not the number of reports carried.
        operationResult.setBillCount(getSelectedPks().length);
        QueryServiceHelper.query("bcm_reportlistentity", "id, template", qf.toArray()).forEach(e -> templateids.add(e.getLong("template")));
        // 查找已编制、已上报的报表
        qf.clear();
        qf.add("template.id", "in", templateids);
        // Only plain member numbers can match here; the composite "parent_number" keys never equal
        // an entity number.
        qf.and("entity.number", "in", orgNumToIdMap.keySet());
        qf.add("model", "=", modelPair.p1);
        qf.and("fyear", "=", yearPair.p1);
        qf.and("scene", "=", scenePair.p1);
        qf.and("period", "=", periodPair.p1);
        // For EC and DC no currency filter is added, so a finished report in any currency blocks
        // the template for that entity.
        if (!"EC".equals(currencyPair.p2) && !"DC".equals(currencyPair.p2)) {
            qf.and("currency", "=", currencyPair.p1);
        }
        qf.and("reportstatus", "in", new String[]{ReportStatusEnum.COMPLETE.status(), ReportStatusEnum.COMMIT.status()});
        DynamicObjectCollection col = QueryServiceHelper.query("bcm_reportentity",
                "id, template,template.name,template.number,template.id,entity.number, entity.name,reportstatus", qf.toArray());
        DynamicObjectCollection error = new DynamicObjectCollection();
        col.forEach(e -> {
            // The query already restricts status to complete or committed, so every returned row
            // is reported as an error and kept in error.
            if (e.getString("reportstatus").equals(ReportStatusEnum.COMPLETE.status()) || e.getString("reportstatus").equals(ReportStatusEnum.COMMIT.status())) {
                OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                operateErrorInfo.setMessage(String.format(ResManager.loadKDString("%s: 编制完成或已上报的报表无法执行此操作。",
                        "ReportListPlugin_141", "fi-bcm-formplugin", new Object[0]), e.getString("template.name")));
                operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                operationResult.addErrorInfo(operateErrorInfo);
                error.add(e);
            }
        });
        // 查找变更类型要允许结转的
        qf.clear();
        Set<String> changetypes = new HashSet<>();
        qf.add("model", "=", modelPair.p1);
        qf.add("ismerge", "=", Boolean.FALSE);
        // Only change types that are not merge types and have a data source are carried.
        qf.add("datafrom", "!=", DataFromEnum.NULL.getValue());
        QueryServiceHelper.query("bcm_changetypemembertree", "id, number, datafrom", qf.toArray())
                .forEach(e -> changetypes.add(e.getString("number")));
        // With no change type that has a data source and is not a merge type, nothing is carried.
        // The result message and logs are still produced.
        if (!changetypes.isEmpty()) {
            Map<Long, Set<String>> confirmedOrgsMap = new HashMap<>();
            // 分组创建所有需要结转的模板及被结转的组织
            col.forEach(e -> {
                Set<String> confirmedOrgs = confirmedOrgsMap.get(e.getLong("template"));
                if (confirmedOrgs == null) {
                    confirmedOrgs = new HashSet<>();
                    confirmedOrgsMap.put(e.getLong("template"), confirmedOrgs);
                }
                confirmedOrgs.add(e.getString("entity.number"));
            });
            // 取得上述已编制或已上报的报表的填报组织与变更组织的差集，按模板结转，得到未编制的报表
            templateids.forEach(templateid -> {
                Set<String> confirmedOrgs = confirmedOrgsMap.get(templateid);
                Map<String, Long> orgs = new HashMap<>(16);
                orgNumToIdMap.forEach((entityNum, entityId) -> {
                    // Keys are matched by suffix, so a confirmed number excludes both the plain
                    // key and every "parent_number" key ending in it. A key is also excluded when
                    // it merely ends with a confirmed number, so "A100" is dropped when "100" is
                    // confirmed.
                    if (confirmedOrgs == null || !confirmedOrgs.stream().anyMatch(org -> entityNum.endsWith(org))) {
                        orgs.put(entityNum, entityId);
                    }
                });
                if (orgs.size() > 0) {
                    carryByTemplate(templateid, modelPair, entityPair, scenePair, yearPair, periodPair, currencyPair, changetypes, orgs);
                }
            });
        }
        ShowOperationMsgUtil.showOperationResultMulti(operationResult, "", getView(), null, error.size(), 5);

        //模板ID_组织编码 =》{组织名称，模板编码，模板名称 }，错误报表
        Map<String, ArrayList<String>> errorReports = new HashMap<>(16);
        for (DynamicObject dy : error) {
            ArrayList<String> errorReportInfo = new ArrayList<>(16);
            errorReportInfo.add(dy.getString("entity.name"));
            errorReportInfo.add(dy.getString("template.number"));
            errorReportInfo.add(dy.getString("template.name"));
            errorReports.put(dy.getString("template.id") + "_" + dy.getString("entity.number"), errorReportInfo);
        }

        HashMap<String, ArrayList<Object>> map = null;
        try {
            map = getlogMessageMap();
            String yearNum = yearPair.p2;
            String periodNum = periodPair.p2;
            Iterator<Map.Entry<String, ArrayList<Object>>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, ArrayList<Object>> next = iterator.next();
                // A key that also failed is skipped here, so it is logged only once, as a failure.
                if (errorReports.containsKey(next.getKey())) {
                    continue;
                }
                ArrayList<Object> value = next.getValue();
                // Index 1 of the cached entry is not used in the log text.
                String orgName = (String) value.get(0);
                String number = (String) value.get(2);
                String name = (String) value.get(3);
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("获取上年同期数", "ReportListPlugin_70", "fi-bcm-formplugin",
                                "getLastYearCurrentPeriodData"),
                        new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，获取上年同期数成功。", "ReportListPlugin_71", "fi-bcm-formplugin",
                                new String[]{yearNum, periodNum, orgName, number, name}));
            }
            for (Map.Entry<String, ArrayList<String>> entry : errorReports.entrySet()) {
                ArrayList<String> value = entry.getValue();
                String orgName = value.get(0);
                String number = value.get(1);
                String name = value.get(2);
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("获取上年同期数", "ReportListPlugin_70", "fi-bcm-formplugin",
                                "getLastYearCurrentPeriodData"),
                        new OPDescMultiLangEnumBridge("%1$s %2$s %3$s %4$s %5$s，获取上年同期数失败。", "ReportListPlugin_169", "fi-bcm-formplugin",
                                new String[]{yearNum, periodNum, orgName, number, name}));
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 准备好参数，按具体模板执行结转
     */
    private void carryByTemplate(Long templateid, Pair<Long, String> modelPair, Pair<Long, String> entityPair, Pair<Long, String> scenePair, Pair<Long, String> yearPair, Pair<Long, String> periodPair, Pair<Long, String> currencyPair, Set<String> changetypes, Map<String, Long> orgs) {
        Set<String> accounts = new HashSet<>(16);
        Set<String> cts = new HashSet<>(16);
        TemplateModel templateModel = TemplateUtil.getTempModel(templateid);
        List<Map<String, Set<String>>> scope = SpreadMemUtil.analysisMemberFromSheet(false,
                SpreadMemUtil.querySpreadManager(templateid), TemplateUtil.getTempModel(templateid), new String[]{DimTypesEnum.CHANGETYPE.getNumber(), DimTypesEnum.ACCOUNT.getNumber()});
        scope.forEach(e -> {
            // Accounts are collected only from sheet areas that use at least one qualifying change
            // type.
            if (e.get(PresetConstant.CHANGETYPE_DIM) != null && e.get(PresetConstant.CHANGETYPE_DIM).stream().anyMatch(m -> changetypes.contains(m))) {
                accounts.addAll(e.get(PresetConstant.ACCOUNT_DIM));
                cts.addAll(e.get(PresetConstant.CHANGETYPE_DIM));
            }
        });
        // cts keeps only the qualifying change types, dropping others that appeared in the same
        // areas.
        cts.removeIf(e -> changetypes.stream().noneMatch(e::equals));
        if (!cts.isEmpty()) {
            //折算币
            Pair<Long, String> processedCurrencyPair = null;
            if (CurrencyTool.isTransCurrency(currencyPair.p2)) {
                String process = null;
                for (ViewPointDimensionEntry viewPointDimensionEntry : templateModel.getViewPointDimensionEntries()) {
                    if (DimTypesEnum.PROCESS.getNumber().equals(viewPointDimensionEntry.getDimension().getNumber())) {
                        process = viewPointDimensionEntry.getMember().getNumber();
                        break;
                    }
                }
                // When the template's viewpoint fixes no process member, "EIRpt" is used.
                if (process == null) {
                    process = "EIRpt";
                }
                //币种折算分组
                Map<String, Set<String>> currencyEntityGroup = new HashMap<>();
                String finalProcess = process;
                Pair<String, String> defaultCurrencyPair
                    = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), entityPair.p1, process, currencyPair.p2, 0L, 0L);
                // Entities are grouped by translated currency, and each group is carried once with
                // that currency number and a null id.
                orgs.forEach((num, id) -> {
                    //转换结果
                    Pair<String, String> transCurrencyPair
                        = TransMemberUtil.transOrgAndCurbyOrgId(getModelId(), id, finalProcess, currencyPair.p2, 0L, 0L);
                    if (transCurrencyPair.p2 == null) {
                        transCurrencyPair = new Pair<>(transCurrencyPair.p1, defaultCurrencyPair.p2);
                    }
                    currencyEntityGroup.putIfAbsent(transCurrencyPair.p2, new HashSet<>());
                    currencyEntityGroup.get(transCurrencyPair.p2).add(num);
                });
                currencyEntityGroup.forEach((currency, entities) -> {
                    CarryServiceHelper.carry(new CarryContext(modelPair, entityPair, scenePair, yearPair,
                        periodPair, Pair.onePair(null, currency), entities, accounts, cts));
                });
                // The return stops the single carry below from running again for translation
                // currencies.
                return;
            } else {
                processedCurrencyPair = currencyPair;
            }
            CarryServiceHelper.carry(new CarryContext(modelPair, entityPair, scenePair, yearPair, periodPair, processedCurrencyPair, orgs.keySet(), accounts, cts));
        }
    }

    private Pair<Long, String> getPair(String field) {
        DynamicObject obj = (DynamicObject) getModel().getValue(field);
        // Any empty filter field stops the whole operation with a business exception.
        if (obj == null) {
            throw new KDBizException(ResManager.loadKDString("请选择通用过滤条件。",
                    "ReportListPlugin_72", "fi-bcm-formplugin", new Object[0]));
        }
        return Pair.onePair(obj.getLong("id"), obj.getString("number"));
    }

    /**
     * 获取非财务报表模板的主键id
     * @param template 非财务报表模板模型和组织模板及其维度id
     * @return 主键，未找到时为0
     */
    private Long getNoFinanaialPK(DynamicObject template) {
        DynamicObject dobyear = (DynamicObject)getModel().getDataEntity().getDynamicObject("year");
        DynamicObject dobperiod = (DynamicObject)getModel().getDataEntity().getDynamicObject("period");
        DynamicObject dobcurrency = (DynamicObject)getModel().getDataEntity().getDynamicObject("currency");
        Long entityid = template.getLong("entity.id");
        Long modelid = template.getLong("model.id");
        Long templateid = template.getLong("template.id");

        QFilter qf1 = new QFilter("year", "=", dobyear.getLong("id"));
        QFilter qf2 = new QFilter("period", "=", dobperiod.getLong("id"));
        QFilter qf3 = new QFilter("currency", "=", dobcurrency.getLong("id"));
        QFilter qf4 = new QFilter("entity", "=", entityid);
        QFilter qf5 = new QFilter("model", "=", modelid);
        QFilter qf6 = new QFilter("template", "=", templateid);

        // If several rows match, only the first id is used. No match gives 0, not null.
        DynamicObjectCollection dyob = QueryServiceHelper.query("bcm_nofinancialentity", "id", new QFilter[]{qf1, qf2, qf3, qf4, qf5, qf6});
        if (dyob != null && !dyob.isEmpty()) {
            return ((DynamicObject)dyob.get(0)).getLong("id");
        }
        return 0L;
    }

    private String getDimensionPK(DynamicObject template) {
        // This local list shadows the static dimKeys and leaves out entity, which is taken from
        // the row instead.
        List<String> dimKeys = Lists.newArrayList("scenario", "year", "period", "currency");
        JSONObject dimInfoMap = new JSONObject();
        for (String key : dimKeys) {
            DynamicObject dimObj = (DynamicObject)getModel().getDataEntity().getDynamicObject(key);
            dimInfoMap.put(key, Long.valueOf(dimObj.getLong("id")));
        }
        dimInfoMap.put("entity", template.getLong("entity.id"));
        // The model id is stored as a string while the other ids are numbers. The result looks
        // like {"scenario":1,"year":2,"period":3,"currency":4,"entity":5,"model":"6"}.
        dimInfoMap.put("model", template.getString("model.id"));
        return dimInfoMap.toJSONString();
    }


    /**
     * 获取列表中选中的数据
     */
    public DynamicObject[] getSelectTemplates(boolean isCanNoSelect) {
        if (getPageCache().get("PKS") != null) {
            Object[] PKS = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
            if (PKS != null && PKS.length != 0) {
                QFilter filter = new QFilter("id", "in", PKS);
                BillList billList = (BillList) getView().getControl("billlistap");
                DynamicObject[] dynamicObjects = (DynamicObject[]) QueryServiceHelper
                        .query(billList.getEntityType().getName(), getSelector(), new QFilter[]{filter},getListEntryOrderBy())
                        .toArray(new DynamicObject[0]);
                // In the cycle-table view with status shown, the selected rows are replaced by the
                // matching report rows. Otherwise the rows are returned as queried.
                List<DynamicObject> objectList = ctTransformReport(dynamicObjects);
                if(objectList==null||objectList.isEmpty()){
                    return dynamicObjects;
                }else {
                    List<Long> pkList =new ArrayList<>(objectList.size());
                    objectList.forEach(dyo->pkList.add(dyo.getLong("id")));
                    return  (DynamicObject[])QueryServiceHelper.query(billList.getEntityType().getName(), getSelector(),
                            new QFilter("id", "in", pkList).toArray(), getListEntryOrderBy())
                            .toArray(new DynamicObject[0]);
                }

            }
        }
        // Null means nothing was selected. The tip is shown only when the caller asks for it.
        if (isCanNoSelect) {
            getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。", "ReportListPlugin_29", "fi-bcm-formplugin", new Object[0]));
        }
        return null;
    }

    private  List<DynamicObject> ctTransformReport(DynamicObject[] dynamicObjects){
        List<DynamicObject> dynamicObjectList = new ArrayList<>(10);
        if(dynamicObjects==null||dynamicObjects.length==0){
            // An empty result tells the caller to keep the original rows.
            return dynamicObjectList;
        }
          // 周期表作为入口
        if(isCycleTablesView()&& isShowCTStatus()){
            Set<Long> selectTemplateIdSet = new HashSet<>(dynamicObjects.length);
            Set<Long> orgrange = new HashSet<>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                orgrange.add(dynamicObject.getLong("entity.id"));
                selectTemplateIdSet.addAll(getSelectTemplateIdSet(dynamicObject.getString("cycletable.id")));
            }
            List<DynamicObject> reportList = createReportList(getF7id(null), selectTemplateIdSet, orgrange);
            // An empty report list means the selected cycle-table rows no longer match any report,
            // so the user must refresh.
            if(reportList==null||reportList.isEmpty()){
                throw new KDBizException(ResManager.loadKDString("列表数据发生变更，请刷新界面后重试。", "ReportListPlugin_125",
                        "fi-bcm-formplugin", new Object[0]));
            }
            dynamicObjectList = updateReportList(reportList,false);
        }
        return dynamicObjectList;
    }

}
