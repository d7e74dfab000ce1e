/*
 * Fills the value column of a user-defined dimension list with the enum item name of each row's
 * member, after the parent strategy has set the row's values.
 */
package kd.fi.bcm.formplugin.dimension.strategy;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.orm.query.QFilter;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 自定义维度列表策略类
 */
public class UserDefinedListStrategy extends AbstractDimListStrategy{
    @Override
    public void setValueOfDimField(DimensionListContext ctx) {
        super.setValueOfDimField(ctx);
        PackageDataEvent e = ctx.getE();
        long modelId = ctx.getModelId();
        long dimId = ctx.getDimId();
        String key = ((ColumnDesc)e.getSource()).getKey();
        if ("value".equals(key)) {
            long id = e.getRowData().getLong("id");
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("dimension", "=", dimId);
            qf.and("enumitem", "!=", 0);
            // Members are looked up for the context's model and dimension. The first member whose
            // id equals the row id supplies the name. An empty result or no match leaves the cell
            // as the parent left it.
            DynamicObjectCollection dys = this.getAllMemEnumNames("bcm_userdefinedmembertree", modelId, dimId, this.getSelectFields());
            if (CollectionUtils.isNotEmpty(dys)) {
                Optional<DynamicObject> memberOp = dys.stream().filter((x) -> id == x.getLong("id")).findFirst();
                if (memberOp.isPresent()) {
                    e.setFormatValue(memberOp.get().getString("enumitem.name"));
                }
            }
        }
    }
}
