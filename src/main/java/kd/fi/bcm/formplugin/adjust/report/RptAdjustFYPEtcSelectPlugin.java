/*
 * Dialog for picking a year, period and scenario. It preloads the model and these values from the
 * caller's custom params. On confirm it returns the chosen year and period ids plus isupdaterate
 * to the parent and closes.
 */
package kd.fi.bcm.formplugin.adjust.report;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 
 * <pre>
 *  选择财年、期间、场景并返回给父页面
 * </pre>
 *
 */
public class RptAdjustFYPEtcSelectPlugin extends AbstractBaseFormPlugin {

	private static final List<String> dimKeys = Arrays.asList("year", "period",
            "scenario");

	@Override
	public void initialize() {
		super.initialize();
		// 初始化维度为单选
		Map<String, SingleF7TypeEnum> map = new HashMap<>(16);
		// All three fields become single-select F7s limited to leaf members.
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		
		initSingleMemberF7(map);
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = getView().getFormShowParameter();
        String modelCus = (String)formShowParameter.getCustomParam("model");
        // Without a "model" param nothing is preloaded and KEY_MODEL_ID is not cached.
        if(modelCus == null) {
        	return;
        }
        getPageCache().put("KEY_MODEL_ID", modelCus);
		IDataModel model = getModel();
        model.setValue("model", modelCus);
        model.setValue("year", formShowParameter.getCustomParam("year"));
        model.setValue("period", formShowParameter.getCustomParam("period"));
        
        // The scenario comes from the "bcm_scenemember" param, not "scenario".
        model.setValue("scenario", formShowParameter.getCustomParam("bcm_scenemember"));

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if ("btn_confirm".equals(itemKey)) {
			IDataModel model = this.getModel();
            DynamicObject yearDyn = (DynamicObject) model.getValue("year");
            DynamicObject periodDyn = (DynamicObject) model.getValue("period");
            IFormView view = this.getView();
			// Both year and period are required; otherwise an error shows and the dialog stays
			// open.
			if (yearDyn == null || periodDyn == null) {
                view.showErrorNotification(ResManager.loadKDString("请选择财年、期间","RptAdjustFYPEtcSelectPlugin_0",
                        "fi-bcm-formplugin", new Object[0]));
				return;
			}
			Map<String, Object> returnData = new HashMap<>(16);
			returnData.put("year", yearDyn.getLong("id"));
			returnData.put("period", periodDyn.getLong("id"));
			// isupdaterate is returned as the raw model value; the scenario is never returned.
			returnData.put("isupdaterate", getModel().getValue("isupdaterate"));
			view.returnDataToParent(returnData);
			view.close();
		}
	}

}
