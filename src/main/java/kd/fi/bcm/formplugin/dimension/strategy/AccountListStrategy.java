/*
 * Fills two columns of the account dimension list as each row is packaged: account scale, from the
 * model's scale records, and value, from the member's enum item name. The parent strategy's
 * handling runs first, and a branch here may then overwrite the formatted value for the current
 * row.
 */
package kd.fi.bcm.formplugin.dimension.strategy;

import java.util.Map;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 科目维度列表策略类
 */
public class AccountListStrategy extends AbstractDimListStrategy{
    @Override
    public void setValueOfDimField(DimensionListContext ctx) {
        super.setValueOfDimField(ctx);
        PackageDataEvent e = ctx.getE();
        long modelId = ctx.getModelId();
        // The column being packaged picks the branch; any other column keeps what the parent set.
        String key = ((ColumnDesc)e.getSource()).getKey();
        if("accountscale".equals(key)){
            Map<Object, DynamicObject> accountMap = getAllScales(modelId);
            if(accountMap!=null && accountMap.size() >0){
                // Every scale record whose account number equals the row's number sets the value,
                // so when several records match, the last one iterated wins. With no match the
                // cell is left unchanged.
                accountMap.values().forEach(ele -> {
                    if (ele != null && e.getRowData().getString("number").equals(ele.getString("accountnumber"))) {
                        e.setFormatValue(ele.getInt("scale"));
                    }
                });
            }
        }else if("value".equals(key)) {
            long id = e.getRowData().getLong("id");
            QFilter qf = new QFilter("model", "=", modelId);
            qf.and("enumitem", "!=", 0);
            // Root dimension id 0 is passed for accounts. The first member whose id equals the row
            // id supplies the enum item name.
            DynamicObjectCollection dys = this.getAllMemEnumNames("bcm_accountmembertree", modelId, 0L, this.getSelectFields());
            if (CollectionUtils.isNotEmpty(dys)) {
                Optional<DynamicObject> memberOp = dys.stream().filter((x) -> id == x.getLong("id")).findFirst();
                if (memberOp.isPresent()) {
                    e.setFormatValue(memberOp.get().getString("enumitem.name"));
                }
            }
        }
    }

    private Map<Object, DynamicObject> getAllScales(long modelId) {
        // Keyed by model id, so each model gets its own entry. The loader queries bcm_accountscale
        // only when this thread has no cached entry for that key.
        return (Map<Object, DynamicObject>) ThreadCache.get("bcm_account_scale_Threadcache" + modelId, () -> {
            // 获取所有记录缓存
            String selectField = "accountnumber, scale";
            QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
            return BusinessDataServiceHelper.loadFromCache("bcm_accountscale", selectField, qfBuilder.toArray());
        });
    }
}
