package kd.fi.bcm.formplugin.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * "My templates" of the newer kind: an organisation's own template (bcm_orgrpttemplate) with the
 * cell formulas (bcm_cellformula) and cell locks (bcm_mytemplate_celllock) it puts on a report
 * template.
 */
public final class NewMyTemplateUtil {

    private NewMyTemplateUtil() {
    }

    /**
     * Deletes every organisation's own template of the model's templates, with their cell
     * formulas and cell locks.
     */
    public static void clearAllMytemplateRecords(Long modelId, List<Object> templateIds) {
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("template", "in", templateIds)};
        DeleteServiceHelper.delete("bcm_cellformula", filters);
        DeleteServiceHelper.delete("bcm_mytemplate_celllock", filters);
        DeleteServiceHelper.delete("bcm_orgrpttemplate", filters);
    }

    /**
     * Gives every cell of the first sheet that has no cell id (0) the next free one, so the cells an
     * own template's formulas and locks are kept for can be found again.
     */
    public static void repairCellIdForSm(SpreadManager sm) {
        if (sm == null || sm.getBook().getSheetCount() == 0) {
            return;
        }
        Sheet sheet = sm.getBook().getSheet(0);
        int[] next = {0};
        sheet.iteratorCells(cell -> next[0] = Math.max(next[0], cell.getCellId()));
        sheet.iteratorCells(cell -> {
            if (cell.getCellId() == 0) {
                cell.setCellId(++next[0]);
            }
        });
    }

    /**
     * What an org's own sheet adds to the template, for the upgrade of its own template: the template
     * row ("template") with its sheets (data, rptdata) as repaired, and, per cell of the template's
     * sheet (by cell id), the formula of the own sheet where it differs ("myCellFormulas":
     * bcm_cellformula rows) and the locks of the own sheet ("myCellLocks": bcm_mytemplate_celllock
     * rows), both for the model, template and org number.
     */
    public static Map<String, Object> getCellFormulasAndLocks(SpreadManager mySm, String orgNumber,
            long modelId, DynamicObject template, SpreadManager sm,
            SpreadManager rptSm) {
        template.set("data", JsonSerializerUtil.toJson(sm));
        template.set("rptdata", JsonSerializerUtil.toJson(rptSm));
        List<DynamicObject> formulas = new ArrayList<>(16);
        List<DynamicObject> locks = new ArrayList<>(16);
        Sheet tplSheet = sm.getBook().getSheet(0);
        mySm.getBook().getSheet(0).iteratorCells(myCell -> {
            Cell tplCell = tplSheet.getCell(myCell.getRow(), myCell.getCol());
            if (tplCell == null || tplCell.getCellId() == 0) {
                return;
            }
            if (myCell.hasFormula() && !myCell.getFormula().equals(tplCell.getFormula())) {
                DynamicObject row = ownCellRow("bcm_cellformula", modelId, template, orgNumber, tplCell.getCellId());
                row.set("formula", myCell.getFormula());
                formulas.add(row);
            }
            if (myCell.isLock()) {
                locks.add(ownCellRow("bcm_mytemplate_celllock", modelId, template, orgNumber, tplCell.getCellId()));
            }
        });
        Map<String, Object> result = new HashMap<>(4);
        result.put("template", template);
        result.put("myCellFormulas", formulas.toArray(new DynamicObject[0]));
        result.put("myCellLocks", locks.toArray(new DynamicObject[0]));
        return result;
    }

    private static DynamicObject ownCellRow(String entity, long modelId, DynamicObject template,
            String orgNumber, int cellId) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("model", modelId);
        row.set("template", template.getLong("id"));
        row.set("orgnumber", orgNumber);
        row.set("cellid", cellId);
        return row;
    }

    /** The mark a cell whose formula the user typed in the designer carries. */
    private static final String FORMULA_EDITED = "c_f";

    /**
     * The template's cells the organisations' own templates put something on and the designer
     * changed: the ids of the cells whose formula was typed in (into cellIds) where an org keeps a
     * formula (bcm_cellformula), and of the locked cells (into lockCellIds) where an org keeps a
     * lock (bcm_mytemplate_celllock). Whether there is any.
     */
    public static boolean isExitChangeOrgTempCell(Set<Integer> cellIds, Set<Integer> lockCellIds,
            SpreadManager sm, long modelId, long templateId) {
        Set<Integer> edited = new HashSet<>(16);
        Set<Integer> locked = new HashSet<>(16);
        getAllCellFormulasDy(sm, edited, locked);
        QFilter[] filters = {new QFilter("model", "=", modelId), new QFilter("template", "=", templateId)};
        for (DynamicObject row : QueryServiceHelper.query("bcm_cellformula", "cellid", filters)) {
            if (edited.contains(row.getInt("cellid"))) {
                cellIds.add(row.getInt("cellid"));
            }
        }
        for (DynamicObject row : QueryServiceHelper.query("bcm_mytemplate_celllock", "cellid", filters)) {
            if (locked.contains(row.getInt("cellid"))) {
                lockCellIds.add(row.getInt("cellid"));
            }
        }
        return !cellIds.isEmpty() || !lockCellIds.isEmpty();
    }

    /** The ids of the first sheet's cells whose formula was typed in (formulaCellIds) and of its locked cells (lockCellIds). */
    public static void getAllCellFormulasDy(SpreadManager sm, Set<Integer> formulaCellIds,
            Set<Integer> lockCellIds) {
        if (sm == null || sm.getBook().getSheetCount() == 0) {
            return;
        }
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (cell.getCellId() == 0) {
                return;
            }
            if (Boolean.TRUE.equals(cell.getUserObject(FORMULA_EDITED))) {
                formulaCellIds.add(cell.getCellId());
            }
            if (cell.isLock()) {
                lockCellIds.add(cell.getCellId());
            }
        });
    }

    /** Takes the marks of typed-in formulas off the cells (once the template keeps them). */
    public static void clearSpecialCellMark(SpreadManager sm) {
        for (int i = 0; sm != null && i < sm.getBook().getSheetCount(); i++) {
            sm.getBook().getSheet(i).iteratorCells(cell -> cell.removeUserObject(FORMULA_EDITED));
        }
    }

    /**
     * When the template's changes go over the organisations' own ones ({@code restore}), deletes
     * the own formulas (bcm_cellformula) and locks (bcm_mytemplate_celllock) the organisations keep
     * on the changed cells; otherwise they stay.
     */
    public static void saveTemplateCellRecords(long modelId, TemplateModel template,
            Set<Integer> formulaCellIds, Set<Integer> lockCellIds, boolean restore) {
        if (!restore) {
            return;
        }
        QFilter model = new QFilter("model", "=", modelId);
        QFilter tpl = new QFilter("template", "=", template.getId());
        if (!formulaCellIds.isEmpty()) {
            DeleteServiceHelper.delete("bcm_cellformula", new QFilter[]{model, tpl, new QFilter("cellid", "in", formulaCellIds)});
        }
        if (!lockCellIds.isEmpty()) {
            DeleteServiceHelper.delete("bcm_mytemplate_celllock", new QFilter[]{model, tpl, new QFilter("cellid", "in", lockCellIds)});
        }
    }
}
