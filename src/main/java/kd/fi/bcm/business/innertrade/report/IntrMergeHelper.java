package kd.fi.bcm.business.innertrade.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.extdata.model.ExtendsModel;
import kd.fi.bcm.business.extdata.model.FieldEntry;
import kd.fi.bcm.business.extdata.sql.EDRow;
import kd.fi.bcm.business.extdata.sql.EdQueryComInfo;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrParam;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;

/**
 * The rows of an inner trade report of an org. The two sides of a trade keep their data in the extended data of the
 * template's seller and purchaser extends models (Entity is the side's own org, InternalCompany the other side);
 * the sides are merged into one row per seller, buyer and the members of the template's dimension fields, for the
 * pairs of orgs in effect below the report's org whose direct common parent it is. A field is taken from the
 * seller's data when the seller model has it, else from the buyer's; rows with the same key add up their numbers.
 * The report as saved is kept in bcm_intrreportentity (its rows as JSON in data).
 */
public class IntrMergeHelper {

    private static final String REPORT_ENTITY = "bcm_intrreportentity";

    private IntrMergeHelper() {
    }

    /** The rows of the working paper: the merged data of both sides. */
    public static IntrTable generateData(IntrParam param) {
        return new IntrTable(new ArrayList<>(mergeSides(param).values()));
    }

    /**
     * The entered rows with their empty fields filled from the merged data of both sides of the row's trade; what
     * was entered is kept.
     */
    public static IntrTable caculateData(IntrParam param, List<IntrRow> rows) {
        Map<String, IntrRow> merged = mergeSides(param);
        List<IntrRow> result = new ArrayList<>(rows.size());
        for (IntrRow row : rows) {
            Map<String, Object> data = new LinkedHashMap<>(row.getData());
            IntrRow side = merged.get(rowKey(param, data));
            if (side != null) {
                side.getData().forEach((field, value) -> {
                    Object entered = data.get(field);
                    if (entered == null || entered.toString().trim().isEmpty()) {
                        data.put(field, value);
                    }
                });
            }
            result.add(new IntrRow(data, row.getRowIndex()));
        }
        return new IntrTable(result);
    }

    /** The rows of the org's report as last saved; none when it was never saved. */
    public static IntrTable queryData(IntrParam param) {
        DynamicObject report = loadReport(param);
        List<IntrRow> rows = new ArrayList<>(16);
        String data = report == null ? null : report.getString("data");
        if (data != null && !data.isEmpty()) {
            JSONArray array = JSON.parseArray(data);
            for (int i = 0; i < array.size(); i++) {
                rows.add(new IntrRow(new LinkedHashMap<>(array.getJSONObject(i))));
            }
        }
        return new IntrTable(rows);
    }

