package kd.fi.bcm.spread.datacollect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.model.DataCollectModel;
import kd.fi.bcm.business.util.DataCollectUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * An organisation's own template ("my template"): which org and template it is kept under, and the
 * cell formulas (bcm_cellformula) and cell locks (bcm_mytemplate_celllock) it puts on the template.
 */
public class SpecialCalLogic {

    private static final String ENTITY = "bcm_entitymembertree";

    private SpecialCalLogic() {
    }

    /**
     * Prepares get_dim_attr formulas of the sheet: the map of the dimension members of the cell
     * being calculated starts with the members that hold for the whole sheet, and the context
     * carries that map ("cowRolnumbers") to the formulas.
     */
    public static void fixGetAttrFormulaHandle(ICalContext ctx, SpreadManager sm,
            Map<String, String> cowRolnumbers) {
        cowRolnumbers.putAll(sm.getFilter().getCommonFilterDim2MembNums());
        ctx.setProperty("cowRolnumbers", cowRolnumbers);
    }

    /**
     * The org and template an org's own template of the given template is kept under: the org's
     * base member (a shared org member keeps its templates on the member it was copied from) and
     * the template. p1 is the org, p2 the template.
     */
    public static Pair<Long, Long> getIndividuationOrgAndTemplate(long modelId, long orgId, long templateId) {
        DynamicObject org = QueryServiceHelper.queryOne(ENTITY, "id,copyfrom.id",
                new QFilter[]{new QFilter("id", "=", orgId), new QFilter("model", "=", modelId)});
        long baseOrgId = org == null || org.getLong("copyfrom.id") == 0L ? orgId : org.getLong("copyfrom.id");
        return Pair.onePair(baseOrgId, templateId);
    }

    /**
     * The cells of the first sheet that the org's own template gives a formula or a lock, matched
     * by cell id. With apply the formulas and locks are set on the spread's cells and those cells
     * are returned; otherwise the spread is left as it is and copies of the cells carry them.
     */
    public static List<Cell> loadMyTemplateFormulasAndLocks(SpreadManager sm, long modelId, long templateId, long orgId, boolean apply) {
        List<Cell> result = new ArrayList<>(16);
        DynamicObject org = QueryServiceHelper.queryOne(ENTITY, "number", new QFilter[]{new QFilter("id", "=", orgId)});
        if (sm == null || org == null || sm.getBook().getSheetCount() == 0) {
            return result;
        }
        QFilter filter = new QFilter("model", "=", modelId).and("template", "=", templateId)
                .and("orgnumber", "=", org.getString("number"));
        Map<Integer, String> formulas = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_cellformula", "cellid,formula", filter.toArray())) {
            formulas.put(row.getInt("cellid"), row.getString("formula"));
        }
        Set<Integer> locks = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("bcm_mytemplate_celllock", "cellid", filter.toArray())) {
            locks.add(row.getInt("cellid"));
        }
        if (formulas.isEmpty() && locks.isEmpty()) {
            return result;
        }
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            int id = cell.getCellId();
            if (!formulas.containsKey(id) && !locks.contains(id)) {
                return;
            }
            Cell target = cell;
            if (!apply) {
                target = new Cell(cell.getRow(), cell.getCol());
                target.setCellId(id);
                target.setFormula(cell.getFormula());
            }
            if (formulas.containsKey(id)) {
                target.setFormula(formulas.get(id));
            }
            if (locks.contains(id)) {
                target.setUserObject("locked", Boolean.TRUE);
            }
            result.add(target);
        });
        return result;
    }

    /**
     * The page members the org's page selections give the template (see
     * DataCollectUtil.collectPageSelect), keyed by the dimension number in lower case; msg is the
     * outcome of the collection they are used in.
     */
    public static Map<String, String> getDim2NumberLowCase(DataCollectModel msg, long templateId, String orgNumber) {
        Map<String, String> result = new HashMap<>(16);
        DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "model.number",
                new QFilter[]{new QFilter("id", "=", templateId)});
        if (template == null) {
            return result;
        }
        DataCollectUtil.collectPageSelect(template.getString("model.number"), orgNumber,
                Collections.singletonList(templateId)).get(templateId)
                .forEach((dim, member) -> result.put(dim.toLowerCase(Locale.ENGLISH), member));
        return result;
    }

    /**
     * Gives the context the members the V formulas of a collected sheet read when a dimension is
     * not named in the formula: property "vdimmembers", lower-case dimension number or short number
     * to member number. dimNumMap maps short numbers to dimension numbers.
     */
    public static void fixVFormulaHandle(ICalContext ctx,
            Map<String, String> dimNumMap, Map<String, String> dim2NumberLowCase) {
        Map<String, String> members = new HashMap<>(dim2NumberLowCase);
        dimNumMap.forEach((shortNumber, number) -> {
            String member = dim2NumberLowCase.get(number.toLowerCase(Locale.ENGLISH));
            if (shortNumber != null && member != null) {
                members.put(shortNumber.toLowerCase(Locale.ENGLISH), member);
            }
        });
        ctx.setProperty("vdimmembers", members);
    }

    /**
     * Per target org number, the own templates that hold for it (bcm_individuation rows: id,
     * sourceorg, sourceorgid, template and its number, name and version): those handed out (status
     * "0") to the org or to an org above it, less those the org was taken out of (status "1" for the
     * org, template and source org). templateIds, when given, narrows the templates.
     */
    public static Map<String, Set<DynamicObject>> getTarorg2individuations(Set<String> orgNumbers, long modelId,
            Collection<Long> templateIds) {
        Map<String, Set<DynamicObject>> result = new LinkedHashMap<>(orgNumbers.size());
        String modelNumber = MemberReader.findModelNumberById(modelId);
        Map<String, List<String>> org2path = new HashMap<>(orgNumbers.size());
        Set<String> allOrgs = new HashSet<>(16);
        for (String orgNumber : orgNumbers) {
            List<String> path = new ArrayList<>(8);
            IDNumberTreeNode node = MemberReader.findEntityMemberByNum(modelNumber, orgNumber);
            path.add(orgNumber);
            for (IDNumberTreeNode p = node == null ? null : node.getParent(); p != null
                    && p != IDNumberTreeNode.NotFoundTreeNode; p = p.getParent()) {
                path.add(p.getNumber());
            }
            org2path.put(orgNumber, path);
            allOrgs.addAll(path);
        }
        QFilter filter = new QFilter("model", "=", modelId).and("tarorg", "in", allOrgs);
        if (templateIds != null) {
            filter.and("template", "in", templateIds);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bcm_individuation",
                "id,tarorg,sourceorg,sourceorgid,status,template.id,template.number,template.name,template.versionnumber",
                filter.toArray(), "createtime");
        for (String orgNumber : orgNumbers) {
            List<String> path = org2path.get(orgNumber);
            Set<String> removed = new HashSet<>(16);
            for (DynamicObject row : rows) {
                if ("1".equals(row.getString("status")) && orgNumber.equals(row.getString("tarorg"))) {
                    removed.add(row.getLong("template.id") + "|" + row.getString("sourceorg"));
                }
            }
            Map<String, DynamicObject> held = new LinkedHashMap<>(16);
            for (DynamicObject row : rows) {
                String key = row.getLong("template.id") + "|" + row.getString("sourceorg");
                if ("0".equals(row.getString("status")) && path.contains(row.getString("tarorg")) && !removed.contains(key)) {
                    held.putIfAbsent(key, row);
                }
            }
            result.put(orgNumber, new LinkedHashSet<>(held.values()));
        }
        return result;
    }
}
