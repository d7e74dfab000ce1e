/*
 * Backs a dialog for editing report template parameters. afterCreateNewData copies the flags
 * passed in by the opening form into the model, then shows or hides panels based on model-level
 * system parameters. The dentity entry grid holds the organization list stored as uncheckentity.
 * Rows are added through a modal member picker, whose result comes back in closedCallBack, and
 * removed with the deleterow button. Confirm packs the model values into a map, with the grid
 * serialized to JSON, and returns it to the parent. The page-cache key isFromSave lets
 * beforeClosed tell a save-driven close from a user close, so only the latter prompts about
 * unsaved changes.
 */
package kd.fi.bcm.formplugin.template;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.TemplateUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RptParamPlugin extends AbstractBaseFormPlugin {

	/**
	 * Keys that serve both as model field names and as custom-parameter keys from the parent;
	 * confirm reuses most of them as keys of the returned map.
	 */
	private String ISALLOWADDIC = "isallowaddic";
	private String ISAUTOCALCULATE = "isautocalculate";
	private String ISONLYSHOWBEFCURPERIOD = "isonlyshowbefcurperiod";
	private String ACCOUNTRECLASS = "accountreclass";
	private String ISSAVEBYDIM = "issavebydim";
	private static final String ISCHECKSTATUS = "ischeckstatus";
	private static final String UNCHECKENTITY = "uncheckentity";
	private static final String ENTITY = "entity";
	private static final String RANGE_VALUE = "rangevalue";
	private static final String ISPERMIT = "ispermit";
	private static final String ALTERNATEFLOAT = "alternatefloat";
	/**
	 * Key of both the organization entry entity and its grid control.
	 */
	public static final String SELECT_ORG_ENTITY_ID = "dentity";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Unboxing casts: the parent must pass these three as Booleans, because a missing value
		// throws NullPointerException here. Later flags go through getFormCustomParamBoolean,
		// which defaults to false.
		boolean isallowaddic = (boolean) getFormCustomParam(ISALLOWADDIC);
		boolean isautocalculate = (boolean) getFormCustomParam(ISAUTOCALCULATE);
		boolean issavebydim = (boolean) getFormCustomParam(ISSAVEBYDIM);
		String accountreclass = (String) getFormCustomParam(ACCOUNTRECLASS);
		// The checkbox fields are written as 1 or 0 rather than as Booleans.
		getModel().setValue(ISALLOWADDIC, isallowaddic ? 1 : 0);
		getModel().setValue(ISAUTOCALCULATE, isautocalculate ? 1 : 0);
		getModel().setValue(ACCOUNTRECLASS, accountreclass);
		getModel().setValue(ISONLYSHOWBEFCURPERIOD,
				getFormCustomParamBoolean(ISONLYSHOWBEFCURPERIOD) ? 1 : 0);
		// For a weave report, alternatefloat is forced off and hidden whatever value the parent
		// passed.
		if (getFormCustomParamBoolean("isWeaveReport")) {
			getModel().setValue(ALTERNATEFLOAT, 0);
			getView().setVisible(false, ALTERNATEFLOAT);
		} else {
		getModel().setValue(ALTERNATEFLOAT,
				getFormCustomParamBoolean(ALTERNATEFLOAT) ? 1 : 0);
		}

		// Runs after the alternatefloat branch. Without save-by-dimension, allowaddic is cleared
		// and both checkboxes are locked, though alternatefloat keeps its loaded value.
		if (!issavebydim) {
			getModel().setValue(ISALLOWADDIC, false);
			getView().setEnable(false, ISALLOWADDIC, ALTERNATEFLOAT);
		}

		//权限控制
		Boolean ischeckstatus = (Boolean) getFormCustomParam(ISCHECKSTATUS);
		String uncheckentity = (String) getFormCustomParam(UNCHECKENTITY);
		Boolean glBookClose = (Boolean) getFormCustomParam("isglbookclosing");
		getModel().setValue("isglbookclosing", glBookClose);
		//获取CM018参数值，控制权限内容是否可见
		boolean isCM018 = ConfigServiceHelper.getBoolParam(getModelId(), "CM018", "checkreport");
		boolean isCM042 = ConfigServiceHelper.getCM042(getModelId(), 0L);
		// With neither CM018 nor CM042 on, the whole permission tab is hidden. Otherwise ispermit
		// is hidden and each hint shows only for its own parameter. For example, CM018 on and
		// CM042 off fills hintap but hides isglbookclosing and its info text.
		if (!isCM018 && !isCM042) {
			getView().setVisible(false, "permtab");
		} else {
			getView().setVisible(false, ISPERMIT);
			if (isCM018) {
				String msg = ResManager.loadKDString("此开关依赖于系统参数“CM018 报表与总账账簿的状态校验”。开启该参数后，可见当前内容。开启此开关后，对当前报表执行上报等状态操作时，将根据“CM018 报表与总账账簿的状态校验”参数设置，校验总账的结账状态。",
						"RptParamPlugin_2","fi-bcm-formplugin",new Object[0]);
				getModel().setValue("hintap", msg);
			} else {
				getView().setVisible(false, "hintap", ISCHECKSTATUS);
			}
			if (isCM042) {
				String msg = ResManager.loadKDString("此开关依赖系统参数“CM042 报表取数与总账账簿状态的校验”。开启该参数，可见当前内容。开启此开关后，对当前报表执行公式取数时，将根据CM042参数设置，校验总账结账状态。注：该参数控制不区分公式，即当前模板的所有公式都执行取数。",
						"RptParamPlugin_9","fi-bcm-formplugin",new Object[0]);
				getModel().setValue("isglbookclosinginfo", msg);
			} else {
				getView().setVisible(false, "isglbookclosing", "isglbookclosinginfo");
			}
		}
		// The field is visible only when the model parameter is on, and isExitChange compares it
		// only under the same condition.
		if(ConfigServiceHelper.getBoolParam(getModelId(), "isOnlyShowBefCurPeriod")){
			getView().setVisible(true, ISONLYSHOWBEFCURPERIOD);
		}else{
			getView().setVisible(false, ISONLYSHOWBEFCURPERIOD);
		}
		// ischeckstatus is unboxed into a primitive parameter, so a null custom parameter throws
		// here.
		loadSelectOrgs(ischeckstatus, uncheckentity);
		Boolean isDefaultHasAuth = (Boolean) getFormCustomParam("isdefaulthasauth");
		getModel().setValue("ispermit", isDefaultHasAuth);
		
		// KEY_MODEL_ID must be passed as a non-null Long, or toString throws. The CM070 lookup
		// below uses this id, not getModelId().
		Long modelid = (Long) getFormCustomParam("KEY_MODEL_ID");
		getPageCache().put("KEY_MODEL_ID", modelid.toString());
		boolean cm070 = ConfigServiceHelper.getBoolParam(modelid, "CM070", "checkreport");
		if(!cm070) {
			getView().setVisible(false, "crosscheck");
		}else {
			Object croseCheckStatus = getFormCustomParam("crosscheckstatus");
			Object scope = getFormCustomParam("checkscope");	
			// A non-Boolean crosscheckstatus falls back to false and a null checkscope to 0.
			// checkscope is then visible only while cross-checking is on, matching
			// propertyChanged.
			getModel().setValue("crosscheckstatus", croseCheckStatus instanceof Boolean ? croseCheckStatus : false);
			getModel().setValue("checkscope", scope == null ? 0 : scope);
			getView().setVisible(false, "ispermit");
			String msg = ResManager.loadKDString("此开关依赖于系统参数“CM070 报表与总账勾稽的状态校验”。开启该参数后，可见当前内容。开启此开关后并选择校验范围后，总账取消勾稽时，将校验报表的状态。",
					"RptParamPlugin_3",
						"fi-bcm-formplugin",new Object[0]);
			getModel().setValue("hintap1", msg);
			getView().setEnable(false, "hintap1");
			getView().setVisible(croseCheckStatus instanceof Boolean ? (Boolean) croseCheckStatus : false, "checkscope");
		}
	}

	/**
	 * Expects exactly five values, in the order entity, number, rangevalue, oid, pid. Any other
	 * count writes nothing to the row.
	 */
	private void loadSingleRow(int row,String... values) {
		if(values != null && values.length ==5) {
			getModel().setValue(ENTITY, values[0], row);
			getModel().setValue("number", values[1], row);
			getModel().setValue(RANGE_VALUE, values[2], row);
			getModel().setValue("oid", values[3], row);
			getModel().setValue("pid", values[4], row);
		}
	}
	
	/**
	 * Always stores the flag, but fills the grid only when checking is on. The rows come from
	 * TemplateUtil.getLegalSelectOrgs given the saved uncheckentity. All rows are created in one
	 * batch first, so list index i is written to row i.
	 */
	private void loadSelectOrgs(boolean ischeckstatus, String unCheckEntity) {
		getModel().setValue(ISCHECKSTATUS, ischeckstatus);
		if (!ischeckstatus) {
			return;
		}
		List<Map<String,String>> selectOrgs = TemplateUtil.getLegalSelectOrgs(getModelId(), null,unCheckEntity,new HashSet<>(16),new HashSet<>(16));
		if (CollectionUtils.isNotEmpty(selectOrgs)) {
			getModel().batchCreateNewEntryRow(SELECT_ORG_ENTITY_ID, selectOrgs.size());
			for (int i = 0;i<selectOrgs.size();i++) {
				Map<String,String> map = selectOrgs.get(i);
				loadSingleRow(i,map.get(ENTITY), map.get("number"),map.get(RANGE_VALUE),map.get("oid"),map.get("pid"));
			}
		}
	}

	/**
	 * Returns true only when the parameter is a Boolean true; null or any other type yields false.
	 */
	private boolean getFormCustomParamBoolean(String key) {
		boolean flag = false;
		Object param = getFormCustomParam(key);
		if (param != null) {
			return param instanceof Boolean ? (Boolean) param : false;
		}
		return flag;
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The three button keys registered here are dispatched in click.
		this.addClickListeners("confirm", "addrow", "deleterow");
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		String key = c.getKey();
		switch (key) {
		case "confirm":
			confirm();
			break;
		case "addrow":
			showSelectOrgView();
			break;
		case "deleterow":
			deleteOrgMember();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// The current rows are read before the switch so the merge can skip members already
		// listed.
		DynamicObjectCollection olddoc = getModel().getEntryEntity(SELECT_ORG_ENTITY_ID);
		switch (actionId) {
		case "selectmember":
			if (e.getReturnData()!= null) {
				DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
				selectOrgMember(olddoc, newdoc);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Merges picked members into the grid. A picked object is skipped when an existing row has the
	 * same oid (position 4) and rangevalue (position 5). Otherwise a row is appended, mapping
	 * positions 3, 2, 5, 4 and 6 to entity, number, rangevalue, oid and pid.
	 */
	private void selectOrgMember(DynamicObjectCollection olddoc, DynamicObjectCollection newdoc) {
		IDataModel model = getModel();
		boolean isexist = false;
		Set<Integer> list = new HashSet<>(16);
		EntryGrid eg = (EntryGrid) getControl(SELECT_ORG_ENTITY_ID);
		int[] rows = eg.getSelectRows();
		for(DynamicObject newone : newdoc) {
			isexist = false;
			for(DynamicObject oldone : olddoc) {
				if(newone.get(4).equals(oldone.get("oid"))&& newone.get(5).equals(oldone.get(RANGE_VALUE))) {
					isexist = true;
					break;
				}
			}
			if(!isexist) {
				int index = model.createNewEntryRow(SELECT_ORG_ENTITY_ID);
				loadSingleRow(index, newone.getString(3),newone.getString(2),newone.getString(5),newone.getString(4),newone.getString(6));
				list.add(index);
			}
		}
		// The selection becomes the new rows plus the rows already selected. For example, an
		// earlier selection {0} plus new rows 3 and 4 selects {0, 3, 4}. The focus row rows[0]
		// follows HashSet iteration order, not insertion order.
		for (int t : rows) {
			list.add(t);
		}
		// Nothing was added and nothing was selected, so the grid selection is left untouched.
		if (list.isEmpty()) {
			return;
		}
		rows = new int[list.size()];
		int index = 0;
		for (Integer row : list) {
			rows[index++] = row;
		}
		eg.selectRows(rows, rows[0]);
	}
	
	/**
	 * Opens the member picker modally with dimension "1". Its result returns under the action id
	 * selectmember, which closedCallBack handles.
	 */
	private void showSelectOrgView() {
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bcm_mulmemberf7base_dis");
		formShowParameter.setCustomParam("dimension", "1");
		formShowParameter.setCaption(ResManager.loadKDString("成员选择 - 组织",
				"RptParamPlugin_0", "fi-bcm-formplugin", new Object[0]));
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectmember");
		formShowParameter.setCloseCallBack(closeCallBack);
		getView().showForm(formShowParameter);
	}

	/**
	 * Deletes the grid rows currently selected in the entry state. With no selection it shows a
	 * tip and changes nothing.
	 */
	private void deleteOrgMember() {
		EntryGrid eg = ((EntryGrid)getControl("dentity"));
		int[] row= eg.getEntryState().getSelectedRows();
		if(row.length<1){
			 getView().showTipNotification(ResManager.loadKDString("请先选择操作数据行。","RptParamPlugin_1","fi-bcm-formplugin",new Object[0]));
			  return;
		}
		getModel().deleteEntryRows(SELECT_ORG_ENTITY_ID, row);
	}

	private void confirm() {
		// Reads back the edited values; each unboxing cast requires the field to hold a non-null
		// Boolean.
		boolean isallowaddic = (boolean) getModel().getValue(ISALLOWADDIC);
		boolean isautocalculate = (boolean) getModel().getValue(ISAUTOCALCULATE);
		boolean isonlyshowbefcurperiod = (boolean) getModel().getValue(ISONLYSHOWBEFCURPERIOD);
		String accountreclass = (String) getModel().getValue(ACCOUNTRECLASS);
		boolean ischeckstatus = (boolean) getModel().getValue(ISCHECKSTATUS);
		boolean isdefaulthasauth = (boolean) getModel().getValue("ispermit");
		boolean isAlternatefloat = (boolean) getModel().getValue(ALTERNATEFLOAT);
		Map<String, Object> value = new HashMap<>();
		value.put(ISALLOWADDIC, isallowaddic);
		value.put(ISAUTOCALCULATE, isautocalculate);
		value.put(ISONLYSHOWBEFCURPERIOD, isonlyshowbefcurperiod);
		value.put(ACCOUNTRECLASS, accountreclass);
		value.put(ISCHECKSTATUS, ischeckstatus);
		value.put("isdefaulthasauth", isdefaulthasauth);
		value.put(ALTERNATEFLOAT, isAlternatefloat);

		// uncheckentity is a JSON array of the grid row maps, one per row. It is an empty string
		// when checking is off or the grid is empty.
		if (ischeckstatus) {
			String unCheckEntity = "";
			List<Map<String, String>> orgList = getOrgSelectedAndResultList(SELECT_ORG_ENTITY_ID);
			if (!orgList.isEmpty()) {
				 unCheckEntity = JSON.toJSONString(orgList);
			}
			value.put(UNCHECKENTITY, unCheckEntity);
		} else {
			value.put(UNCHECKENTITY, "");
		}
		// templateisModified is added only when a change is detected; otherwise the key is absent,
		// not false.
		if (isExitChange()) {
			value.put("templateisModified", true);
		}
		boolean crossCehckStatus = (boolean) getModel().getValue("crosscheckstatus");
		value.put("crosscheckstatus", crossCehckStatus);
		// checkscope is returned only while cross-checking is on.
		if(crossCehckStatus)
			value.put("checkscope", getModel().getValue("checkscope"));
		
		boolean isglbookclosing = (boolean) getModel().getValue("isglbookclosing");
		value.put("isglbookclosing", isglbookclosing);

		// The flag is set before close so beforeClosed lets this close through without prompting.
		getPageCache().put("isFromSave", "true");
		getView().returnDataToParent(value);
		getView().close();
	}
	
	/**
	 * Builds one map per entry row with the same five keys loadSingleRow writes, in grid order.
	 * This is the shape serialized by confirm and compared by isExitChange.
	 */
	private List<Map<String, String>> getOrgSelectedAndResultList(String entityid){
		EntryGrid eg = (EntryGrid) getControl(entityid);
		DynamicObjectCollection entryEntityCollection = getModel().getEntryEntity(entityid);
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		entryEntityCollection.forEach(dd -> {
			HashMap<String, String> orgMap = new HashMap<String, String>();
			orgMap.put("number", dd.getString("number"));
			orgMap.put(ENTITY, dd.getString(ENTITY));
			orgMap.put(RANGE_VALUE, dd.getString(RANGE_VALUE));
			orgMap.put("oid", dd.getString("oid"));
			orgMap.put("pid", dd.getString("pid"));
			if (dd != null) {
				list.add(orgMap);
			}
		
		});
		return list;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		String key = e.getCallBackId();
		// Yes saves through confirm, which also closes. Any other answer sets the flag and closes,
		// discarding edits.
		if ("close_save_comfirm".equals(key)) {
			if (MessageBoxResult.Yes == e.getResult()) {
				confirm();
			} else {
				getPageCache().put("isFromSave", "true");
				getView().close();
			}
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// A user close with pending changes is cancelled and replaced by a Yes/No prompt.
		// Otherwise the flag is removed, so it suppresses only one close.
		if(getPageCache().get("isFromSave")==null && isExitChange()) {
			getView().showConfirm(ResManager.loadKDString("界面数据已变更，是否保存？",
					"TemplateEditPlugin_9",
					"fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
					new ConfirmCallBackListener("close_save_comfirm", this));
			e.setCancel(true);
		}else {
			getPageCache().remove("isFromSave");
		}
	}

	/**
	 * Compares the model against the values the parent passed in, returning at the first
	 * difference. alternatefloat, ispermit, crosscheckstatus, checkscope and isglbookclosing are
	 * not compared.
	 */
	private boolean isExitChange() {
		boolean isallowaddic = (boolean) getValueOnModel(ISALLOWADDIC);
		boolean isautocalculate = (boolean) getValueOnModel(ISAUTOCALCULATE);
		boolean ischeckstatus = (boolean) getValueOnModel(ISCHECKSTATUS);
		if (isallowaddic != getFormCustomParam(ISALLOWADDIC, false)) {
			return true;
		}
		if (isautocalculate != getFormCustomParam(ISAUTOCALCULATE, false)) {
			return true;
		}
		if (ConfigServiceHelper.getBoolParam(getModelId(), "isOnlyShowBefCurPeriod")) {
			boolean isonlyshowbefcurperiod = (boolean) getValueOnModel(ISONLYSHOWBEFCURPERIOD);
			if (isonlyshowbefcurperiod != getFormCustomParam(ISONLYSHOWBEFCURPERIOD, false)) {
				return true;
			}
		}
		if (!StringUtils.equals((CharSequence) getValueOnModel(ACCOUNTRECLASS),(CharSequence) getFormCustomParam(ACCOUNTRECLASS))) {
			return true;
		}
		if (ischeckstatus != getFormCustomParam(ISCHECKSTATUS, false)) {
			return true;
		}
		if(ischeckstatus) {
			String oldTemUnCheckEntity = (String) getFormCustomParam(UNCHECKENTITY);
			List<Map<String, String>> newMapList = getOrgSelectedAndResultList(SELECT_ORG_ENTITY_ID);
			if(newMapList.isEmpty()) {
				if(StringUtils.isNotEmpty(oldTemUnCheckEntity)) {
					return true;
				}
			}else {
				if(StringUtils.isEmpty(oldTemUnCheckEntity)) {
					if(!newMapList.isEmpty()) {
						return true;
					}
				}else {
					// List.equals is order-sensitive and compares the maps key by key. The same
					// two organizations listed in swapped order therefore count as a change.
					List<Map<String, String>> oldMapList = (List<Map<String, String>>) JSON.parse(oldTemUnCheckEntity);
					if(newMapList.size() != oldMapList.size() || !newMapList.equals(oldMapList)) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Only the first change entry is read, and non-Boolean values are ignored. The scope field
		// then shows or hides with the switch.
		if("crosscheckstatus".equals(e.getProperty().getName())) {
			ChangeData changeData = e.getChangeSet()[0];
			if(changeData ==null || !(changeData.getNewValue() instanceof Boolean))
				return;
			getView().setVisible((Boolean) changeData.getNewValue(), "checkscope");
		}
	}
}
