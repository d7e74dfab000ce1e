/*
 * Imports adjustment page layout records during model transfer and adds one member-id remapping
 * step for rows of its dimset entry on top of the common bill import.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_adjustpagelayoutset")
public class AdjustPageLayoutInputComponent extends CommonBillInputComponent {

    public AdjustPageLayoutInputComponent(TransferContext transferContext,
                                          EntityName entityName,
                                          PKExchanger pkExchanger,
                                          List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    public void updateEntityNonPKProps() {
        // The shared non-key property updates run first; the dimset step below only adds to them.
        super.updateEntityNonPKProps();
        // isBillEntry is checked first, so the entry name is only compared for entry rows; header
        // rows and other entries keep what the superclass set.
        if (entityName.isBillEntry()
                && entityName.getEntryName().equals("dimset")) {
            iteratorBatchProcess(
                    x -> replaceMemberIdProp2(x, "memeid", "dimension_id", ""));
        }
    }
}
