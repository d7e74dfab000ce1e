package kd.fi.bcm.business.dimension.datalock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The stages of a model's scenarios (bcm_datalockscene: model, scenario, stage order, number,
 * name) and whether staged lock records are archived.
 */
public class StageServiceHelper {

    private static final String STAGE = "bcm_datalockscene";

    private StageServiceHelper() {
    }

    /**
     * The stages enabled for the scenario in stage order: id, number, name.
     */
    public static List<Tuple<Long, String, String>> getEnableStageInfo(long modelId, long sceneId) {
        List<Tuple<Long, String, String>> result = new ArrayList<>(8);
        for (DynamicObject stage : queryModelSceneStages(modelId, sceneId)) {
            result.add(Tuple.create(stage.getLong("id"), stage.getString("number"), stage.getString("name")));
        }
        return result;
    }

    /**
     * The stage rows (id, number, name, stage) of the scenario in stage order.
     */
    public static DynamicObjectCollection queryModelSceneStages(long modelId, long sceneId) {
        return QueryServiceHelper.query(STAGE, "id,number,name,stage", new QFilter[]{
                new QFilter("model", "=", modelId), new QFilter("scenario", "=", sceneId)}, "stage asc");
    }

    public static DynamicObject getStageById(long stageId) {
        return BusinessDataServiceHelper.loadSingle(stageId, STAGE);
    }

    /**
     * Whether any of the scenarios has a stage.
     */
    public static boolean isExistStage(long modelId, Collection<Long> sceneIds) {
        return QueryServiceHelper.exists(STAGE, new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("scenario", "in", sceneIds)});
    }

    /**
     * The ids of the stages of the scenarios.
     */
    public static Set<Long> getModelSceneMappingStageIds(long modelId, Collection<Long> sceneIds) {
        return QueryServiceHelper.query(STAGE, "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("scenario", "in", sceneIds)}).stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Whether the staged lock records of the scenario, year and period were archived.
     */
    public static boolean isLockArchive(long modelId, long scenarioId, long yearId, long periodId) {
        return LockScopeServiceHelper.isExistArchiving(modelId, MemberReader.findScenaMemberById(modelId, scenarioId).getNumber(),
                MemberReader.findFyMemberById(modelId, yearId).getNumber(), MemberReader.findPeriodMemberById(modelId, periodId).getNumber());
    }
}
