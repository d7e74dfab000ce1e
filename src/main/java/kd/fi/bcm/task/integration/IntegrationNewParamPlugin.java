/*
 * Narrows the F7 choices for the "isscheme" field and hands every other field to
 * IntegrationParamPlugin's beforeF7Select.
 */
package kd.fi.bcm.task.integration;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.bcmdimmap.SchemeUtil;
import kd.fi.bcm.common.enums.integration.IntegrateProductEnum;

public class IntegrationNewParamPlugin extends IntegrationParamPlugin {

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		String key = beforeF7SelectEvent.getProperty().getName();
		if ("isscheme".equals(key)) {
			ListShowParameter l = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			ListFilterParameter lsp = l.getListFilterParameter();
			// Offers schemes of the current model with status "1" whose source product is in
			// SchemeUtil.getDIProduct(). It excludes EXCELIMPORTProduct, JQONLINEProduct and
			// JQProduct, and drops ids that DIIntegrationUtil reports the current user has no
			// permission for.
			QFilter qFilter = new QFilter("model", "=", getModelId());
			qFilter.and("status", "=", "1");
			qFilter.and("issrc.number", "in", SchemeUtil.getDIProduct());
			qFilter.and("issrc.number", "not in", new String[]{IntegrateProductEnum.EXCELIMPORTProduct.getNumber(),IntegrateProductEnum.JQONLINEProduct.getNumber(),IntegrateProductEnum.JQProduct.getNumber()});
			qFilter.and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
			lsp.getQFilters().add(qFilter);
		}else{
			// The parent is called only for other fields, so its own handling of "isscheme" is
			// replaced rather than extended.
			super.beforeF7Select(beforeF7SelectEvent);
		}

	}
}
