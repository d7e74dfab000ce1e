/*
 * Defines a callback for notices about schedule events in a model.
 */
package kd.fi.bcm.task.custom.api;

public interface IntelligentScheduleNoticeService {
    void notice(Long modelId, String bizTypeNumber, Long scenarioId, Long yearId, boolean isCompleteStatus);
}
