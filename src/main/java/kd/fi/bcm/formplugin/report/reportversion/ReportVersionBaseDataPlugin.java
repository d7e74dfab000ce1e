/*
 * Backs a dialog that saves a report as a numbered version. It can be opened from a report list,
 * which passes a serialized ReportListContext as "reportlistcontext", or from one report, which
 * passes the ids tmpid, cyId, yearId, periodId, reportOrgId and sceneId. On creation it fills the
 * version-number combo. For a single report it also copies the report's dimensions and data into
 * the model and loads any saved version for the chosen number. After the save operation, list mode
 * saves versions for the whole context; on success the parent is notified, an operation log is
 * written and the dialog closes.
 */
package kd.fi.bcm.formplugin.report.reportversion;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;

/**
 * @Description: 保存为版本
 */
public class ReportVersionBaseDataPlugin extends AbstractBaseFormPlugin {

    /**
     * True only when the context holds exactly one template; it is used only to decide whether
     * "labelap" is hidden.
     */
    private boolean isSingle = false;
    /**
     * True when the dialog was opened with a "reportlistcontext" parameter; most handlers
     * recompute it from that parameter instead of trusting the value set at creation.
     */
    private boolean isFromListView = false;

    /**
     * Cache for the deserialized list context, filled lazily by getContext.
     */
    ReportListContext context;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if(getContext() != null) {
            // For example, a templates array of length 1 gives true, while a null array or an
            // array of length 3 gives false.
            isSingle = getContext().getTemplates() != null && getContext().getTemplates().length == 1;
            isFromListView = getFormCustomParam("reportlistcontext") != null;
        }
        // The label stays visible only in list mode with a context that holds more than one
        // template.
        if (getContext() == null || isSingle || !isFromListView) {
            this.getView().setVisible(false, new String[]{"labelap"});
        }
        // The version combo is filled in both modes, so this must run before the list-mode return
        // below.
        initVersionNumber();
        if(isFromListView) return;
        Object tmpid = this.getView().getFormShowParameter().getCustomParam("tmpid");
        Object cyId = this.getView().getFormShowParameter().getCustomParam("cyId");
        Object yearId = this.getView().getFormShowParameter().getCustomParam("yearId");
        Object periodId = this.getView().getFormShowParameter().getCustomParam("periodId");
        Object reportOrgId = this.getView().getFormShowParameter().getCustomParam("reportOrgId");
        Object sceneId = this.getView().getFormShowParameter().getCustomParam("sceneId");

