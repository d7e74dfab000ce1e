/*
 * Finds or creates the shared default analysis scheme. It looks up the bcm_analysishelper record
 * with number "default" and model 0. If none exists, it builds one with fixed starting values,
 * saves it and returns it.
 */
package kd.fi.bcm.formplugin.analysishelper.utils;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class SchemeServiceHelper {

    public static final String DEFAULT = "default";
    public static final String SYSTEM_TYPE = "fi-bcm-formplugin";

    /**
     * 默认的数据
     */
    public static DynamicObject initDefaultScheme() {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("number", "=", DEFAULT));
        qfBuilder.add(new QFilter("model", "=", 0L));
        // Only id and analysistype are loaded here, so an existing record carries just those
        // fields. A newly created record has every field set below.
        DynamicObject defaultSch = BusinessDataServiceHelper.loadSingle("bcm_analysishelper", "id,analysistype", qfBuilder.toArray());
        if (Objects.isNull(defaultSch)) {
            defaultSch = BusinessDataServiceHelper.newDynamicObject("bcm_analysishelper");
            defaultSch.set("number", DEFAULT);
            defaultSch.set("status", "1");
            defaultSch.set("name", ResManager.getLocaleString("默认方案", "AnalysisHelperPlugin_2", SYSTEM_TYPE));
            defaultSch.set("model", 0L);
            defaultSch.set("analysistype", "1");
            defaultSch.set("isbling", "0");
            defaultSch.set("showpredimmember", 12);
            defaultSch.set("serieslimit", 3);
            // Saving happens only when the lookup finds nothing, so later calls reuse the same
            // record instead of creating another.
            SaveServiceHelper.save(new DynamicObject[]{defaultSch});
        }
        return defaultSch;
    }
}
