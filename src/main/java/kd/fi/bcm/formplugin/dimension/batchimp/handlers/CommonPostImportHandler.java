/*
 * Runs after a batch of rows is stored. It first collects the distinct parent ids of all the rows
 * and clears the leaf flag on those parents through the persistence proxy. It then stamps the
 * import's model and, when there is one, its dimension on the newly added member trees, and writes
 * an import log for them. The leaf update runs on a dry run too, but the log does not.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.handlers;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;

/**
 * What every dimension import does after storing rows: the parents of the members are no leaves
 * any more, and the new members are logged as imported (not on a dry run).
 */
public class CommonPostImportHandler implements IPostImportHandler {

    private final DimensionImportContext context;

    public CommonPostImportHandler(DimensionImportContext context) {
        this.context = context;
    }

    @Override
    public void handle(List<ImportResultEntry> resultEntries) {
        // A set, so a parent with many imported children is updated once.
        Set<Long> parentIds = new HashSet<>(16);
        for (ImportResultEntry entry : resultEntries) {
            long parentId = ImportHelper.getBaseDataIdCompatible(entry.getMemberTree(), "parent");
            // A parent id of 0 is skipped, so rows without a parent are left out of the leaf
            // update.
            if (parentId != 0L) {
                parentIds.add(parentId);
            }
        }
        PersistProxy.instance.updateParentIsLeafProp(parentIds);
        // The dry-run check comes after the leaf update, so even a dry run's member store sees the
        // parents as non-leaves.
        if (ImportContextHolder.isDryRun()) {
            return;
        }
        // Only new members are logged. Overridden rows (isNew false) take no part in this log.
        List<DynamicObject> added = resultEntries.stream().filter(ImportResultEntry::isNew).map(ImportResultEntry::getMemberTree)
                .collect(Collectors.toList());
        added.forEach(x -> {
            x.set("model", context.getImportModel().getLong("id"));
            // With no import dimension on the context, the dimension field keeps whatever the
            // member tree already holds.
            if (context.getImportDimension() != null) {
                x.set("dimension", context.getImportDimension().getLong("id"));
            }
        });
        SaveDimMemberHelper.saveLog(added, DimMemberOperateTypeEnum.IMPORT_NEW);
    }
}
