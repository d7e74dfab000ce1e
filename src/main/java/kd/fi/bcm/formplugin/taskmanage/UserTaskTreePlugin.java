/*
 * Builds and drives an organisation-to-task tree for a report list sub-page. refreshPage takes the
 * caller's parameters (model, organisation, scope, scenario/year/period ids, period-table flags)
 * and stores them in the page cache. initTree reads that cache back to load permitted user tasks
 * and their task info, and groups them under organisation nodes. Every focus change, click,
 * rebuild or empty result ends in a "bcm_usertasktree_clicktask" message to "bcm_report_list".
 * KEY_FOCUS_USERTASKINFO_ID carries the last sent task info id across rebuilds so the same node
 * can be refocused.
 */
package kd.fi.bcm.formplugin.taskmanage;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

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

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.helper.TaskRecordServiceHelper;
import kd.fi.bcm.business.taskmanage.helper.UserTaskHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskInfoModel;
import kd.fi.bcm.business.taskmanage.model.UserTaskModel;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.BCMTreeUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.SubPage;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * 采集表——组织任务树
 */
public class UserTaskTreePlugin extends AbstractBaseFormPlugin implements SubPage, TreeNodeClickListener {

    /**
     * Control key of the tree; registerListener must attach the click listener to it before
     * treeNodeClick can fire.
     */
    private static final String TREEVIEW = "treeview";
    private static final String SHOWTYPE = "showtype";

    /**
     * Combo field whose value ("true"/"false") is seeded from isCTStatus in refreshPage, forwarded
     * on change, and shown only for period tables.
     */
    private static final String CF_CTSTATUS = "combofield_ct";

    /**
     * Page-cache key holding the organisation id as a decimal string; getUserTaskOrgId falls back
     * to 0 when it is absent.
     */
    private static final String ORGID = "ORGID";
    /**
     * Both a custom-parameter key and a page-cache key; initTree treats a missing cached scope as
     * "me".
     */
    private static final String ORG_SCOPE = "orgScope";

    private static final String IS_CYCLETABLE = "isCycletable";

    /**
     * Cached as "true"/"false"; refreshPage defaults it to true when the caller passes nothing.
     */
    private static final String IS_CTSTATUS = "isCTStatus"; // 是否显示CT状态，仅在周期表时用
    /**
     * Page-cache key for the serialized scenario/year/period id map written in refreshPage and
     * read by getDimF7IdMap.
     */
    private static final String DIMF7ID = "DIMF7ID";

    //维度筛选方式
    private static final List<String> dimF7KeyMap = Lists.newArrayList(
            SysDimensionEnum.Scenario.getNumber(),
            SysDimensionEnum.Year.getNumber(),
            SysDimensionEnum.Period.getNumber());

    // 左侧树选中的用户任务信息id
    private static final String KEY_FOCUS_USERTASKINFO_ID = "KEY_FOCUS_USERTASKINFO_ID";

    private static final String ID_SEP = "_";

    /**
     * Registers this plugin as the tree's click listener so treeNodeClick receives node clicks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView treeView = this.getControl(TREEVIEW);
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * On first data creation the page builds itself from the form's custom parameters, the same
     * map shape a later "refresh" command supplies.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> param = parameter.getCustomParams();
        refreshPage(param);
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Only "refresh" is handled; its first parameter must be the same map that refreshPage
        // expects, and other operations are ignored.
        if (Objects.equals(com.getOperation(), "refresh")) {
            refreshPage((Map<String, Object>) com.getParam().get(0));
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tree = this.getControl(TREEVIEW);
        TreeView.TreeState treeState = tree.getTreeState();
        Map<String, Object> selectNode = treeState.getFocusNode();
        // 选中非叶子节点清空， 如果选择的节点是组织节点，传递数据时，用户任务id 传递0
        final boolean isParent = (Boolean) selectNode.get("isParent");
        if (!isParent) {
            sendMsgByClickTreeNode(selectNode);
        } else {
            sendMsgByClean();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        switch (keyName) {
            case SHOWTYPE:
                TreeView tree = this.getControl(TREEVIEW);
                Map<String, Object> focusNode = tree.getTreeState().getFocusNode();
                // The focus is captured before rebuilding because initTree deletes all nodes.
                // initTree already focuses a node and sends a click message. An old task focus is then
                // reapplied on top of that; an old organisation focus is not.
                initTree(getModelId(), getUserTaskOrgId());
                // A null focus still goes through focusTreeNode, which returns at once for null.
                if (null == focusNode || !Boolean.TRUE.equals(focusNode.get("isParent"))) {
                    focusTreeNode(tree, focusNode);
                }
                break;
            case CF_CTSTATUS:
                sendMsgByCTStatus();
                break;
            default:
                break;
        }
    }

    /**
     * 获取采集任务本身所具有的组织id
     */
    private Long getUserTaskOrgId() {
        // Reads the organisation cached by refreshPage, so a SHOWTYPE change rebuilds the tree for
        // the same organisation without the original parameters.
        String orgId = getPageCache().get(ORGID);
        return StringUtils.isNotEmpty(orgId) ? Long.parseLong(orgId) : 0L;
    }

