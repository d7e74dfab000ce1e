package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.integration.di.model.DimMappingFilter;

/**
 * The service flow (bcm_isscheme.serviceflow) that a data integration scheme runs before its import, with the
 * inputs it is called with: the source filters of the chosen members and the run's other parameters.
 */
public class DIServiceFlowService {

    private final DynamicObject scheme;
    private final Map<String, List<DimMappingFilter>> filterMap;
    private final Map<String, Object> otherParam;

    public DIServiceFlowService(DynamicObject scheme, Map<String, List<DimMappingFilter>> filterMap,
            Map<String, Object> otherParam) {
        this.scheme = scheme;
        this.filterMap = filterMap;
        this.otherParam = otherParam;
    }

    /**
     * One input per source field filter {name: source field, value: source members}, then the scheme number and
     * the service parameter.
     */
    public List<Object> getInputs() {
        List<Object> inputs = new ArrayList<>(16);
        filterMap.values().forEach(filters -> filters.forEach(filter -> inputs.add(input(filter.getSrcField(),
                filter.getSrcMembers()))));
        inputs.add(input("scheme", scheme.getString("number")));
        inputs.add(input("serviceParam", otherParam.get("serviceParam")));
        return inputs;
    }

    private static Map<String, Object> input(String name, Object value) {
        Map<String, Object> input = new LinkedHashMap<>(2);
        input.put("name", name);
        input.put("value", value);
        return input;
    }
}
