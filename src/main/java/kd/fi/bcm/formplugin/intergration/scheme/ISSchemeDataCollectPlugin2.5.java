package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.events.CountDownListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integrationnew.service.IntegrateDispatcher2;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.HWModelParamUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.HWModelTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.eventcenter.BaseDataImportHelper;
import kd.fi.bcm.formplugin.intergration.util.ISSchemeDataCollectHelper;

public class ISSchemeDataCollectPlugin2 extends AbstractBaseListPlugin implements CountDownListener, HyperLinkClickListener {

    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(ISSchemeDataCollectPlugin2.class);
    /**
     * Returns true if any selected org/scheme pair already has an execution record with collect
     * status 2 or 8 for the same model, scenario, year, period and currency.
     */
    private boolean repeatVerification(DynamicObjectCollection col) {
        long modelId = (Long) ((DynamicObject) getModel().getValue("model")).get("id");
        long scenarioId = (Long) ((DynamicObject) getModel().getValue("scenario")).get("id");
        long yearId = (Long) ((DynamicObject) getModel().getValue("year")).get("id");
        long periodId = (Long) ((DynamicObject) getModel().getValue("period")).get("id");
        long currencyId = (Long) ((DynamicObject) getModel().getValue("currency")).get("id");
        // The set drops rows that repeat the same org and scheme.
        Set<Pair<Long, Long>> orgSchemePairs = new HashSet<>();
        for (DynamicObject dynamicObject : col) {
            Pair<Long, Long> orgSchemePair = new Pair(dynamicObject.get("org.id"),dynamicObject.get("schemename.id"));
            orgSchemePairs.add(orgSchemePair);
        }
        QFilter modelQFilter = new QFilter("model","=",modelId);
        QFilter scenarioQFilter = new QFilter("scenario","=",scenarioId);
        QFilter yearQFilter = new QFilter("fy","=",yearId);
        QFilter periodQFilter = new QFilter("period","=",periodId);
        QFilter currencyQFilter = new QFilter("currency","=",currencyId);
        Set<String> status = Stream.of("2", "8").collect(Collectors.toSet());
        QFilter collectStatusQFilter = new QFilter("collectstatus","in",status);
        QFilter[] filters = new QFilter[] {modelQFilter, scenarioQFilter,yearQFilter,periodQFilter,currencyQFilter,collectStatusQFilter};
        String selectFields = "id,org.id,scheme.id,collectstatus";
        DynamicObjectCollection executors = QueryServiceHelper.query("bcm_schemeexecuterec", selectFields, filters);
        if (executors != null && executors.size() > 0) {
            for (DynamicObject executor : executors) {
                for (Pair<Long, Long> orgSchemePair : orgSchemePairs) {
                    if (orgSchemePair.p1.equals(executor.getLong("org.id"))
                            && orgSchemePair.p2.equals(executor.getLong("scheme.id"))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    private boolean sysnBase(DynamicObjectCollection col) {
        // 是否需要同步基础资料
        boolean needSyn = false;
        for (DynamicObject object : col) {
            if (object.get("schemename.synbase")!=null && object.getBoolean("schemename.synbase")) {
                needSyn = true;
                break;
            }
        }
        // Returns true without locking when no selected scheme has synbase set.
        if (!needSyn) {
            return true;
        }
        // All callers share the one "is_synbase" lock, so only one base-data import runs at a
        // time. If the lock is not obtained within 3 seconds, this returns false and nothing is
        // imported.
        try (DLock lock = DLock.create("is_synbase")) {
            // 最多等待3秒获取锁
            if (lock.tryLock(3000)) {
                try {
                    new BaseDataImportHelper().importBaseData(this.getModelId());
                } finally {
                    // Unlocking in finally releases the lock even when the import throws. The
                    // exception still reaches the caller.
                    lock.unlock();
                }
                return true;
            } else {
                return false;
            }
        }
    }
    private boolean checkNeedFilterTemplate() {
        //选中的当前节点
        if (!isEntityTab()) {
            Map<String, Object> focusNode = getCurrentTree().getTreeState().getFocusNode();
            // Parent nodes are folders rather than schemes, so only a selected leaf can ask for
            // template filtering.
            if ((Boolean) focusNode.get("isParent")) {
                return false;
            }
            // For a leaf on the scheme tree the node id is the scheme id, so it must parse as a
            // long.
            String schemeId = getCurrentTree().getTreeState().getFocusNodeId();
            DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(schemeId), "bcm_isscheme");
            // Only schemes whose source number is "EASREP" open the template selection.
            return "EASREP".equals(scheme.getDynamicObject("issrc").getString("number"));
        }
        return false;
    }
    private void showTemplateSelectForm(Set<Long> orgIds){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_templateselect");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelid", getModelId());
        formShowParameter.setCustomParam("selectorg", ObjectSerialUtil.toJson(orgIds));
        IDataModel model = getModel();
        // Year, period and scenario ids are passed as strings.
        formShowParameter.setCustomParam("yearId", ((DynamicObject)model.getValue("year")).getString("id"));
        formShowParameter.setCustomParam("periodId", ((DynamicObject)model.getValue("period")).getString("id"));
        formShowParameter.setCustomParam("scenarioId", ((DynamicObject)model.getValue("scenario")).getString("id"));
        // The callback key equals the form id, so the close handler can tell this dialog apart
        // from the acquisition-mode dialog.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_templateselect"));
        getView().showForm(formShowParameter);
    }
    private void showAcquisitionModeForm(){
        // isReplaceImport comes from the page cache, so cacheCollectParam must run first. A
        // missing value parses as false and shows the merge-mode prompt.
        boolean isReplaceImport = Boolean.parseBoolean(getPageCache().get("isReplaceImport"));
        String caption1 = ResManager.loadKDString("提示：所选方案集成模式存在替换模式，会清除数据再集成，是否继续？", "ISSchemeDataCollectPlugin2_46", "fi-bcm-formplugin", new Object[0]);
        String caption2 = ResManager.loadKDString("提示：所选方案集成模式为合并模式，是否继续?", "ISSchemeDataCollectPlugin2_45", "fi-bcm-formplugin", new Object[0]);
        // Exactly one of msg1 and msg2 is sent; the other is null.
        if (isReplaceImport) {
            caption2 = null;
        } else {
            caption1 = null;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_acquisitionmode");
        formShowParameter.setCustomParam("msg1", caption1);
        formShowParameter.setCustomParam("msg2", caption2);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_acquisitionmode"));
        getView().showForm(formShowParameter);
    }
    private void cacheCollectParam(boolean isSync, boolean isEntryIntegrate,Set<String> batchName,boolean isReplaceImport) {
        IPageCache pageCache = getPageCache();
        // The page cache holds strings, so the flags are stored as text and the batch set is
        // serialized.
        pageCache.put("isSync", String.valueOf(isSync));
        pageCache.put("isEntryIntegrate", String.valueOf(isEntryIntegrate));
        pageCache.put("isReplaceImport",String.valueOf(isReplaceImport));
        // A null batchName leaves any batchName cached earlier in place. removeCollectParamCache
        // clears it.
        if(batchName != null){
            pageCache.put("batchName",ObjectSerialUtil.toByteSerialized(batchName));
        }
    }
    private void removeCollectParamCache(){
        IPageCache pageCache = getPageCache();
        pageCache.remove("isSync");
        pageCache.remove("isEntryIntegrate");
        pageCache.remove("isReplaceImport");
        pageCache.remove("batchName");
    }
    private void collect(boolean isSync, boolean isEntryIntegrate,Set<String> batchName,List<Long> selectTemplate,DynamicObjectCollection col) {

        IDataModel dataModel = getModel();
        DynamicObject modelObj = (DynamicObject) dataModel.getValue("model");

        String modelType = HWModelParamUtil.getModelType(modelObj.getLong("id"));
        boolean isLG = modelType.equals(HWModelTypeEnum.LG.getNumber());
        boolean hasShowMessage = false;
        try {
            IntegrateEntity intEntity = new IntegrateEntity();
            DynamicObject sceneObj = (DynamicObject) dataModel.getValue("scenario");
            DynamicObject yearObj = (DynamicObject) dataModel.getValue("year");
            DynamicObject periodObj = (DynamicObject) dataModel.getValue("period");
            DynamicObject currencyObj = (DynamicObject) dataModel.getValue("currency");

            intEntity.setModel(modelObj.getLong("id"), modelObj.getString("number"));
            intEntity.setScene(sceneObj.getLong("id"), sceneObj.getString("number"));
            intEntity.setYear(yearObj.getLong("id"), yearObj.getString("number"));
            intEntity.setPeriod(periodObj.getLong("id"), periodObj.getString("number"));
            intEntity.setCurrency(currencyObj.getLong("id"), currencyObj.getString("number"));

            intEntity.putCustomParam("isEntryIntegrate", isEntryIntegrate);
            if (isSync){
                // Only synchronous runs pass the view and the plugin, so the task can work on this
                // page.
                intEntity.putCustomParam("currentView", this.getView());
                intEntity.putCustomParam("currentPlugin", this);
            }
                if(batchName != null){
                    intEntity.putCustomParam("batchname",batchName);
                }
                if(selectTemplate != null && !selectTemplate.isEmpty()){
                    intEntity.putCustomParam("selecttemplate",selectTemplate);
                }

            Set<Long> rateOrgIdList = IntegrationUtil.getRateOrgIdSet((Long) intEntity.getModel().p1);
            Set<String> schemeNums = new HashSet<>(16);
            for(DynamicObject row : col){
                DynamicObject orgDyn = row.getDynamicObject("org");
                DynamicObject scheme = row.getDynamicObject("schemename");
                if(isEntryIntegrate){
                    if(isLG){
                        // In the LG model type, entry integration keeps only schemes whose
                        // location is PR. The others are skipped silently.
                        if("PR".equalsIgnoreCase(scheme.getString("location"))){
                            intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"),
                                    scheme.getLong("id"), scheme.getString("number"));
                        }
                    }else{
                        // In other model types, only the first row for each scheme number is kept.
                        // For example, rows (orgA, S1), (orgB, S1) and (orgA, S2) send two pairs.
                        if (!schemeNums.contains(scheme.getString("number"))){
                            schemeNums.add(scheme.getString("number"));
                            intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"),
                                    scheme.getLong("id"), scheme.getString("number"));
                        }
                    }
                }else{
                    if (rateOrgIdList.contains(orgDyn.getLong("id"))) {
                        // 汇率组织：按方案的汇率币别逐一添加
                        IntegrationUtil.saveRateSchemeCurrency2IntEntity(intEntity, scheme.getLong("id"), orgDyn.getString("number"));
                        // Rate orgs get the same pair once per rate currency. With three
                        // currencies, the pair is added three times.
                        List<Pair<Long, String>> currency4Rate = intEntity.getCurrency4Rate();
                        for (int i = 0; i < currency4Rate.size(); i++) {
                            intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"),
                                    scheme.getLong("id"), scheme.getString("number"));
                        }
                    } else {
                        intEntity.addOrgSchemePair(orgDyn.getLong("id"), orgDyn.getString("number"),
                                scheme.getLong("id"), scheme.getString("number"));
                    }
                }
            }

            // An empty pair list stops the collection before any task is dispatched. This happens
            // when every row was filtered out above.
            if (intEntity.getOrgSchemePairs().isEmpty()){
                getView().showTipNotification(ResManager.loadKDString("法人财报的分录集成功能仅支持location为PR的集成方案。", "ISSchemeDataCollectPlugin2_20", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // 分发采集任务
            boolean flag = IntegrateDispatcher2.submitTaskDistribute(intEntity, isSync, isEntryIntegrate,
                    ctx -> ISSchemeDataCollectHelper.collectRpt(ctx, this));
            // False means the task went to the background. hasShowMessage then suppresses the
            // entry-integration notice below.
            if (!flag){
                refreshEntryEntity();
                getView().showSuccessNotification(
                        ResManager.loadKDString("执行时间较长，已进入后台执行中。请查看具体日志以了解执行情况。", "ISSchemeDataCollectPlugin2_21", "fi-bcm-formplugin", new Object[0]));
                hasShowMessage = true;
            }
        } catch (Exception e) {
            // Business exceptions show their own message. Any other exception is logged and
            // replaced by a generic message. The entry list is refreshed in both cases.
            if (e instanceof KDBizException) {
                getView().showErrorNotification(e.getMessage());
            }else{
                logger.error("datacollect error", e);
                getView().showErrorNotification(ResManager.loadKDString("系统异常，请联系技术人员分析日志。", "ISSchemeDataCollectPlugin2_52", "fi-bcm-formplugin", new Object[0]));
            }
            refreshEntryEntity();
            return;
        }

        Map<Integer, List<Object>> map = null;

        // A failure here is only logged, so the collection result is still shown. In that case no
        // operation log is written.
        try {
            map = this.getlogMessageMap();
        } catch (Exception e) {
            logger.error(e);
        }

        refreshEntryEntity();

        if (isSync) {
            if(!hasShowMessage && isEntryIntegrate) {
                if(isLG){
                    getView().showSuccessNotification(ResManager.loadKDString("采集完成，法人财报的分录集成功能仅支持location为PR的集成方案。", "ISSchemeDataCollectPlugin2_22", "fi-bcm-formplugin", new Object[0]));
                }else{
                    getView().showSuccessNotification(ResManager.loadKDString("当前体系为集团财报，集团财报只需选择任一组织的集成方案即可将所有组织的源日记账数据集成生成分录。", "ISSchemeDataCollectPlugin2_23", "fi-bcm-formplugin", new Object[0]));
                }
            }

            String doName = ResManager.loadKDString("执行采集", "ISSchemeDataCollectPlugin2_25", "fi-bcm-formplugin", new Object[0]);
            String doSuccesss = ResManager.loadKDString("执行采集完成", "ISSchemeDataCollectPlugin2_26", "fi-bcm-formplugin", new Object[0]);
            if (map != null) {
                printLogMessage(doName, map, doSuccesss);
            }
        } else {
            // Only the status filter applies here, so the count covers pending records of every
            // model, scenario and period.
            QFilter collectStatusQFilter = new QFilter("collectstatus","in",
                    new String[] {"2", "8"});
            DynamicObjectCollection executors = QueryServiceHelper.query("bcm_schemeexecuterec","id",
                    new QFilter[]{collectStatusQFilter});

            getView().showSuccessNotification(String.format(ResManager.loadKDString("异步采集中，请刷新日志查看采集进度，系统当前还有%s个任务待执行。", "ISSchemeDataCollectPlugin2_55", "fi-bcm-formplugin", new Object[0]),executors.size()));
            String doName = ResManager.loadKDString("执行采集", "ISSchemeDataCollectPlugin2_25", "fi-bcm-formplugin", new Object[0]);
            String doSuccesss = ResManager.loadKDString("执行采集完成", "ISSchemeDataCollectPlugin2_26", "fi-bcm-formplugin", new Object[0]);
            if(map != null){
                printLogMessage(doName,map,doSuccesss);
            }
        }
    }
    // 打印操作日志
    private void printLogMessage(String doName, Map<Integer, List<Object>> map, String doSuccesss) {
        Iterator<Map.Entry<Integer, List<Object>>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            List<Object> value = iterator.next().getValue();
            String orgName = (String) value.get(0);
            String number = (String) value.get(1);
            String schemeNumber = (String) value.get(2);
            String schemeName = (String) value.get(3);

            OperationLogUtil.writeOperationLog(this.getView(), doName,
                    orgName + " " + number + " " + schemeNumber + " " + schemeName + "," + doSuccesss, this.getModelId());
        }
    }

    /**
     * Keys run from 0 upward in the order of the selected rows. Each value holds the org number,
     * org name, scheme number and scheme name, in that order.
     */
    private Map<Integer, List<Object>> getlogMessageMap() {
        int[] selectRows = this.getSelectedEntry();// 调用方法获取选中分录行
        Map<Integer, List<Object>> map = new HashMap<>(16);
        List<Object> list = null;
        Integer i = 0;// 声明循环变量
        for (int selectRow : selectRows) {
            list = new ArrayList<>(10);// 定义日志信息List，存放到map当中
            DynamicObject entryentityData = this.getModel().getEntryRowEntity("entryentity", selectRow);// 获取选中行
            list.add(entryentityData.getString("org.number"));// 组织的编码
            list.add(entryentityData.getString("org.name"));// 组织的名称
            list.add(entryentityData.getString("schemename.number"));// 方案的编码
            list.add(entryentityData.getString("schemename.name"));//方案的名称
            map.put(i, list);// 将参数传递给map
            i++;// 循环变量自增
        }
        return map;// 返回map集合
    }
}
