package kd.fi.bcm.formplugin.dimension.batchimp.validators.common;

import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportHelper;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportMsgUtils;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.RowDataExtUtil;
import kd.fi.bcm.formplugin.dimension.batchimp.persist.PersistProxy;
import kd.fi.bcm.formplugin.dimension.batchimp.validators.AbstractDimensionImportValidator;

/**
 * The row's parent number names a stored (not shared) member of the dimension; it is kept with
 * the row (and as its extparent) for the later steps.
 */
public class ParentNumberExistAndSetValidator extends AbstractDimensionImportValidator {

    @Override
    public int getWeight() {
        return 10;
    }

    @Override
    public Optional<String> validate(ImportBillData bill) {
        Optional<DynamicObject> parent = PersistProxy.instance.getNonShareMember(ImportHelper.getParentNumber(bill.getData()), false);
        if (!parent.isPresent()) {
            return Optional.of(ImportMsgUtils.notExistParentNumber());
        }
        RowDataExtUtil.addExtObject(bill, parent.get(), RowDataExtUtil.PARENT);
        bill.getData().put("extparent", parent.get());
        return Optional.empty();
    }
}
