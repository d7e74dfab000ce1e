package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.annotation.SDKMark;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimNewShowPropertyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DimensionUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.util.TreeEntryNewUtil;
import kd.fi.bcm.formplugin.dimension.util.VirtualLoadingUtil;

public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener,
        HyperLinkClickListener,TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {
    /**
     * 日志工具类
     */
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionDisplayList.class);
    /**
     * 维度缓存
     */
    protected static String dimensionCacheKey = "select";
    /**
     * 成员列表
     */
    protected static String memberformCacheKey = "memberformCache";

    /**
     * 修改父节点是否叶子节点
     */
    private void updateParentIsLeafByParent(long modelId, long parentId, String entityName) {
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and(new QFilter("parent", "=", parentId));
        // The parent only becomes a leaf when no member of this model still points to it and the
        // parent record still exists.
        if (!QueryServiceHelper.exists(entityName, filter.toArray())&& QueryServiceHelper.exists(entityName, parentId)){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentId,entityName);
            dynamicObject.set("isleaf",1);
            // A dynamic member is switched to stored, both on the record and in the OLAP cube. The
            // cube is altered before the record is saved.
            if (StorageTypeEnum.DYNAMIC.index.equals(dynamicObject.getString("storagetype"))){
                dynamicObject.set("storagetype",StorageTypeEnum.STORAGE.index);
                OlapServiceHelper.alterMemberStorageType(dynamicObject.getString("model.number"),dynamicObject.getString("dimension.number"),
                        dynamicObject.getString("number"), MemberStorageTypes.Stored);
            }
            SaveServiceHelper.save(dynamicObject.getDataEntityType(),new Object[]{dynamicObject});
        }
    }

    public List<String> getProperties(String entityName, String appId) {
        //实体模型字段按照应用区分开
        DimNewShowPropertyEnum dimEnum = DimNewShowPropertyEnum.getEnumBySign(entityName, appId);
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and the adds
        // below would throw UnsupportedOperationException.
        List<String> properties = new ArrayList<>(Arrays.asList(dimEnum.getShowlist()));
        properties.add("memberid");
        properties.add("longnumber");
        properties.add("nodetype");
        properties.add("creator");
        properties.add("createtime");
        return properties;
    }


    public String getSelectMemberFields(String menberentityid) {
        // Base columns shared by every member tree. The ten dpropertyid pairs come back under the
        // aliases dpname1..10 and dppaname1..10.
        String selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,copyfrom,longnumber,createtime,creator.name as creator ,description,model,dimension " +
                ",dpropertyid1.name as dpname1,dpropertyid1.propertyid.name as dppaname1,dpropertyid2.name as dpname2,dpropertyid2.propertyid.name as dppaname2," +
                "dpropertyid3.name as dpname3,dpropertyid3.propertyid.name as dppaname3,dpropertyid4.name as dpname4,dpropertyid4.propertyid.name as dppaname4," +
                "dpropertyid5.name as dpname5,dpropertyid5.propertyid.name as dppaname5,dpropertyid6.name as dpname6,dpropertyid6.propertyid.name as dppaname6," +
                "dpropertyid7.name as dpname7,dpropertyid7.propertyid.name as dppaname7,dpropertyid8.name as dpname8,dpropertyid8.propertyid.name as dppaname8," +
                "dpropertyid9.name as dpname9,dpropertyid9.propertyid.name as dppaname9,dpropertyid10.name as dpname10,dpropertyid10.propertyid.name as dppaname10";
        if ("bcm_entitymembertree".equals(menberentityid)) {
            selectMemberFields += ",belongscheme.name as belongscheme,cslscheme,currency.name as currency,ctrlorg.name as ctrlorg,isinnerorg" +
                    ", bizchangerds.changetype as bizchangetype, bizchangerds.bizeffdate as bizeffdate" +
                    ",simplename,shownumber,creditcode,orgcode,isindependentorg" +
                    ",entitypart.isouterorg as isouterorg";
        }
        if ("bcm_accountmembertree".equals(menberentityid)) {
            selectMemberFields += ",accounttype,drcrdirect,datatype,belongscheme.name as belongscheme,simplename" +
                    ",exchange,entryrate,isparticipmerge,islosscarry,iscaltype,assostoremem.name as assostoremem";
        }
        if ("bcm_periodmembertree".equals(menberentityid)) {
            selectMemberFields += ",effdate,expdate,simplename,lastperiod,effmonth,effday,expmonth,expday";
        }
        if ("bcm_scenemembertree".equals(menberentityid)) {
            selectMemberFields += ",enablehisrec,dchangetype,datatype,isversioned";
        }
        if ("bcm_eb_versionmembertree".equals(menberentityid)) {
            selectMemberFields += ",vtype";
        }
        //日期维度树添加查询字段
        if ("eb_datetypemembertree".equals(menberentityid)) {
            // The date type tree replaces the base list instead of appending to it. No later check
            // matches this entity, so the replacement is what gets returned.
            selectMemberFields = "id,id as memberid,name,number,dseq,parent,aggoprt,storageType,modifier.name as modifier,modifyTime,isleaf,level,description" +
                    ",versiontype,dimensionrang,daterangefield_startdate1,daterangefield_enddate1";
        }

        if ("bcm_processmembertree".equals(menberentityid)) {
            selectMemberFields += ",datasource,isbizrule,assostoremem.name as assostoremem";
        }
        if ("bcm_audittrialmembertree".equals(menberentityid)) {
            selectMemberFields += ",datasource,use,assostoremem.name as assostoremem";
        }
        if("bcm_changetypemembertree".equals(menberentityid)) {
            selectMemberFields += ",datatype,changeway,ismerge,datafrom,isexchange,assostoremem.name as assostoremem,belongscheme.name as belongscheme";
        }
        if("bcm_rulemembertree".equals(menberentityid)) {
            selectMemberFields += ",ismerge,assostoremem.name as assostoremem";
        }
        if("bcm_datasortmembertree".equals(menberentityid)){
            selectMemberFields += ",datatype,ismerge";
        }

        if("bcm_userdefinedmembertree".equals(menberentityid)){
            selectMemberFields += ",simplename,datatype,isseq,isoriginalcur,ismerge,assostoremem.name as assostoremem,belongscheme.name as belongscheme";

        }
        return selectMemberFields;
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        String dimId = getPageCache().get(dimensionCacheKey);
        String entityName = getPageCache().get(memberformCacheKey);
        DynamicObject rowObj = this.getModel().getEntryRowEntity("treeentryentity", evt.getRowKey());
        long memberId = rowObj.getLong("id");
        long modelId = getModelId();
        QFilter filter = new QFilter("model", "=", modelId);
        filter.and("dimension", "=", Long.parseLong(dimId));
        // Members in status A are left out of the tree.
        filter.and(new QFilter("status", "!=", "A"));
        // 增加控股方案权限范围(成员范围授权)
        filterCslPerm(filter, modelId, LongUtil.toLong(dimId), memberId);
        QFilter memFilter = new QFilter("id", "=", memberId);
        // packAndExpend sets this flag for expand-all. While it is set, the whole subtree is
        // loaded by long-number prefix in one query. Otherwise only the direct children are
        // loaded. In both cases the clicked member itself matches through the id clause.
        if (ThreadCache.get("dimensionExpendAll") != null){
            String longNumber = MemberReader.findMemberById(modelId, entityName, memberId).getLongNumber();
            memFilter.or("longnumber", "like", longNumber + "%");
        }else {
            memFilter.or("parent", "=", memberId);
        }

        try {
            // If the row just below already has this member as its pid, the children were loaded
            // earlier, so nothing is queried again. Reading past the last row can fail; that error
            // is only logged and the load continues.
            DynamicObject next = this.getModel().getEntryRowEntity("treeentryentity", evt.getRowKey() + 1);
            if (next != null && next.getLong("pid") == rowObj.getLong("id")) {
                return;
            }
        } catch (Throwable t) {
            log.error(String.format("DimensionDisplayList - queryTreeNodeChildren:\n%s", ThrowableHelper.toString(t)));
        }

        filter.and(memFilter);
        if ("bcm_entitymembertree".equals(entityName)) {
            // For organisation members, only rows whose change record has no expiry date are kept.
            filter.and(QFilter.isNull("bizchangerds.bizexpdate"));
        }
        String fields = getSelectMemberFields(entityName);
        DynamicObjectCollection members = QueryServiceHelper.query(entityName, fields, filter.toArray(), "dseq");
        // An empty result leaves the tree and the selection unchanged.
        if (members.size() == 0) {
            return;
        }
        String appId = this.getView().getFormShowParameter().getAppId();
        List<String> properties = getProperties(entityName, appId);
        TreeEntryNewUtil.insertTreeEntry(this.getModel(), members, properties, evt.getRowKey(), rowObj.getLong("id"), rowObj.getString("storagetype"),entityName);
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        this.getView().updateView("treeentryentity", evt.getRowKey());
        // The result also holds the expanded member itself (matched by id), so size minus one rows
        // after it are collapsed.
        DimensionUtils.collapseExpNode(evt.getRowKey() + 1, members.size() - 1, treeEntry);
        // The expanded row is appended to the existing selection rather than replacing it, and it
        // becomes the focused row.
        int[] selectRows = treeEntry.getSelectRows();
        int[] newSelectRows = new int[selectRows.length + 1];
        System.arraycopy(selectRows, 0, newSelectRows, 0, selectRows.length);
        newSelectRows[newSelectRows.length - 1] = evt.getRowKey();
        treeEntry.selectRows(newSelectRows, evt.getRowKey());
        // Records the node as expanded so its loaded state can be looked up later.
        VirtualLoadingUtil.cacheExpendIds(getView(), LongUtil.toLong(evt.getNodeId()));
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs e) {
        super.beforeImportData(e);
    }

    /**
     * Opens the batch import dialog as a modal form. The import plugin class is chosen from the
     * current member entity, and the result comes back through the isfileimport callback.
     */
    private void invokeOperation() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_batch_bos_importstart");
        Map<String, Object> parameter = new HashMap<>();
        List<Object> plugins = new ArrayList<>();
        Map<String, Object> plugin = new LinkedHashMap<>();
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", getCustomImportPluginClassName(getPageCache().get(memberformCacheKey)));
        plugin.put("Enabled", true);
        plugin.put("rowKey", null);
        plugin.put("modelid", getModelId());
        plugins.add(plugin);
        parameter.put("plugins", plugins);
        showParameter.setCustomParams(parameter);
        DynamicObject selectDimension;
        // Both branches read the same dimension; only BillFormId differs. For example,
        // bcm_accountmembertree becomes bcm_accountmemberimp. replaceAll rewrites every "tree" in
        // the id.
        if ("bcm_structofextend".equals(getPageCache().get(memberformCacheKey))){
            selectDimension = getDimension();
            showParameter.setCustomParam("BillFormId", "bcm_extmemberimp");
        }else {
            selectDimension = getDimension();
            showParameter.setCustomParam("BillFormId",getPageCache().get(memberformCacheKey).replaceAll("tree", "imp"));
        }
        if (selectDimension != null) {
            showParameter.setCustomParam("ListName", selectDimension.getLocaleString("name").getLocaleValue());
        }
        showParameter.setCustomParam("ServiceAppId", getBizAppId());
        showParameter.setCustomParam("modelid", getModelId());
        // Throws NumberFormatException if no dimension id is cached in the page.
        showParameter.setCustomParam("dimensionId", Long.parseLong(getPageCache().get(dimensionCacheKey)));
        // The import is tied to the holding scheme last clicked in the scheme tree.
        showParameter.setCustomParam("cslscheme", LongUtil.toLong(getPageCache().get("csltreenodeclick")));
        showParameter.setCustomParam("reporttype", ApplicationTypeEnum.getApplication(getBizAppId()).getOIndex());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("isfileimport", "1");
        showParameter.setCustomParam("RealPermissionEntityId", "bcm_permissionclass");
        showParameter.setCustomParam("CheckRightAppId",getView().getFormShowParameter().getAppId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "isfileimport"));
        getView().showForm(showParameter);
    }

    @SDKMark
    protected String getCustomImportPluginClassName(String entityName){
        return DimensionUtils.getPluginClassName(entityName);
    }


    @SDKMark
    public String getPluginClassName() {
        String entityName = getPageCache().get(memberformCacheKey);
        String className="";
        // A switch on a null entity name throws NullPointerException. Entities not listed return
        // an empty string.
        switch (entityName) {
            case "bcm_entitymembertree":
                className = "kd.fi.bcm.formplugin.dimension.batchimp.OrgDimensionBatchImport";
                break;
            case "bcm_accountmembertree":
                className =  "kd.fi.bcm.formplugin.dimension.batchimp.AccountDimensionBatchImport";
                break;
            case "bcm_changetypemembertree":
                className =  "kd.fi.bcm.formplugin.dimension.batchimp.ChangeTypeDimensionBatchImport";
                break;
            case "bcm_userdefinedmembertree":
                className =  "kd.fi.bcm.formplugin.dimension.batchimp.UserDefindDimensionBatchImport";
                break;
            case "bcm_icmembertree":
              className =  "kd.fi.bcm.formplugin.dimension.batchimp.ICEntityDimensionBatchImport";
                break;
            case "bcm_currencymembertree":
              className =  "kd.fi.bcm.formplugin.dimension.batchimp.CurrencyDimensionBatchImport";
                break;
            case "bcm_audittrialmembertree":
              className =  "kd.fi.bcm.formplugin.dimension.batchimp.AudittrialDimensionBatchImport";
                break;
            case "bcm_scenemembertree":
              className =  "kd.fi.bcm.formplugin.dimension.batchimp.SceneDimensionBatchImport";
                   break;
            case "bcm_structofextend":
                className = "kd.fi.bcm.formplugin.dimension.batchimp.ExtEntityDimensionBatchImport";
                break;
            case "bcm_datasortmembertree":
                className = "kd.fi.bcm.formplugin.dimension.batchimp.DataSortDimensionBatchImport";
                break;
            default:
            // other dimmember :system dimension
        }
      return className;
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Registers this plugin as the F7 listener for the currency field, so beforeF7Select here
        // can filter its choices.
        if (e.getKey().equals("bdcurrency")){
            BasedataEdit edit = (BasedataEdit) this.getView().getControl("bdcurrency");
            edit.setKey("bdcurrency");
            edit.addBeforeF7SelectListener(this);
            e.setControl(edit);
        }
    }

    private void sychDimMember() {
        FormShowParameter formShow = new FormShowParameter();
        formShow.setFormId("bcm_sycndimensionmember");
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShow);
        getView().showForm(formShow);
    }
    private void packAndExpend(String key) {
        TreeEntryGrid treeEntry = this.getControl("treeentryentity");
        int[] selectRows = treeEntry.getSelectRows();
        // Both collapse and expand need at least one selected row; otherwise a tip is shown and
        // nothing changes.
        if (selectRows == null || selectRows.length == 0){
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u884c\u3002", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if ("baritempackup".equals(key)){
            treeEntry.collapse(selectRows);
        }else {
            List<Long> selectIds = getSelectMembers();
            DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
            // Children flagged isGroupNode under a selected member are loaded too, followed by the
            // selected members themselves.
            List<Long> childrenIds = dyc.stream().filter(d -> d.getBoolean("isGroupNode") && selectIds.contains(d.getLong("pid"))).map(m -> m.getLong("id")).collect(Collectors.toList());
            childrenIds.addAll(selectIds);
            // Must be set before loadChildrenData so that queryTreeNodeChildren loads whole
            // subtrees.
            ThreadCache.put("dimensionExpendAll", true);
            for (int i = 0; i < childrenIds.size(); i++) {
                // The entry is re-read on every pass because loadChildrenData inserts rows, which
                // shifts the index of every later member.
                dyc = this.getModel().getEntryEntity("treeentryentity");
                int index = getSelectIndex(dyc, childrenIds.get(i));
                Map<String, Object> map = new HashMap<>(2);
                map.put("rowkey",index);
                map.put("id",dyc.get(index).get("id"));
                treeEntry.loadChildrenData(map);
            }
            int[] rowIndex = new int[selectIds.size()];
            for (int i = 0; i < selectIds.size(); i++) {
                // Indexes are looked up again after all loads, since the earlier ones are stale
                // once rows are inserted.
                rowIndex[i]=(getSelectIndex(this.getModel().getEntryEntity("treeentryentity"), selectIds.get(i)));
            }
            treeEntry.expand(rowIndex);
            // The first selected member becomes the focused row.
            treeEntry.selectRows(rowIndex,rowIndex[0]);
        }
    }
    private int getSelectIndex(DynamicObjectCollection docs, Long selectId) {
        // A null or zero id, or an id not found, gives row 0, so the first row is used instead.
        if (selectId == null || selectId == 0){
            return 0;
        }
        for (int i = 0; i < docs.size(); i++) {
            if (selectId == (docs.get(i).getLong("id"))) {
                return i;
            }
        }
        return 0;
    }

    private void dimensionOrgView() {
        String dimensionID = getPageCache().get(dimensionCacheKey);
        String modelID = getPageCache().get("KEY_MODEL_ID");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_dimensionorgview");
        showParameter.setCustomParam("membermodel", "bcm_entitymembertree");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelID);
        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), showParameter);
        getView().showForm(showParameter);
    }

    private void checkCtrlOrgNumber(String dimensionID, String selectMemberId){
        // 判断是否控股组织维度
        DynamicObject dimension = MemberReader.getDimensionDynById(LongUtil.toLong(dimensionID));
        String dimensionNum = dimension.getString("number");
        // 维度为组织维度，判断该组织是否已作为其他组织的控股组织
        if (dimensionNum.equals(DimTypesEnum.ENTITY.getNumber())){
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id", "=", getModelId());
            qfBuilder.add("ctrlorg", "=", LongUtil.toLong(selectMemberId));
            // If any member of this model already names the selected member as its controlling
            // organisation, adding children under it is refused.
            DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "ctrlorg", qfBuilder.toArray());
            if (org != null){
                throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u7ec4\u7ec7\u5df2\u88ab\u5176\u4ed6\u7ec4\u7ec7\u6210\u5458\u8bbe\u7f6e\u4e3a\u63a7\u80a1\u7ec4\u7ec7\uff0c\u4e0d\u53ef\u65b0\u589e\u8be5\u7ec4\u7ec7\u6210\u5458\u7684\u4e0b\u7ea7\u3002", "DimensionDisplayList_158", "fi-bcm-formplugin", new Object[0]));
            }
        }
    }

    /**
     * 构建控股方案树
     **/
    protected void buildCslTree() {
        TreeView treeView = (TreeView) this.getControl("cslschemetree");
        // Nodes are cleared first, so a zero model still leaves an empty tree.
        treeView.deleteAllNodes();

        long modelId = getModelId();
        IPageCache pageCache = this.getPageCache();
        // Parsed before the model check, so a missing dimension id throws even when the model is
        // zero.
        long dimId = Long.parseLong(pageCache.get(dimensionCacheKey));
        if (modelId == 0)
            return;
        try {
            TreeNode root = CslSchemeServiceHelper.addTreeNode2TreeView(modelId, dimId, true, treeView);
            String schemeId = pageCache.get("csltreenodeclick");
            // The root id is cached for later lookups.
            pageCache.put("cache_root", root.getId());
            //树节点点击记录存储为空，则从单据缓存参数中获取数据
            if (StringUtils.isEmpty(schemeId))
                schemeId = (String)getFormCustomParam("cslschemeId");
            TreeNode node = root;
            List<TreeNode> nodeList = TreeSearchUtil.getNodeList(root);
            // With no remembered scheme, the first enabled scheme whose nodetype is 1 is picked,
            // and the root is used when none exists. This runs one query per tree node.
            if (schemeId == null) {
                // 默认选中控制节点， 如果没有控制方案选中根节点
                for (TreeNode tn : nodeList) {
                    QFilter qf = new QFilter("id", "=", Long.valueOf(tn.getId()));
                    DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id, isenable, nodetype", qf.toArray());
                    if (scheme != null && scheme.getBoolean("isenable") && scheme.getInt("nodetype") == 1) {
                        node = tn;
                        break;
                    }
                }
                // The choice is cached so the next build keeps the same node.
                pageCache.put("csltreenodeclick", node.getId());
            } else {
                // 如果记住的控股方案不存在(被删除了), 默认选中根节点
                for (TreeNode tn : nodeList) {
                    // A remembered scheme that is no longer in the tree falls back to the root.
                    if (tn.getId().equals(schemeId)) {
                        node = tn;
                        break;
                    }
                }
            }
            treeView.expand(root.getId());
            treeView.focusNode(node);
            // Fires the node click so the member list loads for the chosen scheme.
            treeView.treeNodeClick(node.getParentid(), node.getId());
            this.getView().setEnable(true, new String[]{"baritemaddscheme", "baritemmove", "packandexpend", "baritemdel"});
        } catch (KDBizException ex) {
            // On a scheme-tree failure the add, move, expand and delete buttons are disabled and
            // the message is shown.
            this.getView().setEnable(false, new String[]{"baritemaddscheme", "baritemmove", "packandexpend", "baritemdel"});
            this.getView().showErrorNotification(ex.getMessage());
        }

        // Runs after a failure too, but not after the early return for a zero model.
        setBelongSchemeColumn(dimId);
    }

}
