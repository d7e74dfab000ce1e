package kd.fi.bcm.business.template;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.TemplateCatalogInfo;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Member scopes users set on a template catalog (bcm_tmpcatalogmembscope: catalog, dimension,
 * member, and optionally a condition dimension and member): the members a dimension may take in
 * the catalog's templates, where the condition holds for the members already chosen.
 */
public class TempCatalogMembScopeUtil {

    private static final String ENTITY = "bcm_tmpcatalogmembscope";

    private TempCatalogMembScopeUtil() {
    }

    /**
     * The member-scope form of the catalog (bcm_templatecatalog, the catalog form with the scope columns),
     * opened on the catalog in a modal window.
     */
    public static BaseShowParameter getMembScopeShowParameter(String catalogId, long modelId, String catalogType,
            String parentId) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("bcm_templatecatalog");
        parameter.setPkId(Long.valueOf(catalogId));
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("model", String.valueOf(modelId));
        parameter.setCustomParam("KEY_MODEL_ID", String.valueOf(modelId));
        parameter.setCustomParam("parent", parentId);
        parameter.setCustomParam("catcalogType", catalogType);
        parameter.setCustomParam("bcm_templatecatalog", catalogId);
        return parameter;
    }

    /**
     * The dimension members the cell already has: those on the cell and those that hold for the
     * whole sheet.
     */
    public static Map<String, String> collectHadMembNums(Cell cell, SpreadManager sm) {
        Map<String, String> had = new HashMap<>(sm.getFilter().getCommonFilterDim2MembNums());
        for (IDimMember member : cell.getMemberFromUserObject()) {
            had.put(member.getDimension().getNumber(), member.getNumber());
        }
        return had;
    }

    public static Map<String, Set<String>> searchTmpCatalogMemberScope(IPageCache pageCache, TemplateModel template, Cell cell,
            SpreadManager sm) {
        return searchTmpCatalogMemberScope(pageCache, template, collectHadMembNums(cell, sm));
    }

    /**
     * Dimension number to the member numbers the template's catalog allows, given the members
     * already chosen; dimensions without scope are absent.
     */
    public static Map<String, Set<String>> searchTmpCatalogMemberScope(IPageCache pageCache, TemplateModel template,
            Map<String, String> hadMembNums) {
        Map<String, Set<String>> scopes = new HashMap<>(4);
        TemplateCatalogInfo catalog = template.getTemplateCatalog();
        if (catalog == null) {
            return scopes;
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "dimension,member,conddimension,condmember",
                new QFilter[]{new QFilter("catalog", "=", catalog.getId())})) {
            String condDim = row.getString("conddimension");
            if (condDim != null && !condDim.isEmpty() && !row.getString("condmember").equals(hadMembNums.get(condDim))) {
                continue;
            }
            scopes.computeIfAbsent(row.getString("dimension"), k -> new HashSet<>(16)).add(row.getString("member"));
        }
        return scopes;
    }
}
