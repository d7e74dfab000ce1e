/*
 * Builds the QFilter that limits which members of one dimension a manual adjustment may bring in.
 * The filter starts from the context's model id and adds conditions chosen by the dimension's
 * number for AuditTrail, Account, Entity and InternalCompany. It then adds a dimension id
 * condition for non-system dimensions and the optional share exclusion, lets the caller's consumer
 * add conditions, and appends the permission filter last. An invalid or unknown dimension id gets
 * a filter that matches nothing instead of null.
 */
package kd.fi.bcm.formplugin.adjust.provider;

import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.cache.VersionParam;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * description:调整引入维度范围Provider
 */
public class AdjustDimensionScopeProvider {
    /**
     * @description:手工调整引入范围过滤
     *
     * @param ctx                 手工调整引入--业务上下文
     * @param adjustModel         调整单据
     * @param dimId               引入维度Id
     * @param isNeedFilterNoPerm  是否需要过滤无权限
     * @param isContainsShare     是否包含共享成员
     * @param consumer            对QFilter过滤的特殊处理
     * @return: QFilter
     */
    public static QFilter getManualDimensionScopeQFilter(AdjustOperationContext ctx, AdjustModel adjustModel, long dimId, boolean isNeedFilterNoPerm, boolean isContainsShare, Consumer<QFilter> consumer) {
        // 维度id是非法值，返回1=0
        if (!LongUtil.isvalidLong(dimId)) {
            // Comparing the constant 1 to 0 is never true, so callers can still run their query
            // and simply get no rows.
            return new QFilter("1", "=", 0);
        }
        Dimension dim;
        // 没有找到维度，返回1=0
        if ((dim = ctx.getSctx().getDimensionById(dimId)) == null) {
             return new QFilter("1", "=", 0);
        }
        // 特殊维度限定可引入的成员范围
        QFilter qf = new QFilter("model", "=", ctx.getModelId());
        // Dimension numbers other than the four cases below get no extra restriction from this
        // switch.
        switch (dim.getNumber()) {
            case "AuditTrail":
                qf.and("isleaf", "=", "1").and("datasource", "=", "3");
                break;
            case "Account":
                // Keeps every non-leaf account, and keeps a leaf account only when its iscaltype
                // is '0'.
                qf.and(QFilter.of(" isleaf = '0' or iscaltype = '0'"));
                break;
            case "Entity":
                qf.and("isexchangerate", "=", "0");
                if (adjustModel != null) {
                    // 关联流程
                    if (OrgRelaProcessMembPool.isRelaProcess(adjustModel.getProcess())) {
                        // LIKE on longnumber plus "!%" keeps only members below the merge node.
                        // For example, a merge long number of A!B matches A!B!C but not A!B
                        // itself.
                        if (!adjustModel.isIgnoreOrgStruct()) {
                            qf.and(
                                    new QFilter("longnumber", "like", BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", adjustModel.getMergeId()).getLongNumber() + "!%"));
                        }
                    } else {
                        // When the base is accessible, the merge node is added back with an OR
                        // next to its descendants; otherwise only the merge node can be brought
                        // in.
                        if (adjustModel.isBaseAccessible())
                            qf.and(new QFilter("longnumber", "like", BcmThreadCache.findNodeById(ctx.getModelNum(), "Entity", adjustModel.getMergeId()).getLongNumber() + "!%").or("id", "=", adjustModel.getMergeId()));
                        else
                            qf.and(new QFilter("id", "=", adjustModel.getMergeId()));
                    }
                }
                break;
            case "InternalCompany":
                if (adjustModel != null) {
                    // 确保内部单位引入是在实施范围内
                    VersionParam versionParam = AdjustOperationHelper.createVersionParam(ctx.getModelId(), adjustModel.getScenarioId(), adjustModel.getYearId(), adjustModel.getPeriodId());
                    IDNumberTreeNode rootNode = BcmThreadCache.findMemberByNum(ctx.getModelNum(), dim.getNumber(), dim.getNumber());
                    // The root node is looked up with the dimension number as both dimension and
                    // member number, and its id and long number seed a range item whose scope
                    // filter is checked against the bill's scenario, year and period.
                    MembRangeItem item = new MembRangeItem(dim.getEntity(), rootNode.getId(), rootNode.getLongNumber(), dim.getNumber(), RangeEnum.VALUE_50.getValue(), false, ctx.getModelId());
                    qf.and(item.buildFilterByScope4Ic(versionParam));
                }
                // Applies whether or not a bill was passed, so only leaf internal companies are
                // ever offered.
                qf.and("isleaf", "=", "1");
                break;
        }
        // System dimensions skip the dimension.id condition.
        if (!dim.isIssys()) {
            qf.and("dimension.id", "=", dimId);
        }
        // 是否过滤共享
        if (!isContainsShare) {
            qf.and("storagetype", "!=", StorageTypeEnum.SHARE.index);
        }
        // 交给调用方做额外过滤
        if (null != consumer) {
            // The consumer gets the same filter object and must add conditions in place. It runs
            // before the permission filter, so that filter is still appended after whatever it
            // adds.
            consumer.accept(qf);
        }
        // 是否需要过滤无权限
        if (isNeedFilterNoPerm) {
            qf.and(PermissionServiceImpl.getInstance(ctx.getModelId()).getReadOrWritePermFilter(dimId, dim.getEntity(), "id"));
        }
        return qf;
    }
}
