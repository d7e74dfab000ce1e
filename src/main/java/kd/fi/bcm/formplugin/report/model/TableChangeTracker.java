/*
 * Collects edited cell values keyed by row and then by column, and saves the sheet to the cube
 * only when at least one edit is recorded. trackChange keeps one CellChange per cell, so repeated
 * edits to a cell leave just the latest value. actionSave checks for edits and delegates to
 * saveData. saveData runs the save inside a required transaction and turns any exception into a
 * rollback plus a message on the returned result. Saving leaves the tracked changes in place; only
 * clear empties them.
 */
package kd.fi.bcm.formplugin.report.model;

import java.io.Serializable;
import java.util.TreeMap;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.business.olap.IRelaMembSupplier;
import kd.fi.bcm.business.olap.verify.VerifyResult;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.dao.MDDataHandleService;

public class TableChangeTracker implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The outer TreeMap is keyed by row and the inner one by column, so iteration visits cells in
     * ascending row-major order.
     */
    private final TreeMap<Integer, TreeMap<Integer, CellChange>> changes = new TreeMap<>();

    public void trackChange(int row, int col, Object newValue) {
        // For example, trackChange(2, 5, "a") followed by trackChange(2, 5, "b") leaves a single
        // entry at row 2, column 5 that holds "b".
        changes.computeIfAbsent(row, k -> new TreeMap<>()).compute(col, (k, v) -> v == null ? new CellChange(newValue) : v.updateChange(newValue));
    }

    public void clear() {
        changes.clear();
    }

    /**
     * Returns the live field rather than a copy, so edits made through it change this tracker.
     */
    public TreeMap<Integer, TreeMap<Integer, CellChange>> getChanges() {
        return changes;
    }

    public CellChange getChange(int row, int col) {
        TreeMap<Integer, CellChange> cols = changes.get(row);
        // Returns null when either the row or the column within it has no recorded edit.
        return cols != null ? cols.get(col) : null;
    }

    public VerifyResult actionSave(boolean isWithCwp, TemplateModel template, SpreadManager sm, String cube,
                                   IRelaMembSupplier<String, String> viewpointOrgRelaMembSupplier, IRelaMembSupplier<String, String> orgRelaMembSupplier,
                                   IRelaMembSupplier<String, String> orgTranECSupplier, IRelaMembSupplier<String, String> periodRelaMembSupplier) {
        // With no edits there is no save call and no transaction, and an empty result is returned.
        if (changes.isEmpty()) {
            return new VerifyResult();
        }
        return saveData(isWithCwp, template, sm, cube, viewpointOrgRelaMembSupplier, orgRelaMembSupplier, orgTranECSupplier, periodRelaMembSupplier);
    }


    /**
     * 保存数据
     */
    public VerifyResult saveData(boolean isWithCwp, TemplateModel template, SpreadManager sm, String cube, IRelaMembSupplier<String, String> viewpointOrgRelaMembSupplier, IRelaMembSupplier<String, String> orgRelaMembSupplier, IRelaMembSupplier<String, String> orgTranECSupplier, IRelaMembSupplier<String, String> periodRelaMembSupplier) {
        VerifyResult vr = new VerifyResult();
        // try-with-resources closes the handle on every path, including after markRollback in the
        // catch.
        try (TXHandle tx = TX.required()) {
            try {
                // Tags the OLAP trace with the template number before any data is written.
                OlapTraceServiceHelper.setTraceOpInfo(template.getNumber());
                // Picks which org relation supplier to pass: the viewpoint one when the
                // entity-tree range check on the template is true, otherwise the plain org one.
                // The other arguments are identical in both branches.
                boolean isInner = TemplateRangeService.handleViewPointRange("bcm_entitymembertree", template);
                if (isInner) {
                    vr = MDDataHandleService.save(sm, cube, viewpointOrgRelaMembSupplier, orgTranECSupplier, periodRelaMembSupplier, isWithCwp);
                } else {
                    vr = MDDataHandleService.save(sm, cube, orgRelaMembSupplier, orgTranECSupplier, periodRelaMembSupplier, isWithCwp);
                }
            } catch (Exception e) {
                // Any failure, a KDBizException included, rolls back and is reported through the
                // initial result's message rather than rethrown, since save never returned.
                tx.markRollback();
                vr.addVerifyMsg(e.getMessage());
            }
        }
        return vr;
    }
}
