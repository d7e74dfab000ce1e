package kd.fi.bcm.task.common;

import kd.fi.bcm.common.enums.ScenarioMemberEnum;

/**
 * Parameters for one scheduled task run. When isFromOpenApi is set, the *FromApi fields can take
 * the place of the task's own values, but in this class only getScenarioId applies that; the other
 * *FromApi getters return their raw field.
 */
public class PlanParam {
    private long modelId;

    private long scenarioId;

    private int yearOffset;

    private int periodOffset;

    private String periodType;

    private ScenarioMemberEnum scenarioMemberEnum;

    private long executor;

    private String paramSetting;

    private long logId;

    //是否是从openapi调用任务
    private boolean isFromOpenApi = false;
    //openapi要指定的场景
    private long sceneIdFromApi;
    //openapi要指定的年
    private long yearIdFromApi;
    //openapi要指定的期间
    private long periodIdFromApi;
    //openapi要指定的合并主体
    private long entityIdFromApi;


    /**
     * Get the modelId.
     *
     * @return The modelId.
     */
    public long getModelId() {
        return modelId;
    }

    /**
     * Set the modelId.
     *
     * @param modelId The modelId.
     */
    public void setModelId(long modelId) {
        this.modelId = modelId;
    }


    /**
     * Get the scenarioId.
     *
     * @return The scenarioId.
     */
    public long getScenarioId() {
        // The API scene wins only when the flag is true and sceneIdFromApi is positive. The
        // default 0, or a negative id, falls back to scenarioId. Setting sceneIdFromApi without
        // the flag has no effect here.
        if(isFromOpenApi && sceneIdFromApi>0) return sceneIdFromApi;
        return scenarioId;
    }

    /**
     * Set the scenarioId.
     *
     * @param scenarioId The scenarioId.
     */
    public void setScenarioId(long scenarioId) {
        this.scenarioId = scenarioId;
    }



    /**
     * Get the yearOffset.
     *
     * @return The yearOffset.
     */
    public int getYearOffset() {
        return yearOffset;
    }

    /**
     * Set the yearOffset.
     *
     * @param yearOffset The yearOffset.
     */
    public void setYearOffset(int yearOffset) {
        this.yearOffset = yearOffset;
    }

    /**
     * Get the periodOffset.
     *
     * @return The periodOffset.
     */
    public int getPeriodOffset() {
        return periodOffset;
    }

    /**
     * Set the periodOffset.
     *
     * @param periodOffset The periodOffset.
     */
    public void setPeriodOffset(int periodOffset) {
        this.periodOffset = periodOffset;
    }


    /**
     * Get the periodType.
     *
     * @return The periodType.
     */
    public String getPeriodType() {
        return periodType;
    }

    /**
     * Set the periodType.
     *
     * @param periodType The periodType.
     */
    public void setPeriodType(String periodType) {
        this.periodType = periodType;
    }


    /**
     * Get the scenarioMemberEnum.
     *
     * @return The scenarioMemberEnum.
     */
    public ScenarioMemberEnum getScenarioMemberEnum() {
        return scenarioMemberEnum;
    }

    /**
     * Set the scenarioMemberEnum.
     *
     * @param scenarioMemberEnum The scenarioMemberEnum.
     */
    public void setScenarioMemberEnum(ScenarioMemberEnum scenarioMemberEnum) {
        this.scenarioMemberEnum = scenarioMemberEnum;
    }

    /**
     * Get the executor.
     *
     * @return The executor.
     */
    public long getExecutor() {
        return executor;
    }

    /**
     * Set the executor.
     *
     * @param executor The executor.
     */
    public void setExecutor(long executor) {
        this.executor = executor;
    }


    /**
     * Get the paramSetting.
     *
     * @return The paramSetting.
     */
    public String getParamSetting() {
        return paramSetting;
    }

    /**
     * Set the paramSetting.
     *
     * @param paramSetting The paramSetting.
     */
    public void setParamSetting(String paramSetting) {
        this.paramSetting = paramSetting;
    }

    /**
     * Get the logId.
     *
     * @return The logId.
     */
    public long getLogId() {
        return logId;
    }

    /**
     * Set the logId.
     *
     * @param logId The logId.
     */
    public void setLogId(long logId) {
        this.logId = logId;
    }

    /**
     * Get the isFromOpenApi.
     *
     * @return The isFromOpenApi.
     */
    public boolean isFromOpenApi() {
        return isFromOpenApi;
    }

    /**
     * Set the isFromOpenApi.
     *
     * @param fromOpenApi The isFromOpenApi.
     */
    public void setFromOpenApi(boolean fromOpenApi) {
        // Flipping this flag changes what getScenarioId returns for callers that read it later.
        isFromOpenApi = fromOpenApi;
    }

    /**
     * Get the sceneIdFromApi.
     *
     * @return The sceneIdFromApi.
     */
    public long getSceneIdFromApi() {
        return sceneIdFromApi;
    }

    /**
     * Set the sceneIdFromApi.
     *
     * @param sceneIdFromApi The sceneIdFromApi.
     */
    public void setSceneIdFromApi(long sceneIdFromApi) {
        this.sceneIdFromApi = sceneIdFromApi;
    }

    /**
     * Get the yearIdFromApi.
     *
     * @return The yearIdFromApi.
     */
    public long getYearIdFromApi() {
        return yearIdFromApi;
    }

    /**
     * Set the yearIdFromApi.
     *
     * @param yearIdFromApi The yearIdFromApi.
     */
    public void setYearIdFromApi(long yearIdFromApi) {
        this.yearIdFromApi = yearIdFromApi;
    }

    /**
     * Get the periodIdFromApi.
     *
     * @return The periodIdFromApi.
     */
    public long getPeriodIdFromApi() {
        return periodIdFromApi;
    }

    /**
     * Set the periodIdFromApi.
     *
     * @param periodIdFromApi The periodIdFromApi.
     */
    public void setPeriodIdFromApi(long periodIdFromApi) {
        this.periodIdFromApi = periodIdFromApi;
    }

    /**
     * Get the entityIdFromApi.
     *
     * @return The entityIdFromApi.
     */
    public long getEntityIdFromApi() {
        return entityIdFromApi;
    }

    /**
     * Set the entityIdFromApi.
     *
     * @param entityIdFromApi The entityIdFromApi.
     */
    public void setEntityIdFromApi(long entityIdFromApi) {
        this.entityIdFromApi = entityIdFromApi;
    }
}
