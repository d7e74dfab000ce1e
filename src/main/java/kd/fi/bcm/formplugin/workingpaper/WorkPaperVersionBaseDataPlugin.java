/*
 * Drives the form that saves a working-paper version. The snapshot context is read once from the
 * custom param "wsnapshotcontext" and cached, and the isFromListView flag from it decides whether
 * events are skipped and which log text is built. On new data the version-number combo is filled.
 * Outside list-view mode, the ids and template data of the first selected template are then copied
 * into the model and any existing version for the chosen number is loaded. Changing versionnumber
 * reloads that version. After a successful save the versions are stored, the parent is notified,
 * an operation log is written and the form closes.
 */
package kd.fi.bcm.formplugin.workingpaper;

import com.google.common.collect.Sets;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.MultiLangEnumBridge;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.workingpaper.version.WorkPaperSnapshotService;
import kd.fi.bcm.formplugin.workingpaper.version.WorkPaperVersionHelper;

public class WorkPaperVersionBaseDataPlugin extends AbstractBaseFormPlugin {
    /**
     * Stays false until a handler reads it from the context, so with no context every handler runs
     * its normal path.
     */
    private boolean isFromListView = false;
    /**
     * Filled on the first successful getContext call and reused afterwards.
     */
    WorkPaperSnapshotService.WSnapshotContext context;


    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A null context leaves the flag false and also skips the template prefill further down.
        if(null!=getContext()){
            isFromListView =getContext().isFromlistView();
        }
        // The combo is filled before the list-view return, so both modes get the version choices.
        initVersionNumber();
        if (isFromListView) {
            return;
        }
        if (getContext() != null) {
            // Only the first selected template is used, and an empty selection leaves every field
            // unset.
            if(!getContext().getSelTmpIds().isEmpty()){
                Object tmpid =   getContext().getSelTmpIds().get(0);
                Object reportOrgId =  getContext().getOrgId();
                Object sceneId = getContext().getSceneId();
                Object yearId = getContext().getFyId();
                Object periodId = getContext().getPeriodId();
                Object cyId = getContext().getCyId();
                this.getModel().setValue("modelid", getModelId());
                this.getModel().setValue("templateid", tmpid);
                this.getModel().setValue("entityid", reportOrgId);
                this.getModel().setValue("sceneid", sceneId);
                this.getModel().setValue("yearid", yearId);
                this.getModel().setValue("periodid", periodId);
                this.getModel().setValue("currencyid", cyId);
                // The template's report data and spread JSON are copied so the saved version
                // starts from the template content.
                TemplateModel tmpModel = ModelDataProvider.getTemplateModel(tmpid);
                this.getModel().setValue("data", tmpModel.getRptData());
                this.getModel().setValue("spreadjson", tmpModel.getRptSpreadJson());
                // Runs last because it reads the versionnumber already in the model to find a
                // matching stored version.
                bindVerRptData();
            }

        }
    }

    private void initVersionNumber() {
        //获取ui
        ComboEdit combo = (ComboEdit) this.getView().getControl("versionnumber");
        //获取combo数据源集合
        List<ComboItem> comboItems = new ArrayList<ComboItem>(32);
        //获取版本号位数
        int versionNumSize = ConfigServiceHelper.getIntegerParam(getModelId(), ConfigEnum.VERSIONNUMSIZE.getNumber(), "params", 3);
        // For example, a size of 3 yields items labelled "1.0", "2.0" and "3.0" with values "1",
        // "2" and "3".
        for (int i = 1; i <= versionNumSize; i++) {
            ComboItem comboItem = new ComboItem(new LocaleString(i + ".0"), i + "");
            comboItems.add(comboItem);
        }
        combo.setComboItems(comboItems);
        this.getView().updateView("versionnumber");
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    private void bindVerRptData() {
        DynamicObject verrpt = null;
        try {
            Object tmpid =   getContext().getSelTmpIds().get(0);
            Long cyId =    getContext().getCyId();
            Object yearId = getContext().getFyId();
            Object periodId =    getContext().getPeriodId();
            Object reportOrgId =     getContext().getOrgId();
            String orgNumber =  getContext().getOrgNum();
            Object sceneId =   getContext().getSceneId();
            // The template is queried only for its number, which is part of the key used to find a
            // stored version.
            DynamicObject temp = QueryServiceHelper.queryOne("bcm_templateentity", "id,number,group", new QFilter[]{
                    new QFilter("id", "=", tmpid)});
            String versionnumber = (String) getModel().getValue("versionnumber");
            // The Object ids are cast to long here, and any failure in this block, such as a
            // missing template, is logged and leaves verrpt null.
            verrpt = WorkPaperVersionHelper.getReportVersion(getModelId(), (long) reportOrgId, (long) sceneId, (long) yearId, (long) periodId, getContext().getCyId(), temp.getString("number"), versionnumber);
        } catch (Exception e) {
            log.error(e);
        }
        // A found version fills in its number, name, creator and date, while no match only clears
        // the name so a new one can be typed.
        if (verrpt != null) {
            getModel().setValue("versionnumber", verrpt.get("versionnumber"));
            getModel().setValue("versionname", verrpt.get("versionname"));
            getModel().setValue("createrid", verrpt.get("createrid"));
            getModel().setValue("createdate", verrpt.get("createdate"));
        } else {
            getModel().setValue("versionname", null);
        }
    }


    /**
     * set version name
     *
     * @param e property changed
     */
    public void propertyChanged(PropertyChangedArgs e) {
         // The flag is re-read from the context on every change, and in list-view mode the event
         // is neither passed to the base class nor used for a lookup.
         isFromListView =getContext().isFromlistView();
        if (isFromListView) {
            return;
        }
        super.propertyChanged(e);
        // Only a change of version number triggers a new lookup of the stored version.
        if ("versionnumber".equals(e.getProperty().getName())) {
            bindVerRptData();
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
         // In list-view mode the base class never sees the operation.
         isFromListView =getContext().isFromlistView();
        if (isFromListView) {
            return;
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        // Only a successful save stores versions, logs and closes the form, and other operations
        // pass through unchanged.
        if ("save".equals(eventArgs.getOperateKey()) && eventArgs.getOperationResult().isSuccess()) {
            Object value = getModel().getValue("versionname");
            WorkPaperVersionHelper.saveWorkPaperVersions(getContext(), (String) getModel().getValue("versionnumber"), value);
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReportVersionBaseDataPlugin_1", "fi-bcm-formplugin", new Object[0]), 3000);
            // A failure while writing the operation log is only logged, so the form still closes
            // after a save.
            try {
                saveOpLog(new OpNameMultiLangEnumBridge("保存为版本", "ReportVersionBaseDataPlugin_2", "fi-bcm-formplugin", "saveVersion"),
                        new MultiLangEnumBridge("%1$s，%2$s，%3$s，%4$s，%5$s，%6$s，%7$s 保存为版本：%8$s。", "ReportVersionBaseDataPlugin_3", "fi-bcm-formplugin"));
            } catch (Exception e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            }
            // The form closes after the success message has been shown on the parent view.
            getView().close();
        }
    }


    private void saveOpLog(OpNameMultiLangEnumBridge opNameBridge, MultiLangEnumBridge opDescBridge) {
        // Both branches fill the same eight placeholders in order: scene, year, period, entity,
        // currency, template number(s), template name and version name.
        if (isFromListView) {
            Set<String> entityNumbers = Sets.newHashSet(MemberReader.findEntityMemberById(getModelId(), context.getOrgId()).getNumber());
            DynamicObjectCollection tempDoc = QueryServiceHelper.query("bcm_templateentity", "id,number,name,rptdata,rptspreadjson", new QFilter("id", "in", getContext().getSelTmpIds()).toArray());
            // Each entry joins number and name with no separator, so number "T01" with name "Cash"
            // gives "T01Cash", and the entries are then comma-joined.
            List<String> tempNums = tempDoc.stream().map(m -> m.getString("number") + m.getString("name")).collect(Collectors.toList());
            writeMultiLangLog(opNameBridge,
                    new OPDescMultiLangEnumBridge(opDescBridge
                            , new String[]{getContext().getSceneNum(), getContext().getFyNum(), getContext().getPeriodNum(),
                            String.join(",", entityNumbers)
                            , getContext().getCyNum(), String.join(",", tempNums), "", String.valueOf(this.getModel().getValue("versionname"))}));
        } else {
            // In single mode each context id is unboxed to long and turned into a member number
            // through its own member tree.
            long tmpid = (long) getContext().getSelTmpIds().get(0);
            long yearId =  getContext().getFyId();
            long periodId =   getContext().getPeriodId();
            long reportOrgId =  getContext().getOrgId();
            long sceneId =   getContext().getSceneId();
            long cyId =   getContext().getCyId();
            String scenceNum = MemberReader.findMemberById(getModelId(), "bcm_scenemembertree", sceneId).getNumber();
            String yearNum = MemberReader.findMemberById(getModelId(), "bcm_fymembertree", yearId).getNumber();
            String periodNum = MemberReader.findMemberById(getModelId(), "bcm_periodmembertree", periodId).getNumber();
            String orgNum = MemberReader.findMemberById(getModelId(), "bcm_entitymembertree", reportOrgId).getNumber();
            String cyNum = MemberReader.findMemberById(getModelId(), "bcm_currencymembertree", cyId).getNumber();
            TemplateModel templateModel = ModelDataProvider.getTemplateModel(tmpid);
            String tempName = templateModel.getName();
            String tempNum = templateModel.getNumber();
            writeMultiLangLog(opNameBridge,
                    new OPDescMultiLangEnumBridge(opDescBridge
                            , new String[]{scenceNum, yearNum, periodNum
                            , orgNum
                            , cyNum, tempNum, tempName, String.valueOf(this.getModel().getValue("versionname"))}));
        }
    }


    @Override
    public void afterBindData(EventObject e) {

        // In list-view mode afterBindData returns at once, so the base binding is skipped.
        if (isFromListView) {
            return;
        }
        super.afterBindData(e);

    }
    public WorkPaperSnapshotService.WSnapshotContext getContext() {
        // Returns the cached context without reading the form parameter again.
        if (context != null) {
            return context;
        }
        String param = (String) getFormCustomParam("wsnapshotcontext");
        // A missing parameter returns null and caches nothing, so the next call reads the
        // parameter again.
        if (param == null) {
            return null;
        }
        // The parameter string is deserialized into the snapshot context and cached for later
        // calls.
        context = (WorkPaperSnapshotService.WSnapshotContext) ObjectSerialUtil.deSerializedBytes(param);
        return context;
    }
}