    /**
     * 刷新页面
     */
    private void refreshPage(Map<String, Object> params) {
        // All parameters are read from the caller's map; refreshPage stops before touching the
        // page only when orgId is missing.
        Long modelId = (Long) params.get("KEY_MODEL_ID");
        Object orgIdObj = params.get("orgId");
        String orgScope = (String) params.get(ORG_SCOPE);
        if (null == orgIdObj) {
            return;
        }
        // The id goes through String.valueOf so Integer, Long or String inputs all parse; a
        // non-numeric value throws NumberFormatException.
        Long orgId = Long.valueOf(String.valueOf(orgIdObj));
        String orgName = (String) params.get("orgName");
        Boolean isCycletable = (Boolean) params.get(IS_CYCLETABLE);
        // Absent flags default to not-a-period-table and show-CT-status, matching the fallbacks in
        // isCycletable and isCTStatus.
        isCycletable = null != isCycletable ? isCycletable : Boolean.FALSE;
        Boolean isCTStatus = (Boolean) params.get(IS_CTSTATUS);
        isCTStatus = null != isCTStatus ? isCTStatus : Boolean.TRUE;
        Map<String, Long> dimF7IdMap = new HashMap<>(4);
        // The cache is only written when a model id is given; otherwise values cached by an
        // earlier call stay in force for initTree.
        if (null != modelId) {
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
            getPageCache().put(ORGID, String.valueOf(orgId));
            getPageCache().put(ORG_SCOPE, orgScope);
            getPageCache().put(IS_CYCLETABLE, String.valueOf(isCycletable));
            getPageCache().put(IS_CTSTATUS, String.valueOf(isCTStatus));
            // Each of the three dimension numbers gets an entry; a missing parameter becomes 0,
            // e.g. scenario 101, year absent, period 7 gives {Scenario=101, Year=0, Period=7}.
            dimF7KeyMap.stream().forEach(e -> {
                Long l = dimF7IdMap.put(e, null != params.get(e) ? Long.parseLong(String.valueOf(params.get(e))) : 0l);
            });
            getPageCache().put(DIMF7ID, toByteSerialized(dimF7IdMap));
        }
        // The label and the combo value are set even when modelId is null, after initTree has
        // already run.
        setOrglabel(orgName);
        this.initTree(modelId, orgId);
        setValue(CF_CTSTATUS, String.valueOf(isCTStatus));
        // The CT status combo is visible only for period tables; for other pages it keeps its
        // value but is hidden.
        getView().setVisible(isCycletable, CF_CTSTATUS); //周期表才显示
    }

    /**
     * 设置组织标签
     */
    private void setOrglabel(String orgName) {
        Label label = this.getControl("orglabel");
        label.setText(
                String.format(ResManager.loadKDString("组织：%s", "ReportListPlugin_113",
                                "fi-bcm-formplugin", new Object[0]),
                        orgName));
    }

