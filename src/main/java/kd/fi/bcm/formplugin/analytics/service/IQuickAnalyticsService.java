package kd.fi.bcm.formplugin.analytics.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Builds the analytics solution (bcm_analyticssoluentry) of one kind of ad-hoc analysis opened
 * from a report selection.
 */
public interface IQuickAnalyticsService {

    /**
     * @param selectDimMemberInfoMap the selected members by dimension
     * @param commonMemberMap the report's single member of each other dimension
     * @param rowDims the dimensions laid out along the report's rows
     */
    DynamicObject buildSolution(long modelId, Map<String, List<String>> selectDimMemberInfoMap, Map<String, String> commonMemberMap,
            Collection<String> rowDims);
}
