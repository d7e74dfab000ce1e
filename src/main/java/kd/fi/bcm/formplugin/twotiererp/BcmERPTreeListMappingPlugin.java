/*
 * Maps source dimension members from an integration batch onto target members of a consolidation
 * model, shown as a left tree of the batch's dimensions and a right tree entry grid of members.
 * Picking a dimension rebuilds the grid: pending rows from the to-do list are merged with existing
 * mappings, either cached in the parent view's page cache or stored through the mapping service.
 * Each row is then auto-matched against target members queried by number and written depth-first.
 * Picker callbacks and the ignore/notupdate operations edit single rows, and updateNextLevel
 * re-matches the rows below an edited one. Grid contents go back to the parent view's cache under
 * strategy number plus dimension when the node changes or the form closes, so CURRENT_DIM must
 * still name the shown dimension at that moment.
 */
package kd.fi.bcm.formplugin.twotiererp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.member.f7.BosListF7Utils;
import kd.fi.bcm.business.dimension.data.DimensionMsgCache;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.erp.BcmTodoListHelper;
import kd.fi.bcm.business.erp.TwoTierERPHelper;
import kd.fi.bcm.business.erp.service.BcmErpMappingService;
import kd.fi.bcm.business.erp.transform.model.DimReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ReceiveModel;
import kd.fi.bcm.business.erp.transform.model.TreeReceiveModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.twotier.BcmERPMappingViewEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 集成工作台 维度成员映射插件
 */
public class BcmERPTreeListMappingPlugin extends AbstractBaseFormPlugin implements TreeNodeClickListener {
    private static final String TREE_VIEW_AP = "treeviewap";
    private static final String TREE_ENTRY_ENTITY = "treeentryentity";
    /**
     * Page-cache key for the serialized left-tree list built by getBatchDimData, root entry
     * included.
     */
    protected static String TREELIST = "treelist";//缓存左树信息
    protected static String SUFFIX_RECEIVE = "_receive";
    protected static final String CURRENT_DIM = "currentDim";
    protected static final String NUMBER_RECEIVE = "number_receive";
    protected static final String PARENT_RECEIVE = "parent_receive";
    /**
     * Page-cache key prefix; the full key adds the focused tree node id. The value is the JSON of
     * getMatchData's map from target number to candidate members, saved before matching consumes
     * any candidates.
     */
    protected static final String TAR_MODEL_DATA = "tar_model_data";
    /**
     * Page-cache key for a JSON list of source ids of root rows. loadEntryEntity writes it only
     * outside custom mode, and closedCallBack reads it to decide whether a picked member also sets
     * the row's target parent.
     */
    protected static final String ROOT_ROW_IDS = "root_row_id";

    /**
     * The node-click listener is added only when the tree control exists. The two receive fields
     * get click listeners so that clicking them opens a picker through click() rather than editing
     * in place.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREE_VIEW_AP);
        if (treeView != null) {
            treeView.addTreeNodeClickListener(this);
        }
        //注册编码和父级点击事件
        this.addClickListeners(NUMBER_RECEIVE, PARENT_RECEIVE);
    }

    /**
     * 表格输入需要查询父级（考虑根级引用成功，自定义多个父级引用同一个根级）
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles typed input in number_receive on the current row. Clearing the field resets
        // status to "0" and drops the target name and id. Any other value is looked up in the
        // cached candidates, and the candidate whose parent.id equals the row's parentid_receive
        // supplies name and id; with several such candidates the last one wins, since the loop
        // does not stop. Status becomes "1" even when no candidate matches. Example: "A01" has
        // candidates under parents 100 and 200 and the row's parentid_receive is 200, so the
        // second candidate's name and id are written.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(TREE_ENTRY_ENTITY);
        if (key.equals(NUMBER_RECEIVE)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null || newValue.toString().trim().isEmpty()) {//清空
                this.getModel().setValue("status", "0", currentRowIndex);
                this.getModel().setValue("name" + SUFFIX_RECEIVE, null, currentRowIndex);
                this.getModel().setValue("id" + SUFFIX_RECEIVE, null, currentRowIndex);
            } else {
                // Candidates come from the page-cache copy, which still holds every candidate,
                // because findTargetMatch removes entries only from the in-memory map during
                // loading.
                String cache = this.getPageCache().getBigObject(TAR_MODEL_DATA + this.getFocusNodeId());
                if (StringUtils.isNotEmpty(cache)) {
                    Map<String, List<Map<String, Object>>> tarModelData = JSON.parseObject(cache, Map.class);
                    if (tarModelData.containsKey(newValue.toString())) {
                        List<Map<String, Object>> list = tarModelData.get(newValue.toString());
                        for (Map<String, Object> objectMap : list) {
                            if (Objects.equals(objectMap.get("parent.id"), this.getModel().getValue("parentid" + SUFFIX_RECEIVE, currentRowIndex))) {
                                this.getModel().setValue("name" + SUFFIX_RECEIVE, objectMap.get("name"), currentRowIndex);
                                this.getModel().setValue("id" + SUFFIX_RECEIVE, objectMap.get("id"), currentRowIndex);
                            }
                        }
                    }
                }
                this.getModel().setValue("status", "1", currentRowIndex);
            }
        }
    }

    /**
     * Runs once when the form opens. The model id is copied into the page cache as a string.
     * loadLeftTree must run first because it sets CURRENT_DIM; loadEntryEntity returns with an
     * empty grid when that key is missing.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        this.getView().getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        Long batchId = (Long) this.getView().getFormShowParameter().getCustomParam("batchId");
        String tenantId = (String) this.getView().getFormShowParameter().getCustomParam("tenantId");
        this.loadLeftTree(tenantId, batchId);
        this.loadEntryEntity(tenantId, modelId, batchId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
    }

    /**
     * Clicking the node already shown returns early, so the grid is not rebuilt and unsaved row
     * edits stay. Otherwise the current rows are cached under the old CURRENT_DIM before the key
     * moves to the clicked node, and the grid is reloaded for the new one.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        if (evt.getNodeId().toString().equals(this.getPageCache().get(CURRENT_DIM))) {
            return;
        }
        //缓存右树改动
        this.cacheLastTreeData();
        this.getPageCache().put(CURRENT_DIM, evt.getNodeId().toString());
        String tenantId = (String) this.getView().getFormShowParameter().getCustomParam("tenantId");
        // The model id here comes from getModelId(), while afterCreateNewData passes the
        // KEY_MODEL_ID show parameter.
        this.loadEntryEntity(tenantId, this.getModelId(), (Long) this.getView().getFormShowParameter().getCustomParam("batchId"));


    }

    /**
     * In custom (property) mode both modify-time columns are hidden; they show only in member
     * mode.
     */
    @Override
    public void afterBindData(EventObject e) {
        boolean isCustom = (boolean) this.getFormCustomParam("isCustom");
        this.getView().setVisible(!isCustom, "modifytime_src", "modifytime");
    }

    /**
     * Turns the current grid rows into TreeReceiveModel objects through the helper and stores them
     * as JSON in the parent view's page cache under strategy number plus dimension.
     * loadEntryEntity checks that same key before the stored mapping, so coming back to a
     * dimension shows the edited rows.
     */
    private void cacheLastTreeData() {
        String nodeId = this.getPageCache().get(CURRENT_DIM);
        List<TreeReceiveModel> receiveModels = TwoTierERPHelper.getTreeReceiveModels(nodeId, this.getModel().getEntryEntity(TREE_ENTRY_ENTITY), (boolean) this.getFormCustomParam("isCustom"));
        this.getParentView().getPageCache().putBigObject(this.getStrategyNum() + nodeId, JSON.toJSONString(receiveModels));
    }


