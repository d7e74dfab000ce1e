/*
 * Extends the platform role editor to record function-permission changes as log rows. Before every
 * operation, beforeDoOperation stores a snapshot of the role's permission detail rows in the page
 * cache as "entity|permitem" strings. writePermLogs reloads the current rows and diffs them
 * against that snapshot in both directions. It turns removals into "remove assignment" log rows
 * and additions into "assign" log rows, using entity display names and permission item names, then
 * batch-inserts them and refreshes the snapshot. The editor also refuses to disable the
 * application's admin role, hides one toolbar item, and keeps an old copy of the function tree
 * cache in step.
 */
package kd.fi.bcm.formplugin.perm;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.plugin.RoleEditNewPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.log.FunctionPermLogHelper;
import kd.fi.bcm.business.permission.BcmFunPermissionHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.log.FunctionPermLogMultiLangEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * 角色编辑插件，记录角色功能权限的变更日志
 */
public abstract class CommonRoleEditPlugin extends RoleEditNewPlugin implements IOperationLog {

    /**
     * The watch logger is registered against RoleEditPlugin.class, not this class.
     */
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(RoleEditPlugin.class);

    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String PERMITEMMAP_CACHE = "permItemMap";
    /**
     * Holds a copy of the function tree cache stored under currentNodeMapTreeCache; setPermCache
     * fills it only while it is absent.
     */
    private static final String nodeMapTreeOldCache = "nodeMap$tree_funcpermOld";
    private static final String currentNodeMapTreeCache = "nodeMap$tree_funcperm";
    /**
     * Holds the JSON list of "entitytypeid|permitemid" strings that writePermLogs diffs against.
     */
    private static final String PERM_CACHE_LIST = "role_perm_cache_list";
    /**
     * 角色功能权限日志的主动打印日志
     */
    private static Long RoleModelId = 17299999999L;

    private static final String ID = "id";

