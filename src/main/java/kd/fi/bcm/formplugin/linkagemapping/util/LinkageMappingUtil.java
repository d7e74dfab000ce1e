package kd.fi.bcm.formplugin.linkagemapping.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.HeadObject;
import kd.fi.bcm.spread.model.IDimMember;

/**
 * Link tags of report templates: the cube cells of a template's report layout that a linkage
 * mapping row of the template (bcm_linkagemapping) points at carry the ids of those mappings
 * ("linkIds"), so the report can mark them.
 */
public final class LinkageMappingUtil {

    /** The member condition fields of a mapping row (see LinkageMappingServiceHelper.getQuerySelectFields). */
    private static final String[] MEMBER_FIELDS = {"account", "audittrial", "changetype", "mycompany", "intercompany",
            "multigaap", "userdefined1", "userdefined2", "userdefined3", "userdefined4", "userdefined5", "userdefined6"};

    private LinkageMappingUtil() {
    }

    /**
     * Sets the link tags on the stored report layout (rptdata) of each template of the model: a
     * cube cell carries the ids of the mappings with a row of the template whose member conditions
     * (each condition set) all name the cell's member of that dimension; other cells carry none.
     */
    public static void setLinkTagForTemplateModels(long modelId, List<TemplateModel> templates) {
        for (TemplateModel template : templates) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(template.getId(), "bcm_templateentity");
            String rptData = row == null ? null : row.getString("rptdata");
            if (rptData == null || rptData.isEmpty()) {
                continue;
            }
            Map<Long, List<Map<String, String>>> conditions = new LinkedHashMap<>(4);
            for (DynamicObject mappingRow : QueryServiceHelper.query(LinkageMappingServiceHelper.ENTITY,
                    LinkageMappingServiceHelper.getQuerySelectFields(), new QFilter[]{new QFilter("model", "=", modelId),
                            new QFilter("entryentity.template.id", "=", template.getId())})) {
                Map<String, String> members = new LinkedHashMap<>(4);
                for (String field : MEMBER_FIELDS) {
                    String number = mappingRow.getString("entryentity." + field + ".number");
                    String dim = mappingRow.getString("entryentity." + field + ".dimension.number");
                    if (number != null && !number.isEmpty() && dim != null) {
                        members.put(dim, number);
                    }
                }
                conditions.computeIfAbsent(mappingRow.getLong("id"), k -> new ArrayList<>(2)).add(members);
            }
            SpreadManager sm = JsonSerializerUtil.toSpreadManager(rptData);
            Sheet sheet = sm.getBook().getSheet(0);
            boolean[] changed = {false};
            sheet.iteratorCells(cell -> {
                if (!cell.isMdDataDomain()) {
                    return;
                }
                Map<String, String> cellMembers = cellMembers(sheet, cell);
                Set<String> ids = new LinkedHashSet<>(2);
                conditions.forEach((id, rows) -> {
                    if (rows.stream().anyMatch(c -> c.entrySet().stream().allMatch(e -> e.getValue().equals(cellMembers.get(e.getKey()))))) {
                        ids.add(String.valueOf(id));
                    }
                });
                Object old = cell.getUserObject("linkIds");
                String tag = ids.isEmpty() ? null : String.join(",", ids);
                if (tag == null ? old != null : !tag.equals(old)) {
                    if (tag == null) {
                        cell.removeUserObject("linkIds");
                    } else {
                        cell.setUserObject("linkIds", tag);
                    }
                    changed[0] = true;
                }
            });
            if (changed[0]) {
                row.set("rptdata", JsonSerializerUtil.toJson(sm));
                SaveServiceHelper.save(new DynamicObject[]{row});
                template.setRptData(row.getString("rptdata"));
            }
        }
    }

    /** The members a cube cell stands for: its own, over those of its row and column headers. */
    private static Map<String, String> cellMembers(Sheet sheet, Cell cell) {
        Map<String, String> members = new LinkedHashMap<>(8);
        for (HeadObject head : new HeadObject[]{sheet.getColHeader().get(cell.getCol(), false), sheet.getRowHeader().get(cell.getRow(), false)}) {
            if (head != null) {
                head.getAllMemberMap().keySet().forEach(dim -> members.put(dim, head.getMemberNum(dim)));
            }
        }
        for (IDimMember m : cell.getMemberFromUserObject()) {
            if (m != null && m.getDimension() != null) {
                members.put(m.getDimension().getNumber(), m.getNumber());
            }
        }
        return members;
    }
}
