package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Set;

import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.EntityPropertyParseHelper;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * The base of the import components of the model's entities: every reference of the entity's type is
 * rewritten to the new keys, by the column that holds its id ("property_id"), also where the records'
 * type does not list that column as a property of its own.
 */
public class ReferInputComponent extends CommonBillInputComponent {

    public ReferInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger,
            List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    @Override
    protected void addExtraFields(Set<String> exchangeSimpleProps) {
        exchangeSimpleProps.addAll(EntityPropertyParseHelper.getReferComplexPropMap(this.entityType).keySet());
    }
}
