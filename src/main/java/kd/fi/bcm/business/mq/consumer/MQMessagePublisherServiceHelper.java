package kd.fi.bcm.business.mq.consumer;

import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.mq.MQCommonPublisher;

/**
 * Messages the application broadcasts to all its nodes through the message queue.
 */
public class MQMessagePublisherServiceHelper {

    private MQMessagePublisherServiceHelper() {
    }

    /**
     * Tells every node to clear all its local caches of the type.
     */
    public static void publishClearAllCacheByType(CacheTypeEnum cacheType) {
        MQCommonPublisher.publishClearLocalCache(cacheType.name());
    }

    /**
     * Tells every node to clear its local member cache of one dimension of the model ("MEMBER|model|dimension").
     */
    public static void publishClearDimMemberCache(String modelNum, String dimNum) {
        MQCommonPublisher.publishClearLocalCache(CacheTypeEnum.MEMBER.name() + "|" + modelNum + "|" + dimNum);
    }
}
