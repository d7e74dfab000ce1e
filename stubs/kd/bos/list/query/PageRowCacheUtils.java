// Stand-in for the host platform's list page cache helper (kd.bos), written from its callers.
package kd.bos.list.query;

public class PageRowCacheUtils {
    /** Drops the list rows a page cached; the stand-in caches no list rows. */
    public static void clearPageRowcache(String pageId) {
    }
}
