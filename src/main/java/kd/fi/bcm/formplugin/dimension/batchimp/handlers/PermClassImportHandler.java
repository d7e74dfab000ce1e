/*
 * For each stored row that names a permission class number, it looks up that class in the import's
 * model and sets its id on the member tree. It then saves all the changed trees in one batch call.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;

/**
 * The permission class a row names (permclass, by number, of the model's bcm_permissionclass)
 * becomes the member's.
 */
public class PermClassImportHandler implements IPostImportHandler {

    private final DimensionImportContext context;

    public PermClassImportHandler(DimensionImportContext context) {
        this.context = context;
    }

    @Override
    public void handle(List<ImportResultEntry> resultEntries) {
        List<DynamicObject> changed = new ArrayList<>(resultEntries.size());
        for (ImportResultEntry entry : resultEntries) {
            // Rows with an empty permission class column are skipped and keep the class they have.
            String number = ImportHelper.getImportBillProp(entry.getBill(), "permclass.number").toString();
            if (number.isEmpty()) {
                continue;
            }
            // One query is made per row that names a class. Example: three rows naming classes
            // give three lookups, then a single save.
            DynamicObject permClass = QueryServiceHelper.queryOne("bcm_permissionclass", "id", new QFilter("model", "=",
                    context.getImportModel().getLong("id")).and("number", "=", number).toArray());
            // An unknown number leaves the member untouched and out of the save list, and it is
            // not reported.
            if (permClass != null) {
                entry.getMemberTree().set("permclass", permClass.getLong("id"));
                changed.add(entry.getMemberTree());
            }
        }
        // Called even when the list is empty.
        PersistProxy.instance.batchSaveOrUpdate(changed);
    }
}
