/*
 * Registers a chosen base-data form entity for integration import. The type F7 lists only
 * base-form models, and picking one fills the name, app and cloud fields. On confirm, the number
 * is first checked against existing bcm_bdconfig records. Then, inside one transaction, it creates
 * or reuses a save, an enable and an audit event, each with one subscription, and adds their
 * numbers to the event-group cache. Only after that transaction succeeds does it save the
 * bcm_bdconfig definition, drop cached bcm_bdconfig entries, write an operation log and close the
 * view.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * 集成引入动态基础资料界面插件
 */
public class BDConfigTypePlugin extends AbstractBaseFormPlugin  implements IOperationLog {
    /**
     * Records the stack trace when event or subscription creation fails, before the error is
     * rethrown as a business exception.
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(BDConfigTypePlugin.class);
    /**
     * Event center entity names for the event, subscription and service tables.
     */
    private static final String EVT_EVENT = "evt_event";
    private static final String EVT_SUBSCRIPTION = "evt_subscription";
    private static final String EVT_SERVICE = "evt_service";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The confirm button reaches click() through this registration, and the type field's F7
        // listener lets beforeF7Select narrow the picker.
        addClickListeners("btn_confirm");
        BasedataEdit typeEdit = (BasedataEdit) this.getControl("type");
        typeEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String key = event.getProperty().getName();
        // Only the type field is filtered; other F7 fields keep their default lists.
        if (key.equals("type")) {//只限定基础资料表单实体类型
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter listParameter = parameter.getListFilterParameter();
            // The condition is appended to the list's existing filters, so only entities whose
            // modeltype is BaseFormModel can be picked.
            listParameter.getQFilters().add(new QFilter("modeltype", "=", "BaseFormModel"));
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if ("type".equals(propertyName)) {
            DynamicObject type = (DynamicObject) this.getModel().getValue("type");
            // Clearing the type leaves the previously filled name, app and cloud values unchanged.
            if (type == null) {
                return;
            }
            this.getModel().setValue("name", type.getString("name"));
            this.getModel().setValue("bizapp", type.getString("bizappid.name"));
            // The chosen entity's app number gives the app info, whose cloud id drives the cloud
            // name lookup; if no cloud row matches, bizcloud keeps its prior value.
            AppInfo info = AppMetadataCache.getAppInfo(type.getString("bizappid.number"));
            DynamicObject cloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name", new QFilter("id", "=", info.getCloudId()).toArray());
            if (cloud != null) {
                this.getModel().setValue("bizcloud", cloud.getString("name"));
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btn_confirm".equals(key)) {
            DynamicObject type = (DynamicObject) this.getModel().getValue("type");
            // The entity number is the key for both the duplicate check and every event and
            // subscription number built below.
            String number = type.getString("number");
            // Stops before any event or config is written when a bcm_bdconfig record with this
            // number already exists.
            if (QueryServiceHelper.exists("bcm_bdconfig", new QFilter("number", "=", number).toArray())) {
                this.getView().showTipNotification(ResManager.loadKDString("基础资料已存在，不允许重复新增。", "BDConfigTypePlugin_3", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // TX.required either joins the current transaction or starts one, so all three event
            // and subscription saves commit or roll back together.
            try (TXHandle tx = TX.required()) {
                //生成三个事件
                //生成订阅
                try {
                    // Collects the returned event numbers; for entity number abc the list becomes
                    // abc.save, abc.enable and abc.audit.
                    List<String> numbers = new ArrayList<>(16);
                    //保存
                    numbers.add(saveEventAndSubscription(number, "save", ResManager.loadKDString("保存", "BDConfigTypePlugin_4", "fi-bcm-formplugin", new Object[0]), type));
                    //启用
                    numbers.add(saveEventAndSubscription(number, "enable", ResManager.loadKDString("启用", "BDConfigTypePlugin5", "fi-bcm-formplugin", new Object[0]), type));
                    //审核
                    numbers.add(saveEventAndSubscription(number, "audit", ResManager.loadKDString("审核", "BDConfigTypePlugin_6", "fi-bcm-formplugin", new Object[0]), type));
                    // Runs inside the transaction, so a cache failure also marks the saves for
                    // rollback.
                    clearEventCenterCache(numbers);
                } catch (Throwable ex) {
                    //如果事物提交失败，则删除已经创建的事件
                    tx.markRollback();
                    // Any failure marks the rollback, logs the trace and throws, so the config
                    // save below is never reached.
                    log.error(ThrowableHelper.toString(ex));
                    throw new KDBizException(ResManager.loadKDString("业务事件定义失败，请联系IT处理。", "BDConfigTypePlugin_7", "fi-bcm-formplugin", new Object[0]));
                }
            }


            //事件中心添加成功后，创建数据同步定义
            DynamicObject config = BusinessDataServiceHelper.newDynamicObject("bcm_bdconfig");
            // Reached only after the transaction block ends without an exception; the record uses
            // the entity number and name with fixed field keys id, number and name, and is flagged
            // non-system and enabled.
            config.set("number", number);
            config.set("name", type.getString("name"));
            config.set("source", "0");
            config.set("fieldid", "id");
            config.set("fieldnumber", "number");
            config.set("fieldname", "name");
            config.set("issys", 0);
            config.set("enable", 1);
            // Cloud and app names come from the form fields filled in propertyChanged, not from
            // the entity itself.
            config.set("belongcloud", this.getModel().getValue("bizcloud"));
            config.set("belongapp", this.getModel().getValue("bizapp"));
            config.set("creator", RequestContext.get().getCurrUserId());
            config.set("createtime", TimeServiceHelper.now());
            config.set("modifier", RequestContext.get().getCurrUserId());
            config.set("modifiedtime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{config});
            // Removes every common-cache entry whose key starts with bcm_bdconfig so later reads
            // pick up the new definition.
            GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("bcm_bdconfig");
            OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("新增基础资料", "BDConfigTypePlugin_1", "fi-bcm-formplugin", "new base data");
            OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("基础资料“%s”新增成功。", "BDConfigTypePlugin_2", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(
                    new String[]{type.getString("name")}));
            writeMultiLangLog(opName, opDes);
            // Closing happens only on the success path; the duplicate and failure branches leave
            // the form open.
            this.getView().close();
        }
    }


    /**
     * Builds the event number as entityName.opType, reusing the stored event's id if that number
     * exists and saving a new event otherwise. It then makes sure the subscription
     * eventNumber.executePlugin exists: it creates one bound to the event id and the active
     * executePlugin service, or sets an existing one back to status 1. It returns the event
     * number.
     */
    private String saveEventAndSubscription(String entityName, String opType, String opName, DynamicObject bizObject) {
        String eventNumber = entityName + "." + opType;
        DynamicObject eventObj = QueryServiceHelper.queryOne(EVT_EVENT, "id,number", new QFilter("number", "=", eventNumber).toArray());
        // A fresh global id is prepared so a newly saved event and its subscription share it; when
        // the event already exists, the stored id replaces it.
        Long eventId = GlobalIdUtil.genGlobalLongId();
        if (eventObj != null) {
            eventId = eventObj.getLong("id");
        } else {
            DynamicObject event = BusinessDataServiceHelper.newDynamicObject(EVT_EVENT);
            //事件编码为 类型编码+"."+操作类型
            event.set("id", eventId);
            event.set("number", eventNumber);
            event.set("numberview", eventNumber);
            // The display name joins the entity name with the localized operation name.
            event.set("name", bizObject.getString("name") + "." + opName);
            event.set("type", "cosmic");
            event.set("ispreinsdata", "0");
            event.set("scene", "operate");
            event.set("operation", opName);
            event.set("opernumber", opType);
            event.set("entity", entityName);
            event.set("status", 1);
            event.set("source", bizObject.getString("bizappid.id"));
            event.set("ismodified", 1);
            event.set("creater", RequestContext.get().getCurrUserId());
            event.set("modifier", RequestContext.get().getCurrUserId());
            event.set("createdate", TimeServiceHelper.now());
            event.set("modifydate", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{event});
        }
        //生成订阅
        String subscriptNumber = eventNumber + ".executePlugin";
        // When no subscription with this number exists it is created; otherwise the existing one
        // is only re-enabled, and its other settings are left as they are.
        if (!QueryServiceHelper.exists(EVT_SUBSCRIPTION, new QFilter("number", "=", subscriptNumber).toArray())) {
            DynamicObject saveSub = BusinessDataServiceHelper.newDynamicObject(EVT_SUBSCRIPTION);
            saveSub.set("number", subscriptNumber);//订阅编码
            saveSub.set("name", bizObject.getString("name") + "." + opName);//订阅名称
            saveSub.set("servicenumber", "executePlugin");//服务编码
            saveSub.set("sequence", 0);//序号
            saveSub.set("executorvalue", "");//执行者类型
            // Class-type service configuration naming the handler class, in app cm, that the
            // executePlugin service runs when the event fires.
            saveSub.set("serviceconfig", "{\"scriptid\":\"\",\"type\":\"class\",\"value\":\"{\\\"appid\\\":\\\"cm\\\",\\\"class\\\":\\\"kd.fi.bcm.formplugin.eventcenter.BaseDataImportPlugin\\\"}\"}");//服务配置
            saveSub.set("event", eventId);//事件
            saveSub.set("errornotify", "");//错误通知
            saveSub.set("eventnumber", eventNumber);//事件编码
            saveSub.set("ismodified", 1);
            saveSub.set("timingstrategy", "");//时间策略
            saveSub.set("ispreinsdata", "0");
            saveSub.set("condition", "");
            saveSub.set("isconcurrent", 1);
            saveSub.set("status", 1);//事件状态
            // Looks up the id of the executePlugin service row whose status is 1.
            saveSub.set("service", QueryServiceHelper.queryOne(EVT_SERVICE, "id,number", new QFilter("number", "=", "executePlugin").and("status", "=", "1").toArray()).getLong("id"));
            saveSub.set("errorstrategy", "retry");
            saveSub.set("executor", "");//执行者
            saveSub.set("creater", RequestContext.get().getCurrUserId());
            saveSub.set("modifier", RequestContext.get().getCurrUserId());
            saveSub.set("createdate", TimeServiceHelper.now());
            saveSub.set("modifydate", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{saveSub});
        } else {
            // Only the status property is loaded, so the update writes just that field.
            DynamicObject saveSub = BusinessDataServiceHelper.loadSingle(EVT_SUBSCRIPTION, "status", new QFilter("number", "=", subscriptNumber).toArray());
            saveSub.set("status", 1);//启用订阅
            SaveServiceHelper.update(saveSub);
        }
        return eventNumber;
    }


    /**
     * 清理事件中心基础资料事件到事件分组缓存列表
     */
    private void clearEventCenterCache(List<String> eventNumbers) {
        // Groups event numbers by the text before the first dot, so abc.save and abc.audit both go
        // under group abc, and a number without a dot goes under defaultGroup. Each group's
        // numbers are then added to a set in the workflow distributed cache under the key
        // accountId.evt.cacheEvent.group.
        Map<String, List<String>> needCache = new HashMap<>(16);
        eventNumbers.forEach(eventNumber -> {
            String groupNumber;
            if (eventNumber.contains(".")) {
                groupNumber = eventNumber.split("\\.")[0];
            } else {
                groupNumber = "defaultGroup";
            }
            // A group seen for the first time gets a new list, and putting it back registers that
            // list in the map before the number is appended.
            List<String> needRemovedEvent = needCache.getOrDefault(groupNumber, new ArrayList<>(16));
            needCache.put(groupNumber, needRemovedEvent);
            needRemovedEvent.add(eventNumber);
        });
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("workflow", new DistributeCacheHAPolicy());
        StringBuilder sb = new StringBuilder();
        sb.append(RequestContext.get().getAccountId()).append(".evt.").append("cacheEvent");
        Set<Map.Entry<String, List<String>>> entrySet = needCache.entrySet();
        for (Map.Entry<String, List<String>> entry : entrySet) {
            String deleteKey = String.format("%s.%s", sb, entry.getKey());
            // Integer.MAX_VALUE is passed as the entry timeout, and the numbers are added to the
            // set without removing existing members.
            cache.addToSet(deleteKey, entry.getValue().toArray(new String[0]), Integer.MAX_VALUE);
        }
    }
}
