/*
 * Builds scene dimension member-tree records during batch import and queues aggregation-factor
 * changes for the OLAP model. For each row, assemBySpecialExcel fills scale entries, scene
 * periods, consolidation schemes (only when isCM is set), value, status, data type and change
 * type, and ends with the scene quote. setSceneQuote adds pairs of (scene quote number, member
 * number) to two instance lists, which build up across rows. afterImport then replays these lists:
 * it drops factors first, and then for each create it switches the member to dynamic calculation
 * before creating the factor.
 */
package kd.fi.bcm.formplugin.dimension.batchimp;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.IDimensionImportValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.scene.ScaleTxtValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.scene.SceneCslschemeValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.scene.ScenePeriodDchangetypeValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.scene.ScenePeriodValidator;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.scene.SceneQuoteValidator;

public class SceneDimensionBatchImport extends AbstractDimensionBatchImport {
    @Override
    protected void customizeValidators(DimensionImportContext context,
                                       List<IDimensionImportValidator> existingValidators) {
        // The scene validators are appended after whatever the base method puts in the list.
        super.customizeValidators(context, existingValidators);
        existingValidators.add(new ScaleTxtValidator());
        existingValidators.add(new ScenePeriodValidator());
        existingValidators.add(new ScenePeriodDchangetypeValidator());
        existingValidators.add(new SceneQuoteValidator());
        existingValidators.add(new SceneCslschemeValidator());
    }
    @Override
    public void assemByBaseMember(DynamicObject memberTreeDy, String memberEntityNumber) {

    }

    @Override
    public void assemBySpecialExcel(ImportBillData bill, DynamicObject memberTreeDy) {
        // There is no super call here, so every field below comes from the row itself.
        setScaleTxt(bill, memberTreeDy);
        setScenePeriod(bill, memberTreeDy);
        if (isCM) setSceneCsl(bill, memberTreeDy);
        // Both enumitem and value take the same value from the row.
        memberTreeDy.set("enumitem", RowDataExtUtil.getValue(bill));
        memberTreeDy.set("value", RowDataExtUtil.getValue(bill));
        memberTreeDy.set("status", "C");
        memberTreeDy.set("enable", "1");
        memberTreeDy.set("datatype", bill.getData().getString("datatype"));
        memberTreeDy.set("dchangetype", bill.getData().getString("dchangetype"));
        // The scene quote step runs last because it compares the row with the existing record and
        // queues OLAP work.
        setSceneQuote(bill, memberTreeDy);
    }

    @Override
    public void assemBySpecialExcelForShareMember(DynamicObject existingStoreMemTree, DynamicObject currentMemTreeDy) {

    }

    @Override
    public String getMemberName() {
        return "bcm_scenemember";
    }

    /**
     * Expects text such as "CNY:2,USD:4". It collects the currency numbers [CNY, USD], looks up
     * their ids within the model, then rebuilds scaleentry with one entry per pair whose currency
     * was found. Pairs with unknown currencies are silently skipped. Blank text leaves the
     * existing entries untouched. Each pair needs a colon, otherwise indexing [1] throws.
     */
    private void setScaleTxt(ImportBillData bill, DynamicObject memberTreeDy) {
        String scaletext = bill.getData().getString("scaletext");
        if (StringUtils.isNotEmpty(StringUtils.trim(scaletext))) {
            DynamicObjectCollection scaleEntry = memberTreeDy.getDynamicObjectCollection("scaleentry");
            List<String> currencyNumber = new ArrayList<>(10);
            // format: currencyNumber:scale,currencyNumber:scale
            String[] scaletextArr = scaletext.split(",");
            for (String currencyNumberScale : scaletextArr) {
                currencyNumber.add(currencyNumberScale.split(":")[0].trim());
            }
            DynamicObjectCollection curs = QueryServiceHelper.query("bcm_currencymembertree", "id,number",
                    new QFilter("model", "=", modelId)
                            .and("number", "in", currencyNumber)
                            .toArray());
            // Collectors.toMap throws IllegalStateException if the query returns the same currency
            // number twice.
            Map<String, Long> curMap = curs.stream()
                    .collect(Collectors.toMap(dyn -> dyn.getString("number"),
                            dyn -> dyn.getLong("id")));
            // Clearing first makes the import replace the scale entries instead of adding to them.
            scaleEntry.clear();
            for (String currencyNameScale : scaletextArr) {
                String[] nameAndScale = currencyNameScale.trim().split(":");
                String number = nameAndScale[0];
                String scale = nameAndScale[1];
                if (curMap.containsKey(number)) {
                    DynamicObject scaleEntryObj = scaleEntry.addNew();
                    scaleEntryObj.set("scale", scale);
                    scaleEntryObj.set("currency_id", curMap.get(number));
                }
            }
        }

    }

