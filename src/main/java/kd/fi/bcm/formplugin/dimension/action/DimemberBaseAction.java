package kd.fi.bcm.formplugin.dimension.action;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Checks of the dimension manager before a member is added (child or sibling of the chosen one),
 * cut, pasted or imported under another. Each check gives the refusal, or an empty text when the
 * action may go on.
 */
public class DimemberBaseAction {

    /** dimensions whose preset leaf members get no new child */
    private static final Set<String> FIXED_PRESET_DIMS = new HashSet<>(
            Arrays.asList("Year", "Period", "Currency", "Process", "AuditTrail", "DataType"));

    protected final String id;

    protected final String dimensionNumber;

    /** the member tree entity */
    protected final String entityId;

    /** the toolbar item: baritemaddsub (child) or baritemaddlevel (sibling) */
    protected final String actionId;

    protected String modelId;

    protected String appId;

    public DimemberBaseAction(String id, String dimensionNumber, String entityId, String actionId) {
        this.id = id;
        this.dimensionNumber = dimensionNumber;
        this.entityId = entityId;
        this.actionId = actionId;
    }

    public DimemberBaseAction(String id, String dimensionNumber, String entityId, String actionId, String modelId) {
        this(id, dimensionNumber, entityId, actionId);
        this.modelId = modelId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    protected DynamicObject queryMember(Object memberId) {
        return QueryServiceHelper.queryOne(entityId, "id,number,parent,storagetype,issysmember,isleaf",
                new QFilter[]{new QFilter("id", "=", LongUtil.toLong(memberId))});
    }

    protected static String text(String text, String key) {
        return ResManager.loadKDString(text, key, "fi-bcm-formplugin", new Object[0]);
    }

    protected static boolean isPreset(String issysmember) {
        return "1".equals(issysmember) || "true".equals(issysmember);
    }

    /**
     * Before the member form opens to add a member next to (baritemaddlevel) or under
     * (baritemaddsub) the chosen member: the member must exist, and the root gets no sibling.
     */
    public String checkOpen(String memberId) {
        DynamicObject member = queryMember(memberId);
        if (member == null) {
            return text("所选成员不存在，请刷新后重试。", "DimemberBaseAction_0");
        }
        if ("baritemaddlevel".equals(actionId) && member.getLong("parent") == 0L) {
            return text("根成员不能新增平级成员。", "DimemberBaseAction_1");
        }
        return "";
    }

    /**
     * Whether the member with this number may get a new child (key baritemaddsub, also when cut
     * members are pasted under it): in the dimensions with fixed presets, a preset leaf gets none.
     */
    public String checkAddEnable(String number, String modelId, String dimNum, String entityName, String key,
            String issysmember, boolean isPaste) {
        if (!"baritemaddsub".equals(key) || !FIXED_PRESET_DIMS.contains(dimNum)) {
            return "";
        }
        DynamicObject member = QueryServiceHelper.queryOne(entityName, "isleaf,issysmember",
                new QFilter[]{new QFilter("model", "=", LongUtil.toLong(modelId)), new QFilter("number", "=", number)});
        if (member == null || !member.getBoolean("isleaf")) {
            return "";
        }
        if (isPreset(isPaste ? member.getString("issysmember") : issysmember)) {
            return text("当前维度不允许对系统预置成员的明细节点增加新成员。", "DimemberBaseAction_3");
        }
        return "";
    }

    /**
     * Whether the member may be cut: the root, preset members and shared members stay where they are.
     */
    public String checkCutOperation(Long memberId, Long schemeId) {
        DynamicObject member = queryMember(memberId);
        if (member == null) {
            return text("所选成员不存在，请刷新后重试。", "DimemberBaseAction_0");
        }
        if (member.getLong("parent") == 0L) {
            return text("根成员不能剪切。", "DimemberBaseAction_4");
        }
        if (isPreset(member.getString("issysmember"))) {
            return text("系统预置成员不能剪切。", "DimemberBaseAction_5");
        }
        if (StorageTypeEnum.isShare(member.getString("storagetype"))) {
            return text("共享成员不能剪切。", "DimemberBaseAction_6");
        }
        return "";
    }

    /**
     * Whether the cut members (the cut one first, then its descendants) may be pasted under the
     * chosen member: not under themselves, and not under a shared member.
     */
    public String checkPasteOperation(Long targetId, String[] cutMemberIds) {
        for (String cutId : cutMemberIds) {
            if (String.valueOf(targetId).equals(cutId.trim())) {
                return text("不能粘贴到剪切的成员自身或其下级成员下。", "DimemberBaseAction_7");
            }
        }
        DynamicObject target = queryMember(targetId);
        if (target == null) {
            return text("所选成员不存在，请刷新后重试。", "DimemberBaseAction_0");
        }
        if (StorageTypeEnum.isShare(target.getString("storagetype"))) {
            return text("不能粘贴到共享成员下。", "DimemberBaseAction_8");
        }
        return "";
    }

    /**
     * Whether members may be imported under the chosen member: not under a shared member.
     */
    public String checkImpOperation(String parentId) {
        DynamicObject parent = queryMember(parentId);
        if (parent == null) {
            return text("所选成员不存在，请刷新后重试。", "DimemberBaseAction_0");
        }
        if (StorageTypeEnum.isShare(parent.getString("storagetype"))) {
            return text("共享成员下不能导入成员。", "DimemberBaseAction_9");
        }
        return "";
    }
}
