/*
 * Static factory that builds the postman for a sort mode, either from the IDs referenced by a
 * report DynamicObject or from a map of IDs. Any mode other than SORT_ENT, including null, yields
 * a ReportPostmanByTemplate. The boolean overloads map true to SORT_ENT and false to
 * SORT_TEMPLATE, then delegate to the enum versions.
 */
package kd.fi.bcm.formplugin.report.postman;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.annotation.SdkDeprecated;

public class ReportPostmanFactory {
    /**
     * 根据排序方式返回不同的Postman
     *
     * @param sort      以模板还是实体进行排序
     * @param template  报表数据
     */
    public static AbstractReportPostman getReportPostman(ITabSort.SortEnum sort, DynamicObject template) {
        AbstractReportPostman pm;
        if (ITabSort.SortEnum.SORT_ENT == sort) {
            // The version-less postman is built first and is replaced only when the object type
            // has a version.id property, so versionPK stays null for types without one.
            pm = new ReportPostmanByEntity(template.get("entity.id"), template.get("scene.id")
                    , template.get("fyear.id"), template.get("period.id"), template.get("currency.id"),
                    template.get("model.id"));
            if (template.getDynamicObjectType().getProperty("version.id") != null) {
                pm = new ReportPostmanByEntity(template.get("entity.id"), template.get("scene.id")
                        , template.get("fyear.id"), template.get("period.id"), template.get("currency.id"),
                        template.get("model.id"), template.get("version.id"));
            }
            // Only objects whose data entity type lists entity.copyfrom get a base entity;
            // otherwise getTabKey uses the entity key itself.
            if (template.getDataEntityType().getProperties().containsKey("entity.copyfrom")) {
                ((ReportPostmanByEntity) pm).setBaseEntityPK(template.get("entity.copyfrom"));
            }

        } else {
            // Template ordering reads template.id instead of entity.id and sets no base entity;
            // the version check works the same way as in the entity branch.
            pm = new ReportPostmanByTemplate(template.get("template.id"), template.get("scene.id")
                    , template.get("fyear.id"), template.get("period.id"), template.get("currency.id"),
                    template.get("model.id"));
            if (template.getDynamicObjectType().getProperty("version.id") != null) {
                pm = new ReportPostmanByTemplate(template.get("template.id"), template.get("scene.id")
                        , template.get("fyear.id"), template.get("period.id"), template.get("currency.id"),
                        template.get("model.id"), template.get("version.id"));
            }
        }
        return pm;

    }

    /**
     *@deprecated
     */
    @SdkDeprecated
    public static AbstractReportPostman getReportPostman(boolean isSortByEntity, DynamicObject template) {
        return getReportPostman(isSortByEntity ? ITabSort.SortEnum.SORT_ENT : ITabSort.SortEnum.SORT_TEMPLATE, template);
    }

    /**
     * 根据map中的主键构造Postman，不依赖报表数据
     */
    public static AbstractReportPostman getReportPostmanNoReport(ITabSort.SortEnum sort, Map<String, Long> map) {
        AbstractReportPostman pm;
        // Reads the keys entity or tem (depending on mode), scene, fyear, period, currency and
        // model; a missing key gives a null key, and no version is ever set.
        if (ITabSort.SortEnum.SORT_ENT == sort) {
            pm = new ReportPostmanByEntity(map.get("entity"), map.get("scene")
                    , map.get("fyear"), map.get("period"), map.get("currency"),
                    map.get("model"));
        } else {
            pm = new ReportPostmanByTemplate(map.get("tem"), map.get("scene")
                    , map.get("fyear"), map.get("period"), map.get("currency"),
                    map.get("model"));
        }
        return pm;

    }

    public static AbstractReportPostman getReportPostmanNoReport(boolean isSortByEntity, Map<String,Long> map) {
        return getReportPostmanNoReport(isSortByEntity ? ITabSort.SortEnum.SORT_ENT : ITabSort.SortEnum.SORT_TEMPLATE, map);
    }

}
