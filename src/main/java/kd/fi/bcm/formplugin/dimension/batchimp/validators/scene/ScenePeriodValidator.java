/*
 * For the CM application only, checks that every comma-separated period number and every
 * comma-separated consolidation scheme number on an imported scene row exists in the model. Each
 * list is queried in one call. The row fails when the count of returned rows differs from the
 * count of entries, so a repeated entry fails too: "P1,P1" asks for two rows but finds one.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.scene;

import com.alibaba.fastjson.JSONObject;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

import org.apache.commons.collections.CollectionUtils;

/**
 * 校验时间和合并口径是否属于场景，不属于报错
 */
public class ScenePeriodValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        if (ApplicationTypeEnum.CM.getAppnum().equals(ImportContextHolder.getImportContext().getAppId())) {
            JSONObject scenePeriodJson = bill.getData().getJSONObject("sceneperiod");
            String[] spNums = scenePeriodJson.getString("number").split(",");
            QFilter qf = new QFilter("model", "=", getModelId());
            QFilter qf1 = new QFilter("number", "in", spNums);
            DynamicObjectCollection scenePeriods = QueryServiceHelper.query("bcm_periodmembertree",
                    "id,number", new QFilter[]{qf, qf1});
            // Each number is expected to match one row per model, so "M01,M02" passes only when
            // both rows are found.
            if (CollectionUtils.isEmpty(scenePeriods) || scenePeriods.size() != spNums.length) {
                return Optional.of(ImportMsgUtils.sceneNotValid());
            }

            JSONObject sceneCslJson = bill.getData().getJSONObject("scenecslscheme");
            String[] scNums = sceneCslJson.getString("number").split(",");
            // The schemes are those of the model's Entity dimension.
            qf.and("dimension", "=", MemberReader.getDimensionIdByNum(getModelId(), "Entity"));
            QFilter qf2 = new QFilter("number", "in", scNums);
            // qf was changed in place by and(), so this query filters on model and Entity
            // dimension together with qf2.
            DynamicObjectCollection sceneCsls = QueryServiceHelper.query("bcm_cslscheme",
                    "id,number", new QFilter[]{qf, qf2});
            if (CollectionUtils.isEmpty(sceneCsls) || sceneCsls.size() != scNums.length) {
                return Optional.of(ImportMsgUtils.sceneOfCslNotValid());
            }

        }
        return Optional.empty();

    }
}
