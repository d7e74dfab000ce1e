package kd.fi.bcm.formplugin.dimension.systemintroduction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.formplugin.dimension.imp.DimensionImportHelper;
import kd.fi.bcm.formplugin.dimension.vo.BaseDataSource;

/**
 * The import sync of a dimension: each member brought in by a system import keeps the data source
 * it came from (source, a BaseDataSource index); its name is set again to the name of the approved
 * ("C") source record of the same number.
 */
public class IntroductionContext {

    private final long dimensionId;

    private final String entityName;

    private final long modelId;

    public IntroductionContext(long dimensionId, String entityName, long modelId) {
        this.dimensionId = dimensionId;
        this.entityName = entityName;
        this.modelId = modelId;
    }

    /**
     * Syncs the names and returns the number of members whose name changed; a member tree without
     * a data source field has none to sync.
     */
    public int doIntroduction() {
        if (entityName == null || !EntityMetadataCache.getDataEntityType(entityName).getProperties().containsKey("source")) {
            return 0;
        }
        DynamicObject[] members = BusinessDataServiceHelper.load(entityName, "id,number,name,source", new QFilter[]{
                new QFilter("model", QCP.equals, modelId), new QFilter("dimension", QCP.equals, dimensionId)});
        Map<String, List<DynamicObject>> bySource = new HashMap<>(8);
        for (DynamicObject member : members) {
            String source = member.getString("source");
            if (source != null && !source.isEmpty()) {
                bySource.computeIfAbsent(source, k -> new ArrayList<>(16)).add(member);
            }
        }
        List<DynamicObject> changed = new ArrayList<>(16);
        bySource.forEach((index, sourced) -> {
            BaseDataSource source = DimensionImportHelper.getSourceByIndex(index);
            if (source == null) {
                return;
            }
            List<String> numbers = new ArrayList<>(sourced.size());
            sourced.forEach(member -> numbers.add(member.getString("number")));
            QFilter filter = new QFilter("number", QCP.in, numbers);
            filter.and("status", QCP.equals, "C");
            Map<String, String> names = new HashMap<>(sourced.size());
            for (DynamicObject row : QueryServiceHelper.query(source.getEntityNum(), "number,name", filter.toArray())) {
                names.put(row.getString("number"), row.getString("name"));
            }
            for (DynamicObject member : sourced) {
                String name = names.get(member.getString("number"));
                if (name != null && !name.isEmpty() && !name.equals(member.getString("name"))) {
                    member.set("name", name);
                    changed.add(member);
                }
            }
        });
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        return changed.size();
    }
}
