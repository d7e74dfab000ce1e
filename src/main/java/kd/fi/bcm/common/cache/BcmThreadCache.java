package kd.fi.bcm.common.cache;

import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/**
 * Lookups kept for the length of one request (thread cache).
 */
public class BcmThreadCache {

    private BcmThreadCache() {
    }

    /**
     * The member of a dimension of the model by id.
     */
    public static IDNumberTreeNode findNodeById(String modelNumber, String dimNumber, Long memberId) {
        return MemberReader.findMemberById(modelNumber, MemberReader.getEntityNumberByDim(modelNumber, dimNumber), memberId);
    }

    public static IDNumberTreeNode findMemberByNum(String modelNumber, String dimNumber, String number) {
        return MemberReader.findMemberByNumber(modelNumber, dimNumber, number);
    }

    /**
     * The value kept under the three keys, computed by the loader the first time in the request.
     */
    public static <T> T get(String type, String key1, String key2, Supplier<T> loader) {
        return ThreadCache.get("BcmThreadCache|" + type + "|" + key1 + "|" + key2, loader);
    }

    /** As get, with the last key given as any value (its text). */
    public static <T> T get(String type, String key1, Object key2, Supplier<T> loader) {
        return get(type, key1, String.valueOf(key2), loader);
    }
}
