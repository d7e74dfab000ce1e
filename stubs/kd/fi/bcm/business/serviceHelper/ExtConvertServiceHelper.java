// Stand-in for the application's extension-dimension conversion (the door into the conversion engine for the
// extended data models), written from its callers. The least in-memory one, like the standard conversion of the
// cube cells (MergeControlService.convert): the org's extended data rows of the models that take part in conversion
// are copied into the target currency of each step of the context's conversion path, their amount fields times the
// closing rate of the model's rate org. No conversion rule beyond that rate is applied.
package kd.fi.bcm.business.serviceHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.extdata.model.ExtFieldEntry;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.model.ResultBox;

public class ExtConvertServiceHelper {

    private ExtConvertServiceHelper() {
    }

    /** Whether the model has extended data models (bcm_extendsmodel), whose dimensions a merge may reach. */
    public static boolean checkIsExistExtDimension(long modelId) {
        return QueryServiceHelper.exists("bcm_extendsmodel",
                new QFilter[]{new QFilter("model", "=", modelId)});
    }

    /**
     * Converts the extended data of the context's org along its conversion path (ctx.getNowPaths, pairs of currency
     * id and number), as the standard conversion does the org's cube cells: for each extended data model of the
     * context's model that takes part in conversion (isconvert), each step reads the org's rows (bcm_extenddata,
     * bcm_extenddata_bus for a transaction group) at the scenario, year and period in the step's source currency (the
     * first step also those in the entity currency EC) and writes copies in the step's target currency, their amount
     * fields (data type amount) times the closing rate (account ClosingRate) that the model's rate org
     * (isexchangerate) holds with process = source and currency = target; the org's rows in the target currency are
     * replaced. Merge control and report runs (fromMergeControl) convert alike. Fails with a message naming the
     * step and the models when a step has no rate; succeeds when no model takes part.
     */
    public static ResultBox convertExtModels(ExecuteContext ctx, boolean fromMergeControl) {
        List<ExtendsModel> models = new ArrayList<>(4);
        for (DynamicObject model : QueryServiceHelper.query("bcm_extendsmodel", "id", new QFilter[]{
                new QFilter("model", "=", ctx.getModel().getId()), new QFilter("isconvert", "=", Boolean.TRUE)})) {
            models.add(new ExtendsModel(model.getLong("id")));
        }
        List<?> path = ctx.getNowPaths() == null ? Collections.emptyList() : ctx.getNowPaths();
        for (int i = 0; !models.isEmpty() && i + 1 < path.size(); i++) {
            String from = String.valueOf(((Pair<?, ?>) path.get(i)).p2);
            String to = String.valueOf(((Pair<?, ?>) path.get(i + 1)).p2);
            BigDecimal rate = MergeControlService.closingRate(ctx, from, to);
            if (rate == null) {
                return new ResultBox(false, String.format("%s: no exchange rate %s -> %s at %s %s %s for the extended data models %s",
                        ctx.getOrg().getNumber(), from, to, ctx.getScenario().getNumber(), ctx.getFy().getNumber(), ctx.getPeriod().getNumber(),
                        String.join(", ", models.stream().map(ExtendsModel::getNumber).toArray(String[]::new))));
            }
            for (ExtendsModel model : models) {
                convert(ctx, model, i == 0 ? new String[]{from, "EC"} : new String[]{from}, to, rate);
            }
        }
        return new ResultBox(true, "");
    }

    private static void convert(ExecuteContext ctx, ExtendsModel model, String[] from, String to, BigDecimal rate) {
        long modelId = ctx.getModel().getId();
        String entity = ExtendDimGroupType.TRANSACTION.getIndex().equals(model.getExtendsGroupType()) ? "bcm_extenddata_bus" : "bcm_extenddata";
        Map<String, String> columns = new ExtFieldMappedService(modelId, model.getExtendsGroupNumber())
                .getDimsFieldMapped(new String[]{"Entity", "Scenario", "Year", "Period", "Currency"});
        String currency = columns.getOrDefault("Currency", "currency");
        QFilter at = new QFilter("model", "=", modelId).and("extmodel", "=", model.getId())
                .and(columns.getOrDefault("Entity", "entity"), "=", ctx.getOrg().getNumber())
                .and(columns.getOrDefault("Scenario", "scenario"), "=", ctx.getScenario().getNumber())
                .and(columns.getOrDefault("Year", "year"), "=", ctx.getFy().getNumber())
                .and(columns.getOrDefault("Period", "period"), "=", ctx.getPeriod().getNumber());
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, null, new QFilter[]{at, new QFilter(currency, "in", from)});
        DeleteServiceHelper.delete(entity, new QFilter[]{at, new QFilter(currency, "=", to)});
        List<String> amounts = new ArrayList<>(4);
        for (ExtFieldEntry field : model.getExtFieldEntry()) {
            if (DataTypeEnum.CURRENCY.index.equals(field.getExtField().getDataType()) && !field.getExtField().getMapped().isEmpty()) {
                amounts.add(field.getExtField().getMapped());
            }
        }
        List<DynamicObject> converted = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            DynamicObject copy = BusinessDataServiceHelper.newDynamicObject(entity);
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                if (!"id".equals(property.getName())) {
                    copy.set(property.getName(), row.get(property.getName()));
                }
            }
            copy.set(currency, to);
            for (String amount : amounts) {
                if (row.get(amount) != null) {
                    copy.set(amount, new BigDecimal(row.get(amount).toString()).multiply(rate));
                }
            }
            converted.add(copy);
        }
        if (!converted.isEmpty()) {
            SaveServiceHelper.save(converted.toArray(new DynamicObject[0]));
        }
    }
}