    /**
     * 初始化树
     */
    private void initTree(Long modelId, Long orgId) {
        // initTree expects refreshPage to have cached the dimension ids, scope and period-table
        // flag first, because it reads all of them from the page cache.
        TreeView tree = this.getControl(TREEVIEW);
        tree.deleteAllNodes();
        Map<String, Long> dimF7IdMap = getDimF7IdMap();
        // Picks the first of scenario, year, period whose cached id LongUtil.isvalidLong rejects,
        // e.g. year 0. Any such dimension empties the tree and clears the report list.
        String nullDim = dimF7KeyMap.stream().filter(e -> !LongUtil.isvalidLong(dimF7IdMap.get(e))).findFirst().orElseGet(() -> null);
        if(StringUtils.isNotEmpty(nullDim)){
            sendMsgByClean();
            return;
        }
        // Task records matching the cached scenario/year/period ids; this set is replaced later by
        // the records of the tasks actually loaded.
        Set<Long> taskrecordIds = UserTaskHelper.getTaskRecordIdByDataSet(modelId, dimF7IdMap);

        String orgScope = getPageCache().get(ORG_SCOPE) == null ? "me" : getPageCache().get(ORG_SCOPE);
        // The organisation set depends on scope; it is then cut down to members with read or write
        // permission on the Entity dimension before tasks are loaded.
        Set<Long> orgIds = getAllOrgIds(modelId, orgId, orgScope);
        Set<Long> readAndWritePermMembers = PermissionServiceImpl.getInstance(modelId).matchReadOrWritePermMembers(MemberReader.getDimensionIdByNum(modelId, "Entity"),
                "bcm_entitymembertree", orgIds);
        List<UserTaskModel> usertaskList = UserTaskHelper.loadUserTask(modelId, readAndWritePermMembers, taskrecordIds);
        if (CollectionUtils.isEmpty(usertaskList)) {
            sendMsgByClean();
            return;
        }
        Set<Long> userTaskIds = usertaskList.stream().map(DynaEntityObject::getId).collect(Collectors.toSet());
        Map<Long, UserTaskModel> userTaskModelMap = usertaskList.stream().collect(Collectors.toMap(DynaEntityObject::getId, t -> t));
        // Rebuilt from the loaded tasks so that taskRecordMap and isCycletableMap cover exactly
        // the records the tree will show.
        taskrecordIds = usertaskList.stream().map(UserTaskModel::getTaskrecord).collect(Collectors.toSet());
        Map<Long, TaskRecordModel> taskRecordMap = UserTaskHelper.loadTaskRecordMap(taskrecordIds);
        List<UserTaskInfoModel> usertaskinfoList = UserTaskHelper.loadUserTaskInfo(userTaskIds, null, true);
        if (CollectionUtils.isEmpty(usertaskinfoList)) {
            sendMsgByClean();
            return;
        }
        // The id sent by the last sendMsgByClickTreeNode call; if that task info is rebuilt into
        // the tree it is refocused instead of the first task.
        String oldSelectNodeId = getPageCache().get(KEY_FOCUS_USERTASKINFO_ID);
        TreeNode selectNode = null;
        boolean isCycletable = isCycletable();
        // Keyed by (task record id, activity); a task node is dropped when this flag exists and
        // differs from the page's period-table flag.
        MultiKeyMap isCycletableMap = TaskRecordServiceHelper.getActCyclableByRecord(taskrecordIds);
        //组装树结构
        String showType = (String) this.getValue(SHOWTYPE);
        Map<Long, List<UserTaskInfoModel>> orgToTaskInfoMap = new HashMap<>();
        // Groups task info by the organisation member of its owning user task; every task info is
        // expected to belong to a task in userTaskModelMap.
        for (UserTaskInfoModel userTaskInfoModel : usertaskinfoList) {
            long userTaskId = userTaskInfoModel.getUsertask();
            long memberId = userTaskModelMap.get(userTaskId).getMember();
            List<UserTaskInfoModel> taskInfoList = orgToTaskInfoMap.computeIfAbsent(memberId, k -> new ArrayList<>(10));
            taskInfoList.add(userTaskInfoModel);
        }
        Set<Long> orgIdNotSort = orgToTaskInfoMap.keySet();
        // Organisation order comes from the entity member tree, sorted by level then dseq, so
        // shallower organisations appear first.
        List<Long> orgIdSort = QueryServiceHelper.query("bcm_entitymembertree", "id,level,dseq",
                        new QFilter("id", "in", orgIdNotSort).toArray(), "level, dseq")
                .stream().map(r ->
                        r.getLong("id")
                ).collect(Collectors.toList());
        List<Map<String, String>> treeList = new ArrayList<>(10);
        for (Long memberId : orgIdSort) {
            List<UserTaskInfoModel> userTaskInfos = orgToTaskInfoMap.get(memberId);
            Map<String, String> orgInfoMap = new HashMap<>(8);
            orgInfoMap.put("id", String.valueOf(memberId));
            orgInfoMap.put("name", showOrgNodeName(modelId, memberId, showType));
            // Organisation nodes hang directly under the synthetic root "0", which is also the id
            // sendMsgByClean sends.
            orgInfoMap.put("parentid", "0");
            orgInfoMap.put("type", "orginfo");
            treeList.add(orgInfoMap);
            for (UserTaskInfoModel userTaskInfo : userTaskInfos) {
                Map<String, String> userTaskInfoNode = new HashMap<>(8);
                Long taskRecordId = userTaskInfo.getUserTaskModel().getTaskrecord();
                // An organisation node is still added even if every one of its tasks is skipped
                // here, so it may end up childless.
                if (isCycletableMap.get(taskRecordId, userTaskInfo.getActivity()) != null && !Objects.equals(isCycletable, isCycletableMap.get(taskRecordId, userTaskInfo.getActivity()))) {
                    continue;
                }

                String userTaskInfoId = String.valueOf(userTaskInfo.getId());
                userTaskInfoNode.put("id", userTaskInfoId);
                userTaskInfoNode.put("name", getUsertaskinfoNodeName(userTaskInfo, taskRecordMap.get(taskRecordId), showType));
                userTaskInfoNode.put("parentid", String.valueOf(memberId));
                userTaskInfoNode.put("type", "usertaskinfo");
                treeList.add(userTaskInfoNode);
                // The node is recorded with its organisation as parent so focusNode can locate it
                // under that parent.
                if (Objects.equals(userTaskInfoId, oldSelectNodeId)) {
                    selectNode = new TreeNode(String.valueOf(memberId), userTaskInfoId, "");
                }
            }
        }
        // 组装树结构
        TreeNode treeRoot = new TreeNode();
        treeRoot.setId("0");
        treeRoot.setText("root");
        treeRoot.setParentid("");
        // BCMTreeUtils attaches the flat id/parentid maps to the root starting from id "0",
        // building organisation and task levels.
        BCMTreeUtils.setEntryNode(treeRoot, treeList, treeRoot.getId());
        tree.addNode(treeRoot);
        // 选中节点
        if (null == selectNode && CollectionUtils.isNotEmpty(treeRoot.getChildren())) {
            String parentId = treeRoot.getChildren().get(0).getId();
            List<TreeNode> children = treeRoot.getChildren().get(0).getChildren();
            if (children != null && !children.isEmpty()) {
                selectNode = new TreeNode(parentId, children.get(0).getId(), "");
            }
        }
        if (null != selectNode) {
            tree.focusNode(selectNode);
            // The tree's own focus state is sent rather than selectNode, so the message carries
            // the node as the tree reports it.
            sendMsgByClickTreeNode(tree.getTreeState().getFocusNode());
        } else {
            sendMsgByClean();
        }
    }

