/*
 * Imports business rule distribution records, remapping the key held in the "object" property,
 * whose target entity is not fixed but is named per row in "objecttype".
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.RecordLocator;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_bizruledistribution")
public class BizRuleDistributionInputComponent extends CommonBillInputComponent {

    public BizRuleDistributionInputComponent(TransferContext transferContext, EntityName entityName,
                                             PKExchanger pkExchanger,
                                             List<DynamicObjWrap> billOrEntries) {
        super(transferContext, entityName, pkExchanger, billOrEntries);
    }

    /**
     * Returns true once it has rewritten the "object" reference, and false for every other
     * property, which it leaves untouched.
     */
    @Override
    protected boolean updateEntityReferPK(EntityName curEntityName, DynamicObject dynamicObject, String dyOriginPk, String referIdPropName,
                                          IDataEntityProperty basedataProp, String propEntityName) {
        if ("object".equals(basedataProp.getName())) {
            String referObjectEntity = dynamicObject.getString("objecttype");
            // Any object type beginning with bcm_papertemplate is folded to that one entity, so a
            // row typed "bcm_papertemplateX" is looked up among bcm_papertemplate keys.
            if(referObjectEntity.startsWith("bcm_papertemplate")) {
                referObjectEntity = "bcm_papertemplate";
            }
            // The old id is read as text and replaced in place by the key pkExchanger maps it to,
            // with the row's object type passed as the explicit target entity.
            String oldBaseDataId = dynamicObject.get(referIdPropName).toString();
            dynamicObject.set(referIdPropName,
                    pkExchanger.getNewPK(new RecordLocator(entityName, referIdPropName, dyOriginPk), Optional.of(new EntityName(referObjectEntity)),
                            oldBaseDataId, true));
            return true;
        }
        return false;
    }
}
