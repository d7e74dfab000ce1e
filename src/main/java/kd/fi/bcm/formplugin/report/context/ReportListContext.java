/*
 * Holds the model, consolidation scheme, scenario, year, period and currency ids chosen on a
 * report list, along with optional templates and the loaded scenario, year, period and currency
 * objects, so they can be passed around as one serializable value. getF7Num turns the ids back
 * into member numbers keyed by the provider's field-name constants. getSelectPKs pulls primary
 * keys from the held templates. collectAllOrgTree gathers every node id of an organization tree by
 * recursing depth-first through collectOrgIds. orgId, opKey and the loaded objects are filled
 * through setters after construction.
 */
package kd.fi.bcm.formplugin.report.context;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;

public class ReportListContext implements Serializable {

    private static final long serialVersionUID = -3892932534147083661L;
    public long modelId;
    public long cslSchemeId;
    private long orgId;
    public long scenceId;
    public long yearId;
    public long periodId;
    public long cyId;
    public String opKey;

    /**
     * Stays null for contexts built without templates until setTemplates is called, and
     * getSelectPKs passes it on as is.
     */
    DynamicObject[] templates;

    DynamicObject scenarioDy;
    DynamicObject yearDy;
    DynamicObject periodDy;
    DynamicObject cyDy;

    public boolean isShowCTStatus;
    public boolean isCycleTablesView;
    public boolean isTabUserTask;



    public ReportListContext(long modelId, long cslSchemeId, long scenceId, long yearId, long periodId, long cyId) {
        this.modelId = modelId;
        this.cslSchemeId = cslSchemeId;
        this.scenceId = scenceId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.cyId = cyId;
    }

    /**
     * Leaves cslSchemeId and cyId at 0 and templates null; the provider's import path builds
     * contexts this way.
     */
    public ReportListContext(long modelId, long sceneId, long yearId, long periodId) {
        this.modelId = modelId;
        this.scenceId = sceneId;
        this.yearId = yearId;
        this.periodId = periodId;
    }


    public ReportListContext(long modelId, long cslSchemeId, long scenceId, long yearId, long periodId, long cyId, DynamicObject[] templates) {
        this.modelId = modelId;
        this.cslSchemeId = cslSchemeId;
        this.scenceId = scenceId;
        this.yearId = yearId;
        this.periodId = periodId;
        this.cyId = cyId;
        this.templates = templates;
    }

    /**
     * Each value is a member number looked up through MemberReader by model id, except currency,
     * which is looked up by the model number fetched first.
     */
    public Map<String, String> getF7Num() {
        Map<String, String> map = new HashMap<>(16);
        String modelNum = MemberReader.findModelNumberById(modelId);
        map.put(ReportListContextProvider.model, modelNum);
        map.put(ReportListContextProvider.scenario, MemberReader.findScenaMemberById(modelId, scenceId).getNumber());
        map.put(ReportListContextProvider.year, MemberReader.findFyMemberById(modelId, yearId).getNumber());
        map.put(ReportListContextProvider.period, MemberReader.findPeriodMemberById(modelId, periodId).getNumber());
        map.put(ReportListContextProvider.currency, MemberReader.findCurrencyMemberById(modelNum, cyId).getNumber());
        return map;
    }

    public Object[] getSelectPKs() {
        return DynamicObjectCollectionUtil.getPKArray(getTemplates());
    }

    /**
     * 收集目录组织树所有组织
     */
    public Set<Long> collectAllOrgTree(ITreeNode<Object> root) {
        Set<Long> orgIds = new HashSet<>(16);
        // The root is added here because collectOrgIds only adds the children of the node it is
        // given.
        orgIds.add(LongUtil.toLong(root.getId()));
        // dfs
        collectOrgIds(root, orgIds);
        return orgIds;
    }

    /**
     * 遍历节点树, 获得里面包含的组织IDs
     */
    public static void collectOrgIds(ITreeNode<Object> root, Set<Long> orgIds) {
        // Each child id is added before descending, and leaves are not descended; for root 1 with
        // children 2 (which has child 3) and 4, the set ends as {1, 2, 3, 4}, with duplicates
        // absorbed by the set.
        root.getChildren().forEach(e -> {
            orgIds.add(LongUtil.toLong(e.getId()));
            if (!e.isLeaf()) {
                collectOrgIds(e, orgIds);
            }
        });
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public DynamicObject[] getTemplates() {
        return templates;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }


    public void setTemplates(DynamicObject[] templates) {
        this.templates = templates;
    }

    public DynamicObject getScenarioDy() {
        return scenarioDy;
    }

    public void setScenarioDy(DynamicObject scenarioDy) {
        this.scenarioDy = scenarioDy;
    }

    public DynamicObject getYearDy() {
        return yearDy;
    }

    public void setYearDy(DynamicObject yearDy) {
        this.yearDy = yearDy;
    }

    public DynamicObject getPeriodDy() {
        return periodDy;
    }

    public void setPeriodDy(DynamicObject periodDy) {
        this.periodDy = periodDy;
    }

    public DynamicObject getCyDy() {
        return cyDy;
    }

    public void setCyDy(DynamicObject cyDy) {
        this.cyDy = cyDy;
    }

}