    /**
     * Builds the label from status name, optional task template number/name and activity name.
     * With showType "3", template number T1, name Sales and activity Fill it yields "[<status
     * name>] T1 Sales Fill"; an empty status gives "[]".
     */
    private String getUsertaskinfoNodeName(UserTaskInfoModel usertaskinfo, TaskRecordModel recordModel, String showType) {
        String status = usertaskinfo.getStatus();
        String statusName = StringUtils.isNotEmpty(status) ? TaskStatusEnum.getEnumByCode(status).getName() : "";
        String taskNumber = recordModel.getTaskTemplateModel().getNumber();
        String taskName = recordModel.getTaskTemplateModel().getName();
        StringBuilder taskInfo = new StringBuilder();
        switch (showType) {
            case "1":
                taskInfo.append(taskName).append(" ");
                break;
            case "2":
                taskInfo.append(taskNumber).append(" ");
                break;
            case "3":
                taskInfo.append(taskNumber).append(" ").append(taskName).append(" ");
                break;
            // Type "4" and unknown types add no template text, leaving only status and activity.
            case "4":
            default:
                break;
        }
        return String.format("[%s] %s%s", statusName, taskInfo, usertaskinfo.getActivityModel().getActNameString());
    }

    /**
     * 显示组织名称
     */
    private String showOrgNodeName(long modelId, long orgId, String showType) {
        // Types "3" and "4" both show number then name; any other type gives an empty label. Each
        // label part ends with a trailing space, e.g. "A01 Head ".
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        StringBuilder orgInfo = new StringBuilder();
        switch (showType) {
            case "1":
                orgInfo.append(orgNode.getName()).append(" ");
                break;
            case "2":
                orgInfo.append(orgNode.getNumber()).append(" ");
                break;
            case "3":
            case "4":
                orgInfo.append(orgNode.getNumber()).append(" ").append(orgNode.getName()).append(" ");
                break;
            default:
                break;
        }
        return orgInfo.toString();
    }


