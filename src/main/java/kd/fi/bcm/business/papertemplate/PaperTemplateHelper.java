package kd.fi.bcm.business.papertemplate;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.util.LongUtil;

/**
 * Helpers of the paper templates (entry templates included): their applicable scenarios.
 */
public class PaperTemplateHelper {

    private static final String SCENARIO = "Scenario";

    /** isexcept of a scenario row that is left out of the applicable ones. */
    private static final String EXCEPT = "1";

    private PaperTemplateHelper() {
    }

    /**
     * Whether the applicable scenarios of a template resolve to at least one scenario: each row (id,
     * scope, isexcept) stands for the scenarios its scope gives from the member; those of the rows
     * left out are taken from those of the others.
     */
    public static boolean checkEffectiveScenario(long modelId, List<Map<String, Object>> sceneList) {
        Dimension scenario = SchemeContext.getInstanceThreadCahce(modelId).getDimensionByNumber(SCENARIO);
        DimensionScope taken = new DimensionScope(String.valueOf(modelId), scenario);
        DimensionScope leftOut = new DimensionScope(String.valueOf(modelId), scenario);
        for (Map<String, Object> scene : sceneList) {
            int scope = Integer.parseInt(String.valueOf(scene.get("scope")));
            (EXCEPT.equals(String.valueOf(scene.get("isexcept"))) ? leftOut : taken).addDimeMemRange(LongUtil.toLong(scene.get("id")), scope);
        }
        Set<Long> ids = new HashSet<>(taken.getResolveScopeIds());
        if (!leftOut.isEmpty()) {
            ids.removeAll(leftOut.getResolveScopeIds());
        }
        return !ids.isEmpty();
    }
}
