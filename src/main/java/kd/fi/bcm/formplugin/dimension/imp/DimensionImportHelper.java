/*
 * Keeps the catalogue of base-data sources that dimension members can be imported from, and
 * answers lookups on it by entity number or index. The built-in sources come from
 * DefinedImpSourceEnum and are built once when the class loads. getAllSource adds the enabled
 * non-system bcm_bdconfig records to them and caches the combined list. The lookups by index and
 * by entity number search that combined list. getIndex searches only the built-in list.
 */
package kd.fi.bcm.formplugin.dimension.imp;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.DefinedImpSourceEnum;
import kd.fi.bcm.formplugin.dimension.vo.BaseDataSource;

public class DimensionImportHelper {

    public static final String ASSISTANT_DATA = "bos_assistantdata_detail";

    public static final String BD_CUSTOMER = "bd_customer";

    public static final String BD_SUPPLIER = "bd_supplier";

    public static final String BD_MATERIAL = "bd_material";

    public static final String BOS_ORG = "bos_org";

    public static final String BOS_ADMIN_ORG = "bos_adminorg";

    public static final String BD_ACCOUNT_VIEW = "bd_accountview";

    public static final String BD_BIZ_PARTNER = "bd_bizpartner";

    /**
     * Source entities whose records are filtered by organisation, as tested by isOrgFilter.
     */
    public static Set<String> ORG_FILTER = Sets.newHashSet(BD_MATERIAL, BD_CUSTOMER, BD_SUPPLIER);


    /**
     * Built-in sources in the order DefinedImpSourceEnum.values() returns them.
     */
    private final static List<BaseDataSource> sourceList = new ArrayList<>(16);

    static {
        for (DefinedImpSourceEnum t : DefinedImpSourceEnum.values()) {
            sourceList.add(new BaseDataSource(t.getIndex(), t.getName(), t.getEntityNum(), t.getGroupEntityNum()));
        }
    }

    /**
     * Returns the shared list itself, not a copy, so a caller that adds to it changes the defaults
     * for every later caller.
     */
    public static List<BaseDataSource> getDefaultSourceList() {
        return sourceList;
    }

    /**
     * Any entity number that no built-in source uses gets the index of the extend entry. The
     * bcm_bdconfig sources are not searched here, so they also get that index.
     */
    public static String getIndex(String entityNum) {
        BaseDataSource baseDataSource = getDefaultSourceList().stream().filter(f -> f.getEntityNum().equals(entityNum)).findFirst().orElse(null);
        if (baseDataSource != null) {
            return baseDataSource.getIndex();
        }
        return DefinedImpSourceEnum.extend.getIndex();
    }

    //获取所有数据源（默认和自定义）
    public static List<BaseDataSource> getAllSource() {
        // The loader runs under the cache key bcm_bdconfig_getAllSource. Custom sources are
        // numbered after the built-ins from 101 upward in createtime order, so the first and
        // second custom configs get "101" and "102". Each one has an empty group entity number.
        return GlobalCacheServiceHelper.getCommonCache().getOrLoad("bcm_bdconfig_getAllSource", () -> {
            List<BaseDataSource> allSourceList = new ArrayList<>(sourceList);
            QFilter filter = new QFilter("enable", QCP.equals, "1");
            filter.and("issys", QCP.equals, "0");
            DynamicObject[] baseData = BusinessDataServiceHelper.load("bcm_bdconfig", "number,name", filter.toArray(),"createtime");
            int startIndex = 100;
            for (DynamicObject data : baseData) {
                startIndex++;
                allSourceList.add(new BaseDataSource(String.valueOf(startIndex), data.getString("name"), data.getString("number"), ""));
            }
            return allSourceList;
        });
    }

    public static Map<String, Long> getBaseDataConfig(){
        // Maps each bcm_bdconfig number to its id across all records. Collectors.toMap throws
        // IllegalStateException if two records share a number.
        return GlobalCacheServiceHelper.getCommonCache().getOrLoad("bcm_bdconfig_getBaseDataConfig", () -> QueryServiceHelper
                .query("bcm_bdconfig", "id,number", QFilter.of("1=1").toArray()).stream().collect(
                        Collectors.toMap(k->k.getString("number"), v->v.getLong("id"))));
    }

    /**
     * Returns null when no built-in or custom source has this index.
     */
    public static BaseDataSource getSourceByIndex(String index) {
        return getAllSource().stream().filter(f -> f.getIndex().equals(index)).findFirst().orElse(null);
    }

    public static BaseDataSource getSourceByEntityNumber(String entityNum) {
        return getAllSource().stream().filter(f -> f.getEntityNum().equals(entityNum)).findFirst().orElse(null);
    }

    public static boolean isOrgFilter(String source) {
        return ORG_FILTER.contains(source);
    }

    public static boolean isAssistantData(String source) {
        return ASSISTANT_DATA.equals(source);
    }


}
