/*
 * Replaces the standard base-data pick button with a modal single-member selection form (default
 * "bcm_singlemember") and writes the chosen member back when that form closes. The hosting plugin
 * sets model, dimension, scope, custom data and similar values through the setters before the user
 * clicks, because click reads the fields at that moment and copies them into the form's custom
 * parameters. closedCallBack reads the returned row's "memberid" and, depending on the flags,
 * returns it to the parent view, writes it into the current entry row, or writes it into a header
 * field. addFilter and setQFilters narrow list-based lookups when dimNumber names the entity or
 * period dimension.
 */
package kd.fi.bcm.formplugin.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.util.LongUtil;

public class BasedataEditSingleMemberF7 extends BasedataEdit {
	
	protected Long modelId;

	protected Long dimId;

	// F7弹框
	protected String f7Name;
	/**
	 * Sent unchanged to the selection form as the "f7Value" custom parameter.
	 */
	protected int    f7Value;
	protected String entity;
	/**
	 * When true, closedCallBack returns the picked member id to the parent view instead of setting
	 * a field on this model.
	 */
	protected boolean isOnlyReturnId = false;
	
	/**
	 * Null routes the close callback back to this control by its key. Otherwise the callback goes
	 * to the named class with f7Name as the action id.
	 */
	protected String callBackClassName;

	protected String formId="bcm_singlemember";

	protected String f7title; // 单成员F7窗口标题

	/**
	 * Sent to the selection form as the "scope" custom parameter. Its meaning is decided by that
	 * form.
	 */
	protected int scope;

	/**
	 * Open status for the selection form. It defaults to EDIT unless setStatus changes it.
	 */
	protected OperationStatus status = OperationStatus.EDIT;
	protected boolean isDisplayAllFyOrPeriodMemb = false;
	
	//维度编码
	protected String dimNumber;

	protected SingleF7TypeEnum type;

	protected Map<String, Object> customData;

	private QFilter customFilter;

	/**
	 * Sent under the custom parameter key "isShowSystemVariables". The form receives the list
	 * itself, or null if the setter was never called.
	 */
	private List<String> systemVariables;
	
	public QFilter getCustomFilter() {
		return customFilter;
	}

	public void setCustomFilter(QFilter customerFilter) {
		this.customFilter = customerFilter;
	}

	public Long getModelId() {
		return modelId;
	}

	public void setModelId(Long modelId) {
		this.modelId = modelId;
	}

	public String getF7Name() {
		return f7Name;
	}

	public Long getDimId() {
		return dimId;
	}

	public void setDimId(Long dimId) {
		this.dimId = dimId;
	}

	public void setF7Name(String f7Name) {
		this.f7Name = f7Name;
	}

	public int getF7Value() {
		return f7Value;
	}

