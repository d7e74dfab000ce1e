package kd.fi.bcm.common.mq;

/**
 * Kinds of message the application publishes.
 */
public enum MQMessageTypeEnum {

    ETL_TASK_COLLECT,
    DATA_COLLECT,
    CLEAR_LOCAL_CACHE;
}