    /**
     * Both receive fields open a picker: the property form in custom mode, the member or scheme
     * picker otherwise. Every picker uses the callback id "bcm_singlemember" + field key, and
     * closedCallBack tells the field apart by the suffix.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(NUMBER_RECEIVE) || key.equals(PARENT_RECEIVE)) {
            boolean isCustom = (boolean) this.getFormCustomParam("isCustom");
            if (isCustom) {//自定义
                this.showMemPropertyForm(key);
            } else {
                this.showMemberForm(key);
            }
        }
    }


    /**
     * Acts on the current row after an operation. "ignore" sets status "2" and clears the tip.
     * "notupdate" sets status "4" with a localized tip. Both clear the target name, id and parent
     * text but keep number_receive and parentid_receive, and both put a changeStatus flag into the
     * per-thread cache. updateNextLevel later skips rows whose status is "2".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(TREE_ENTRY_ENTITY);
        if ("ignore".equals(operateKey)) {//跳过
            this.getModel().setValue("status", "2", currentRowIndex);
            this.getModel().setValue("tip", "", currentRowIndex);
            this.removeTarget(currentRowIndex);
            ThreadCache.put("changeStatus", true);

        } else if ("notupdate".equals(operateKey)) {//不更新
            this.getModel().setValue("status", "4", currentRowIndex);
            this.getModel().setValue("tip", ResManager.loadKDString("不更新", "BcmERPTreeListMappingPlugin_3", "fi-bcm-formplugin", new Object[]{}), currentRowIndex);
            this.removeTarget(currentRowIndex);
            ThreadCache.put("changeStatus", true);


        }
    }

    /**
     * On close the grid is cached into the parent view the same way cacheLastTreeData does, so the
     * shown dimension's edits are kept without a node switch.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //插件退出缓存右树改动
        TwoTierERPHelper.cacheTreeReceiveModel(this.getParentView().getPageCache(), this.getModel().getEntryEntity(TREE_ENTRY_ENTITY), getStrategyNum(), this.getPageCache(), (boolean) this.getFormCustomParam("isCustom"));

    }

    /**
     * 打开成员选择表单，组织视图虚拟节点打开组织视图列表
     */
    private void showMemberForm(String key) {
        //如果是组织视图节点特殊处理
        if (this.isSchemeNode()) {
            // On the entity dimension outside custom mode, a row whose source number starts with
            // TempScheme is a virtual scheme node built by addSchemeRootNodes, and it gets the
            // scheme list instead of a member picker.
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(TREE_ENTRY_ENTITY);
            Object number = this.getModel().getValue("number", currentRowIndex);
            if (number != null && number.toString().startsWith("TempScheme")) {
                this.openSchemeForm(key);
                return;
            }
        }
        // CURRENT_DIM is split at '#' and only the part before it is used, so "X#Y" gives "X" and
        // a value without '#' is kept whole. getDimensionMap then turns the source dimension
        // number into the target one, or keeps it when no mapping exists.
        String dimAndShort = this.getPageCache().get(CURRENT_DIM);
        String dimNum = dimAndShort.split("#")[0];
        String newDim = this.getDimensionMap().getOrDefault(dimNum, dimNum);
        String entityNumber = SysDimensionEnum.getMemberTreemodelByNumber(newDim);
        FormShowParameter formShowParameter = new FormShowParameter();
        DimensionMsgCache dmc = new DimensionMsgCache(this.getModelId());
        // The internal-company dimension opens its own list form without the dimId and f7Value
        // parameters. Every other dimension opens the single-member form for the target
        // dimension's member entity.
        if (newDim.equals(SysDimensionEnum.InternalCompany.getNumber())) {
            formShowParameter.setFormId("bcm_ltreerlist");
        } else {
            formShowParameter.setFormId("bcm_singlemember");
            formShowParameter.setCustomParam("entity", entityNumber);
            long dimId = MemberReader.getDimensionIdByNum(this.getModelId(), newDim);
            formShowParameter.setCustomParam("dimId", dimId);
            String dimValue = dmc.getSeq(newDim);
            formShowParameter.setCustomParam("f7Value", dimValue);
        }
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Set again for both branches, so the internal-company form also receives the entity
        // parameter.
        formShowParameter.setCustomParam("entity", entityNumber);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCaption(String.format(ResManager.loadKDString("%s - 成员选择", "BizRuleLogicConfigBasePlugin_2", "fi-bcm-formplugin", new Object[]{}), dmc.getName(newDim)));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_singlemember" + key));
        this.getView().showForm(formShowParameter);
    }