    /**
     * Resolves the organisation scope into a set of entity ids, always passed through
     * QueryMemberDetailsHelper.change2BaseMember before being returned.
     */
    private Set<Long> getAllOrgIds(Long modelId, Long orgId, String orgScope) {
        Set<Long> orgIds = new HashSet<>();
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        orgIds.add(orgId);
        // A leaf organisation ignores the scope and yields only itself after conversion.
        if (!orgNode.isLeaf()) {
            // "me" keeps just the selected organisation.
            if ("me".equals(orgScope)) {
                orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
                return orgIds;
            } else if ("alllevel".equals(orgScope)) {
                orgIds.addAll(orgNode.getAllChildrenIds());
            } else if ("directlevel".equals(orgScope)) {
                orgIds.addAll(orgNode.getChildrenIds());
            } else if ("allleaf".equals(orgScope)) {
                Set<Long> leafIds = new HashSet<>(16);
                // For "allleaf" the organisation itself is not included, only descendant ids above
                // zero.
                List<IDNumberTreeNode> allLeafChildren = orgNode.getAllChildren(2);
                for (IDNumberTreeNode node : allLeafChildren) {
                    if (node.getId() > 0) {
                        leafIds.add(node.getId());
                    }
                }
                leafIds = QueryMemberDetailsHelper.change2BaseMember(leafIds);
                return leafIds;
            }
        }
        // An unrecognised scope on a non-leaf organisation falls through here with the
        // organisation alone, the same result as "me".
        orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
        return orgIds;
    }

    /**
     * 获取维度的过滤下标，按 方案、年份、期间顺序
     */
    private int getFilterdimIndex(String dimnumber) {
        // Maps Scenario to 0, Year to 1 and any other number to 2, the same order as dimF7KeyMap.
        if (Objects.equals(SysDimensionEnum.Scenario.getNumber(), dimnumber)) {
            return 0;
        } else if (Objects.equals(SysDimensionEnum.Year.getNumber(), dimnumber)) {
            return 1;
        } else {
            return 2;
        }
    }

    /**
     * Sends id "0" so the report list is cleared and the cached focus id becomes "0", which
     * matches no task info on the next rebuild.
     */
    private void sendMsgByClean() {
        Map<String, Object> selectNode = new HashMap<>(1);
        selectNode.put("id", "0");
        sendMsgByClickTreeNode(selectNode);
    }

