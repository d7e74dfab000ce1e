package kd.fi.bcm.spread.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInnerLineInfo;

/**
 * What the designed sheets of a model's report templates hold.
 */
public class TemplateUtil {

    private TemplateUtil() {
    }

    /**
     * The ids of the members that the float lines of the model's templates take as the base of new members
     * (member-add base), read from each template's designed sheet.
     */
    public static List<Long> getMemberAddOfIds(long modelId) {
        Set<Long> ids = new LinkedHashSet<>(16);
        for (DynamicObject template : QueryServiceHelper.query("bcm_templateentity", "id,data",
                new QFilter[]{new QFilter("model", "=", modelId)})) {
            String data = template.getString("data");
            SpreadManager sm = data == null || data.isEmpty() ? null : JsonSerializerUtil.toSpreadManager(data);
            if (sm == null || sm.getAreaManager() == null) {
                continue;
            }
            for (PositionInfo position : sm.getAreaManager().getPostionInfoSet()) {
                for (BasePointInfo basePoint : position.getBasePoints()) {
                    for (BasePointInnerLineInfo line : basePoint.getBasePointInnerLineInfo()) {
                        if (line.getMemberAddOf() != null && line.getMemberAddOf().getId() != null) {
                            ids.add(line.getMemberAddOf().getId());
                        }
                    }
                }
            }
        }
        return new ArrayList<>(ids);
    }
}
