/*
 * In a consolidation import only, checks the row's comma-separated org view numbers. It counts
 * matches among the model's Entity-dimension schemes of node type "1".
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.scene;

import java.util.Optional;

import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportContextHolder;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * In consolidation, the org views a scene applies to are views (not view groups) of the model's
 * Entity dimension.
 */
public class SceneCslschemeValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        if (!ImportContextHolder.getImportContext().isCM()) {
            return Optional.empty();
        }
        String views = ImportHelper.getImportBillProp(bill, "scenecslscheme.number").toString().trim();
        if (views.isEmpty()) {
            return Optional.empty();
        }
        // Parts are used as written, without trimming.
        String[] numbers = views.split(",");
        int found = QueryServiceHelper.query("bcm_cslscheme", "id", new QFilter("model", "=", getModelId())
                .and("dimension", "=", MemberReader.getDimensionIdByNum(getModelId(), "Entity"))
                .and("nodetype", "=", "1").and("number", "in", numbers).toArray()).size();
        // The check is by count: with "V1,V2" both must be found. A number written twice counts as
        // two parts but is not matched twice, so "V1,V1" fails.
        return found == numbers.length ? Optional.empty() : Optional.of(ImportMsgUtils.notExistCslOfScene());
    }
}
