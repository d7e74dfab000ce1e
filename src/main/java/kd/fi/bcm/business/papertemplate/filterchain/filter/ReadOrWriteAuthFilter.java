/*
 * Filters a chain's template ids by the user's permission: each id stays unless the lookup for
 * bcm_papertemplate returns the no-permission value, so read and write access both pass and the
 * input order is kept.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.fi.bcm.business.papertemplate.filterchain.IPaperTmplFilter;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

/**
 * Keeps the templates whose permission class gives the user read or write access.
 */
public class ReadOrWriteAuthFilter implements IPaperTmplFilter {

    private final long userId;

    public ReadOrWriteAuthFilter(long userId) {
        this.userId = userId;
    }

    @Override
    public Set<Long> filter(long modelId, Set<Long> ids) {
        Set<Long> result = new LinkedHashSet<>(ids.size());
        for (Long id : ids) {
            // A null permission keeps the id, since only an exact match with NOPERM drops it.
            if (!PermClassEntityHelper.PermClassEnum.NOPERM.getValue().equals(
                    PermClassEntityHelper.getPermission("bcm_papertemplate", modelId, id, userId))) {
                result.add(id);
            }
        }
        return result;
    }
}
