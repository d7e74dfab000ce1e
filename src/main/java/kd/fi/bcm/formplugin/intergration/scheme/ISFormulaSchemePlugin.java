/*
 * Edits the formula schemes that belong to one parent scheme, whose id comes in as the form's
 * custom parameter. Opening the form fills the entry grid with that parent's stored
 * bcm_isformulascheme records and caches an empty list of ids to delete. Deleting rows is blocked
 * for preset schemes and for schemes that have mapping entries; otherwise the ids are added to the
 * cached list. Clicking OK updates existing schemes, creates the new rows, deletes the listed
 * schemes with their mapping records in one transaction, and then reloads the grid.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.util.PlatUtil;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/*
 * @Description 多公式方案基础资料
 */
public class ISFormulaSchemePlugin extends AbstractBaseFormPlugin {
    /**
     * Used both as the custom parameter key for the parent id and as the field that scheme and
     * mapping records are filtered on.
     */
    private static final String SCHEME = "scheme";
    private static final String ENTRY_ENTITY = "entryentity";
    public static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long schemeId = LongUtil.toLong(this.getFormCustomParam(SCHEME));
        // A zero parent id skips loading, so the grid stays empty.
        if (schemeId != 0L) {
            buildEntry(schemeId);
        }
    }

    /**
     * Loads the parent's schemes into the grid and resets the pending-delete list; it also runs
     * after each save.
     */
    private void buildEntry(Long schemeId) {
        DynamicObjectCollection formulaSchemes = QueryServiceHelper.query("bcm_isformulascheme",
                "id,number,name,ispreset", new QFilter(SCHEME, "=", schemeId).toArray(),
                "ispreset desc, id");
        // Rows are created in one batch so that query result i fills grid row i.
        getModel().batchCreateNewEntryRow(ENTRY_ENTITY, formulaSchemes.size());
        for (int i = 0; i < formulaSchemes.size(); i++) {
            DynamicObject dyn = formulaSchemes.get(i);
            getModel().setValue("id", dyn.get("id"), i);
            getModel().setValue("number", dyn.get("number"), i);
            getModel().setValue("name", dyn.get("name"), i);
            getModel().setValue("ispreset", dyn.getString("ispreset"), i);
        }
        // Row 0 holds a preset scheme whenever the parent has one, because the query sorts presets
        // first.
        this.getView().setEnable(false, 0, "number", "name");
        ArrayList<Long> delIds = new ArrayList<>(10);
        // Clearing the list here means ids deleted by an earlier save are not deleted again.
        this.getView().getPageCache().put("delIds", ObjectSerialUtil.toByteSerialized(delIds));
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        int[] rowIndexs = e.getRowIndexs();
        ArrayList<Long> pendingIds = new ArrayList<>(rowIndexs.length);
        for (int rowIndex : rowIndexs) {
            DynamicObject dyn = getModel().getEntryEntity(ENTRY_ENTITY).get(rowIndex);
            // One preset row cancels the whole deletion, and none of the selected ids are queued.
            if (dyn.getBoolean("ispreset")) {
                e.setCancel(true);
                this.getView().showTipNotification(
                        ResManager.loadKDString("默认方案不允许删除。", "ISFormulaSchemePlugin_0", "fi-bcm-formplugin"));
                return;
            }
            // Rows with id 0 have not been saved yet, so no mapping check is needed.
            if (dyn.getLong("id") != 0L) {
                long id = dyn.getLong("id");
                DynamicObject[] formulaMappings = BusinessDataServiceHelper.load("bcm_isformulamappingent",
                        "id,entryentity", new QFilter(SCHEME, "=", id).toArray());
                // Mapping records without entries do not block deletion; the save removes them
                // along with the scheme.
                boolean match = Arrays.stream(formulaMappings)
                        .anyMatch(f -> !f.getDynamicObjectCollection(ENTRY_ENTITY).isEmpty());
                if (match) {
                    e.setCancel(true);
                    this.getView().showTipNotification(
                            ResManager.loadKDString("当前方案中已有公式映射，不允许删除。",
                                    "ISFormulaSchemePlugin_1", "fi-bcm-formplugin"));
                    return;
                }
            }
            if (dyn.get("id") != null) {
                pendingIds.add(dyn.getLong("id"));
            }
        }
        // This point is reached only when no row cancelled, because both cancel paths return
        // first.
        if (!pendingIds.isEmpty()) {
            ArrayList<Long> delIds = (ArrayList<Long>) ObjectSerialUtil.deSerializedBytes(this.getView().getPageCache().get("delIds"));
            delIds.addAll(pendingIds);
            this.getView().getPageCache().put("delIds", ObjectSerialUtil.toByteSerialized(delIds));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            DynamicObjectCollection dyns = getModel().getEntryEntity(ENTRY_ENTITY);
            // Rows with a non-zero id are existing schemes, keyed by id; Collectors.toMap throws
            // if two rows share an id.
            Map<Long, DynamicObject> newUpdateDyns = dyns.stream().filter(d -> d.get("id") != null && d.getLong("id") != 0L)
                    .collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
            // The stored records are loaded so that only number, name and ispreset are overwritten
            // on them.
            DynamicObject[] existDyns = BusinessDataServiceHelper.load(newUpdateDyns.keySet().toArray(),
                    BusinessDataServiceHelper.newDynamicObject("bcm_isformulascheme").getDynamicObjectType());
            ArrayList<DynamicObject> newDyns = new ArrayList<>(10);
            Long schemeId = LongUtil.toLong(this.getFormCustomParam(SCHEME));
            for (DynamicObject existDyn : existDyns) {
                DynamicObject dyn = newUpdateDyns.get(existDyn.getLong("id"));
                if (dyn != null) {
                    existDyn.set("number", dyn.get("number"));
                    existDyn.set("name", dyn.get("name"));
                    existDyn.set("ispreset", dyn.get("ispreset"));
                }
            }
            for (DynamicObject dyn : dyns) {
                // An id of 0 marks a row added in the grid, which becomes a new record under the
                // parent scheme.
                if (dyn.getLong("id") == 0L) {
                    DynamicObject formulaScheme = BusinessDataServiceHelper.newDynamicObject("bcm_isformulascheme");
                    formulaScheme.set(SCHEME, schemeId);
                    formulaScheme.set("number", dyn.get("number"));
                    formulaScheme.set("name", dyn.get("name"));
                    formulaScheme.set("ispreset", dyn.get("ispreset"));
                    newDyns.add(formulaScheme);
                }
            }
            try {
              // Updates, inserts, scheme deletions and removal of mapping records whose scheme is
              // among the deleted ids all commit or fail together.
              PlatUtil.executeWithTX(txHandle -> {
                SaveServiceHelper.save(existDyns);
                SaveServiceHelper.save(newDyns.toArray(new DynamicObject[0]));
                ArrayList<Long> delIds = (ArrayList<Long>) ObjectSerialUtil.deSerializedBytes(this.getView().getPageCache().get("delIds"));
                if (!delIds.isEmpty()) {
                    DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject("bcm_isformulascheme").
                            getDynamicObjectType(), delIds.toArray(new Long[0]));
                    DeleteServiceHelper.delete("bcm_isformulamappingent", new QFilter(
                            SCHEME, "in", delIds).toArray());
                }
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "ISFormulaSchemePlugin_2", "fi-bcm-formplugin"));
                // Reloading gives new rows their stored ids and empties the delete list.
                getModel().deleteEntryData(ENTRY_ENTITY);
                buildEntry(schemeId);
              });
            } catch (Exception e) {
                // Any failure is logged and rethrown as a generic business exception.
                log.error("保存失败：", e);
                throw new KDBizException("save failed");
            }
        }
    }

}