        // The organization's currency for this year and period; it is used only when the chosen
        // currency member is DC or EC.
        DynamicObject cy = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow((Long) reportOrgId, (Long) yearId, (Long) periodId);
        IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(this.getModelId()), (Long) cyId);
        String cyNumber = cyNode.getNumber();
        long viewCyId;
        // DC/EC are resolved to the organization's actual currency
        if ("DC".equals(cyNumber) || "EC".equals(cyNumber)) {
            viewCyId = cy.getLong("id");
        } else {
            viewCyId = (Long) cyId;
        }

        this.getModel().setValue("modelid", this.getModelId());
        this.getModel().setValue("templateid", tmpid);
        // The organization id is translated through its member number: the number found for the
        // passed id is looked up again in the model, and that member's id is stored as entityid.
        String orgNum = MemberReader.findEntityMemberById(Long.valueOf(this.getModelId()),(Long) reportOrgId).getNumber();

        reportOrgId = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(this.getModelId()),orgNum).getId();
        this.getModel().setValue("entityid", reportOrgId);
        this.getModel().setValue("sceneid", sceneId);
        this.getModel().setValue("yearid", yearId);
        this.getModel().setValue("periodid", periodId);
        this.getModel().setValue("currencyid", viewCyId);
        // The report data ("sm") and spreadsheet JSON ("json") come straight from the show
        // parameters.
        this.getModel().setValue("data", this.getView().getFormShowParameter().getCustomParam("sm"));
        this.getModel().setValue("spreadjson", this.getView().getFormShowParameter().getCustomParam("json"));

        // This runs last because bindVerRptData reads the version number from the model, which
        // initVersionNumber has prepared.
        this.bindVerRptData();
    }

    private void initVersionNumber() {
        ComboEdit combo = (ComboEdit) this.getView().getControl("versionnumber");
        List<ComboItem> comboItems = new ArrayList<>(32);
        // Entry count comes from the model's VERSIONNUMSIZE setting, default 3, giving the items
        // "1.0", "2.0" and "3.0" with values "1", "2" and "3"; a setting of 0 or less leaves the
        // combo empty.
        int versionNumSize = ConfigServiceHelper.getIntegerParam(getModelId(), ConfigEnum.VERSIONNUMSIZE.getNumber(), "params", 3);
        for (int i = 1; i <= versionNumSize; i++) {
            ComboItem comboItem = new ComboItem(new LocaleString(i + ".0"), i + "");
            comboItems.add(comboItem);
        }
        combo.setComboItems(comboItems);
        this.getView().updateView("versionnumber");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    /**
     * Repeats the organization and DC/EC currency resolution of afterCreateNewData, finds the
     * template number from tmpid, and asks ReportVersionDataHandle for the version matching those
     * dimensions and the selected number. Any failure is only logged and leaves verrpt null.
     */
    private void bindVerRptData() {
        DynamicObject verrpt = null;
        try {
            Object tmpid = this.getView().getFormShowParameter().getCustomParam("tmpid");
            Object cyId = this.getView().getFormShowParameter().getCustomParam("cyId");
            Object yearId = this.getView().getFormShowParameter().getCustomParam("yearId");
            Object periodId = this.getView().getFormShowParameter().getCustomParam("periodId");
            Object reportOrgId = this.getView().getFormShowParameter().getCustomParam("reportOrgId");
            String orgNum = MemberReader.findEntityMemberById(Long.valueOf(this.getModelId()),(Long) reportOrgId).getNumber();

            reportOrgId = MemberReader.findEntityMemberByNum(MemberReader.findModelNumberById(this.getModelId()),orgNum).getId();

            Object sceneId = this.getView().getFormShowParameter().getCustomParam("sceneId");

            DynamicObject cy = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow((Long) reportOrgId, (Long) yearId, (Long) periodId);
            IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(this.getModelId()), (Long) cyId);
            String cyNumber = cyNode.getNumber();
            long viewCyId;
            if ("DC".equals(cyNumber) || "EC".equals(cyNumber)) {
                viewCyId = cy.getLong("id");
            } else {
                viewCyId = (Long) cyId;
            }

            DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity", "id,number,group",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf((String) tmpid))});
            String versionnumber = (String) this.getModel().getValue("versionnumber");
            verrpt = ReportVersionDataHandle.getReportVersion((Long) reportOrgId, (Long) sceneId, (Long) yearId, (Long) periodId, viewCyId, temp.getString("number"), versionnumber);
        } catch (Exception e) {
            log.error(e);
        }

        // When a version exists, its number, name, creator and creation date are copied in;
        // otherwise only the name is cleared and the creator and date keep their earlier values.
        if (verrpt != null) {
            this.getModel().setValue("versionnumber", verrpt.get("versionnumber"));
            this.getModel().setValue("versionname", verrpt.get("versionname"));
            this.getModel().setValue("createrid", verrpt.get("createrid"));
            this.getModel().setValue("createdate", verrpt.get("createdate"));
        } else {
            this.getModel().setValue("versionname", null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // In list mode, version-number changes neither reach the superclass nor reload a version.
        isFromListView = getFormCustomParam("reportlistcontext") != null;
        if(isFromListView) return;
        super.propertyChanged(e);
        if ("versionnumber".equals(e.getProperty().getName())) {
            this.bindVerRptData();
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // In list mode the superclass pre-operation handling is skipped entirely.
        isFromListView = getFormCustomParam("reportlistcontext") != null;
        if(isFromListView) return;
        super.beforeDoOperation(args);
    }

	@Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        isFromListView = getFormCustomParam("reportlistcontext") != null;
        // The list-mode save follows a successful save operation alone; it uses the current version
        // number and name for every report in the context.
        if(isFromListView && "save".equals(eventArgs.getOperateKey()) && eventArgs.getOperationResult().isSuccess()){
            Object value = getModel().getValue("versionname");
            ReportVersionDataHandle.saveReportVersions(getContext(), (String) getModel().getValue("versionnumber"), value);
        }
        if(eventArgs.getOperationResult().isSuccess()){
            // The notification goes to the parent view for 3000 ms because this dialog closes
            // right after.
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportVersionBaseDataPlugin_1", "fi-bcm-formplugin", new Object[0]), 3000);
            try {
				// The description template takes eight positional values, which saveOpLog fills in
				// the order scenario, year, period, organization, currency, template number,
				// template name, version name.
				saveOpLog(new OpNameMultiLangEnumBridge("保存为版本", "ReportVersionBaseDataPlugin_2", "fi-bcm-formplugin", "saveVersion"),
						new MultiLangEnumBridge("%1$s，%2$s，%3$s，%4$s，%5$s，%6$s，%7$s 保存为版本：%8$s。","ReportVersionBaseDataPlugin_3","fi-bcm-formplugin"));
			} catch (Exception e) {
				// A logging failure is caught here so the dialog still closes.
				log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
			}
            getView().close();
        }
    }
    
    /**
     * Builds the eight description values from the parent list's filters in list mode, or from the
     * show parameters for a single report, then writes the log.
     */
    private void saveOpLog(OpNameMultiLangEnumBridge opNameBridge,MultiLangEnumBridge opDescBridge) {
    	if (isFromListView) {
	        Object scenceDy = getView().getParentView().getModel().getValue("scenario");
	        Object yearDy = getView().getParentView().getModel().getValue("year");
	        Object periodDy = getView().getParentView().getModel().getValue("period");
	        Object cyDy = getView().getParentView().getModel().getValue("currency");
	
	        // If any of the four parent filters is empty, no log is written at all.
	        if (scenceDy != null && yearDy != null && periodDy != null && cyDy != null) {
	            String scenceNum = ((DynamicObject) scenceDy).getString("number");
	            String yearNum = ((DynamicObject) yearDy).getString("number");
	            String periodNum = ((DynamicObject) periodDy).getString("number");
	            String cyNum = ((DynamicObject) cyDy).getString("number");
	            // The rows selected in the parent list are mapped to report list entries to
	            // collect their organizations and templates.
	            Object[] pkids = ((BillList) getView().getParentView().getControl("billlistap")).getSelectedRows().getPrimaryKeyValues();
	            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_reportlistentity", "entity.number,template.number,template.name",
	                    new QFilter[]{new QFilter("id", "in", pkids)});
	            // Organization numbers are deduplicated through a set, so their order in the log
	            // is not fixed.
	            Set<String> entityNumbers = doc.stream().map(m -> m.getString("entity.number")).collect(Collectors.toSet());
	            // Each row adds its template number and name joined with no separator, and
	            // duplicates are kept; the seventh value is then left empty because names are
	            // already in the sixth.
	            List<String> tempNumbers = doc.stream().map(m -> m.getString("template.number") + m.getString("template.name")).collect(Collectors.toList());
				writeMultiLangLog(opNameBridge,
						new OPDescMultiLangEnumBridge(opDescBridge,
								new String[]{scenceNum,yearNum,periodNum,String.join(",", entityNumbers),cyNum,String.join(",", tempNumbers),"",getModel().getValue("versionname") + ""}));
	        }
	
    	}else {
	        Object tmpid = this.getView().getFormShowParameter().getCustomParam("tmpid");
	        Object yearId = this.getView().getFormShowParameter().getCustomParam("yearId");
	        Object periodId = this.getView().getFormShowParameter().getCustomParam("periodId");
	        Object reportOrgId = this.getView().getFormShowParameter().getCustomParam("reportOrgId");
	        Object sceneId = this.getView().getFormShowParameter().getCustomParam("sceneId");
	        Object cyId = this.getView().getFormShowParameter().getCustomParam("cyId");
	        DynamicObject cy = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow((Long) reportOrgId, (Long) yearId, (Long) periodId);
	        IDNumberTreeNode cyNode = MemberReader.findCurrencyMemberById(MemberReader.findModelNumberById(this.getModelId()), (Long) cyId);
	        String cyNumber = cyNode.getNumber();
	        long viewCyId;
	        // The same DC/EC resolution is done here so the log names the organization's actual
	        // currency rather than DC or EC.
	        if ("DC".equals(cyNumber) || "EC".equals(cyNumber)) {
	            viewCyId = cy.getLong("id");
	        } else {
	            viewCyId = (Long) cyId;
	        }
	        String scenceNum = MemberReader.findMemberById(getModelId(),"bcm_scenemembertree",(Long) sceneId).getNumber();
	        String yearNum = MemberReader.findMemberById(getModelId(),"bcm_fymembertree",(Long) yearId).getNumber();
	        String periodNum = MemberReader.findMemberById(getModelId(),"bcm_periodmembertree",(Long) periodId).getNumber();
	        String orgNum = MemberReader.findMemberById(getModelId(),"bcm_entitymembertree",(Long) reportOrgId).getNumber();
	        // The currency number is looked up from viewCyId, not from the raw cyId.
	        String cyNum = MemberReader.findMemberById(getModelId(),"bcm_currencymembertree",Long.valueOf(viewCyId)).getNumber();
	        String tempName = ModelDataProvider.getTemplateModel(tmpid).getName();
	        String tempNum = ModelDataProvider.getTemplateModel(tmpid).getNumber();
			writeMultiLangLog( opNameBridge,
					new OPDescMultiLangEnumBridge(opDescBridge,
					new String[]{scenceNum,yearNum,periodNum,orgNum,cyNum,tempNum,tempName,getModel().getValue("versionname") + ""}));
    	}
    }

    @Override
    public void afterBindData(EventObject e) {
        // Unlike the other handlers, this one relies on the isFromListView value set in
        // afterCreateNewData.
        if (isFromListView) return;
        super.afterBindData(e);
    }

	/**
	 * Deserializes the list context once and caches it; it returns null when the dialog was not
	 * opened from a list.
	 */
	public ReportListContext getContext() {
        if (context != null) return context;
        String param = (String) getFormCustomParam("reportlistcontext");
        if (param == null) {
            return null;
        }
        context = (ReportListContext)ObjectSerialUtil.deSerializedBytes(param);
        return context;
    }
  
}
