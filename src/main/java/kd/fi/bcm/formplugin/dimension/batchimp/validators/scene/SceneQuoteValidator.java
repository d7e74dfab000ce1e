/*
 * Checks an imported scene row marked as versioned. It may not be an existing preset member, and
 * it must quote a scene number of the same model that is not versioned itself. A row that is not
 * versioned passes, and the first failed check returns its own message.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.scene;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.dimension.DimMemTypeEnum;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * A versioned scene quotes another scene of the model, which is not versioned itself; a preset
 * scene is not versioned.
 */
public class SceneQuoteValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        // Only versioned rows quote another scene, so any other row needs none of the checks
        // below.
        if (!ImportHelper.getImportBillBooleanProp(bill, "isversioned")) {
            return Optional.empty();
        }
        Optional<DynamicObject> existing = RowDataExtUtil.getExistingRecord(bill);
        // An existing record whose issysmember text equals the SYSMEM index is a preset scene and
        // may not become versioned. A new row has no existing record and skips this check.
        if (existing.isPresent()
                && String.valueOf(DimMemTypeEnum.SYSMEM.getIndex()).equals(existing.get().getString("issysmember"))) {
            return Optional.of(ImportMsgUtils.presetSceneCannotVersioned());
        }
        String quote = ImportHelper.getImportBillProp(bill, "scenequote.number").toString().trim();
        if (quote.isEmpty()) {
            return Optional.of(ImportMsgUtils.quoteSceneMustInput());
        }
        // The quoted scene is looked up by number within the current model only. A scene with the
        // same number in another model does not count.
        DynamicObject quoted = QueryServiceHelper.queryOne("bcm_scenemembertree", "id,isversioned",
                new QFilter("model", "=", getModelId()).and("number", "=", quote).toArray());
        if (quoted == null) {
            return Optional.of(ImportMsgUtils.quoteSceneNotValid());
        }
        // Quoting a versioned scene is refused, so a versioned scene always quotes a scene that is
        // not versioned.
        if (quoted.getBoolean("isversioned")) {
            return Optional.of(ImportMsgUtils.sceneCannotQuoted());
        }
        return Optional.empty();
    }
}
