package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.Set;

/**
 * One link of a working-paper template filter chain: keeps those of the model's templates given
 * (ids) that pass it.
 */
public interface IPaperTmplFilter {

    Set<Long> filter(long modelId, Set<Long> ids);
}
