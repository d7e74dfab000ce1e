package kd.fi.bcm.formplugin.dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.BillList;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.common.DimensionConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Member list for a dimension. The page cache holds the selected dimension id under
 * dimensionCacheKey and the member entity number under memberformCacheKey, and most actions here
 * read both.
 */
public class DimensionDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TreeNodeQueryListener, SelectRowsEventListener, IListPlugin {

    protected static String dimenMemRefreshKey = "memresearch";
    protected static String dimensionCacheKey = "select";
    protected static String memberformCacheKey = "memberformCache";

    /**
     * Opens a new-member form for key "baritemaddsub" (a child of the selected member) or
     * "baritemaddlevel" (a sibling). Each check shows a tip and returns at the first failure, so
     * the form opens only when all of them pass. Only the first selected member is used.
     */
    private void addNew(String key) {
        if (checkIsRate()) {
            getView().showTipNotification(ResManager.loadKDString("汇率组织视图不可新增成员，请前往汇率管理新增。", "DimensionDisplayList_43", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String selectMemberId = null;
        List<Long> selectMembers = getSelectMembers();
        if (!CollectionUtils.isEmpty(selectMembers)) {
            selectMemberId = selectMembers.get(0).toString();
        }
        String entityNumber = (String)this.getPageCache().get(memberformCacheKey);
        String cslSchemeId = (String)this.getPageCache().get("csltreenodeclick");
        // This array is an in/out parameter. addNewCheckCslScheme may replace the member id and
        // the key, so both are read back from it before the empty-selection check.
        String[] exchangeTemp = new String[]{selectMemberId,key};
        if (addNewCheckCslScheme(entityNumber, cslSchemeId, exchangeTemp)) {
            return;
        }
        selectMemberId = exchangeTemp[0];
        key = exchangeTemp[1];
        if (StringUtils.isEmpty(selectMemberId)) {
            getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        // The control-org number check runs only for child adds.
        if (key.equals("baritemaddsub")) {
            checkCtrlOrgNumber(dimensionID, selectMemberId);
        }
        if (!AccountMemberUtil.allowAddNew(key, selectMemberId, this.getPageCache().get("KEY_MODEL_ID"))) {
            // Any key other than "baritemaddsub" gets the same-level message.
            String message = "baritemaddsub".equals(key) ? ResManager.loadKDString("当前维度成员不可新增下级。", "DimensionDisplayList_79", "fi-bcm-formplugin", new Object[0])
                    : ResManager.loadKDString("当前维度成员不可新增平级。", "DimensionDisplayList_80", "fi-bcm-formplugin", new Object[0]);
            getView().showTipNotification(message);
            return;
        }
        //取得当前维度的信息
        String selectFields = "name,number,memberform,membermodel,model.id,opendimview";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = new QFilter[1];
        filters[0] = fdimenId;
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_dimension", selectFields, filters, "");
        // If the dimension id matches no row, or more than one, nothing happens and no tip is
        // shown.
        if (dcs != null && dcs.size() == 1) {
            String dimensionNumber = (String) ((DynamicObject) dcs.get(0)).getString("number");
            String dimensionName = (String) ((DynamicObject) dcs.get(0)).getString("name");
            String entityId = (String) ((DynamicObject) dcs.get(0)).getString("membermodel");
            String modelId = (String) ((DynamicObject) dcs.get(0)).getString("model.id");
            deleteSearchCache();
            TreeEntryGrid treeEntry = this.getControl("treeentryentity");
            // The last selected row decides. With no row selected it stays 0, which is treated as
            // the root row below.
            int selectIndex = 0;
            int[] selectIndexs = treeEntry.getSelectRows();
            if (selectIndexs != null && selectIndexs.length > 0) {
                selectIndex = selectIndexs[selectIndexs.length - 1];
            }
            // Row 0 of the Entity dimension is its root, so no sibling of it can be added.
            if ("Entity".equals(dimensionNumber) && selectIndex == 0 && "baritemaddlevel".equals(key)) {
                getView().showTipNotification(
                        ResManager.loadKDString("组织根成员不能重复添加，请选中其它成员。", "DimensionDisplayList_81", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if ("baritemaddsub".equals(key) && !CollectionUtils.isEmpty(selectMembers)) {
                List<String> memberNums = new ArrayList<>(10);
                QFilter qcf = new QFilter("id", "in", LongUtil.toLong(selectMemberId));
                DynamicObjectCollection data = QueryServiceHelper.query(entityNumber, "isleaf,number,name,storagetype", new QFilter[]{qcf});
                if (null != data && false == data.isEmpty()) {
                    data.forEach(oneData -> memberNums.add(oneData.getString("number")));
                    // A leaf that already holds multidimensional data cannot receive children.
                    // Only the first queried row's isleaf is checked.
                    if (data.get(0).getBoolean("isleaf") && DimensionUtil.checkHasDataB4DelMemb(MemberReader.findModelNumberById(modelId), memberNums, dimensionNumber)) {
                        getView().showTipNotification(ResManager.loadKDString("该维度成员已存在多维数据并且为明细成员，新增下级失败。", "DimensionDisplayList_82", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            DimemberBaseAction action = DimensionFactory.getDimesionMemberAction("", dimensionNumber, entityId, key);
            action.setAppId(this.getView().getFormShowParameter().getAppId());
            String message = action.checkOpen(selectMemberId);
            if (!StringUtils.isEmpty(message)) {
                getView().showTipNotification(message);
                return;
            }
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId(entityId);
            // In CM, a shared entity member is swapped for the member it was copied from, so the
            // new member is placed under the source member. The checkOpen call above still saw the
            // shared id, while the level query below uses the swapped one.
            IDNumberTreeNode memberNode = MemberReader.findMemberById(Long.parseLong(modelId), entityNumber, Long.valueOf(Long.parseLong(selectMemberId)));
            selectMemberId = isCM() && "bcm_entitymembertree".equals(entityNumber) && StorageTypeEnum.SHARE == memberNode.getStorageType()
                    ? memberNode.getCopyfromId().toString() : selectMemberId;
            showParameter.setCustomParam("id", selectMemberId); //上一级id
            showParameter.setCustomParam("dimensionName", dimensionName); //维度名称
            showParameter.setCustomParam("entityId", entityId);
            showParameter.setCustomParam("KEY_MODEL_ID", modelId);//模型
            showParameter.setCustomParam("actionName",key);
            showParameter.setCustomParam("dimensionId",dimensionID);
            showParameter.setCustomParam("pageid",getView().getPageId());
            Set<String> entityNames = DimensionConstant.openSchemeDims.stream().map(x -> x.getMemberTreemodel()).collect(Collectors.toSet());
            // && binds tighter than ||. So opendimview matters only for the dimensions in
            // openSchemeDims, while the entity tree in CM or RPT always gets a scheme. RPT uses
            // the model's default scheme instead of the clicked node.
            if (((isCM()||isRPT()) && "bcm_entitymembertree".equals(entityNumber))
                    || entityNames.contains(entityNumber)
                    && ((DynamicObject)dcs.get(0)).getBoolean("opendimview")) {
                if (isRPT()) {
                    cslSchemeId = String.valueOf(CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId)));
                }
                showParameter.setCustomParam("cslscheme",cslSchemeId);
            }
            showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), dimensionName));
            selectFields = "level,number,issysmember,isleaf";
            fdimenId = new QFilter("id", "=", LongUtil.toLong(selectMemberId));
            filters = new QFilter[1];
            filters[0] = fdimenId;

            dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, "");
            // If the member row is not found exactly once, the enable check and the level are
            // skipped and the form still opens.
            if (dcs != null && dcs.size() == 1) {
                DimemberBaseAction daction = new DimemberBaseAction("", "", getPageCache().get(memberformCacheKey), "", getPageCache().get("KEY_MODEL_ID"));
                message = daction.checkAddEnable(((DynamicObject)dcs.get(0)).getString("number"), modelId, dimensionNumber,
                        entityId, key,((DynamicObject)dcs.get(0)).getString("issysmember"), false);
                // For AuditTrail in CM the result of checkAddEnable is discarded. The only rule
                // left is that a preset leaf member cannot get a child.
                if ("AuditTrail".equals(dimensionNumber) && isCM()) {
                    if (key.equals("baritemaddsub") && ((DynamicObject)dcs.get(0)).getBoolean("isleaf")
                            && ((DynamicObject)dcs.get(0)).getBoolean("issysmember")) {
                        message = ResManager.loadKDString("该审计线索成员为预置明细成员,不可新增下级。", "DimensionDisplayList_85", "fi-bcm-formplugin", new Object[0]);

                    } else {
                        message = "";
                    }
                }
                if (!StringUtils.isEmpty(message)) {
                    getView().showTipNotification(message);
                    return;
                }
                //新成员的level
                int level = ((DynamicObject)dcs.get(0)).getInt("level");
                // Example: a selected member at level 3 gives "4" for a child and "3" for a
                // sibling. Other keys set no level.
                if ("baritemaddsub".equals(key)) {
                    showParameter.setCustomParam("level", String.valueOf(level + 1));
                } else if ("baritemaddlevel".equals(key)) {
                    showParameter.setCustomParam("level", String.valueOf(level));
                }
            }
            showParameter.setCustomParam("opType", "new");
            XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(),this.getView(),showParameter);
            // The callback is set before showForm, so closing the member form reports back with
            // dimenMemRefreshKey as its action id.
            CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Adds an adjustment period beside exactly one selected standard month period. It is a
     * same-level add that passes the month's level and uses the month's id as "id".
     */
    private void addAdjustPeriod() {
        List<Long> selectMembers = getSelectMembers();
        if (selectMembers.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (selectMembers.size()>1) {
            getView().showTipNotification(ResManager.loadKDString("该操作暂不支持多行。", "DimensionDisplayList_54", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        DynamicObject period = QueryServiceHelper.queryOne("bcm_periodmembertree","number,level",new QFilter[]{new QFilter("id","=",selectMembers.get(0))});
        if (!PeriodUtils.isStandardMonthPeriod(period.getString("number"))) {
            getView().showTipNotification(ResManager.loadKDString("仅允许选择月度期间添加调整期。", "DimensionDisplayList_201", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String dimensionID = this.getPageCache().get(dimensionCacheKey);
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("bcm_periodmembertree");
        showParameter.setCustomParam("id", selectMembers.get(0).toString()); //上一级id
        showParameter.setCustomParam("dimensionName", MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID))); //维度名称
        showParameter.setCustomParam("entityId", "bcm_periodmembertree");
        showParameter.setCustomParam("KEY_MODEL_ID",String.valueOf(getModelId()));
        showParameter.setCustomParam("actionName","baritemaddlevel");
        showParameter.setCustomParam("dimensionId",dimensionID);
        showParameter.setCustomParam("pageid",getView().getPageId());
        showParameter.setCaption(String.format(ResManager.loadKDString("%s成员", "DimensionDisplayList_84", "fi-bcm-formplugin", new Object[0]), MemberReader.getDimensionNameById(LongUtil.toLong(dimensionID).longValue())));
        showParameter.setCustomParam("opType", "new");
        showParameter.setCustomParam("level",period.getString("level"));
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(),this.getView(),showParameter);
        CloseCallBack closeCallBack = new CloseCallBack(this, dimenMemRefreshKey);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Returns true when addNew must stop, that is, when checkCslSchemeOp returns false. The
     * callback acts only when the tree has no rows.
     */
    public boolean addNewCheckCslScheme(String entityNumber, String cslSchemeId, String[] exchangeTemp){
        return !checkCslSchemeOp(entityNumber, cslSchemeId, cslScheme -> {
            DynamicObjectCollection dyc = this.getModel().getEntryEntity("treeentryentity");
            if (dyc == null || dyc.size() == 0) {
                // Members already exist for this model and scheme but none are listed, so the user
                // must refresh and pick a parent.
                if (QueryServiceHelper.exists(entityNumber, new QFilter("model", "=", Long.valueOf(getModelId()))
                        .and("cslscheme", "=", Long.valueOf(Long.parseLong(cslSchemeId))).toArray())) {
                    throw new KDBizException(ResManager.loadKDString("请刷新后先选择父级成员。", "DimensionDisplayList_231", "fi-bcm-formplugin", new Object[0]));
                }
                // Otherwise the new member goes under the model's member numbered "Entity". If
                // that member is not found, exchangeTemp is left as passed.
                QFilter filter = new QFilter("number", "=", "Entity");
                filter.and("model", "=", Long.valueOf(getModelId()));
                DynamicObject root = QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[]{filter});
                if (root != null) {
                    exchangeTemp[0] = root.getString("id");
                    exchangeTemp[1] = "baritemaddsub";
                }
            }
        });
    }

    private void clearQuotePageCache(){
        getPageCache().remove("bizRule");
        getPageCache().remove("convertDiff");
        getPageCache().remove("convertSetting");
    }

    /**
     * Only the entity tree gets a scheme. CM passes the focused node of the scheme tree, if there
     * is one, and RPT passes the model's default scheme. Either must be set before showForm.
     */
    protected void showMemberPermView() {
        FormShowParameter param = new FormShowParameter();
        param.setCaption(ResManager.loadKDString("成员权限分配", "DimensionDisplayList_92", "fi-bcm-formplugin", new Object[0]));
        param.setFormId("bcm_memberperm_view");
        String modelId = getPageCache().get("KEY_MODEL_ID");
        param.setCustomParam("KEY_MODEL_ID",modelId);
        param.setCustomParam("dimensionId",getPageCache().get(dimensionCacheKey));
        XkMergeUtils.setMainNewTabPage(getView().getFormShowParameter().getAppId(),this.getView(),param);
        String entityName =  this.getPageCache().get(memberformCacheKey);
        if (entityName.equals("bcm_entitymembertree")) {
            if(isCM()) {
                TreeView treeView = this.getControl("cslschemetree");
                String schemeId = treeView.getTreeState().getFocusNodeId();
                if(!Objects.isNull(schemeId)){
                    param.setCustomParam("cslscheme",schemeId);
                }
            }else if (isRPT()) {
                long rptDefaultSchemeId = CslSchemeServiceHelper.getRptDefaultSchemeId(Long.parseLong(modelId));
                param.setCustomParam("cslscheme", String.valueOf(rptDefaultSchemeId));
            }
        }
        this.getView().showForm(param);
    }

    /**
     * Reloads the member tree and restores expansion and selection. keepTree is "true" only while
     * the reload runs.
     */
    private void refreshMembers(){
        TreeEntryGrid tEntry = this.getControl("treeentryentity");
        int selectedRow = this.getModel().getEntryCurrentRowIndex("treeentryentity");//当前选中行
        this.getPageCache().put("keepTree","true");//标记不用收起节点
        //记下已展开的节点，刷新后重新展开
        Object expandNodes = tEntry.getExpandNodes();
        // Expanded rows are remembered by memberid because row ids do not survive the reload.
        Set<String> expandMembers = new HashSet<String>(16);
        if(expandNodes!=null){
            Set<String> expandIds = new HashSet<String>((Collection) expandNodes);
            DynamicObjectCollection entityObj = this.getModel().getEntryEntity("treeentryentity");
            entityObj.stream().filter(
                            obj ->
                                    expandIds.contains(obj.getString("id"))
                    )
                    .forEach(e->expandMembers.add(e.getString("memberid")));
         }
        TreeView tree = (TreeView)this.getView().getControl("treeviewap");
        String nodeID = this.getPageCache().get(dimensionCacheKey);
        tree.treeNodeClick("root", nodeID);
        //重新展开
        List<Integer> expandRows = new ArrayList<>(10);
        TreeEntryGrid treeEntry =  this.getControl("treeentryentity");
        // Each pass expands the first row whose member was expanded, then rereads the entries.
        // Loading children inserts rows and shifts indexes, which is why the scan stops at the
        // first match. The loop ends when no remaining member is present, for example one under a
        // parent that is not expanded or one that was deleted.
        while(expandMembers.size()>0){
            List<Integer> rows = new ArrayList<>(10);
            DynamicObjectCollection entityObj = this.getModel().getEntryEntity("treeentryentity");
           for(int i=0 ;i<entityObj.size();i++ ){
               if(expandMembers.contains(entityObj.get(i).getString("memberid"))){
                   rows.add(i);
                   expandMembers.remove(entityObj.get(i).getString("memberid"));
                   break;
               }
           }
           if(rows.size()==0){
              break;
           }
           for(Integer rid : rows){
               Map<String, Object> map = new HashMap<>(16);
               map.put("rowkey",rid);
               map.put("id",entityObj.get(rid).get("id"));
               treeEntry.loadChildrenData(map);
               expandRows.add(rid);
           }
        }
        if (expandRows.size()>0){
            int[] expandArray = new int[expandRows.size()];
            for(int i =0 ;i<expandRows.size();i++){
                expandArray[i]=expandRows.get(i);
            }
            treeEntry.setCollapse(true);
            treeEntry.expandOne(expandArray);
        }
        // The selection is restored by row index, not by member, and row 0 is left unselected.
        if(selectedRow!=0){
            treeEntry.selectRows(selectedRow,true);
        }
        this.getPageCache().put("keepTree","false");
        refreshButtonOnCurrentRow();//更改树后根据成员状态刷新按钮状态
    }

    /**
     * Returns the ids of the selected members in the order the control reports them, or an empty
     * list, never null, when nothing is selected. The IC member tree, and the user-defined tree on
     * the tree_table page, use a bill list and its primary keys. All other trees use the tree
     * entry grid.
     */
    private List<Long> getSelectMembers() {
        IDataModel model = this.getModel();
        if ("bcm_icmembertree".equals(this.getPageCache().get(memberformCacheKey))
                || ("tree_table".equals(this.getPageCache().get("pageItem"))
                    && "bcm_userdefinedmembertree".equals(this.getPageCache().get(memberformCacheKey)))) {
            BillList billList;
            if("bcm_icmembertree".equals(this.getPageCache().get(memberformCacheKey))){
                billList = this.getControl("billlistap");
            }else {
                billList = this.getControl("billlistaptt");
            }
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (CollectionUtils.isEmpty(selectedRows)) {
                return new ArrayList<>(10);
            }
            return selectedRows.stream()
                    .map(row -> (Long) row.getPrimaryKeyValue())
                    .collect(Collectors.toList());
        } else {
            // An entry grid with end index 0 counts as empty even when rows are selected. Selected
            // indexes that have no row entity are dropped.
            TreeEntryGrid control = this.getControl("treeentryentity");
            int[] selectRows = control.getSelectRows();
            // 未选中行或分录无数据时返回空列表
            if (selectRows == null || selectRows.length == 0 || control.getEntryData().getEndIndex() == 0) {
                return new ArrayList<>(10);
            }
            // 过滤 selectRows，使其只包含非空行，并将其转换为 Long 值
            return Arrays.stream(selectRows)
                    .filter(f -> model.getEntryRowEntity("treeentryentity", f) != null)
                    .mapToLong(index -> ((DynamicObject) model.getEntryRowEntity("treeentryentity", index)).getLong("id"))
                    .boxed()
                    .collect(Collectors.toList());
        }
    }


    @Override
    public String getBizEntityNumber() {
        return "bcm_dimension";
    }
}
