package kd.fi.bcm.business.papertemplate.filterchain;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;

/**
 * The working-paper templates (bcm_papertemplate) of a model and kind that pass every filter added,
 * in the order added. With allVersions every version of a template group takes part, otherwise only
 * the highest version of each group.
 */
public class PaperTmplChainFilter {

    private final long modelId;

    private final PaperTemplateTypeEnum type;

    private final boolean allVersions;

    private final List<IPaperTmplFilter> filters = new ArrayList<>(4);

    public PaperTmplChainFilter(long modelId, PaperTemplateTypeEnum type, boolean allVersions) {
        this.modelId = modelId;
        this.type = type;
        this.allVersions = allVersions;
    }

    public PaperTmplChainFilter addFilter(IPaperTmplFilter filter) {
        filters.add(filter);
        return this;
    }

    /**
     * The ids of the templates that pass, starting from ids (null: all templates of the model and kind).
     */
    public Set<Long> doFilter(Collection<Long> ids) {
        QFilter filter = new QFilter("model", "=", modelId).and("type", "=", type.getCode());
        if (ids != null) {
            filter.and("id", "in", ids);
        }
        Map<Long, DynamicObject> latest = new LinkedHashMap<>(16);
        Set<Long> result = new LinkedHashSet<>(16);
        for (DynamicObject tmpl : QueryServiceHelper.query("bcm_papertemplate", "id,group,versionnumber",
                new QFilter[]{filter}, "versionnumber desc")) {
            if (allVersions) {
                result.add(tmpl.getLong("id"));
            } else {
                latest.putIfAbsent(tmpl.getLong("group"), tmpl);
            }
        }
        latest.values().forEach(tmpl -> result.add(tmpl.getLong("id")));
        Set<Long> passed = result;
        for (IPaperTmplFilter link : filters) {
            if (passed.isEmpty()) {
                break;
            }
            passed = link.filter(modelId, passed);
        }
        return passed;
    }
}
