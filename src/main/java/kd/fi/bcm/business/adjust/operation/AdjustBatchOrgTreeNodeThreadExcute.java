/*
 * Creates entries for one org: it gathers the orgs to cover, loads the chosen templates once, then
 * for every org and template pair either notes a duplicate or builds, numbers and saves a new
 * entry in the context's scenario, year and period. The log is handed in and shared, so its counts
 * cover every pair tried. setOrgTreeNode has to be called before excute for orgs below to be
 * reached; otherwise only orgId is used.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustBatchCreateParam;
import kd.fi.bcm.business.adjust.util.AdjustOperationHelper;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Makes the automatic elimination entries of an org tree: for the selected org (scope 1) or the org
 * and its orgs below, an entry from each chosen template, saved; an org that already has an entry
 * of the template in the period is left and noted.
 */
public class AdjustBatchOrgTreeNodeThreadExcute {

    private final AdjustOperationContext actx;
    private final long orgId;
    private final AdjustBatchCreateParam param;
    /**
     * Owned by the caller; excute only adds done and failed lines and never finishes it.
     */
    private final AdjRecordLog log;
    /**
     * Optional; when left null, excute builds a bare node from orgId.
     */
    private OrgTreeNode orgTreeNode;

    public AdjustBatchOrgTreeNodeThreadExcute(AdjustOperationContext actx, long orgId, AdjustBatchCreateParam param, AdjRecordLog log) {
        this.actx = actx;
        this.orgId = orgId;
        this.param = param;
        this.log = log;
    }

    public void setOrgTreeNode(OrgTreeNode orgTreeNode) {
        this.orgTreeNode = orgTreeNode;
    }

    public void excute() {
        List<OrgTreeNode> orgs = new ArrayList<>(8);
        // Scope 1, or no tree set, covers exactly one org.
        if (param.getScope() == 1 || orgTreeNode == null) {
            orgs.add(orgTreeNode == null ? new OrgTreeNode(String.valueOf(orgId), "", "") : orgTreeNode);
        } else {
            // Otherwise every node that iterate visits, called with 10, is covered.
            orgTreeNode.iterate(10, node -> orgs.add((OrgTreeNode) node));
        }
        // Loaded once outside the org loop, so n orgs and m templates take one load and up to n×m
        // existence checks.
        DynamicObject[] templates = BusinessDataServiceHelper.load(param.getTemplateIds().toArray(),
                EntityMetadataCache.getDataEntityType("bcm_adjusttemplate"));
        for (OrgTreeNode org : orgs) {
            long entity = LongUtil.toLong(org.getId());
            for (DynamicObject template : templates) {
                // The duplicate test matches template, org, scenario, year and period. For
                // example, 3 orgs and 2 templates where one org already has template A give 5
                // saves and 1 failure.
                if (QueryServiceHelper.exists(AbstractAdjustOperation.ADJUST, new QFilter[]{new QFilter("template", "=", template.getPkValue()),
                        new QFilter("entity", "=", entity), new QFilter("scenario", "=", actx.getScenarioId()),
                        new QFilter("year", "=", actx.getFyId()), new QFilter("period", "=", actx.getPeriodId())})) {
                    // The org's number and the template's number together name the failed pair.
                    log.fail(org.getNumber() + " " + template.getString("number"),
                            ResManager.loadKDString("该组织本期已有此模板的分录。", "AdjustBatchOrgTreeNodeThreadExcute_0", "fi-bcm-business"));
                    // Only this template is skipped; the org still gets entries from the other
                    // templates.
                    continue;
                }
                DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject(AbstractAdjustOperation.ADJUST);
                adjust.set("model", actx.getModelId());
                adjust.set("scenario", actx.getScenarioId());
                adjust.set("year", actx.getFyId());
                adjust.set("period", actx.getPeriodId());
                adjust.set("entity", entity);
                adjust.set("template", template.getPkValue());
                adjust.set("name", template.getString("name"));
                adjust.set("bussnesstype", template.getString("bussnesstype"));
                // templatecatalog may be a loaded reference object or a raw id; either way only
                // its key is stored, as a long.
                adjust.set("templatecatalog", LongUtil.toLong(template.get("templatecatalog") instanceof DynamicObject
                        ? ((DynamicObject) template.get("templatecatalog")).getPkValue() : template.get("templatecatalog")));
                adjust.set("journaltype", JournalTypeEnum.NORMAL.getKey());
                // New entries start saved, not submitted, as normal journals of manual source.
                adjust.set("status", RptAdjustStatusEnum.SAVE.status());
                adjust.set("entrysource", ElimHeaderSourceEnum.MANUAL.getValue());
                // A number is drawn for this single entry before it is saved.
                adjust.set("number", AdjustOperationHelper.batchGetNumbers(AbstractAdjustOperation.ADJUST,
                        Collections.singletonList(adjust)).get(0));
                // Each entry is saved on its own inside the loop, then logged by the key it holds
                // after the save.
                SaveServiceHelper.save(new DynamicObject[]{adjust});
                log.success(adjust.getPkValue());
            }
        }
    }
}