    @Override
    public void initialize() {
        super.initialize();
        // Seeds an empty JSON map so that writePermLogs, which returns early when this key is
        // missing, can go on.
        if (StringUtils.isEmpty(this.getPageCache().get(PERMITEMMAP_CACHE))) {
            this.getPageCache().put(PERMITEMMAP_CACHE, SerializationUtils.toJsonString(new HashMap<>(0)));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");//按钮监听
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hides the baritem_org2usrgrp toolbar item after data binding.
        this.getView().setVisible(Boolean.FALSE,"baritem_org2usrgrp");
    }

    @Override
    protected void initializeDataPermCache() {
        super.initializeDataPermCache();
        // Copies the tree cache only after the parent has built its caches, so
        // currentNodeMapTreeCache can already be present.
        setPermCache();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // For the "disable" operation, the app is resolved from the form's app id and the role id
        // is compared with that app's admin role id. A match cancels the operation and throws.
        if (Objects.equals(e.getVarMap().get("source.operateKey"), "disable")) {
            ApplicationTypeEnum app = ApplicationTypeEnum.getEnumByNumber(getBizAppId());
            if (Objects.equals(BcmFunPermissionHelper.APP2ADMINROLEID.get(app), getModel().getValue(ID))) {
                e.setCancel(Boolean.TRUE);
                RolePermUtils.throwAdQryProhibitDisable(app);
            }
        }
        // 记录缓存初始权限数据
        this.getPageCache().put(PERM_CACHE_LIST, SerializationUtils.toJsonString(this.getRolePermission()));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    /**
     * 将功能权限的修改记录到功能权限日志中
     */
    protected void writePermLogs() {
        // Both number and name must be non-empty or nothing is logged.
        String usernumber = this.getModel().getValue(NUMBER).toString();
        String username = this.getModel().getValue(NAME).toString();
        if (StringUtils.isEmpty(usernumber) || StringUtils.isEmpty(username)) {
            return;
        }
        String permItemMapString = this.getPageCache().get(PERMITEMMAP_CACHE);
        if (permItemMapString == null) {
            return;
        }
        Map<String, String> permItemMap =
                (Map<String, String>) SerializationUtils.fromJsonString(permItemMapString, Map.class);
        List<String> nodeMapOld =
                SerializationUtils.fromJsonString(this.getPageCache().get(PERM_CACHE_LIST), List.class);
        List<String> nodeMapNew = getRolePermission();
        // Makes an equal-sized copy of the old list, which Collections.copy requires, because
        // nodeMapOld.removeAll below mutates the original. For example, old [A|1, B|2] and new
        // [B|2, C|3] give removed [A|1] (type 0) and added [C|3] (type 1).
        List<String> nodeMapOldTemp = Lists.newArrayListWithCapacity(nodeMapOld.size());
        Collections.addAll(nodeMapOldTemp, new String[nodeMapOld.size()]);
        Collections.copy(nodeMapOldTemp, nodeMapOld);
        List<String> addMapNewTemp = Lists.newArrayListWithCapacity(nodeMapNew.size());
        Collections.addAll(addMapNewTemp, new String[nodeMapNew.size()]);
        Collections.copy(addMapNewTemp, nodeMapNew);
        //判断 删除分配逻辑
        nodeMapOld.removeAll(nodeMapNew);
        // Added entries are the new entries minus the untouched old copy.
        addMapNewTemp.removeAll(nodeMapOldTemp);
        ArrayList<DynamicObject> logs = new ArrayList<>();
        if (nodeMapOld.size() > 0) {
            setLogs(logs, usernumber, username, permItemMap, nodeMapOld, 0);
        }
        if (addMapNewTemp.size() > 0) {
            setLogs(logs, usernumber, username, permItemMap, addMapNewTemp, 1);
        }
        if (logs.size() > 0) {
            try {
                FunctionPermLogHelper.batchInsertFunctionPermLog(logs);
                // The tree cache and snapshot are refreshed only after a successful insert. If a
                // KDException is thrown, it is logged and the old snapshot stays, so the next call
                // diffs the same changes again.
                clearPermCache();
                setPermCache();
                this.getPageCache().put(PERM_CACHE_LIST, SerializationUtils.toJsonString(nodeMapNew));

            } catch (KDException e) {
                log.error(e);
            }
        }
    }

    private List<String> getRolePermission() {
        // The role's primary key is read as a String and used to find its perm_roleperm header
        // row.
        String roleId = (String) this.getModel().getDataEntity().getPkValue();
        DynamicObject role = BusinessDataServiceHelper.loadSingleFromCache("perm_roleperm", new QFilter[]{new QFilter("roleid", "=", roleId)});
        if (Objects.isNull(role)) {
            // With no header row the current permission list is empty, so every snapshot entry
            // would be logged as removed.
            return Collections.EMPTY_LIST;
        }
        String fid = role.getString(ID);
        // Each detail row of the header becomes one "fentitytypeid|fpermitemid" string, the same
        // format stored in PERM_CACHE_LIST.
        return DB.query(DBRoute.permission, "select fpermitemid,fentitytypeid from t_perm_rolepermdetial  where fid = ?", new Object[]{fid}, rs -> {
            List<String> res = Lists.newArrayListWithCapacity(100);
            while (rs.next()) {
                res.add(rs.getString("fentitytypeid") + "|" + rs.getString("fpermitemid"));
            }
            return res;
        });
    }

    /**
     * 拼接要写入的日志，打印操作日志需要实体和功能点的Name可读性更强
     */
    private void setLogs(ArrayList<DynamicObject> logs, String userNumber, String userName, Map<String, String> permItemMap, List<String> nodeMap, int operatType) {
        // The app id of the form show parameter is written into every log row.
        String appId = this.getView().getFormShowParameter().getAppId();
        List<Pair<String, String>> permList = getPermItemName(nodeMap);
        for (Pair<String, String> pair : permList) {
            String entityName = "";
            try {
                // Entities whose metadata lookup throws a KDException are skipped, so they produce
                // no log row.
                entityName = MetadataServiceHelper.getDataEntityType(pair.p1).getDisplayName().getLocaleValue();
            } catch (KDException e) {
                log.error("MetadataServiceHelper.getDataEntityType is failed on SetLogs");
                continue;
            }
            // operatType 1 gives "assign"; any other value gives "remove assignment".
            String operation = operatType == 1 ?
                    FunctionPermLogMultiLangEnum.RoleEite_Distribute.getOperateName() :
                    FunctionPermLogMultiLangEnum.RoleEite_DelDistribute.getOperateName();
            // The permission item name from getPermItemName goes into the item field; the next
            // field is left blank.
            DynamicObject log = FunctionPermLogHelper.newFunctionPermLog(
                    RoleModelId,//角色到权限主体使用，这里使用一个固定的版本
                    userNumber,
                    userName,
                    entityName, pair.p2, "", operation, appId);
            logs.add(log);
        }
    }

    /**
     * Converts "entity|permitem" strings into (entity number, permission item name) pairs, keeping
     * the input order.
     */
    private List<Pair<String, String>> getPermItemName(List<String> nodeList) {
        Set<String> permIds = new HashSet<>(nodeList.size());
        List<Pair<String, String>> permList = Lists.newArrayListWithCapacity(nodeList.size());
        for (String permItem : nodeList) {
            // The part after "|" is cut at the first "@". For example, "bcm_x|abc@1" gives entity
            // "bcm_x" and permission id "abc".
            String[] perms = permItem.split("\\|");
            String entityNumber = perms[0];
            String permId = perms[1].split("@")[0];
            permIds.add(permId);
            permList.add(Pair.onePair(entityNumber, permId));
        }
        // One query covers all ids; the set merges duplicate ids, and an id with no perm_permitem
        // row maps to a null name.
        QFBuilder qfBuilder = new QFBuilder(ID, "in", permIds);
        DynamicObjectCollection dyPerm = QueryServiceHelper.query("perm_permitem", "id,name", qfBuilder.toArray());
        Map<String, String> idNameMap = dyPerm.stream().collect(Collectors.toMap(k -> k.getString(ID), k -> k.getString(NAME), (v1, v2) -> v2));
        return permList
                .stream()
                .map(k -> Pair.onePair(k.p1, idNameMap.get(k.p2)))
                .collect(Collectors.toList());
    }

    /**
     * 移除页面功能权限的缓存
     */
    private void clearPermCache() {
        // Removing the old copy lets the next setPermCache call copy the current tree cache again.
        this.getPageCache().remove(nodeMapTreeOldCache);
    }

    /**
     * 获取当前页面的功能权限并缓存
     */
    private void setPermCache() {
        // If the page id does not contain getPageNumber(), the first call stores "{}" as the old
        // copy and sets the isHavCreated flag. Later calls skip this branch because the flag is
        // set.
        String pageId = this.getView().getPageId();
        //新建页面获取的权限尽量不会被缓存，为了实现新建页面一些初始化操作，在这里增加一个标识让新建页面第一次可以创建缓存
        if ((pageId != null) && !pageId.contains(getPageNumber())) {
            if ((StringUtils.isEmpty(this.getPageCache().get("isHavCreated"))) && (this.getPageCache().get(nodeMapTreeOldCache) == null)) {
                this.getPageCache().put(nodeMapTreeOldCache, "{}");
                this.getPageCache().put("isHavCreated", "1");
                return;
            }
        }
        //记录空页面获取的功能权限
        if ((this.getPageCache().get(nodeMapTreeOldCache) == null) && (this.getPageCache().get(currentNodeMapTreeCache) != null)) {
            this.getPageCache().put(nodeMapTreeOldCache, this.getPageCache().get(currentNodeMapTreeCache));
        }
    }

    @Override
    public String getBizEntityNumber() {
        // Returns null, which writeLog passes to OperationLogUtil.buildLogInfo as the business
        // entity number.
        return null;
    }

    @Override
    public String getBizAppId() {
        // Used both to look up ApplicationTypeEnum for the admin-role check and as the log's app
        // id.
        return this.getView().getFormShowParameter().getAppId();
    }

    protected abstract String getPageNumber();

    @Override
    @Deprecated
    public void writeLog(String opName, String opDescriotion) {
        // Builds an operation log entry whose business object id is the subclass's page number,
        // then adds it through the platform log service.
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, null, getBizEntityNumber());
        logInfo.setBizObjID(getPageNumber());
        logService.addLog(logInfo);
    }
}
