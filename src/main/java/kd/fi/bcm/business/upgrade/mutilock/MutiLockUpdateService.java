/*
 * Moves each model's data lock plans still at stage 0 into the first stage of their scenario,
 * creating that stage when the scenario has none, and appends them after the plans that stage
 * already holds. updateByModelId resolves each scenario's stage once through firstStage and each
 * stage's last sequence once through maxSeq, caching both per model, then saves the plans and
 * drops the model's cached lock scenes.
 */
package kd.fi.bcm.business.upgrade.mutilock;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * Brings the data lock plans (bcm_datalockplanentity) of models to stage locking: a plan without a
 * stage (stage 0, as kept before stages) is put in the first stage (bcm_datalockscene) of its
 * scenario, after the plans already there. A scenario without a stage gets stage 1, numbered and
 * named after the scenario.
 */
public class MutiLockUpdateService {

    private static final String STAGE = "bcm_datalockscene";
    private static final String PLAN = "bcm_datalockplanentity";

    public void updateByModelId(Set<Long> modelIds) {
        for (Long modelId : modelIds) {
            // Loading in dseq order keeps the plans' old relative order when they are renumbered.
            DynamicObject[] plans = BusinessDataServiceHelper.load(PLAN, "id,scenario,stage,dseq",
                    new QFilter[]{new QFilter("model", "=", modelId), new QFilter("stage", "=", 0L)}, "dseq");
            if (plans.length == 0) {
                continue;
            }
            Map<Long, Long> stageOfScenario = new HashMap<>(8);
            Map<Long, Integer> seqOfStage = new HashMap<>(8);
            for (DynamicObject plan : plans) {
                long scenarioId = plan.getLong("scenario_id");
                long stageId = stageOfScenario.computeIfAbsent(scenarioId, id -> firstStage(modelId, id));
                // maxSeq is read only for the first plan of a stage, before anything is saved;
                // later plans count on from the cached value. For example, a stage whose highest
                // dseq is 4 gives three moved plans 5, 6 and 7.
                int seq = seqOfStage.computeIfAbsent(stageId, id -> maxSeq(modelId, id)) + 1;
                // computeIfAbsent stored the maximum itself, so the incremented value must be
                // written back for the next plan.
                seqOfStage.put(stageId, seq);
                plan.set("stage", stageId);
                plan.set("dseq", seq);
            }
            SaveServiceHelper.save(plans);
            GlobalCacheServiceHelper.getCommonCache().invalidateByKey("getDataLockScene#" + modelId);
        }
    }

    private static long firstStage(long modelId, long scenarioId) {
        DynamicObjectCollection stages = QueryServiceHelper.query(STAGE, "id", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId)}, "stage asc", 1);
        if (!stages.isEmpty()) {
            return stages.get(0).getLong("id");
        }
        DynamicObject scenario = QueryServiceHelper.queryOne("bcm_scenemembertree", "number,name",
                new QFilter[]{new QFilter("id", "=", scenarioId)});
        DynamicObject stage = BusinessDataServiceHelper.newDynamicObject(STAGE);
        stage.set("model", modelId);
        stage.set("scenario", scenarioId);
        stage.set("stage", 1);
        stage.set("number", scenario.getString("number"));
        stage.set("name", scenario.getString("name"));
        SaveServiceHelper.save(new DynamicObject[]{stage});
        return stage.getLong("id");
    }

    private static int maxSeq(long modelId, long stageId) {
        DynamicObjectCollection last = QueryServiceHelper.query(PLAN, "dseq", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("stage", "=", stageId)}, "dseq desc", 1);
        // A stage with no plans yields 0, so its first moved plan gets 1.
        return last.isEmpty() ? 0 : last.get(0).getInt("dseq");
    }
}
