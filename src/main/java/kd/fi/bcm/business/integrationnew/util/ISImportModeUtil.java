package kd.fi.bcm.business.integrationnew.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;

/**
 * The import modes (di_importmode) of data integration schemes.
 */
public class ISImportModeUtil {

    private ISImportModeUtil() {
    }

    /** The import mode of the scheme's import mode setting (bcm_isscheme.importmodeid); "" when it has none. */
    public static String getImportModeBySchemeDI(long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "importmodeid.importmode",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        if (scheme == null || scheme.getString("importmodeid.importmode") == null) {
            return "";
        }
        return scheme.getString("importmodeid.importmode");
    }

    /**
     * For a scheme that replaces data: the dimensions the target lacks and the members of each whose data the
     * import clears (di_cleardataconfig of the scheme's import mode: dimtype the dimension number, dimmemberid,
     * membernumber), as (number, name) pairs; null when the import mode clears nothing.
     */
    public static Map<Pair<String, String>, Set<Pair<String, String>>> getTarLackDimMember(
            long schemeId) {
        DynamicObject scheme = QueryServiceHelper.queryOne("bcm_isscheme", "model,importmodeid",
                new QFilter[]{new QFilter("id", "=", schemeId)});
        if (scheme == null || scheme.getLong("importmodeid") == 0L) {
            return null;
        }
        Map<Pair<String, String>, Set<Pair<String, String>>> result =
                new LinkedHashMap<>(4);
        for (DynamicObject config : QueryServiceHelper.query("di_cleardataconfig", "dimtype,dimmemberid,membernumber",
                new QFilter[]{new QFilter("importmode", "=", scheme.getLong("importmodeid"))})) {
            String dimNumber = config.getString("dimtype");
            DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "name,membermodel", new QFilter[]{
                    new QFilter("model", "=", scheme.getLong("model")), new QFilter("number", "=", dimNumber)});
            String memberName = config.getString("membernumber");
            if (dim != null) {
                DynamicObject member = QueryServiceHelper.queryOne(dim.getString("membermodel"), "name",
                        new QFilter[]{new QFilter("id", "=", config.getLong("dimmemberid"))});
                memberName = member == null ? memberName : member.getString("name");
            }
            result.computeIfAbsent(Pair.onePair(dimNumber, dim == null ? dimNumber : dim.getString("name")),
                    k -> new LinkedHashSet<>()).add(Pair.onePair(config.getString("membernumber"), memberName));
        }
        return result.isEmpty() ? null : result;
    }

    /** The ids of the model's import modes that replace the data of their scope (importmode "2"). */
    public static List<Long> getAllReplaceImport(long modelId) {
        return QueryServiceHelper.query("di_importmode", "id", new QFilter[]{new QFilter("model", "=", modelId),
                new QFilter("importmode", "=", ISImpModeEnum.REPLACEIMPORT.getCode())})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Sets the scheme's own import mode setting (bcm_isimportmode of the scheme: id, number, name in
     * the tuple) to the mode; a scheme without one gets one under its number and name.
     */
    public static void updateImportMode(Tuple<Long, String, String> scheme,
            ISImpModeEnum mode) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("bcm_isimportmode",
                "scheme,model,number,name,importmode", new QFilter[]{new QFilter("scheme", "=", scheme.p1)});
        if (setting == null) {
            DynamicObject schemeRow = QueryServiceHelper.queryOne("bcm_isscheme", "model", new QFilter[]{new QFilter("id", "=", scheme.p1)});
            setting = BusinessDataServiceHelper.newDynamicObject("bcm_isimportmode");
            setting.set("scheme", scheme.p1);
            setting.set("model", schemeRow == null ? 0L : schemeRow.getLong("model"));
            setting.set("number", scheme.p2);
            setting.set("name", scheme.p3);
        }
        setting.set("importmode", mode.getCode());
        SaveServiceHelper.save(new DynamicObject[]{setting});
    }
}
