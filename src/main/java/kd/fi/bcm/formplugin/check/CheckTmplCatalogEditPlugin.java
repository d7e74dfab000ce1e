/*
 * Add/edit form for a reconciliation template catalog node. On add it takes model, parent and
 * process from the caller's custom parameters. The process picker offers only EJE process members
 * of the current model. After a successful Save, it writes an add or save log line, returns the
 * saved primary keys to the parent and closes. In edit status, the number field is locked after
 * loading.
 */
package kd.fi.bcm.formplugin.check;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

/**
 * 对账模板目录设置（新增、编辑）
 *
 */
public class CheckTmplCatalogEditPlugin extends AbstractBaseBasicPlugIn {
	
	@Override
	public void initialize() {
		super.initialize();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		((BasedataEdit)getControl("process")).addBeforeF7SelectListener(this);
	}
	
	@Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        
        // The picker is narrowed only when the caller passed a "model" parameter; otherwise the
        // default F7 list is shown.
        Object modelObj = this.getFormCustomParam("model");
        if (modelObj != null) {
        	List<QFilter> qFilters = new ArrayList<>(10);
        	//限定模型
        	long modelId = this.getModelId();
            QFilter model = new QFilter("model.id", "=", Long.valueOf(modelId));
            //限定流程成员
            QFilter number = new QFilter("number", "=", "EJE");
            QFilter longNumber = new QFilter("longnumber", "like", "%!EJE!%");
            String bizModel = "bcm_processmembertree";
            DynamicObjectCollection processSet = QueryServiceHelper.query(bizModel , "number",
                    new QFilter[]{model, longNumber.or(number)});
            List<String> collect = processSet.stream().map(dn -> dn.getString("number")).collect(Collectors.toList());
            qFilters.add(model);
            // The list filter uses the numbers found in the process tree query, together with the
            // same model filter.
            qFilters.add(new QFilter("number", "in", collect));
            ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // setQFilters replaces any list filters already on the picker with these two.
            parameter.getListFilterParameter().setQFilters(qFilters);
        }
    }
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		OperationStatus status = this.getView().getFormShowParameter().getStatus();
		// Only a new node gets prefilled values. Edit status loads the stored record, so nothing
		// is set there.
		if (OperationStatus.ADDNEW.equals(status)) {
			Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
			this.getModel().setValue("model", map.get("model"));
			this.getModel().setValue("parent",map.get("parent"));
			this.getModel().setValue("process",map.get("process"));
		} else if (OperationStatus.EDIT.equals(status)) {

		}

		// Clears the changed flag so the prefilled values are not treated as user edits.
		this.getModel().setDataChanged(false);
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
		List<Object> ids = e.getOperationResult().getSuccessPkIds();
		// Runs only for a Save operation whose validation passed; other operations and failed
		// saves leave the form open.
		if (e.getSource() instanceof Save && isSuccess) {
			String number = (String) this.getModel().getValue("number");
			String name = getModel().getValue("name") == null ? "" : getModel().getValue("name").toString();
			// Add or save logging depends on the "type" custom parameter, not on the form's
			// OperationStatus.
			if (this.isAdd()) {
	            writeMultiLangLog(
	            		OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.ADD.getMultiLangEnumBridge(),
	            				OpItemEnum.ADD.getCode()),
	            		new OPDescMultiLangEnumBridge("%1$s %2$s，新增成功。", "CheckTmplCatalogEditPlugin_1",
	                        "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{number, name})));
			} else {
				writeMultiLangLog(
						OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.SAVE.getMultiLangEnumBridge(),
								OpItemEnum.SAVE.getCode()),
						new OPDescMultiLangEnumBridge("%1$s %2$s，保存成功。", "CheckTmplCatalogEditPlugin_2",
								"fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(new String[]{number, name})));
			}
			// The parent receives the list of successfully saved primary keys.
			getView().returnDataToParent(ids);
			getView().close();
		}
	}
	
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// The number cannot be changed once the node exists.
		if(OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())){
			getView().setEnable(Boolean.valueOf(false), new String []{"number"});
		}
	}
	
	// 新增则返回true
	private boolean isAdd() {
		// True only when the caller passed type "add"; a missing type counts as edit.
		Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        if (map.get("type") != null && map.get("type").toString()
                .equals("add")) {
            return true;
        }
        return false;
    }

}
