package kd.fi.bcm.business.adjust.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.template.model.DynaEntityObject;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.papertemplate.PaperTemplateSceneSettingHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * An adjustment template being edited (paper template of adjustments, bcm_papertemplate): its header
 * fields and the dimensions laid out on its spread and header, as an adjustment has them, with its
 * group, catalog, type, applicable scenarios (tmplScene: name and items) and effective periods.
 */
public class RptAdjustTemplateModel extends AdjustModel {

    private static final long serialVersionUID = 1L;

    public static final String PAPER_TEMPLATE = "bcm_papertemplate";

    private PaperTemplateCatalog templateCatalog;

    private Map<String, Object> tmplScene;

    private Map<String, Set<Long>> effectiveData;

    @Override
    public String getDataEntityNumber() {
        return PAPER_TEMPLATE;
    }

    /**
     * The saved template with its applicable scenarios (the scenario rows of its group,
     * bcm_tmplscenario) and its effective periods (its "effective" rows, keyed
     * "seq@yearId@applytype@yearscope" as the effective-period settings key them).
     */
    @Override
    public void loadDynaObj2Model(DynamicObject template) {
        super.loadDynaObj2Model(template);
        StringJoiner names = new StringJoiner(",");
        List<Map<String, Object>> items = new ArrayList<>(4);
        for (DynamicObject scene : QueryServiceHelper.query("bcm_tmplscenario",
                "scenario,scope,isexcept", new QFilter[]{new QFilter("model", "=", getModelId()),
                        new QFilter("groupid", "=", getGroup()),
                        new QFilter("type", "=", PaperTemplateTypeEnum.PRTADJUST.getCode())})) {
            IDNumberTreeNode member = BcmThreadCache.findNodeById(
                    MemberReader.findModelNumberById(getModelId()), "Scenario", scene.getLong("scenario"));
            if (member == IDNumberTreeNode.NotFoundTreeNode) {
                continue;
            }
            names.add(PaperTemplateSceneSettingHelper.formateDisplay(member.getNumber(), member.getName(),
                    scene.getString("scope"), scene.getString("isexcept")));
            Map<String, Object> item = new LinkedHashMap<>(4);
            item.put("id", member.getId());
            item.put("number", member.getNumber());
            item.put("scope", scene.getString("scope"));
            item.put("isexcept", scene.getString("isexcept"));
            items.add(item);
        }
        if (!items.isEmpty()) {
            Map<String, Object> scene = new LinkedHashMap<>(2);
            scene.put("name", names.toString());
            scene.put("items", items);
            setTmplScene(scene);
        }
        if (template.getDataEntityType().getProperties().containsKey("effective")) {
            Map<String, Set<Long>> effective = new LinkedHashMap<>(4);
            for (DynamicObject row : template.getDynamicObjectCollection("effective")) {
                Object year = row.get("effectiveyear");
                Object yearId = year instanceof DynamicObject ? ((DynamicObject) year).getPkValue() : year;
                String key = row.getString("seq") + "@" + (yearId == null || LongUtil.toLong(yearId) == 0L ? "null" : String.valueOf(yearId)) + "@"
                        + row.getString("applytype") + "@" + row.getString("yearscope");
                Set<Long> periods = effective.computeIfAbsent(key, k -> new LinkedHashSet<>(4));
                Object period = row.get("effectiveperiod");
                Object periodId = period instanceof DynamicObject ? ((DynamicObject) period).getPkValue() : period;
                if (periodId != null && LongUtil.toLong(periodId) != 0L) {
                    periods.add(LongUtil.toLong(periodId));
                }
            }
            setEffectiveData(effective.isEmpty() ? null : effective);
        }
    }

    /** The common dimensions of the template (id, number and name of each dimension). */
    public List<DynaEntityObject> getCommDimension() {
        List<DynaEntityObject> dims = new ArrayList<>(getCommDimensionEntries().size());
        for (CommDimensionEntry entry : getCommDimensionEntries()) {
            DynaEntityObject dim = new DynaEntityObject();
            dim.setId(entry.getDimension().getId());
            dim.setNumber(entry.getDimension().getNumber());
            dim.setName(entry.getDimension().getName());
            dims.add(dim);
        }
        return dims;
    }

    /** The id all versions of the template share. */
    public long getGroup() {
        return LongUtil.toLong(get("group"));
    }

    public void setGroup(long group) {
        set("group", group);
    }

    public PaperTemplateCatalog getTemplateCatalog() {
        return templateCatalog;
    }

    public void setTemplateCatalog(PaperTemplateCatalog templateCatalog) {
        this.templateCatalog = templateCatalog;
        set("templatecatalog", templateCatalog == null ? null : templateCatalog.getId());
    }

    public void setTemplateType(PaperTemplateTypeEnum templateType) {
        set("type", templateType == null ? null : templateType.getCode());
    }

    /** The applicable scenarios (name shown, items chosen), null when none were chosen. */
    public Map<String, Object> getTmplScene() {
        return tmplScene;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setTmplScene(Map tmplScene) {
        this.tmplScene = tmplScene == null ? null : new LinkedHashMap<String, Object>(tmplScene);
    }

    public String getEffectiveText() {
        return (String) get("effectivetext");
    }

    public void setEffectiveText(String effectiveText) {
        set("effectivetext", effectiveText);
    }

    /** The effective years and periods chosen (see the effective-period settings), null when none were. */
    public Map<String, Set<Long>> getEffectiveData() {
        return effectiveData;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setEffectiveData(Map effectiveData) {
        this.effectiveData = effectiveData == null ? null : new LinkedHashMap<String, Set<Long>>(effectiveData);
    }

    /** The adjustment catalog the template's entries go to. */
    public long getAdjustCatalogId() {
        return LongUtil.toLong(get("adjustcatalog"));
    }

    public void setAdjustCatalogId(long adjustCatalogId) {
        set("adjustcatalog", adjustCatalogId);
    }

    /** Whether the entries take the rates of the conversion schemes (else they keep their own). */
    public boolean isApplyRateCvtSetSchemes() {
        return !Boolean.FALSE.equals(get("isapplyratecvtsetschemes"));
    }

    public void setApplyRateCvtSetSchemes(boolean apply) {
        set("isapplyratecvtsetschemes", apply);
    }

    public long getCreatorId() {
        return LongUtil.toLong(get("creator"));
    }

    public Date getCreateTime() {
        return (Date) get("createtime");
    }
}
