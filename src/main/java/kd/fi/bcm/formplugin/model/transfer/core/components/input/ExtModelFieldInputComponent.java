/*
 * Registers bcm_extmodelfield on ReferInputComponent without overrides. Every import step is
 * inherited, including the addition of the entity type's reference-column keys to the exchanged
 * simple properties.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

/**
 * Imports the records of bcm_extmodelfield (and its entries) with their references moved to the new keys.
 */
@TransferComponent(entityNumber = "bcm_extmodelfield")
public class ExtModelFieldInputComponent extends ReferInputComponent {

    /**
     * Keeps no state and does no work of its own.
     */
    public ExtModelFieldInputComponent(TransferContext transferContext, EntityName entityName, PKExchanger pkExchanger,
            List<DynamicObjWrap> billOrEntries) {
        // Forwards the context, entity name, exchanger and records to the base unchanged.
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }
}
