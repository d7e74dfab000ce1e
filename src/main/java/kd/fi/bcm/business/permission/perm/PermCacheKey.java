package kd.fi.bcm.business.permission.perm;

/**
 * Keys under which pages cache permission data.
 */
public class PermCacheKey {

    /** The current user's permissions on the org members (member id to permission). */
    public static final String ORG_PERM_CACHE_KEY = "org_perm_cache_key";

    private PermCacheKey() {
    }
}
