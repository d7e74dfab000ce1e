package kd.fi.bcm.business.integration.di.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

/**
 * Helpers of the data integration (DI) schemes (bcm_isscheme), whose access is given by their
 * permission classes.
 */
public class DIIntegrationUtil {

    private static final String SCHEME = "bcm_isscheme";

    private DIIntegrationUtil() {
    }

    /**
     * The schemes of the model the current user may not see.
     */
    public static Set<Long> getCurrentUserNoPermDIScheme(long modelId) {
        return new HashSet<>(PermClassEntityHelper.getPermissionMap(SCHEME, String.valueOf(modelId),
                String.valueOf(RequestContext.get().getCurrUserId())).get(PermClassEntityHelper.PermClassEnum.NOPERM.getValue()));
    }

    public static boolean isWriteSchemePerm(long schemeId, long modelId) {
        return PermClassEntityHelper.PermClassEnum.READWRITE.getValue().equals(PermClassEntityHelper.getPermission(SCHEME, modelId,
                schemeId, RequestContext.get().getCurrUserId()));
    }

    /**
     * The base data lists of the scheme (bcm_isbaseentlist: id, number, name, entitynumber, issys) by number; the
     * system lists (e.g. "$metric$") only when includeSys.
     */
    public static List<DynamicObject> getBaseEntListBySchemeId(long schemeId, boolean includeSys) {
        QFilter filter = new QFilter("scheme", "=", schemeId);
        if (!includeSys) {
            filter.and("issys", "=", Boolean.FALSE);
        }
        return new ArrayList<>(QueryServiceHelper.query("bcm_isbaseentlist", "id,number,name,entitynumber,issys",
                new QFilter[]{filter}, "number"));
    }

    /** Whether the scheme shows and keeps its special dimension mappings (bcm_isscheme.specialmapping). */
    public static Boolean getSpecialMappingStatus(Long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne(SCHEME, "specialmapping",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        return scheme != null && scheme.getBoolean("specialmapping");
    }

    /** Whether the scheme has stored table routes (bcm_istableroute: scheme, ...) of its mapped dimensions. */
    public static boolean existTableRouteData(Long schemeId) {
        return QueryServiceHelper.exists("bcm_istableroute", new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    /** Removes the scheme's stored table routes. */
    public static void clearTableRoute(Long schemeId) {
        DeleteServiceHelper.delete("bcm_istableroute", new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    /**
     * The dimension mappings whose number ("target-source-...") has the same parts as the split number, in any
     * order after the first (target) part.
     */
    public static List<DynamicObject> filterScheme(String[] split, List<DynamicObject> dimMappings) {
        Set<String> parts = new HashSet<>(Arrays.asList(split).subList(1, split.length));
        List<DynamicObject> result = new ArrayList<>(dimMappings.size());
        for (DynamicObject dimMapping : dimMappings) {
            String[] numberParts = dimMapping.getString("number").split("-");
            if (numberParts.length == split.length && numberParts[0].equals(split[0])
                    && parts.equals(new HashSet<>(Arrays.asList(numberParts).subList(1, numberParts.length)))) {
                result.add(dimMapping);
            }
        }
        return result;
    }
}
