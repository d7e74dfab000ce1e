package kd.fi.bcm.business.check;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.model.key.CheckTmpl;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The context of a reconciliation run, built from its CheckParam: the templates that apply to
 * the run (read once, on first use) and the properties its steps keep.
 */
public class CheckContext implements ICheckContext, Serializable {

    private static final long serialVersionUID = 1L;

    private final CheckParam checkParam;

    private final Map<String, Object> properties = new HashMap<>(8);

    private Map<String, List<CheckTmpl>> checkTmplMap;

    private boolean tmplLoaded;

    public CheckContext(CheckParam checkParam) {
        this.checkParam = checkParam;
    }

    @Override
    public CheckParam getCheckParam() {
        return checkParam;
    }

    @Override
    public Pair<Long, String> getModel() {
        return checkParam.getModel();
    }

    /**
     * The templates of the run by their offset type (the number of their catalog): those the
     * param names (all of the model's when it names none) that apply to the scenario, are in
     * effect in the year and period and, when the param names an organisation, are assigned to it.
     */
    @Override
    public Map<String, List<CheckTmpl>> getCheckTmplMap() {
        if (!tmplLoaded) {
            checkTmplMap = loadCheckTmplMap();
            tmplLoaded = true;
        }
        return checkTmplMap;
    }

    public void setCheckTmplMap(Map<String, List<CheckTmpl>> checkTmplMap) {
        this.checkTmplMap = checkTmplMap;
        this.tmplLoaded = true;
    }

    private Map<String, List<CheckTmpl>> loadCheckTmplMap() {
        long modelId = checkParam.getModel().p1;
        QFilter filter = new QFilter("model", "=", modelId);
        Pair<Long[], String> named = checkParam.getCheckTmpl();
        if (named != null && named.p1 != null && named.p1.length > 0) {
            filter.and(new QFilter("id", "in", Arrays.asList(named.p1)));
        }
        Map<Long, DynamicObject> tmpls = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_checktmpl", "id,number,name,templatecatalog.number",
                new QFilter[]{filter}, "number")) {
            tmpls.put(row.getLong("id"), row);
        }
        Set<Long> ids = new LinkedHashSet<>(tmpls.keySet());
        Long sceneId = checkParam.getScene() == null ? null : checkParam.getScene().p1;
        if (sceneId != null) {
            ids.retainAll(CheckUtil.getApplySceneTmpls(modelId, sceneId));
        }
        ids = CheckUtil.queryEffectiveTmpls(modelId, checkParam.getYear() == null ? null : checkParam.getYear().p1,
                checkParam.getPeriod() == null ? null : checkParam.getPeriod().p1, ids);
        if (checkParam.getEntity() != null && checkParam.getEntity().p2 != null) {
            Set<String> orgs = new LinkedHashSet<>(1);
            orgs.add(checkParam.getEntity().p2);
            ids = CheckUtil.queryDispensedTmpls(modelId, null, ids, null, orgs);
        }
        Map<String, List<CheckTmpl>> result = new LinkedHashMap<>(8);
        for (Long id : ids) {
            DynamicObject row = tmpls.get(id);
            String type = row.getString("templatecatalog.number");
            result.computeIfAbsent(type, k -> new ArrayList<>(4))
                    .add(new CheckTmpl(id, row.getString("number"), row.getString("name"), type));
        }
        return result;
    }

    @Override
    public void putProperty(String key, Object value) {
        properties.put(key, value);
    }

    @Override
    public Object getProperty(String key) {
        return properties.get(key);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /** The run can go on when it has templates and detail organisations. */
    @Override
    public boolean isAvailable() {
        return getCheckResult().getSuccess();
    }

    /**
     * A success carrying the detail organisations, else a failure without message (the caller names the cause:
     * no templates, or no detail organisations).
     */
    @Override
    public CheckResult getCheckResult() {
        Map<String, List<CheckTmpl>> tmpls = getCheckTmplMap();
        Set<Long> leaves = getLeafEntitySet();
        if (tmpls == null || tmpls.isEmpty() || leaves.isEmpty()) {
            return CheckResult.fail(null);
        }
        return CheckResult.success(leaves);
    }

    /** The detail organisations at or under the run's organisation (all of the model's without one). */
    @Override
    public Set<Long> getLeafEntitySet() {
        Set<Long> leaves = new LinkedHashSet<>(16);
        Collection<IDNumberTreeNode> nodes;
        if (checkParam.getEntity() != null && checkParam.getEntity().p1 != null) {
            IDNumberTreeNode node = MemberReader.findMemberById(
                    getModel().p1, "bcm_entitymembertree", checkParam.getEntity().p1);
            if (node == null) {
                return leaves;
            }
            nodes = new ArrayList<>(node.getAllChildren());
            nodes.add(node);
        } else {
            nodes = MemberReader.getAllNodeFromCache("bcm_entitymembertree", getModel().p1).values();
        }
        for (IDNumberTreeNode n : nodes) {
            if (n.isLeaf()) {
                leaves.add(n.getId());
            }
        }
        return leaves;
    }

    @Override
    public List<DynamicObject> getUserDefineDims() {
        return new ArrayList<>(QueryServiceHelper.query("bcm_dimension", "id,number,name,fieldmapped",
                new QFilter[]{new QFilter("model", "=", getModel().p1), new QFilter("issysdimension", "=", false)}, "dseq"));
    }

    @Override
    public boolean isSpptMyCompany() {
        return MemberReader.isExistMyCompanyDimension(getModel().p1);
    }

    @Override
    public boolean isSpptDataSort() {
        return MemberReader.isExistDatasortDimension(getModel().p1);
    }

    @Override
    public boolean isSpptMultRule() {
        return MemberReader.isExistDimension(
                MemberReader.findModelNumberById(getModel().p1),
                DimTypesEnum.MULTIGAAP.getNumber());
    }
}
