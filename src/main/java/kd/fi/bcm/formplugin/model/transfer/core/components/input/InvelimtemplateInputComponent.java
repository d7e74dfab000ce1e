/*
 * After the parent's non-key updates, rewrites the dimension member ids on the dimscope entry rows
 * of bcm_invelimtemplate records. Other entry levels get only the parent's processing.
 */
package kd.fi.bcm.formplugin.model.transfer.core.components.input;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.model.transfer.core.DynamicObjWrap;
import kd.fi.bcm.formplugin.model.transfer.core.EntityName;
import kd.fi.bcm.formplugin.model.transfer.core.PKExchanger;
import kd.fi.bcm.formplugin.model.transfer.core.TransferComponent;
import kd.fi.bcm.formplugin.model.transfer.core.TransferContext;

@TransferComponent(entityNumber = "bcm_invelimtemplate")
public class InvelimtemplateInputComponent extends CommonBillInputComponent {
	public InvelimtemplateInputComponent(TransferContext transferContext,
										 EntityName entityName,
										 PKExchanger pkExchanger,
										 List<DynamicObjWrap> billOrEntries) {
		super(transferContext, entityName, pkExchanger, billOrEntries);
	}

	@Override
	public void updateEntityNonPKProps() {
		super.updateEntityNonPKProps();
		// 维度"dimscope.dimensionmember"
		if ("dimscope".equals(entityName.getEntryName())) {
			iteratorBatchProcess(obj -> {
				// replaceMemberIdProp2 receives the member property, the property holding its
				// dimension id, and an empty string as its last argument.
				replaceMemberIdProp2(obj, "dimensionmember", "dimension_id", "");
			});
		}
	}
}