	public void setF7Value(int f7Value) {
		this.f7Value = f7Value;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public void setOnlyReturnId(boolean isOnlyReturnId) {
		this.isOnlyReturnId = isOnlyReturnId;
	}

	public void setCallBackClassName(String callBackClassName) {
		this.callBackClassName = callBackClassName;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getF7title() {
		return f7title;
	}

	public void setF7title(String f7title) {
		this.f7title = f7title;
	}
	
	public void setStatus(OperationStatus status) {
		this.status = status;
	}
	
	/**
	 * Returns the display-all flag, the same value that click sends as
	 * "isDisplayAllFyOrPeriodMemb".
	 */
	public boolean getLoadPluginClass() {
		return isDisplayAllFyOrPeriodMemb;
	}
	
	public void setDisplayAllFyOrPeriodMemb(boolean DisplayAllFyOrPeriodMemb) {
		this.isDisplayAllFyOrPeriodMemb = DisplayAllFyOrPeriodMemb;
	}

	public Map<String, Object> getCustomData() {
		return customData;
	}

	public void setCustomData(Map<String, Object> customData) {
		this.customData = customData;
	}

	// ================ 重写弹框方法，加入 modelId ================
	@Override
	public void click() {
		// The parameter is created before the listeners run so that they can adjust it. The custom
		// parameters below are put only after every listener has finished.
		FormShowParameter parameter = new FormShowParameter();
		// Header fields have no entry row, so -1 is passed to the event as the row index.
		int row=-1;
		// 触发基础资料基础F7触发前
		if (beforeF7SelectListeners != null && beforeF7SelectListeners.size() > 0) {
			BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, row, getModel().getValue(key));
			evt.setFormShowParameter(parameter);
			for (BeforeF7SelectListener l : beforeF7SelectListeners) {
				l.beforeF7Select(evt);
			}
			// 如果beforeF7Select事件监听者取消执行则不弹出列表界面
			if (evt.isCancel()) {
				// A listener that cancels the event stops the form from opening, and no parameters
				// are set.
				return;
			}
		}
		parameter.setCustomParam("modelId", modelId);
		// The same model id goes under two keys, so the selection form can read either one.
		parameter.setCustomParam("KEY_MODEL_ID", modelId);
		parameter.setCustomParam("dimId", dimId);
		parameter.setCustomParam("f7Name", f7Name);
		parameter.setCustomParam("scope", scope);
		parameter.setCustomParam("f7Value", f7Value);
		parameter.setCustomParam("entity", entity);
		parameter.setCustomParam("isDisplayAllFyOrPeriodMemb", isDisplayAllFyOrPeriodMemb);
		parameter.setCustomParam("isShowSystemVariables", systemVariables);
		parameter.setCustomParam("customData",customData);
		// Most optional keys are forwarded only when their value is non-null. disableRateCls is
		// always forwarded as true whatever its value. isNotPermFilterF7 and cslscheme are
		// forwarded whenever the key exists, even with a null value, and cslscheme is converted to
		// a Long first.
		if(customData!=null){
			if(customData.get("selectMemberCheckPerm")!=null){
				parameter.setCustomParam("selectMemberCheckPerm",customData.get("selectMemberCheckPerm"));
			}
			if(customData.get("disableRateCls")!=null){
				parameter.setCustomParam("disableRateCls",true);
			}
			if(customData.get("newmembas")!=null){
				parameter.setCustomParam("newmembas",customData.get("newmembas"));
			}
			if (customData.get("isShowCslScheme") != null) {
				parameter.setCustomParam("isShowCslScheme", customData.get("isShowCslScheme"));
			}
			if (customData.get("isContainShare") != null) {
				parameter.setCustomParam("isContainShare", customData.get("isContainShare"));
			}
			if (customData.get("isAll") != null) {
				parameter.setCustomParam("isAll", customData.get("isAll"));
			}
			if (customData.get("isOnlyLeaf") != null) {
				parameter.setCustomParam("isOnlyLeaf", customData.get("isOnlyLeaf"));
			}
			if (customData.get("isNotLeaf") != null) {
				parameter.setCustomParam("isNotLeaf", customData.get("isNotLeaf"));
			}
			if (customData.get("isNotLabel") != null) {
				parameter.setCustomParam("isNotLabel", customData.get("isNotLabel"));
			}
			if (customData.get("isNotNone") != null) {
				parameter.setCustomParam("isNotNone", customData.get("isNotNone"));
			}
			if (customData.containsKey("isNotPermFilterF7")) {
				parameter.setCustomParam("isNotPermFilterF7", customData.get("isNotPermFilterF7"));
			}
			if(customData.containsKey("cslscheme")){
				parameter.setCustomParam("cslscheme", LongUtil.toLong(customData.get("cslscheme")));
			}
		}
		if (null != customFilter) {
			// The filter is sent as its serialized string, for the opened form to rebuild.
			parameter.setCustomParam("customFilter", customFilter.toSerializedString());
		}
		// This key is always set, and is null when there is no customData.
		parameter.setCustomParam("filter",customData!=null?customData.get("filter"):null);
		parameter.setFormId(getFormId());
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setStatus(status);
		
		// A null or empty title keeps the target form's default caption.
		if(StringUtils.isNotEmpty(f7title)) {
			parameter.setCaption(f7title);
		}
		
		CloseCallBack closeCallBack = new CloseCallBack();
		if(null == this.callBackClassName) {
			closeCallBack.setControlKey(this.getKey());
		}
		else {
			closeCallBack.setClassName(this.callBackClassName);
			closeCallBack.setActionId(this.f7Name);
		}
		parameter.setCloseCallBack(closeCallBack);
		view.showForm(parameter);
	}
	
	public void closedCallBack(ClosedCallBackEvent e) {
		// A null return means the form closed without a pick, and nothing is written.
		DynamicObject dynamicObject = (DynamicObject) e.getReturnData();
		if (dynamicObject != null) {
			if(isOnlyReturnId) {
				// 只把选中成员的ID返回给父界面
				ListSelectedRowCollection rows = new ListSelectedRowCollection();
				// The single selected row carries only the member id.
				rows.add(new ListSelectedRow(dynamicObject.get("memberid")));
				getView().returnDataToParent(rows);
			}else {
				IDataEntityProperty property = this.getProperty();
				if (isEntryProperty(property)) {
					String entryName = property.getParent().getName();
					// For an entry field, the value goes into the entry's current row rather than
					// row 0.
					int row = this.getModel().getEntryCurrentRowIndex(entryName);
					getModel().setValue(this.f7Name, dynamicObject.get("memberid"), row);
				} else {
					// 组织成员有上级时，编码带上上级编码
					if (customData != null && customData.get("from") != null && "DimDesignerControlPlugin".equalsIgnoreCase(customData.get("from").toString())
							&& "entity".equalsIgnoreCase(property.toString())) {
						// Only in this designer case is the member loaded in full from
						// bcm_entitymembertree and set as an object instead of an id.
						DynamicObject org = BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("memberid"), "bcm_entitymembertree");

						DynamicObject parent;
						if ((parent  = org.getDynamicObject("parent")) != null) {
							// Builds a display number by joining the parent and member numbers
							// with an underscore. For example, parent "A" and member "B" give
							// "A_B". The change is made only on the loaded object, and nothing
							// here saves it.
							String code = parent.getString("number") + "_" + org.getString("number");
							org.set("number", code);
						}

						getModel().setValue(this.f7Name, org);
					}

					else {
						// Any other header field gets just the member id.
						getModel().setValue(this.f7Name, dynamicObject.get("memberid"));
					}
				}
			}
		}
	}

