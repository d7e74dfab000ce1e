/*
 * Edit-form plugin for nodes of the data source catalog tree. A new node takes its parent from the
 * caller's custom params, gets the next free sequence under that parent and shows the parent's
 * name in parenttext. On save it derives level and longnumber from the parent. After a successful
 * save it returns the saved ids to the opening view, closes and writes a multi-language operation
 * log. When editing, the number field is locked.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.IOperationLog;

/**
 * 数据源目录编辑界面插件
 */
public class DataSourceCatalogEditPlugin extends AbstractBasePlugIn implements IOperationLog {

    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(DataSourceCatalogEditPlugin.class);

    private static final String PARENT = "parent";

    private static final String SEQUENCE = "sequence";


    @Override
    public String getBizEntityNumber() {
        // The form's own entity name is the business entity that operation logs are attached to.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return null;
    }

    @Override
    public void writeLog(String opName, String opDescriotion) {
    }

    @Override
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        ILogService logService = ServiceFactory.getService(ILogService.class);
        // The log entry is built from the localized name and description bridges and tagged with
        // this form's entity name.
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, 0L, this.getBizEntityNumber());
        logService.addLog(logInfo);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object objParent = map.get(PARENT);
        // A parent param of "0" leaves the parent unset. A null value is written and then returns.
        // Any other value becomes the parent and also drives the sequence and parenttext.
        if(!"0".equals(objParent)){
        	this.getModel().setValue(PARENT, objParent);
        	if(objParent == null){
        		return ;
        	}else{
        		// The new node's sequence is one more than the largest sequence among the parent's
        		// existing children.
        		int seq = getCurNodeSequence(map.get(PARENT).toString());
        		this.getModel().setValue(SEQUENCE, seq);
        		DynamicObject parent = (DynamicObject)this.getModel().getValue(PARENT);
        		this.getModel().setValue("parenttext",parent.getString("name"));
        	}
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        if (OperationStatus.EDIT.equals(this.getView().getFormShowParameter().getStatus())) {
            // The number is locked on edit, so an existing node's number, which forms the end of
            // its longnumber, cannot change.
            this.getView().setEnable(false, "number");
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Re-fills parenttext each time data is bound, because that display value comes from the
        // parent reference.
        DynamicObject parent = (DynamicObject)this.getModel().getValue(PARENT);
        if (parent != null) {
		this.getModel().setValue("parenttext",parent.getString("name"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Save) {
        	DynamicObject parent = (DynamicObject)this.getModel().getValue(PARENT);
        	if (parent != null) {
        	// The level is one deeper than the parent and stored as a string; a parent at level 2
        	// gives "3".
        	this.getModel().setValue("level", (parent.getInt("level")+1)+"");
         	String number = parent.getString("longnumber");
        	if(StringUtils.isEmpty(number)){
        		number = parent.getString("number");
        	}
        	// The longnumber joins the parent path and this node's number with '!': parent A!B and
        	// number C give A!B!C. An empty parent longnumber falls back to the parent's number.
        	this.getModel().setValue("longnumber",number + '!' + this.getModel().getValue("number"));
        	}
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        if (e.getSource() instanceof Save && isSuccess) {
        	// The saved primary keys are passed back to the opening view before this form closes.
        	this.getView().returnDataToParent(ids);
        	this.getView().close();
        	writeMultiLangLog(new OpNameMultiLangEnumBridge("保存", "AdjustParamSettingPlugin_9", "fi-bcm-formplugin", "Save"),
					new OPDescMultiLangEnumBridge("%s保存成功", "SchemeCatalogEditPlugin_0", "fi-bcm-formplugin", new String[]{(String) this.getModel().getValue("number") }));
        }
    }
    
    /**
     * Takes the first row of the parent's children sorted by sequence descending, which is the
     * maximum, and adds one. With no children it returns 1, an empty sequence string counts as 0,
     * and a maximum of 4 yields 5. A non-numeric parent id makes Long.valueOf throw.
     */
    private int getCurNodeSequence(String parentId){
    	//查询父节点下子节点的最大序号
    	QFilter parent = new QFilter(PARENT, "=", Long.valueOf(parentId));
    	QFilter[] filters = {parent};
    	DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), "bcm_datasourcecatalog", SEQUENCE, filters,"sequence desc");
    	if(dcs == null || dcs.isEmpty()){
    		return 1;
    	}else{
    		DynamicObject dyMaxSeq = dcs.iterator().next();
    		String strSeq = dyMaxSeq.getString(SEQUENCE);
    		return (strSeq.isEmpty() ? 0 : Integer.parseInt(strSeq)) + 1;
    	}
    }
}