    /** Saves the rows as the org's report, over what was saved before. */
    public static void saveData(IntrParam param, List<IntrRow> rows) {
        DynamicObject report = loadReport(param);
        if (report == null) {
            report = BusinessDataServiceHelper.newDynamicObject(REPORT_ENTITY);
            report.set("model", param.getModelId());
            report.set("template", param.getTemplateId());
            report.set("entity", param.getOrgId());
            report.set("scenario", param.getScenarioId());
            report.set("year", param.getYearId());
            report.set("period", param.getPeriodId());
        }
        List<Map<String, Object>> data = new ArrayList<>(rows.size());
        rows.forEach(row -> data.add(row.getData()));
        report.set("data", JSON.toJSONString(data));
        report.set("modifier", RequestContext.get().getCurrUserId());
        report.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    private static DynamicObject loadReport(IntrParam param) {
        QFilter filter = new QFilter("model", "=", param.getModelId());
        filter.and("template", "=", param.getTemplateId());
        filter.and("entity", "=", param.getOrgId());
        filter.and("scenario", "=", param.getScenarioId());
        filter.and("year", "=", param.getYearId());
        filter.and("period", "=", param.getPeriodId());
        return BusinessDataServiceHelper.loadSingle(REPORT_ENTITY, "id,data,modifier,modifytime",
                new QFilter[]{filter});
    }

    /** The merged rows of both sides by key, in seller, buyer and member order. */
    private static Map<String, IntrRow> mergeSides(IntrParam param) {
        Map<String, IntrRow> merged = new TreeMap<>();
        DynamicObject template = IntrTemplateHelper.getTemplateInfo(param.getModelId(), param.getTemplateId());
        if (template == null) {
            return merged;
        }
        Set<String> sellerFields = collectSide(param, template.getLong("seller.id"), false, new HashSet<>(), merged);
        collectSide(param, template.getLong("purchaser.id"), true, sellerFields, merged);
        return merged;
    }

    /**
     * Adds the side's rows to the merged rows and returns the fields of the side's model; on the buyer side the
     * fields the seller model has are left to the seller.
     */
    private static Set<String> collectSide(IntrParam param, long extModelId, boolean buyerSide,
            Set<String> sellerFields, Map<String, IntrRow> merged) {
        Set<String> own = new HashSet<>(16);
        if (extModelId == 0L) {
            return own;
        }
        ExtendsModel extModel = ExtendsModel.getExtendsModel(extModelId);
        extModel.getFieldEntry().forEach(entry -> own.add(entry.getNumber()));
        Map<String, String> orgs = param.getEffectiveOrgs();
        for (EDRow stored : querySide(param, extModel)) {
            String org = stored.getString(DimTypesEnum.ENTITY.getNumber());
            String ic = stored.getString(DimTypesEnum.INTERCOMPANY.getNumber());
            String seller = buyerSide ? ic : org;
            String buyer = buyerSide ? org : ic;
            if (seller == null || buyer == null || seller.equals(buyer) || !orgs.containsKey(seller)
                    || !orgs.containsKey(buyer) || !IntrEntityHelper.checkCommonParentEntity(
                    param.getOrgLongNumber(), orgs.get(seller), orgs.get(buyer))) {
                continue;
            }
            Map<String, Object> data = new LinkedHashMap<>(16);
            data.put(IntrConstant.FIELD_ORG_NUMBER, seller);
            data.put(IntrConstant.FIELD_IC_NUMBER, buyer);
            for (IntrField field : param.getFields()) {
                if (field.isLinkDim()) {
                    data.put(field.getNumber(), stored.getString(field.getNumber()));
                }
            }
            IntrRow row = merged.computeIfAbsent(rowKey(param, data), k -> new IntrRow(data));
            for (IntrField field : param.getFields()) {
                String number = field.getNumber();
                if (field.isLinkDim() || !own.contains(number) || buyerSide && sellerFields.contains(number)) {
                    continue;
                }
                Object value = stored.getOriginalValue(number);
                if (value != null) {
                    row.getData().merge(number, value, IntrMergeHelper::add);
                }
            }
        }
        return own;
    }

    private static List<EDRow> querySide(IntrParam param, ExtendsModel extModel) {
        String modelNumber = MemberReader.findModelNumberById(param.getModelId());
        EdQueryComInfo info = new EdQueryComInfo(modelNumber, extModel.getExtendsGroupNumber(), extModel.getNumber());
        info.addDimFilter(DimTypesEnum.SCENARIO.getNumber(),
                new String[]{MemberReader.findScenaMemberById(modelNumber, param.getScenarioId()).getNumber()});
        info.addDimFilter(DimTypesEnum.YEAR.getNumber(),
                new String[]{MemberReader.findFyMemberById(modelNumber, param.getYearId()).getNumber()});
        info.addDimFilter(DimTypesEnum.PERIOD.getNumber(),
                new String[]{MemberReader.findPeriodMemberById(modelNumber, param.getPeriodId()).getNumber()});
        String[] orgs = param.getEffectiveOrgs().keySet().toArray(new String[0]);
        info.addDimFilter(DimTypesEnum.ENTITY.getNumber(), orgs);
        info.addDimFilter(DimTypesEnum.INTERCOMPANY.getNumber(), orgs);
        info.setDimselects(extModel.getDimFieldEntry().stream().map(FieldEntry::getNumber).toArray(String[]::new));
        info.setExtselects(extModel.getExtFieldEntry().stream().map(FieldEntry::getNumber).toArray(String[]::new));
        return ExtDataServiceHelper.queryData(info).getRows();
    }

    /** Seller, buyer and the members of the dimension fields. */
    private static String rowKey(IntrParam param, Map<String, Object> data) {
        StringBuilder key = new StringBuilder();
        key.append(data.get(IntrConstant.FIELD_ORG_NUMBER)).append('|').append(data.get(IntrConstant.FIELD_IC_NUMBER));
        for (IntrField field : param.getFields()) {
            if (field.isLinkDim()) {
                Object member = data.get(field.getNumber());
                key.append('|').append(member == null ? "" : member);
            }
        }
        return key.toString();
    }

    private static Object add(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).add(new BigDecimal(b.toString()));
        }
        return a;
    }
}