	public void setSystemVariables(List<String> systemVariables){
		this.systemVariables = systemVariables;
	}

	public int getScope() {
		return scope;
	}

	public void setScope(int scope) {
		this.scope = scope;
	}

	public String getDimNumber() {
		return dimNumber;
	}

	public void setDimNumber(String dimNumber) {
		this.dimNumber = dimNumber;
	}

	public SingleF7TypeEnum getType() {
		return type;
	}

	public void setType(SingleF7TypeEnum type) {
		this.type = type;
	}

	@Override
	protected void addFilter(ListShowParameter listShowParameter) {
		super.addFilter(listShowParameter);
		//【实体】维度的单成员F7不限定只显示已审核数据
		if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNumber)) {
			// Entity members are listed whether or not they are approved. Other dimensions keep
			// the base class's behaviour.
			listShowParameter.setShowApproved(false);
		}
	}

	@Override
	public void setQFilters(List<QFilter> qFilters) {
		if (SysDimensionEnum.Entity.getNumber().equalsIgnoreCase(dimNumber)) {
			// The scenario id stays 0 when the model has no "scenario" property or its value is
			// not a DynamicObject.
			long sceneId = 0L;
			IDataEntityProperty sceneProperty = this.getModel().getProperty("scenario");
			if (sceneProperty != null) {
				Object scene = this.getModel().getValue("scenario");
				if (scene instanceof DynamicObject) {
					sceneId = ((DynamicObject) scene).getLong("id");
				}
			}
			// The ids of the consolidation schemes the current user has permission for, within
			// this model and scenario. Entity rows are limited to those schemes.
			Set<Long> allEffectiveCslSchemeIds = CslSchemeServiceHelper.getCurrUserHavePermCslSchemeIdWithScene(LongUtil.toLong(this.modelId), sceneId, true);
			qFilters.add(new QFilter("cslscheme", "in", allEffectiveCslSchemeIds));
		} else if (SysDimensionEnum.Period.getNumber().equalsIgnoreCase(dimNumber)) {
			// 如果选了某个年度，则只能选该年度，不能选其它年
			String year = getYear();
			// Without a selected year, no period restriction is added.
			if (StringUtils.isNotEmpty(year)) {
				// Matches periods whose useyear text contains the year number. The isadjust
				// conditions are then chained on with and/or, which also lets through rows where
				// isadjust is not "1" or is null.
				QFilter filter = new QFilter("useyear", "like", "%" + year + "%");
				// 指定期间
				filter.and(new QFilter("isadjust", "=", "1"));
				// 非指定期间 包含有的没有赋值
				filter.or(new QFilter("isadjust", "!=", "1").or(new QFilter("isadjust", "is null", null)));
				qFilters.add(filter);
			}
		}
		// The base class receives the list after the dimension filters have been appended.
		super.setQFilters(qFilters);
	}

	private String getYear() {
		DynamicObject yearObj = null;
		// Looks for the year on this view's model first and then on the parent view's model. It
		// returns null if neither has a "year" property or the value is empty.
		if (getView().getModel().getDataEntityType().getProperties().containsKey("year")) {
			yearObj = (DynamicObject) getView().getModel().getValue("year");
		} else if (getView().getParentView() != null &&
				getView().getParentView().getModel().getDataEntityType().getProperties().containsKey("year")) {
			yearObj = (DynamicObject) getView().getParentView().getModel().getValue("year");
		}
		return Objects.isNull(yearObj) ? null : yearObj.getString("number");
	}
}
