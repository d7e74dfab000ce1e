package kd.fi.bcm.business.report.reportversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The members a committed report version is kept under (bcm_rptversionmembset): for a model, a
 * template (0 = the set for every template) and a process (ERpt or Rpt), the member number per
 * dimension number (combine, kept as JSON) and whether a new version covers the old one.
 */
public class RptVersionMembSetModel {

    private static final String ENTITY = "bcm_rptversionmembset";

    private static final String FIELDS = "id,model,template,process,iscover,combine";

    private long id;

    private long modelId;

    private long tmpId;

    private String process;

    private boolean cover;

    private Map<String, String> combine = new LinkedHashMap<>(16);

    /**
     * The stored set of the template and process, else that of every template, else a new one
     * for the template.
     */
    public static RptVersionMembSetModel getVersionSetModel(long modelId, long tmpId, String process) {
        Map<Long, RptVersionMembSetModel> sets = new LinkedHashMap<>(4);
        for (RptVersionMembSetModel set : load(modelId, new HashSet<>(Arrays.asList(tmpId, 0L)), process)) {
            sets.put(set.getTmpId(), set);
        }
        RptVersionMembSetModel set = sets.getOrDefault(tmpId, sets.get(0L));
        if (set == null) {
            set = new RptVersionMembSetModel();
            set.modelId = modelId;
            set.tmpId = tmpId;
            set.process = process;
        }
        return set;
    }

    /**
     * The stored sets of the templates and of every template (template id 0) for the process.
     */
    public static List<RptVersionMembSetModel> getVersionSetModels(long modelId, Collection<Long> tmpIds, String process) {
        Set<Long> ids = new HashSet<>(tmpIds);
        ids.add(0L);
        return load(modelId, ids, process);
    }

    private static List<RptVersionMembSetModel> load(long modelId, Set<Long> tmpIds, String process) {
        List<RptVersionMembSetModel> result = new ArrayList<>(tmpIds.size());
        for (DynamicObject dy : BusinessDataServiceHelper.load(ENTITY, FIELDS, new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("template", "in", tmpIds), new QFilter("process", "=", process)})) {
            RptVersionMembSetModel set = new RptVersionMembSetModel();
            set.id = dy.getLong("id");
            set.modelId = modelId;
            set.tmpId = idOf(dy.get("template"));
            set.process = process;
            set.cover = dy.getBoolean("iscover");
            String combine = dy.getString("combine");
            if (combine != null && !combine.isEmpty()) {
                JSON.parseObject(combine).forEach((k, v) -> set.combine.put(k, v == null ? null : v.toString()));
            }
            result.add(set);
        }
        return result;
    }

    private static long idOf(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    /**
     * The set as a row to save: the loaded row when it has an id, else a new one.
     */
    public DynamicObject transDynamicObject() {
        DynamicObject dy = id != 0 ? BusinessDataServiceHelper.loadSingle(id, ENTITY)
                : BusinessDataServiceHelper.newDynamicObject(ENTITY);
        dy.set("model", modelId);
        dy.set("template", tmpId);
        dy.set("process", process);
        dy.set("iscover", cover);
        dy.set("combine", JSON.toJSONString(combine));
        return dy;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTmpId() {
        return tmpId;
    }

    public void setTmpId(long tmpId) {
        this.tmpId = tmpId;
    }

    public boolean isCover() {
        return cover;
    }

    public void setCover(boolean cover) {
        this.cover = cover;
    }

    public Map<String, String> getCombine() {
        return combine;
    }
}