    /**
     * 发送消息
     */
    private void sendMsgByClickTreeNode(Map<String, Object> selectNode) {
        // The id is cached before anything else, so even a clear message resets which node
        // initTree will try to restore.
        String userTaskInfoId = (String) selectNode.get("id");
        this.getPageCache().put(KEY_FOCUS_USERTASKINFO_ID, userTaskInfoId);
        // For a task node the parent id is its organisation; template ids are then looked up for
        // that single organisation.
        Long orgId = LongUtil.toLong(selectNode.get("parentid"));
        String relevantOp = TaskRelaOperEnum.NULL.getCode();
        UserTaskInfoModel userTaskInfoModel;
        List<Long> templateIds;
        // Only a valid task info id loads the model; then the activity's relevant operation and
        // that organisation's template ids replace the defaults.
        if (LongUtil.isvalidLong(userTaskInfoId)) {
            userTaskInfoModel = UserTaskInfoModel.dynToModel(Long.valueOf(userTaskInfoId));
            relevantOp = userTaskInfoModel.getActivityModel().getRelevantop().getCode();
            Map<Long, List<Long>> org2Template = TaskRecordServiceHelper.getTaskRecordTemplateIds(Long.valueOf(getModelId()), Sets.newHashSet(orgId), userTaskInfoModel.getUserTaskModel().getTaskrecord(), userTaskInfoModel.getActivity(), false);
            templateIds = org2Template.getOrDefault(orgId, Collections.emptyList());
        } else {
            // Organisation and clear clicks send an empty template list and the NULL relevant
            // operation.
            templateIds = Collections.emptyList();
        }
        Map<String, Object> params = new HashMap<>(8);
        // The id string must be numeric; organisation nodes carry their member id and clear
        // messages carry "0".
        params.put("usertaskinfoId", Long.valueOf(userTaskInfoId));
        params.put("usertask_templateids", templateIds);
        params.put("usertask_orgid", orgId);
        // The refresh flag is always sent as the string "false", not a Boolean.
        params.put("SUB_PAGEID_USERTASK_REFRESH_FLAG", Boolean.FALSE.toString());
        params.put("usertask_relevantop", relevantOp);
        sendMsg("bcm_usertasktree_clicktask", params);
    }

    /**
     * conbofiled 点击 发送消息
     */
    private void sendMsgByCTStatus() {
        // Forwards the combo's raw string value, "true" or "false", unchanged.
        String isCTStatus = (String) this.getValue(CF_CTSTATUS);
        sendMsg("bcm_usertasktree_ctstatus", isCTStatus);
    }

    /**
     * Every message from this page goes from "bcm_usertasktree" to "bcm_report_list" through the
     * inherited sendMsg.
     */
    private void sendMsg(String operation, Object param) {
        CommandParam backCom = new CommandParam("bcm_usertasktree", "bcm_report_list",
                operation, param);
        sendMsg(getView(), backCom);
    }

    private void focusTreeNode(TreeView tree, Map<String, Object> selectNode) {
        if(null == selectNode) {
            return;
        }
        // Rebuilds a TreeNode from the captured focus map's id, text and parentid so the tree can
        // refocus it after a rebuild.
        TreeNode node = new TreeNode();
        node.setId((String) selectNode.get("id"));
        node.setText((String) selectNode.get("text"));
        node.setParentid((String) selectNode.get("parentid"));
        tree.focusNode(node);
    }

    /**
     * Reads the flag cached by refreshPage; false when nothing is cached.
     */
    private boolean isCycletable() {
        String seria = getPageCache().get(IS_CYCLETABLE);
        return StringUtils.isNotEmpty(seria) ? Boolean.parseBoolean(seria) : false;
    }

    /**
     * Reads the CT status flag cached by refreshPage; true when nothing is cached, like the
     * default in refreshPage.
     */
    private boolean isCTStatus() {
        String seria = getPageCache().get(IS_CTSTATUS);
        return StringUtils.isNotEmpty(seria) ? Boolean.parseBoolean(seria) : true;
    }

    private Map<String, Long> getDimF7IdMap() {
        String seria = getPageCache().get(DIMF7ID);
        // With no cached map the result is empty, so every dimension lookup in initTree returns
        // null.
        return StringUtils.isNotEmpty(seria) ? (Map<String, Long>) deSerializedBytes(seria) : Collections.emptyMap();
    }
}