    /**
     * Reads a comma-separated list from the "number" key of the row's sceneperiod object, so that
     * object must be present. It queries the matching period members in the model, ordered by
     * number, and replaces the sceneperiod collection with one row per period found. Numbers with
     * no match are dropped.
     */
    private void setScenePeriod(ImportBillData bill, DynamicObject memberTreeDy) {
        JSONObject scenePeriodJson = bill.getData().getJSONObject("sceneperiod");
        DynamicObjectCollection scenePeriods = QueryServiceHelper.query("bcm_periodmembertree", "id,number",
                new QFilter("model", "=", modelId)
                        .and("number", "in", scenePeriodJson.getString("number").split(",")).toArray(), "number");

        DynamicObjectCollection dyCol = memberTreeDy.getDynamicObjectCollection("sceneperiod");
        dyCol.clear();
        for (DynamicObject period : scenePeriods) {
            DynamicObject dynamicObject = dyCol.addNew();
            dynamicObject.set("fbasedataid_id", period.getLong("id"));
        }
    }

    /**
     * Works the same way as setScenePeriod, but selects consolidation schemes from the model's
     * Entity dimension whose nodetype is "1" and whose number is in the row's comma-separated
     * list. The scenecslscheme collection is fully replaced.
     */
    private void setSceneCsl(ImportBillData bill, DynamicObject memberTreeDy) {
        JSONObject scenePeriodJson = bill.getData().getJSONObject("scenecslscheme");
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("dimension", "=", MemberReader.getDimensionIdByNum(modelId, "Entity"));
        QFilter qfCsl1 = new QFilter("number", "in", scenePeriodJson.getString("number").split(","));
        QFilter qfCsl2 = new QFilter("nodetype", "=", "1");
        DynamicObjectCollection cslDys = QueryServiceHelper.query("bcm_cslscheme", "id,number",
                new QFilter[]{qf, qfCsl1, qfCsl2});
        DynamicObjectCollection dyCol = memberTreeDy.getDynamicObjectCollection("scenecslscheme");
        dyCol.clear();
        for (DynamicObject csl : cslDys) {
            DynamicObject dynamicObject = dyCol.addNew();
            dynamicObject.set("fbasedataid_id", csl.getLong("id"));
        }
    }

    /**
     * Pairs of (scene quote number, member number) whose aggregation factor afterImport must drop.
     */
    private List<Pair<String, String>> toDropFactors = new ArrayList<>();
    /**
     * Pairs of (scene quote number, member number) that afterImport turns into dynamic-calc
     * members with a new aggregation factor.
     */
    private List<Pair<String, String>> toCreateFactors = new ArrayList<>();

    /**
     * The old factor is dropped only when both the old and new isversioned flags are non-null.
     * This happens when a versioned member becomes unversioned, or when it stays versioned but its
     * quote number changes. For example, old quote S1 and new quote S2 for member M queue the drop
     * (S1, M) and the create (S2, M). Every versioned row queues a create, even when its quote is
     * unchanged.
     */
    private void setSceneQuote(ImportBillData bill, DynamicObject memberTreeDy) {
        Optional<DynamicObject> existingDy = RowDataExtUtil.getExistingRecord(bill);
        Boolean isversioned = bill.getData().getBoolean("isversioned");
        JSONObject scenequote = bill.getData().getJSONObject("scenequote");
        if (existingDy.isPresent()) {
            Boolean oldIsversioned = existingDy.get().getBoolean("isversioned");
            if (isversioned != null && oldIsversioned != null) {
                if (!isversioned && oldIsversioned) {
                    toDropFactors.add(Pair.onePair(existingDy.get().getString("scenequote.number"),
                            existingDy.get().getString("number")));
                } else if (isversioned && oldIsversioned) {
                    String newSceneQuoteNumber = scenequote.getString("number");
                    if (!existingDy.get().getString("scenequote.number").equals(newSceneQuoteNumber)) {
                        toDropFactors.add(Pair.onePair(existingDy.get().getString("scenequote.number"),
                                existingDy.get().getString("number")));
                    }
                }
            }
        }
        if (isversioned != null && isversioned) {
            String newSceneQuoteNumber = scenequote.getString("number");
            // Assumes a scene member with the given quote number exists in the model, because the
            // result is dereferenced right away.
            DynamicObject sceneQuote = QueryServiceHelper.queryOne("bcm_scenemembertree", "id",
                    new QFilter("model", "=", model.getLong("id"))
                            .and("number", "=", newSceneQuoteNumber).toArray());
            memberTreeDy.set("isversioned", true);
            memberTreeDy.set("scenequote", sceneQuote.getLong("id"));
            memberTreeDy.set("alonemergeconfig", bill.getData().getBoolean("alonemergeconfig"));
            toCreateFactors.add(Pair.onePair(newSceneQuoteNumber, bill.getData().getString("number")));
        }
    }

    /**
     * Drops run before creates, so when a member's quote changes, its old factor is removed before
     * the new one is added. Every queued create first sets the member's storage type to
     * DynamicCalc.
     */
    @Override
    protected void afterImport() {
        super.afterImport();
        if (toDropFactors.size() > 0) {
            for (Pair<String, String> factor : toDropFactors) {
                OlapServiceHelper.dropAggFactor(model.getString("number"), dimension.getString("number"),
                        factor.p1, 1, factor.p2);
            }
        }
        if (toCreateFactors.size() > 0) {
            for (Pair<String, String> factor : toCreateFactors) {
                OlapServiceHelper.alterMemberStorageType(model.getString("number"), dimension.getString("number"), factor.p2,
                        MemberStorageTypes.DynamicCalc);
                OlapServiceHelper.createAggFactor(model.getString("number"), dimension.getString("number"),
                        factor.p1, 1, factor.p2);
            }
        }
    }
}
