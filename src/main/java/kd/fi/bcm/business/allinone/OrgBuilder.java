package kd.fi.bcm.business.allinone;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.OrgNode;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;

/**
 * Builds org nodes of the merge structure of a model at a scenario, year and period: the members
 * of bcm_entitymembertree, children limited to those in effect at the period.
 */
public class OrgBuilder {

    private static final String ORG = "bcm_entitymembertree";
    private static final String FIELDS = "id,number,name,isleaf,parent,longnumber";

    private final long modelId;
    private final long scenarioId;
    private final long yearId;
    private final long periodId;

    private OrgBuilder(long modelId, long scenarioId, long yearId, long periodId) {
        this.modelId = modelId;
        this.scenarioId = scenarioId;
        this.yearId = yearId;
        this.periodId = periodId;
    }

    public static OrgBuilder build(Long modelId, Long scenarioId, Long yearId, Long periodId) {
        return new OrgBuilder(modelId, scenarioId, yearId, periodId);
    }

    /**
     * The node of the org, without children.
     */
    public OrgNode genOrgNode(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne(ORG, FIELDS, new QFilter[]{new QFilter("id", "=", orgId)});
        if (org == null) {
            throw new IllegalArgumentException("org " + orgId + " not found in model " + modelId);
        }
        return toNode(org);
    }

    /**
     * Adds the direct children of the node that are in effect at the period.
     */
    public void extendDirectChildren(OrgNode node) {
        List<DynamicObject> children = new ArrayList<>(QueryServiceHelper.query(ORG, FIELDS, new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("parent", "=", node.getId())}, "dseq"));
        EntityVersioningUtil.filterOrgsByMergeStruct(new FilterOrgStructParam(modelId, scenarioId, yearId, periodId), children);
        for (DynamicObject child : children) {
            node.addChild(toNode(child));
        }
    }

    private static OrgNode toNode(DynamicObject org) {
        return new OrgNode(org.getLong("id"), org.getString("number"), org.getString("name"), org.getBoolean("isleaf"));
    }
}
