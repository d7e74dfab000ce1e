/*
 * Checks an imported scene row that sits below a parent. Its period numbers must all be period
 * members of the current model, and its default change type must be filled in. The first failed
 * check returns its message, and a row with no parent is not checked at all.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.validators.scene;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * A scene below the root (as the member form asks) names its periods, each a period member of the
 * model, and its default change type.
 */
public class ScenePeriodDchangetypeValidator extends AbstractDimensionImportValidator {

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Optional<DynamicObject> parent = RowDataExtUtil.getParent(bill);
        // A row with no parent is the root scene and skips every check below.
        if (!parent.isPresent()) {
            return Optional.empty();
        }
        String periods = ImportHelper.getImportBillProp(bill, "sceneperiod.number").toString().trim();
        if (periods.isEmpty()) {
            return Optional.of(ImportMsgUtils.sceneNotValid());
        }
        // The numbers are split on commas only, and each piece is looked up exactly as it is.
        String[] numbers = periods.split(",");
        int found = QueryServiceHelper.query("bcm_periodmembertree", "id",
                new QFilter("model", "=", getModelId()).and("number", "in", numbers).toArray()).size();
        // The count of matching members must equal the count of numbers given. For "P1,P2,P3" with
        // only P1 and P2 in the model, 2 does not equal 3 and the row is refused. A number listed
        // twice, as in "P1,P1", finds its member once against two numbers and is refused too.
        if (found != numbers.length) {
            return Optional.of(ImportMsgUtils.sceneNotValid());
        }
        // This runs only after the periods pass, so a row with both faults reports only the scene
        // message.
        if (ImportHelper.getImportBillProp(bill, "dchangetype").toString().trim().isEmpty()) {
            return Optional.of(ResManager.loadKDString("请输入“默认变动类型”。", "ScenePeriodDchangetypeValidator_0",
                    "fi-bcm-formplugin", new Object[0]));
        }
        return Optional.empty();
    }
}
