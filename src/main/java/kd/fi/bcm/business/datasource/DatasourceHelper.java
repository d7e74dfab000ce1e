/*
 * Seeds the preset data source catalogs. Each DatasourceCatalogEnum value whose id is not stored
 * yet becomes a new catalog object, and all new catalogs are saved together in one call.
 */
package kd.fi.bcm.business.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.datasource.DatasourceCatalogEnum;

/**
 * The integration data sources' catalogs.
 */
public class DatasourceHelper {

    private static final String CATALOG = "bcm_datasourcecatalog";

    private DatasourceHelper() {
    }

    /**
     * Stores the preset catalogs (DatasourceCatalogEnum) that are not stored yet: the root at level 1, the others
     * under it at level 2 in the enum's order; catalogs of no model (model 0).
     */
    public static void init() {
        List<DynamicObject> added = new ArrayList<>(4);
        int sequence = 0;
        for (DatasourceCatalogEnum preset : DatasourceCatalogEnum.values()) {
            long id = Long.parseLong(preset.getId());
            boolean root = preset == DatasourceCatalogEnum.ROOT;
            // The sequence counts every non-root preset, stored or not, so a preset keeps its enum
            // position. If the second non-root preset already exists, the third still gets 3.
            if (!root) {
                sequence++;
            }
            if (QueryServiceHelper.exists(CATALOG, id)) {
                continue;
            }
            String longNumber = preset.getNumber();
            DynamicObject catalog = BusinessDataServiceHelper.newDynamicObject(CATALOG);
            catalog.set("id", id);
            // The number is the text after the last '!', so "a!b" gives "b". With no '!',
            // lastIndexOf gives -1 and the whole number is kept.
            catalog.set("number", longNumber.substring(longNumber.lastIndexOf('!') + 1));
            catalog.set("name", preset.getName());
            catalog.set("longnumber", longNumber);
            catalog.set("parent", root ? 0L : Long.parseLong(DatasourceCatalogEnum.ROOT.getId()));
            catalog.set("level", root ? "1" : "2");
            catalog.set("sequence", String.valueOf(root ? 1 : sequence));
            catalog.set("model", 0L);
            added.add(catalog);
        }
        // The save is skipped when every preset already exists.
        if (!added.isEmpty()) {
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
        }
    }
}
