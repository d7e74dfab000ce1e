/*
 * Edits a file-naming-rule parameter. Clicking the "fileclick" label opens the
 * "bcm_filesheetnamerule" form as a modal dialog. Its returned joiner, rule numbers, rule names
 * and fixed text are then written into model fields and shown on the label. setParams loads the
 * saved JSON parameters into those same fields, and getCustomParams copies them back into the
 * parameter map on save, so loading and saving round-trip through the same keys. The "config"
 * boolean toggles visibility of panel "flexpanelap1" on load and on every change.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ParamCM072Plugin extends ParamSetEditOperation{
	
	/**
	 * Each constant is used both as a model field key and as the key in the saved parameter map.
	 */
	private static final String FIX_VALUE = "fixvalue";
	protected static final String CONNECT_STR = "connectstr";
	private static final String CONFIG = "config";
	protected static final String FILE_CLICK = "fileclick";
	protected static final String FILESHOW_TYPE = "fileshowtype";
	protected static final String FILESHOW_NUM = "fileshownum";
	protected static final String FILESHOW_NAME = "fileshowname";
	// 默认选择组织编码 场景编码 年度名称 期间名称 报表名称
	protected List<String> fileDefaultRuleNumbers = Lists.newArrayList("orgnumber", "scenenumber", "yearname","periodname", "reportname");
	protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ParamCM072Plugin.class);
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{FILE_CLICK});
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// A dialog closed without return data leaves every field unchanged.
		if(e.getReturnData() == null){
			return;
		}
		String actionKey = e.getActionId();
		if (FILE_CLICK.equals(actionKey)) {
			Map<String,Object> returnData = (Map<String, Object>)e.getReturnData();
			String joiner = (String)returnData.get("joiner");
			List<String> ruleNumbers = (List<String>)returnData.get("ruleNumbers");
			List<String> ruleNames = (List<String>)returnData.get("ruleNames");
			// If no rule names come back, nothing is written, including the joiner and the fixed
			// text.
			if(ruleNames == null || ruleNames.isEmpty()){
				return;
			}
			String fixvalue = (String)returnData.get("txt");
			Label label = (Label) getView().getControl(actionKey);
			label.setText(String.join(joiner,ruleNames));
			// fileshowtype keeps the serialized rule-number list, while fileshownum and
			// fileshowname keep joined strings. For example, joiner "_" with numbers [orgnumber,
			// yearname] gives fileshownum "orgnumber_yearname".
			getModel().setValue(FILESHOW_TYPE, ObjectSerialUtil.toByteSerialized(ruleNumbers));
			getModel().setValue(CONNECT_STR, joiner);
			getModel().setValue(FIX_VALUE, fixvalue);
			getModel().setValue(FILESHOW_NAME, String.join(joiner,ruleNames));
			getModel().setValue(FILESHOW_NUM, String.join(joiner,ruleNumbers));
		}
	}
	
	@Override
	protected void setParams() {
		ParamSettingModel paramSettingModel = getParamSettingModel();
		// A non-Boolean or empty config value counts as false. Visibility is first set from the
		// model and then overridden by the saved params when they exist.
		boolean config = getModel().getValue(CONFIG) instanceof Boolean ? (boolean)getModel().getValue(CONFIG) :false;
		getView().setVisible(config, "flexpanelap1");
		try {
			// Any exception here, such as a failed cast, is only logged. Fields already set before
			// the failure keep their new values.
			JSONObject params = (JSONObject) paramSettingModel.getParamsWithDateType();
			if(params != null){
				// A missing config key in the saved params maps to false instead of null.
				config =params.getBoolean(CONFIG) == null ? false: params.getBoolean(CONFIG);
				getView().setVisible(config, "flexpanelap1");
				getModel().setValue(CONFIG, config);
				getModel().setValue(FILESHOW_TYPE, params.getString(FILESHOW_TYPE));
				getModel().setValue(CONNECT_STR, params.getString(CONNECT_STR));
				getModel().setValue(FIX_VALUE, params.getString(FIX_VALUE));
				getModel().setValue(FILESHOW_NUM, params.getString(FILESHOW_NUM));
				getModel().setValue(FILESHOW_NAME, params.getString(FILESHOW_NAME));
				// 设置文件命名规则-文件名
				Label label = (Label) getView().getControl(FILE_CLICK);
				// The label keeps its current text unless a non-empty saved file name exists.
				if (!StringUtil.isEmptyString(params.getString(FILESHOW_NAME))) {
					label.setText(params.getString(FILESHOW_NAME));
				}
			}
		} catch (Exception e) {
			log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
		}
	}
	
	@Override
	protected PsResultModel getCustomParams(){
		PsResultModel customParams = super.getCustomParams();
		Object params = customParams.getParams();
		// The values are added only when the base params object is a Map; otherwise the base
		// result is returned untouched.
		if(params instanceof Map){
			IDataModel model = this.getModel();
			boolean config = model.getValue(CONFIG) instanceof Boolean ? (Boolean)model.getValue(CONFIG) : false;
			((Map)params).put(CONFIG, config);
			((Map)params).put(FILESHOW_TYPE, model.getValue(FILESHOW_TYPE));
			((Map)params).put(CONNECT_STR, model.getValue(CONNECT_STR));
			((Map)params).put(FIX_VALUE, model.getValue(FIX_VALUE));
			((Map)params).put(FILESHOW_NUM, model.getValue(FILESHOW_NUM));
			((Map)params).put(FILESHOW_NAME, model.getValue(FILESHOW_NAME));
		}
		return customParams;
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// Every click is forwarded with the control's key. Only FILE_CLICK gets dialog parameters
		// and a caption; any other key opens the same form with empty parameters.
		this.showFileSheetNameRuleView(((Control)evt.getSource()).getKey());
	}
	
	/**
	 * 文件命名规则-规则视图
	 */
	public void showFileSheetNameRuleView(String key) {
		FormShowParameter fp = new FormShowParameter();
		fp.setFormId("bcm_filesheetnamerule");
		fp.getOpenStyle().setShowType(ShowType.Modal);
		// The clicked key becomes the callback action id, which closedCallBack checks against
		// FILE_CLICK.
		CloseCallBack closeCallBack = new CloseCallBack(this, key);
		fp.setCloseCallBack(closeCallBack);
		Map<String, Object> params = new HashMap<String, Object>(16);
		if(FILE_CLICK.equals(key)){
			Object connect = this.getModel().getValue(CONNECT_STR);
			params.put("connectstr", connect);
			Object fileShow = this.getModel().getValue(FILESHOW_TYPE);
			// The stored rule selection is passed only when it is non-null with non-empty text;
			// otherwise the serialized default list is sent.
			params.put("defaultruleselect", (fileShow != null && !StringUtil.isEmptyString(fileShow.toString())) ? fileShow:ObjectSerialUtil.toByteSerialized(fileDefaultRuleNumbers));
			params.put("txt", this.getModel().getValue(FIX_VALUE));
			params.put("isAEF", true);
			fp.setCaption(ResManager.loadKDString("文件命名规则-文件名", "ReportMultiExportPlugin_12", "fi-bcm-formplugin", new Object[0]));
		}
		fp.setCustomParams(params);
		getView().showForm(fp);
	}
	
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
         super.propertyChanged(e);
         // Only a change to the config property toggles the panel, using the same
         // non-Boolean-as-false rule as setParams.
         if (e.getProperty().getName().equals(CONFIG)) {
    		boolean config = getModel().getValue(CONFIG) instanceof Boolean ? (boolean)getModel().getValue(CONFIG) :false;
        	getView().setVisible(config, "flexpanelap1");
         }
    }

}