    private void openSchemeForm(String key) {
        // Lists the model's consolidation schemes. The shared callback id sends the selection to
        // closedCallBack, where it arrives as a ListSelectedRowCollection.
        ListShowParameter listShowParameter = BosListF7Utils.createListShowParameter("bcm_cslscheme", false, new CloseCallBack(this, "bcm_singlemember" + key));
        listShowParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(new QFilter("model", "=", this.getModelId())), null));
        this.getView().showForm(listShowParameter);
    }


    //自定义平台属性
    private void showMemPropertyForm(String key) {
        // Opens the property picker for the mapped dimension of the current node; the result comes
        // back as a DynamicObject under the shared callback id.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_erp_property");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelId", this.getModelId());
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        String dimAndShort = this.getPageCache().get(CURRENT_DIM);
        String dimNum = dimAndShort.split("#")[0];
        formShowParameter.setCustomParam("dim", this.getDimensionMap().getOrDefault(dimNum, dimNum));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_singlemember" + key));
        this.getView().showForm(formShowParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles every picker callback on the current row. A DynamicObject comes from the member
        // or property form, and a ListSelectedRowCollection comes from the scheme list, which is
        // handled only for the parent field. A cancelled picker returns neither type, so no field
        // changes.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (actionId.startsWith("bcm_singlemember")) {
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(TREE_ENTRY_ENTITY);
            if (returnData instanceof DynamicObject) {
                // A picked parent writes "number-name" text and the parent id. For a virtual
                // scheme row the picked object also becomes the row's own target.
                if (actionId.endsWith(PARENT_RECEIVE)) {//对应父级字段
                    String format = String.format("%s-%s", ((DynamicObject) returnData).getString("number"), ((DynamicObject) returnData).getString("name"));
                    this.getModel().setValue("parent" + SUFFIX_RECEIVE, format, currentRowIndex);
                    this.getModel().setValue("parentid" + SUFFIX_RECEIVE, ((DynamicObject) returnData).getLong("id"), currentRowIndex);
                    if (this.getModel().getValue("number", currentRowIndex).toString().startsWith("TempScheme")) {
                        this.getModel().setValue("number" + SUFFIX_RECEIVE, ((DynamicObject) returnData).getString("number"), currentRowIndex);
                        this.getModel().setValue("name" + SUFFIX_RECEIVE, ((DynamicObject) returnData).getString("name"), currentRowIndex);
                        this.getModel().setValue("id" + SUFFIX_RECEIVE, ((DynamicObject) returnData).getLong("id"), currentRowIndex);
                        this.getModel().setValue("status", "1", currentRowIndex);
                    } else {//根据父级获取子级（父级可能重复，需要找到对应的对子）
                        this.getModel().setValue("status", "1", currentRowIndex);
                        String cache = this.getPageCache().getBigObject(TAR_MODEL_DATA + this.getFocusNodeId());
                        if (StringUtils.isNotEmpty(cache)) {
                            Map<String, List<Map<String, Object>>> tarModelData = JSON.parseObject(cache, Map.class);
                            String receiveNum = this.getModel().getValue("number" + SUFFIX_RECEIVE, currentRowIndex).toString();
                            if (tarModelData.containsKey(receiveNum)) {
                                List<Map<String, Object>> list = tarModelData.get(receiveNum);
                                for (Map<String, Object> objectMap : list) {
                                    if (Objects.equals(objectMap.get("parent.id"), ((DynamicObject) returnData).getLong("id"))) {
                                        this.getModel().setValue("name" + SUFFIX_RECEIVE, objectMap.get("name"), currentRowIndex);
                                        this.getModel().setValue("id" + SUFFIX_RECEIVE, objectMap.get("id"), currentRowIndex);
                                        this.getModel().setValue("status", "1", currentRowIndex);
                                        // The cached JSON holds the time as milliseconds, so a
                                        // Date is rebuilt from the number. Status becomes "3" when
                                        // the source modify time is later than the target's.
                                        this.getModel().setValue("modifytime", objectMap.get("modifytime") == null ? null : new Date((long) objectMap.get("modifytime")), currentRowIndex);
                                        if (this.getModel().getValue("modifytime_src", currentRowIndex) != null && this.getModel().getValue("modifytime", currentRowIndex) != null && ((Date) this.getModel().getValue("modifytime_src", currentRowIndex)).after((Date) this.getModel().getValue("modifytime", currentRowIndex))) {//如果非目标制单时间在目标制单时间后，设置为源端异常
                                            this.getModel().setValue("status", "3", currentRowIndex);
                                        }
                                        //更新其下级匹配状态
                                        this.updateNextLevel(tarModelData, currentRowIndex);
                                    }
                                }
                            }
                        }
                        // This assignment runs whether or not a candidate was found above.
                        this.getModel().setValue("tip", "", currentRowIndex);
                    }
                } else {
                    // A picked member fills the target number, name and id. Non-root rows keep
                    // their target parent, because it follows from the row above in the tree.
                    this.getModel().setValue("number" + SUFFIX_RECEIVE, ((DynamicObject) returnData).getString("number"), currentRowIndex);
                    this.getModel().setValue("name" + SUFFIX_RECEIVE, ((DynamicObject) returnData).getString("name"), currentRowIndex);
                    this.getModel().setValue("id" + SUFFIX_RECEIVE, ((DynamicObject) returnData).getLong("id"), currentRowIndex);
                    //选中根组织
                    String cache = this.getPageCache().get(ROOT_ROW_IDS);
                    // Only root rows, whose parent is not among the batch rows, take the parent
                    // from the picked member's pid. Their parent text comes from the cached
                    // candidate with the same id as the pick.
                    if (cache != null) {
                        List<Long> ids = JSON.parseArray(cache, Long.class);
                        if (ids.contains(LongUtil.toLong(this.getModel().getValue("id", currentRowIndex)))) {
                            this.getModel().setValue("parentid" + SUFFIX_RECEIVE, ((DynamicObject) returnData).getLong("pid"), currentRowIndex);
                            //获取父级描述
                            String tarCache = this.getPageCache().getBigObject(TAR_MODEL_DATA + this.getFocusNodeId());
                            if (StringUtils.isNotEmpty(tarCache)) {
                                Map<String, List<Map<String, Object>>> tarModelData = JSON.parseObject(tarCache, Map.class);
                                String receiveNum = ((DynamicObject) returnData).getString("number");
                                if (tarModelData.containsKey(receiveNum)) {
                                    List<Map<String, Object>> list = tarModelData.get(receiveNum);
                                    for (Map<String, Object> objectMap : list) {
                                        if (Objects.equals(objectMap.get("id"), ((DynamicObject) returnData).getLong("id"))) {
                                            this.getModel().setValue("parent" + SUFFIX_RECEIVE, String.format("%s-%s", objectMap.get("parent.number"), objectMap.get("parent.name")), currentRowIndex);
                                            this.getModel().setValue("tip", "", currentRowIndex);
                                            this.getModel().setValue("status", "1", currentRowIndex);
                                            this.getModel().setValue("modifytime", new Date((long) objectMap.get("modifytime")), currentRowIndex);
                                            if (this.getModel().getValue("modifytime_src", currentRowIndex) != null && this.getModel().getValue("modifytime", currentRowIndex) != null && ((Date) this.getModel().getValue("modifytime_src", currentRowIndex)).after((Date) this.getModel().getValue("modifytime", currentRowIndex))) {//如果非目标制单时间在目标制单时间后，设置为源端异常
                                                this.getModel().setValue("status", "3", currentRowIndex);
                                            }
                                            //更新其下级匹配状态（防止修改父级，但是其下级错误）
                                            this.updateNextLevel(tarModelData, currentRowIndex);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (returnData instanceof ListSelectedRowCollection && actionId.endsWith(PARENT_RECEIVE)) {
                //组织视图处理
                ListSelectedRow listSelectedRow = ((ListSelectedRowCollection) returnData).get(0);
                String format = String.format("%s-%s", listSelectedRow.getNumber(), listSelectedRow.getName());
                this.getModel().setValue("parent" + SUFFIX_RECEIVE, format, currentRowIndex);
                this.getModel().setValue("parentid" + SUFFIX_RECEIVE, listSelectedRow.getPrimaryKeyValue(), currentRowIndex);
                this.getModel().setValue("status", "1", currentRowIndex);
                this.getModel().setValue("tip", "", currentRowIndex);
            }
        }
    }

    /**
     * Re-matches rows below currentRowIndex after its target changed. It relies on grid order
     * being depth-first, as expandNextLevel writes it. A later row counts as a descendant when its
     * pid is in the parents set or equals the previous row's id. Each row's new target id and name
     * go into nodeInfoMap, so grandchildren match against re-matched children. Example: row id 10
     * now targets 500; the next row (pid 10, number "B") has candidates under 400 and 500, so it
     * takes the one under 500, gets parentid_receive 500, and gets row 10's target name as parent
     * text.
     */
    public void updateNextLevel(Map<String, List<Map<String, Object>>> matchData, int currentRowIndex) {
        DynamicObjectCollection entity = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        Set<Object> parents = new HashSet<>(16);
        //加入自己ID
        parents.add(this.getModel().getValue("id", currentRowIndex));
        //缓存源id-Pair<目标id，目标名称>，供子级取父级
        Map<Long, Pair<Long, String>> nodeInfoMap = new HashMap<>();
        nodeInfoMap.put((Long) this.getModel().getValue("id", currentRowIndex), Pair.onePair((Long) this.getModel().getValue("id" + SUFFIX_RECEIVE, currentRowIndex), (String) this.getModel().getValue("name" + SUFFIX_RECEIVE, currentRowIndex)));
        // When the current row is the last one there is nothing below to update.
        if (entity.size() > currentRowIndex + 1) {
            for (int i = currentRowIndex + 1; i < entity.size(); i++) {
                Object curParentID = this.getModel().getValue("pid", i);
                Object receiveNum = this.getModel().getValue("number" + SUFFIX_RECEIVE, i);
                // The previous row's id and pid also extend the parent set, which catches a child
                // of the row just visited and keeps siblings of an added descendant in scope.
                Long lastLineId = (Long) this.getModel().getValue("id", i - 1);
                Long lastLinePId = (Long) this.getModel().getValue("pid", i - 1);
                if (parents.contains(curParentID) || Objects.equals(lastLineId, curParentID)) {
                    parents.add(lastLinePId);
                    parents.add(curParentID);
                    List<Map<String, Object>> list = matchData.get(receiveNum);
                    if (list != null) {
                        Pair<Long, String> pNodeInfo = nodeInfoMap.get(curParentID);
                        if (pNodeInfo != null) {
                            for (Map<String, Object> objectMap : list) {
                                // Rows set to "2" by the ignore operation are never overwritten.
                                // When several candidates match the parent, the last one wins.
                                if (Objects.equals(objectMap.get("parent.id"), pNodeInfo.p1) && !"2".equals(this.getModel().getValue("status", i))) {
                                    this.getModel().setValue("name" + SUFFIX_RECEIVE, objectMap.get("name"), i);
                                    this.getModel().setValue("id" + SUFFIX_RECEIVE, objectMap.get("id"), i);
                                    this.getModel().setValue("number" + SUFFIX_RECEIVE, objectMap.get("number"), i);
                                    this.getModel().setValue("parentid" + SUFFIX_RECEIVE, pNodeInfo.p1, i);
                                    this.getModel().setValue("parent" + SUFFIX_RECEIVE, pNodeInfo.p2, i);
                                    this.getModel().setValue("modifytime", objectMap.get("modifytime") == null ? null : new Date((long) objectMap.get("modifytime")), i);
                                    if (this.getModel().getValue("modifytime_src", i) != null && this.getModel().getValue("modifytime", i) != null && ((Date) this.getModel().getValue("modifytime_src", i)).after((Date) this.getModel().getValue("modifytime", i))) {//如果非目标制单时间在目标制单时间后，设置为源端异常
                                        this.getModel().setValue("status", "3", i);
                                    }
                                }
                            }
                        }
                    }
                }
                //缓存目标id
                nodeInfoMap.put((Long) this.getModel().getValue("id", i), Pair.onePair((Long) this.getModel().getValue("id" + SUFFIX_RECEIVE, i), (String) this.getModel().getValue("name" + SUFFIX_RECEIVE, i)));
            }
        }
    }

    /**
     * Only target name, id and parent text are cleared; the target number and parent id stay on
     * the row.
     */
    private void removeTarget(int currentRowIndex) {
        this.getModel().setValue("name" + SUFFIX_RECEIVE, null, currentRowIndex);
        this.getModel().setValue("id" + SUFFIX_RECEIVE, null, currentRowIndex);
        this.getModel().setValue("parent" + SUFFIX_RECEIVE, null, currentRowIndex);
    }

    /**
     * 加载左侧树
     */
    private void loadLeftTree(String tenantId, Long batchId) {
        // Rebuilds the left tree from the batch's to-do dimensions under a hidden root with id "0"
        // and expands every node. With no dimensions it returns before focusing a node or setting
        // CURRENT_DIM.
        TreeView treeView = this.getControl(TREE_VIEW_AP);
        //清空组织树
        treeView.deleteAllNodes();
        //批次下所有的维度清单
        List<Map<String, String>> treeList = this.getBatchDimData(tenantId, batchId);
        TreeNode catalog = new TreeNode();
        catalog.setId("0");
        catalog.setParentid("");
        BCMTreeUtils.setEntryNode(catalog, treeList, "0");
        BCMTreeUtils.spreadAllNode(catalog); // 展开全部节点
        treeView.addNode(catalog);
        if (catalog.getChildren() == null || catalog.getChildren().isEmpty()) {
            return;
        }
        treeView.focusNode(catalog.getChildren().get(0));
        this.getPageCache().put(TREELIST, SerializationUtils.toJsonString(treeList));
        // Index 1 is the first dimension, because getBatchDimData puts the root at index 0; this
        // matches the node focused just above.
        this.getPageCache().put(CURRENT_DIM, treeList.get(1).get("id"));
    }


    /**
     * 获取批次下所有维度
     */
    private List<Map<String, String>> getBatchDimData(String tenantId, Long batchId) {
        //获取待办清单中的维度
        List<Map<String, String>> treeData = new ArrayList<>(10);

        // Returns the root entry followed by one entry per to-do dimension. Each dimension's
        // number is also its node id, its name is shown as "name(shortNumber)", and its parent is
        // "0".
        List<DimReceiveModel> list = BcmTodoListHelper.queryDimensionToDoList(tenantId, batchId);
        Map<String, String> root = new HashMap<>(16);
        root.put("id", "0");
        root.put("number", "");
        root.put("name", "");
        root.put("parentid", "");
        treeData.add(root);
        for (DimReceiveModel object : list) {
            Map<String, String> data = new HashMap<>(16);
            data.put("id", object.getNumber());
            data.put("number", object.getNumber());
            data.put("name", String.format("%s(%s)", object.getName(), object.getShortNumber()));
            data.put("parentid", "0");
            treeData.add(data);
        }
        return treeData;
    }

    /**
     * 加载右分录
     */
    private void loadEntryEntity(String tenantId, Long modelId, Long batchId) {
        //清空分录数据
        this.getModel().deleteEntryData(TREE_ENTRY_ENTITY);
        // The grid was emptied above, so each early return below leaves an empty grid.
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTRY_ENTITY);
        //获取数据
        String dim = this.getPageCache().get(CURRENT_DIM);
        if (dim == null) {
            return;
        }
        //查询集成工作台中已存在映射
        Map<Long, TreeReceiveModel> exists = new HashMap<>(16);
        Map<Long, TreeReceiveModel> tarIdMap = new HashMap<>(16);
        // Rows cached in the parent view from an earlier visit take priority over the stored
        // mapping. exists is keyed by source id and backfills rows. tarIdMap is keyed by target id
        // and lets repairParent find the mapping of a target parent.
        String curCache = this.getParentView().getPageCache().getBigObject(this.getStrategyNum() + dim);
        String entityNumber = this.getEntityNumber(this.getStrategyNum(), dim);
        if (curCache != null) {//读缓存
            List<TreeReceiveModel> entryList = JSON.parseArray(curCache, TreeReceiveModel.class);
            if (!entryList.isEmpty()) {
                for (TreeReceiveModel receiveModel : entryList) {
                    exists.put(receiveModel.getId(), receiveModel);
                    tarIdMap.put(receiveModel.getReceiveId(), receiveModel);
                }
            }
        } else {//读取结果表
            List<ReceiveModel> receiveModels = BcmErpMappingService.getInstance().getMapping(this.getModelId(), this.getStrategyNum(), entityNumber);
            for (ReceiveModel receiveModel : receiveModels) {
                TreeReceiveModel treeReceiveModel = (TreeReceiveModel) receiveModel;
                exists.put(receiveModel.getId(), treeReceiveModel);
                tarIdMap.put(treeReceiveModel.getReceiveId(), treeReceiveModel);
            }
        }
        //获取数据
        List<TreeReceiveModel> datas;
        boolean isCustom = (boolean) this.getFormCustomParam("isCustom");
        if (isCustom) {
            // Custom mode reads property to-do rows and member mode reads member to-do rows, both
            // for the entity number worked out from strategy and dimension.
            datas = BcmTodoListHelper.queryDimPropertyToDoList(tenantId, batchId, entityNumber);
        } else {
            datas = BcmTodoListHelper.queryDimMemToDoList(tenantId, batchId, entityNumber);
        }
        log.info("BcmERP, before size:" + datas.size());
        // Rows without a usable source id are dropped before any tree building; the size logs show
        // how many were removed.
        datas = datas.stream().filter(r -> r.getId() != null && r.getId() != 0).collect(Collectors.toList());
        log.info("BcmERP, after size:" + datas.size());

        if (datas.isEmpty()) {
            return;
        }
        Long dimNodeId = 0L;
        Set<String> numList = new HashSet<>(16);
        //缓存待办事项
        Map<Long, TreeReceiveModel> map = new HashMap<>(10);
        // dimNodeId becomes the id of the last row with no parent, and stays 0 when every row has
        // one. numList gathers source numbers for the target query.
        for (TreeReceiveModel data : datas) {
            map.put(data.getId(), data);
            if (data.getParentId() == null || data.getParentId() == 0) {
                dimNodeId = data.getId();
            }
            numList.add(data.getNumber());
        }
        //存储虚拟节点中root
        List<TreeReceiveModel> roots = new ArrayList<>(10);
        // Children are kept in TreeSets ordered by source number, which fixes sibling order in the
        // grid.
        Comparator<TreeReceiveModel> seqComparator = Comparator.comparing(ReceiveModel::getNumber);
        Map<Long, TreeSet<TreeReceiveModel>> searchChild = new HashMap<>();
        Set<Long> virtualNode = new HashSet<>(10);//虚拟节点id
        List<Long> rootRowIds = new ArrayList<>(10);//根行id
        Map<Long, TreeReceiveModel> schemeMapping = this.queryCslSchemeIdMapping();
        boolean isScheme = this.isSchemeNode();
        for (TreeReceiveModel memb : datas) {
            //如果没有父级或是是组织视图下children
            if (!map.containsKey(memb.getParentId()) || (isScheme && Objects.equals(memb.getParentId(), dimNodeId))) {
                if (isScheme) {//如果是组织视图
                    //设置根节点nodeId
                    if (dimNodeId == 0L) {//设置根节点
                        if (virtualNode.add(memb.getCslSchemeId())) {
                            TreeReceiveModel treeReceiveModel = this.addSchemeRootNodes(memb.getCslSchemeId(), virtualNode.size(), 0L);
                            map.put(treeReceiveModel.getId(), treeReceiveModel);
                            //查询映射
                            TreeReceiveModel existScheme = schemeMapping.get(memb.getCslSchemeId());
                            if (existScheme != null) {
                                treeReceiveModel.setTarParentId(existScheme.getTarParentId());//组织视图的id在根节点对目标父级不记录
                                treeReceiveModel.setReceiveId(0L);
                                treeReceiveModel.setStatus(existScheme.getStatus());
                                DynamicObject tarCslScheme = CslSchemeServiceHelper.getCslSchemeDynamicObjectById(existScheme.getTarParentId());
                                if (tarCslScheme != null) {
                                    treeReceiveModel.setTarParent(String.format("%s-%s", tarCslScheme.getString("number"), tarCslScheme.getString("name")));
                                }
                            }
                            roots.add(treeReceiveModel);
                        }
                        // The row is re-parented to its scheme id, so the grouping below hangs it
                        // under the virtual node.
                        memb.setParentId(memb.getCslSchemeId());//为了标识
                        rootRowIds.add(memb.getId());
                    } else {
                        if (dimNodeId.equals(memb.getId())) {//正常节点 找到成员树上根节点
                            memb.setParentId(0L);
                            roots.add(memb);
                        } else {
                            // With a dimension root present, each scheme's virtual node becomes a
                            // child of that root, and a cached copy of the node is used when one
                            // exists. Rows of an already seen scheme are only re-parented.
                            if (virtualNode.add(memb.getCslSchemeId())) {
                                TreeReceiveModel treeReceiveModel = this.addSchemeRootNodes(memb.getCslSchemeId(), virtualNode.size(), dimNodeId);
                                TreeSet<TreeReceiveModel> child = searchChild.computeIfAbsent(dimNodeId, e -> new TreeSet<>(seqComparator));
                                if (exists.containsKey(treeReceiveModel.getId())) {
                                    child.add(exists.get(memb.getCslSchemeId()));
                                } else {
                                    child.add(treeReceiveModel);

                                }
                                memb.setParentId(memb.getCslSchemeId());
                                exists.putIfAbsent(treeReceiveModel.getId(), treeReceiveModel);
                                map.put(treeReceiveModel.getId(), treeReceiveModel);
                            } else {
                                memb.setParentId(memb.getCslSchemeId());
                            }
                            rootRowIds.add(memb.getId());
                        }
                    }
                } else {//成员视图下
                    // In member view every row without a parent in the batch becomes a root with
                    // parent 0.
                    memb.setParentId(0L);
                    if (memb.getId() != null && memb.getId() != 0) {
                        roots.add(memb);
                        rootRowIds.add(memb.getId());
                    } else {
                        log.error("BcmERP, root:" + memb);
                    }
                }
            }
            // The parent is read after any re-parenting, so rows under a virtual node are grouped
            // by scheme id.
            Long parent = memb.getParentId();
            //目标信息回填
            if (exists.containsKey(memb.getId())) {
                memb.setTarParentId(exists.get(memb.getId()).getTarParentId());
                memb.setReceiveId(exists.get(memb.getId()).getReceiveId());
                memb.setReceiveNumber(exists.get(memb.getId()).getReceiveNumber());
                memb.setModifyTime(exists.get(memb.getId()).getModifyTime());
            }

            if (parent == null || parent == 0L) {
                continue;
            }
            TreeSet<TreeReceiveModel> treeSet = searchChild.get(parent);
            if (treeSet != null) {
                treeSet.add(memb);
            } else {
                TreeSet<TreeReceiveModel> children = new TreeSet<>(seqComparator);
                children.add(memb);
                searchChild.put(parent, children);
            }
        }

        //查询已有维度数据
        String tarDim = this.getDimensionMap().getOrDefault(dim, dim);
        // Targets are looked up under the mapped target dimension number, and repairParent fills
        // display names on existing mappings from them before any rows are written.
        Map<String, List<Map<String, Object>>> matchData = this.getMatchData(modelId, numList, virtualNode, tarDim);
        this.repairParent(modelId, exists, tarIdMap, matchData, isCustom, dim);
        // Row count is batch rows plus virtual nodes. Each root is matched, written, then expanded
        // depth-first, and the returned index is the last row filled.
        getModel().batchCreateNewEntryRow(TREE_ENTRY_ENTITY, datas.size() + virtualNode.size());
        int index = -1;
        for (TreeReceiveModel root : roots) {
            index++;
            //匹配
            this.doMatch(dimNodeId, root, map, matchData, virtualNode, index);
            this.setRowData(index, root, 0L, exists, virtualNode);
            index = this.expandNextLevel(matchData, dimNodeId, index, root, map, searchChild, exists, virtualNode);
        }
        getView().updateView();
        treeEntry.setCollapse(false);
        treeEntry.selectRows(0);
        if (!isCustom) {
            // The root-row id list is cached only outside custom mode, so closedCallBack's root
            // handling applies only there.
            this.getPageCache().put(ROOT_ROW_IDS, JSON.toJSONString(rootRowIds));
        }
    }

    /**
     * Builds the entity number used to query to-do rows and mappings. The property strategy uses
     * the property-value entity plus "#" and the dimension. Member mode uses the dimension's
     * member tree model, with "#" and the dimension appended only when that model is the project
     * one.
     */
    private String getEntityNumber(String strategyNumber, String dimNumber) {
        // 是否平台属性实体，如果是平台属性，特殊处理@dim
        final boolean isPropertyEntity = BcmERPMappingViewEnum.DIM_PROPERTY.getStrategyNumber().equals(strategyNumber);
        String entityNumber;
        if (isPropertyEntity) {
            // 平台属性使用实体 dim是表达式的维度
            entityNumber = "bcm_definedpropertyvalue" + "#" + dimNumber;
        } else {
            entityNumber = SysDimensionEnum.getMemberTreemodelByNumber(dimNumber);
            if (entityNumber.equals(SysDimensionEnum.Project.getMemberTreemodel())) {
                entityNumber = entityNumber + "#" + dimNumber;
            }
        }
        return entityNumber;
    }

    /**
     * 查询组织视图映射
     */
    private Map<Long, TreeReceiveModel> queryCslSchemeIdMapping() {
        // Loads stored scheme mappings for this model and strategy, keyed by source scheme id, for
        // filling in virtual nodes.
        List<ReceiveModel> receiveModels = BcmErpMappingService.getInstance().getMapping(this.getModelId(), this.getStrategyNum(), "bcm_cslscheme");
        Map<Long, TreeReceiveModel> schemeMapping = new HashMap<>(16);
        for (ReceiveModel receiveModel : receiveModels) {
            TreeReceiveModel treeReceiveModel = (TreeReceiveModel) receiveModel;
            schemeMapping.put(receiveModel.getId(), treeReceiveModel);
        }
        return schemeMapping;
    }

    /**
     * Fills display fields on existing mappings. The receive name comes from the first candidate
     * with the mapping's source number. The target parent text is tried in order: the first
     * candidate for the parent mapping's source number; the parent mapping's own receive number
     * and name; outside custom mode, a member lookup by id in the member tree.
     */
    public void repairParent(Long modelId, Map<Long, TreeReceiveModel> exists, Map<Long, TreeReceiveModel> tarIdMap, Map<String, List<Map<String, Object>>> matchData, boolean isCustom, String dim) {
        for (TreeReceiveModel entry : exists.values()) {
            //如果已经存在 目标名称-为了遍历原目标，保证不丢
            if (matchData.containsKey(entry.getNumber())) {
                List<Map<String, Object>> list = matchData.get(entry.getNumber());
                if (!list.isEmpty()) {
                    Map<String, Object> map1 = list.get(0);
                    entry.setReceiveName(map1.get("name").toString());
                }
            }
            if (entry.getTarParentId() == null) {
                continue;
            }
            TreeReceiveModel receiveModel = tarIdMap.get(entry.getTarParentId());
            if (receiveModel != null && matchData.containsKey(receiveModel.getNumber())) {
                List<Map<String, Object>> list = matchData.get(receiveModel.getNumber());
                if (!list.isEmpty()) {
                    Map<String, Object> map1 = list.get(0);
                    entry.setTarParent(String.format("%s-%s", map1.get("number").toString(), map1.get("name").toString()));
                }
            } else if (receiveModel != null && StringUtils.isNotEmpty(receiveModel.getName())) {
                entry.setTarParent(String.format("%s-%s", receiveModel.getReceiveNumber(), receiveModel.getName()));
            } else if (!isCustom) {
                IDNumberTreeNode node = MemberReader.findMemberById(modelId, SysDimensionEnum.getMemberTreemodelByNumber(dim), entry.getTarParentId());
                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                    entry.setTarParent(String.format("%s-%s", node.getNumber(), node.getName()));
                } else if (entry.getReceiveNumber().startsWith("TempScheme")) {
                    String index = entry.getReceiveNumber().substring(10);
                    entry.setName(String.format(ResManager.loadKDString("临时组织视图%s", "BcmERPTreeListMappingPlugin_1", "fi-bcm-formplugin", new Object[]{}), index));
                    //查询目标组织视图名称
                    Map<Long, Pair<String, String>> longPairMap = (Map<Long, Pair<String, String>>) ThreadCache.get("getSchemeMap" + modelId, ()->{
                        Map<Long, Pair<String, String>> schemeMap = new HashMap<>();
                        DynamicObjectCollection query = QueryServiceHelper.query("bcm_cslscheme", "id,number,name", new QFBuilder("model", "=", modelId).toArray());
                        for (DynamicObject object : query) {
                            schemeMap.put(object.getLong("id"), new Pair<>(object.getString("number"), object.getString("name")));
                        }
                        return schemeMap;
                    });
                    if (longPairMap.get(entry.getTarParentId()) != null) {
                        entry.setTarParent(longPairMap.get(entry.getTarParentId()).p1 + "-" + longPairMap.get(entry.getTarParentId()).p2);
                    }
                }
            }
        }
    }

    /**
     * 匹配目标成员，已有目标及目标父级时直接返回
     *
     * @param matchData 维度和对应目标缓存
     */
    private void doMatch(Long dimNodeId, TreeReceiveModel currentModel, Map<Long, TreeReceiveModel> map, Map<String, List<Map<String, Object>>> matchData, Set<Long> virtualNode, int index) {
        // Chooses a target member for one row and sets status, opType and tip. A row that already
        // has a target id and a non-zero target parent is left as is. Root rows and rows under a
        // virtual or unmapped parent match by number alone. Other rows match under the parent's
        // target id. When nothing matches, a new global id is generated, the source number is
        // reused and opType is "1"; a found match gives opType "2".
        String number = currentModel.getNumber();
        if (currentModel.getReceiveId() != null && currentModel.getTarParentId() != null && currentModel.getTarParentId() != 0L) {
            return;
        }
        List<Map<String, Object>> mems = matchData.get(number);
        TreeReceiveModel parentModel = map.get(currentModel.getParentId());
        if (parentModel == null) {//不存在父级，代表root 根组织、不存在父级的root，正常情况上次匹配好之后，没有修改过，都是可以返回的
            boolean isMatched = false;
            // The dimension root takes the first candidate with its number. The target parent
            // assigned just before is replaced by the candidate's own parent id.
            if (currentModel.getId().equals(dimNodeId)) {                //如果选择了根节点
                List<Map<String, Object>> list = matchData.get(currentModel.getNumber());
                if (CollectionUtils.isNotEmpty(list)) {
                    Map<String, Object> mem = list.get(0);
                    currentModel.setTarParentId(0L);
                    currentModel.setReceiveId(Long.valueOf(mem.get("id").toString()));
                    currentModel.setReceiveNumber(mem.get("number").toString());
                    currentModel.setReceiveName(mem.get("name").toString());
                    currentModel.setStatus("1");
                    currentModel.setOpType("2");
                    currentModel.setTarParentId(LongUtil.toLong(mem.get("parent.id")));
                    currentModel.setModifyTime((Date) mem.get("modifytime"));
                    isMatched = true;
                }
            }
            //非组织视图虚拟节点的匹配
            if (!isMatched && !virtualNode.contains(currentModel.getId())) {
                Map<String, Object> targetMatch = findTargetMatch(mems, null, true);
                if (targetMatch != null) {
                    currentModel.setReceiveNumber(targetMatch.get("number").toString());
                    currentModel.setReceiveName(targetMatch.get("name").toString());
                    currentModel.setReceiveId(LongUtil.toLong(targetMatch.get("id")));
                    currentModel.setTarParentId(LongUtil.toLong(targetMatch.get("parent.id")));
                    if (targetMatch.get("modifytime") != null) {
                        currentModel.setModifyTime((Date) targetMatch.get("modifytime"));
                    }
                    currentModel.setStatus("1");
                    currentModel.setOpType("2");
                    if (targetMatch.get("parent.name") != null) {
                        currentModel.setTarParent(String.format("%s-%s", targetMatch.get("parent.number"), targetMatch.get("parent.name")));
                    }
                } else {
                    currentModel.setReceiveNumber(currentModel.getNumber());
                    currentModel.setReceiveId(GlobalIdUtil.genGlobalLongId());
                    currentModel.setTarParentId(0L);
                    currentModel.setStatus("1");
                    currentModel.setOpType("1");
                }
                currentModel.setTip(ResManager.loadKDString("缺失父级。", "BcmERPTreeListMappingPlugin_2", "fi-bcm-formplugin", new Object[]{}));
            }
        } else {
            Long receiveId = parentModel.getReceiveId(); //取父级id
            // A virtual node under the dimension root targets its own scheme id and keeps its
            // TempScheme number.
            if (virtualNode.contains(currentModel.getId())) {
                currentModel.setReceiveNumber(currentModel.getNumber());
                currentModel.setReceiveId(currentModel.getId());
                currentModel.setTip(ResManager.loadKDString("缺失父级。", "BcmERPTreeListMappingPlugin_2", "fi-bcm-formplugin", new Object[]{}));

            } else {//父级父级存在
                // A parent that is virtual or has no target id cannot constrain the match, so the
                // first candidate is taken, or a new target is made.
                if (virtualNode.contains(receiveId) || receiveId == null) {//组织视图下一级 和 映射关系没有父级映射 需要不能相加
                    Map<String, Object> targetMatch = findTargetMatch(mems, null, true);
                    if (targetMatch != null) {
                        currentModel.setReceiveNumber(targetMatch.get("number").toString());
                        currentModel.setReceiveName(targetMatch.get("name").toString());
                        currentModel.setReceiveId(LongUtil.toLong(targetMatch.get("id")));
                        currentModel.setTarParentId(LongUtil.toLong(targetMatch.get("parent.id")));
                        if (targetMatch.get("modifytime") != null) {
                            currentModel.setModifyTime((Date) targetMatch.get("modifytime"));
                        }
                        currentModel.setStatus("1");
                        currentModel.setOpType("2");
                        if (targetMatch.get("parent.name") != null) {
                            currentModel.setTarParent(String.format("%s-%s", targetMatch.get("parent.number"), targetMatch.get("parent.name")));
                        }
                    } else {
                        currentModel.setReceiveNumber(currentModel.getNumber());
                        currentModel.setReceiveId(GlobalIdUtil.genGlobalLongId());
                        currentModel.setTarParentId(0L);
                        currentModel.setStatus("1");
                        currentModel.setOpType("1");
                    }
                    currentModel.setTip(ResManager.loadKDString("缺失父级。", "BcmERPTreeListMappingPlugin_2", "fi-bcm-formplugin", new Object[]{}));
                } else {//根据【父级编码+父级名称】去匹配
                    String parentName = parentModel.getReceiveName();
                    // With no target name on the parent, a candidate under the parent's target id
                    // is preferred and any other candidate is the fallback. With a name, only a
                    // candidate under that id is taken. Example: parent target 500 with a name and
                    // "CN" candidates under 400 and 500, so the one under 500 is removed from the
                    // list and used.
                    if (StringUtils.isEmpty(parentName)) {//如果片对端没名称，只比较对端编码numberList
                        Map<String, Object> targetMatch = findTargetMatch(mems, receiveId, true);
                        if (targetMatch != null) {
                            currentModel.setReceiveNumber(targetMatch.get("number").toString());
                            currentModel.setReceiveName(targetMatch.get("name").toString());
                            currentModel.setReceiveId(LongUtil.toLong(targetMatch.get("id")));
                            if (targetMatch.get("modifytime") != null) {
                                currentModel.setModifyTime((Date) targetMatch.get("modifytime"));
                            }
                            currentModel.setStatus("1");
                            currentModel.setOpType("2");
                        } else {
                            currentModel.setReceiveNumber(currentModel.getNumber());
                            currentModel.setReceiveId(GlobalIdUtil.genGlobalLongId());
                            currentModel.setStatus("1");
                            currentModel.setOpType("1");
                        }
                    } else {//如果目标端有名称，只按父级id匹配
                        Map<String, Object> matched = findTargetMatch(mems, receiveId, false);
                        if (matched != null) {
                            currentModel.setReceiveNumber(matched.get("number").toString());
                            currentModel.setReceiveName(matched.get("name").toString());
                            currentModel.setReceiveId(LongUtil.toLong(matched.get("id")));
                            currentModel.setModifyTime((Date) matched.get("modifytime"));
                            currentModel.setStatus("1");
                            currentModel.setOpType("2");
                        } else {
                            currentModel.setReceiveNumber(currentModel.getNumber());
                            currentModel.setReceiveId(GlobalIdUtil.genGlobalLongId());
                            currentModel.setStatus("1");
                            currentModel.setOpType("1");
                        }
                    }
                    // The target parent always follows the parent row's target, shown as
                    // "number-name" or just the number when the name is null.
                    currentModel.setTarParentId(receiveId);
                    if (parentModel.getReceiveName() != null) {
                        currentModel.setTarParent(String.format("%s-%s", parentModel.getReceiveNumber(), parentModel.getReceiveName()));
                    } else {
                        currentModel.setTarParent(String.format("%s", parentModel.getReceiveNumber()));
                    }
                }
            }
        }

        if (this.isSchemeNode()) {
            // 组织视图下 不是虚拟节点（如果其为虚拟节点那么子级都是虚拟节点）、子级、不是虚拟节点的话锁定
            if (parentModel != null && !virtualNode.contains(parentModel.getId()) && !virtualNode.contains(currentModel.getId()) && this.isSchemeNode()) {
                this.getView().setEnable(false, index, PARENT_RECEIVE);
            }
        }
        //自定义时非根节点锁父级，非自定义只锁维度根节点的编码和父级
        if ((boolean) this.getFormCustomParam("isCustom")) {
            if (currentModel.getParentId().longValue() != 0L) {
                this.getView().setEnable(false, index, PARENT_RECEIVE);
            }
        } else if (currentModel.getId().equals(dimNodeId)) {
            getView().setEnable(false, index, NUMBER_RECEIVE, PARENT_RECEIVE);
        }
    }


    /**
     * 根据原目标维度编码、对端父级id查找目标维度
     */
    private static Map<String, Object> findTargetMatch(List<Map<String, Object>> mems,
                                                       Long expectedParentId,
                                                       boolean fallbackToFirst) {
        // Returns a candidate and removes it from the list, so two rows with the same number do
        // not both take the same target. A candidate under the expected parent wins; otherwise,
        // when fallback is allowed, the first left is taken. Example: [A under 1, B under 2] with
        // expected 2 returns B; with expected 3 it returns A on fallback and null without.
        if (CollectionUtils.isEmpty(mems)) {
            return null;
        }

        if (expectedParentId != null) {
            Iterator<Map<String, Object>> iterator = mems.iterator();
            while (iterator.hasNext()) {
                Map<String, Object> mem = iterator.next();
                if (expectedParentId.equals(mem.get("parent.id"))) {
                    iterator.remove();
                    return mem;
                }
            }
        }

        if (fallbackToFirst && !mems.isEmpty()) {
            return mems.remove(0);
        }

        return null;
    }

    /**
     * 维度表单，属性表单，自定义成员表单，组织视图下成员
     */
    private Map<String, List<Map<String, Object>>> getMatchData(Long modelId, Set<String> numList, Set<Long> virtualNode, String dimNum) {
        // Custom mode loads every property value of the dimension; member mode loads members whose
        // number is in numList. Scheme fields are added when virtual nodes exist. Results are
        // grouped by number and cached before doMatch consumes entries.
        boolean isCustom = (boolean) this.getFormCustomParam("isCustom");
        Map<String, List<Map<String, Object>>> numMap = new HashMap<>(16);
        Long dimId = MemberReader.getDimensionIdByNum(this.getModelId(), dimNum);
        if (isCustom) {//自定义
            QFilter qFilter = new QFilter("model", "=", this.getModelId());
            qFilter.and("dimension", "=", dimId);
            DynamicObjectCollection datas = QueryServiceHelper.query("bcm_definedpropertyvalue", "id,parentid.id,parentid.name,parentid.number,dseq,number,name", qFilter.toArray());
            for (DynamicObject data : datas) {
                Map<String, Object> temp = new HashMap<>(16);
                temp.put("id", data.get("id"));
                temp.put("parent.id", data.get("parentid.id"));
                temp.put("parent.number", data.get("parentid.number"));
                temp.put("parent.name", data.getString("parentid.name"));
                temp.put("number", data.getString("number"));
                temp.put("name", data.getString("name"));
                numMap.computeIfAbsent(data.getString("number"), e -> new ArrayList<>(1)).add(temp);
            }
        } else {//成员/组织视图
            // The tree model comes from the unmapped CURRENT_DIM, while the dimension id comes
            // from the mapped number passed in.
            String memberTreeModel = this.getMemberTreeModel();
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            qfBuilder.and("dimension", "=", dimId);
            qfBuilder.and("number", "in", numList);
            String fields = "id,parent.id,parent.number,parent.name,number,name,modifytime";
            if (!virtualNode.isEmpty()) {
                fields += ",cslscheme.id,cslscheme.number,cslscheme.name";
            }
            DynamicObjectCollection query = QueryServiceHelper.query(memberTreeModel, fields, qfBuilder.toArray());
            for (DynamicObject object : query) {
                Map<String, Object> temp = new HashMap<>(16);
                temp.put("id", object.get("id"));
                temp.put("parent.id", object.get("parent.id"));
                temp.put("parent.number", object.get("parent.number"));
                temp.put("parent.name", object.getString("parent.name"));
                temp.put("number", object.getString("number"));
                temp.put("name", object.getString("name"));
                temp.put("modifytime", object.getDate("modifytime"));
                if (!virtualNode.isEmpty()) {
                    temp.put("cslscheme.id", object.get("cslscheme.id"));
                    temp.put("cslscheme.number", object.get("cslscheme.number"));
                    temp.put("cslscheme.name", object.getString("cslscheme.name"));
                }
                numMap.computeIfAbsent(object.getString("number"), e -> new ArrayList<>(1)).add(temp);
            }
        }
        //缓存
        this.getPageCache().putBigObject(TAR_MODEL_DATA + this.getFocusNodeId(), JSON.toJSONString(numMap));
        return numMap;
    }

    /**
     * A virtual node takes the scheme id as its own id and a number and localized name built from
     * the given index, placed under the given parent.
     */
    private TreeReceiveModel addSchemeRootNodes(long schemeId, int index, long parent) {//构建虚拟节点
        TreeReceiveModel treeReceiveModel = new TreeReceiveModel(schemeId, "TempScheme" + index, String.format(ResManager.loadKDString("临时组织视图%s", "BcmERPTreeListMappingPlugin_1", "fi-bcm-formplugin", new Object[]{}), index));
        treeReceiveModel.setParentId(parent);
        return treeReceiveModel;
    }


    /**
     * 设置分录行数据
     */
    private void setRowData(int i, TreeReceiveModel entry, Long parentId, Map<Long, TreeReceiveModel> existingMap, Set<Long> virtualNode) {
        // Writes one grid row, preferring the existing mapping object for the same source id. The
        // to-do row's source modify time is copied onto it first, and empty name, receive name or
        // parent text fall back to the to-do row. An invalid id is written as 1. When the source
        // changed after the target, status becomes "3" and optype "4". pid is the grid parent that
        // nests the row.
        DynamicObject entryRow = this.getModel().getEntryRowEntity(TREE_ENTRY_ENTITY, i);
        //设置id 如果存在直接取存在
        TreeReceiveModel treeReceiveModel = existingMap.get(entry.getId());
        TreeReceiveModel temEntry = entry;
        if (treeReceiveModel != null) {
            treeReceiveModel.setSourceModifyTime(entry.getSourceModifyTime());
            temEntry = treeReceiveModel;
        }
        entryRow.set("id", LongUtil.isvalidLong(temEntry.getId()) ? temEntry.getId() : 1L);
        entryRow.set("number", temEntry.getNumber());
        entryRow.set("name", StringUtils.isEmpty(temEntry.getName()) ? entry.getName() : temEntry.getName());
        entryRow.set("number" + SUFFIX_RECEIVE, temEntry.getReceiveNumber());
        entryRow.set("name" + SUFFIX_RECEIVE, StringUtils.isEmpty(temEntry.getReceiveName()) ? entry.getReceiveName() : temEntry.getReceiveName());
        entryRow.set("id" + SUFFIX_RECEIVE, temEntry.getReceiveId());
        entryRow.set("parentid" + SUFFIX_RECEIVE, temEntry.getTarParentId());
        entryRow.set("parent" + SUFFIX_RECEIVE, temEntry.getTarParent() == null ? entry.getTarParent() : temEntry.getTarParent());
        entryRow.set("tip", temEntry.getTip());
        entryRow.set("status", temEntry.getStatus());
        entryRow.set("modifyuser", temEntry.getModifyUser());
        entryRow.set("modifytime_src", temEntry.getSourceModifyTime());
        entryRow.set("modifytime", temEntry.getModifyTime());
        if (temEntry.getSourceModifyTime() != null && temEntry.getModifyTime() != null && temEntry.getSourceModifyTime().after(temEntry.getModifyTime())) {//如果非目标制单时间在目标制单时间后，设置为源端异常
            entryRow.set("status", "3");
            entryRow.set("optype", "4");
        }
        entryRow.set("pid", parentId);
        //组织视图下 如果存在虚拟节点，其编码不可编辑
        if (!virtualNode.isEmpty()) {
            if (virtualNode.contains(temEntry.getId())) {
                this.getView().setEnable(false, i, NUMBER_RECEIVE);
            }
        }
    }

    /**
     * Writes the children of parent depth-first, each directly after its subtree's ancestors, and
     * returns the last index used. Example: root at 0 with children B (which has child C) and D
     * fills B at 1, C at 2, D at 3 and returns 3.
     */
    private int expandNextLevel(Map<String, List<Map<String, Object>>> matchMap, Long dimNodeId, int index, TreeReceiveModel parent, Map<Long, TreeReceiveModel> map, Map<Long, TreeSet<TreeReceiveModel>> searchChild, Map<Long, TreeReceiveModel> existingMap, Set<Long> virtualNode) {
        if (searchChild.containsKey(parent.getId())) {
            TreeSet<TreeReceiveModel> childrenMap = searchChild.get(parent.getId());
            for (TreeReceiveModel child : childrenMap) {
                index++;
                this.doMatch(dimNodeId, child, map, matchMap, virtualNode, index);
                this.setRowData(index, child, parent.getId(), existingMap, virtualNode);
                index = this.expandNextLevel(matchMap, dimNodeId, index, child, map, searchChild, existingMap, virtualNode);
            }
        }
        return index;
    }


    /**
     * 获取焦点节点
     */
    protected String getFocusNodeId() {
        // With no focused node, the cached current dimension stands in, so cache keys and the
        // entity-dimension test still work.
        TreeView treeView = this.getControl(TREE_VIEW_AP);
        return treeView.getTreeState().getFocusNodeId() == null ? this.getPageCache().get(CURRENT_DIM) : treeView.getTreeState().getFocusNodeId();
    }


    //获取询问模型（源端业务模型id）
    private Long getERPSrcModelId() {
        // Returns 0 when the KEY_MODEL_ID show parameter is absent.
        Long srcModelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        return srcModelId == null ? 0L : srcModelId;
    }

    private String getStrategyNum() {
        // The strategy number picks the mapping type and is also the prefix of the parent-view
        // cache keys for grid rows.
        boolean isCustom = (boolean) this.getFormCustomParam("isCustom");
        return isCustom ? BcmERPMappingViewEnum.DIM_PROPERTY.getStrategyNumber() : BcmERPMappingViewEnum.MEMBER.getStrategyNumber();
    }

    private boolean isSchemeNode() {
        // True only on the entity dimension node outside custom mode; that case turns on the
        // virtual scheme nodes and the scheme picker.
        return this.getFocusNodeId().equals(DimTypesEnum.ENTITY.getNumber()) && !(boolean) this.getFormCustomParam("isCustom");
    }

    //成员树模型
    private String getMemberTreeModel() {
        // Uses the source dimension part of CURRENT_DIM, before any '#', to choose the member
        // entity that getMatchData queries.
        String dimAndShort = this.getPageCache().get(CURRENT_DIM);
        String dimNum = dimAndShort.split("#")[0];
        return SysDimensionEnum.getMemberTreemodelByNumber(dimNum);
    }

    private Map<String, String> getDimensionMap() {
        // Reads the dimension mappings cached in the parent view and returns source number to
        // target number. With no cache the map is empty, and callers keep the source number.
        String cache = this.getParentView().getPageCache().getBigObject(BcmERPMappingViewEnum.DIMENSION.getStrategyNumber());
        Map<String, String> map = new HashMap<>(16);
        if (StringUtils.isNotEmpty(cache)) {
            List<DimReceiveModel> dimReceiveModels = JSON.parseArray(cache, DimReceiveModel.class);
            for (DimReceiveModel dimReceiveModel : dimReceiveModels) {
                map.put(dimReceiveModel.getNumber(), dimReceiveModel.getTarNumber());
            }
        }
        return map;
    }

}
