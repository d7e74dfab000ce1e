/*
 * Form plugin for the multi-tab report processing page, built on the shared multi-report base.
 * Before the form opens, a reportId custom parameter is turned into a serialized report postman.
 * After data creation that postman is deserialized to set up the report tabs, and two custom
 * spreadsheet formulas are registered with the client. It also adjusts buttons for query-only,
 * read-only org version, RPT and submitted or archived states. It calls
 * setICMemeberBackgroundColor after the report loads and after each property change.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.formplugin.ai.vector.utils.OpenFormUtils;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanFactory;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

public class MultiTabReportProcessPlugin extends AbstractMultiReportPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // Without a processtype custom parameter the linkquery, linkgl, linkdetailaccount,
        // linkvoucher and btn_datacollect controls are hidden.
        if (StringUtil.isEmptyString((String) getView().getFormShowParameter().getCustomParam("processtype"))) {
            getView().setVisible(Boolean.FALSE, new String[] { "linkquery", "linkgl", "linkdetailaccount",
                    "linkvoucher",
                    "btn_datacollect" });
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    @Override
    protected boolean willExecuteBizRule() {
        return super.willExecuteBizRule();
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The refresh-list flag is set only after the base class has handled the btn_copyhis
        // click.
        if (StringUtil.equals(evt.getItemKey(), "btn_copyhis")) {
            super.setRefreshListFlag();
        }

    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A mock data creation returns here, before the postman parameter is required.
        if (this.isMockCreateNewData()) {
            return;
        }
        String postmanSerial = (String) this.getFormCustomParam("reportpostman");
        // preOpenForm normally puts reportpostman into the parameters; a page opened without it
        // fails here with a business exception.
        if (StringUtils.isEmpty(postmanSerial)) {
            throw new KDBizException("not found ReportPostman Info!");
        }
        // The tab environment is set up from the postman before the formulas are registered with
        // the client.
        AbstractReportPostman postman = (AbstractReportPostman) this.deSerializedBytes(postmanSerial);
        initReportTabEnv(postman);

        this.registerFormula();
    }


    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        Map<String, Object> cp = e.getFormShowParameter().getCustomParams();
        // A postman already present in the parameters is used as is.
        if (cp.containsKey("reportpostman")) {
            return;
        }
        if (cp.containsKey("reportId")) {
            // reportId may be of any type whose string form is a number; a non-numeric value makes
            // parseLong throw.
            long reportid = Long.parseLong(cp.get("reportId").toString());
            DynamicObject report = QueryServiceHelper.queryOne("bcm_reportentity",
                    "entity.id,scene.id,fyear.id,period.id,currency.id,model.id,template.id",
                    new QFilter[] { new QFilter("id", "=", reportid) });
            // A report that can no longer be found cancels the open with a message instead of
            // building a postman.
            if (report == null){
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("报表记录已被删除，无法打开。", "MultiTabReportProcessPlugin_10",
                                "fi-bcm-formplugin",
                                new Object[0]), reportid));
                return;
            }
            // The postman is built from the queried row, the template id is paired with the report
            // id, and the result is stored serialized under reportpostman for afterCreateNewData
            // to read.
            AbstractReportPostman postman = ReportPostmanFactory.getReportPostman(true, report);
            postman.addPair(report.get("template.id"), reportid);
            cp.put("reportpostman", this.toByteSerialized(postman));
            return;
         }
        // With neither reportpostman nor reportId present, OpenFormUtils fills in the form
        // parameters.
        OpenFormUtils.checkAndbuildFormParams(e.getFormShowParameter());
    }

    @Override
    protected void setPageComponentEnable() {
        // The entity member tree is disabled unless isVarDimension reports it as a variable
        // dimension.
        if (!isVarDimension("bcm_entitymembertree")) {
            getView().setEnable(Boolean.valueOf(false), new String[] { "bcm_entitymembertree" });
        }
    }


    @Override
    protected boolean isCsl() {
        return false;
    }

    protected void initBtnState() {
        // 判断报表是否隶属于只读组织版本 如果 是 批量设置不可编辑
        boolean isReadOnlyByOrgVersioning = isReadOnlyByOrgVersioning();
        String isOnlyQuery = (String) getView().getFormShowParameter().getCustomParam("isonlyquery");

        // Query-only mode disables attachments, hides the editing and collect buttons and shows
        // refresh and query_export; every other mode hides query_export.
        if ("true".equals(isOnlyQuery)) {
            getView().setEnable(Boolean.FALSE,  new String[] {"attachmentpanelap"});
            setBtnVisible(false);
            getView().setVisible(false, new String[] {"btn_datacollect", "btn_mergesum", "btn_quickreportadjust"});

            getView().setVisible(true, new String[]{"btn_refresh", "query_export"});
        } else {
            getView().setVisible(false, new String[]{"query_export"});
            // A report in a read-only org version hides the edit buttons instead of taking the
            // base button state.
            if (isReadOnlyByOrgVersioning){
                setBtnVisible(false);
            } else {
                super.initBtnState();
            }
        }
        if (isRPT()) {
            this.hideBtn("btn_mergeext");
        }


        AbstractMultiReportPlugin.OrgFlowArchiveStatus orgCommit2Archive = checkECSubmitStatus();
        // Runs after the mode checks, so a submitted or archived organisation hides these buttons
        // even where the base state had shown them.
        if (orgCommit2Archive.isFlowCommit || orgCommit2Archive.isFlowArchive || orgCommit2Archive.isStageArchive) {
            // 组织提交或归档状态下 隐藏特定功能按钮 进入只读浏览状态
            hideBtn("btn_mergeext");
            getView().setVisible(false, new String[]{"btn_save", "btn_complete", "btn_datacollect", "btn_weaving","btn_commit","btn_back",  "btn_copyhis","btn_batchoprt", "btn_calculate", "btn_ybcarried"});
            getView().setVisible(false, new String[]{"btn_mergesum"});
        }
        // The link-query buttons and btn_exec_bizrule are hidden in every mode.
        this.hideLinkQueryBtn();
        getView().setVisible(false, new String[] {"btn_exec_bizrule"});
        GuidePageUtils.afterCreateNewData4Rpt(getView());
    }

    private void setBtnVisible(boolean isVisible){
        getView().setVisible(isVisible, new String[]{"btn_save", "btn_complete", "btn_datacollect", "btn_weaving",
                "btn_commit", "btn_back", "btn_copyhis","btn_batchoprt", "btn_calculate", "btn_more_normal", "btn_convert"});
    }

    public void actionSave() {
        super.actionSave();
    }


    @Override
    protected void afterLoadReport() {
        super.afterLoadReport();
        setICMemeberBackgroundColor();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        setICMemeberBackgroundColor();
    }


    private void registerFormula() {
        this.registerGetAttrFormula();
    }


    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
    }

    private void registerGetAttrFormula() {
        this.registerFormular("get_dim_attr");
        this.registerFormular("getjlentry");

    }


    /**
     * The name and argument count come from the formula definition loaded by number, the return
     * type is fixed to 1, and the formula's name and parameter list form its description.
     */
    private void registerFormular(String formulaStr) {
        Formula f = ResourcesLoaderUtil.getFormulaByNumber(formulaStr);
        Map<String, Object> formula = new HashMap<>();
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);

        Map<String, Object> description = new HashMap<>();
        description.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
        description.put(SpreadProperties.RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
        formula.put(SpreadProperties.RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);

        // The single formula is sent as a one-element list to the client control keyed report.
        SpreadClientInvoker.invokeRegisterCustomFormulaMethod(this.getClientViewProxy(), "report",
                Lists.newArrayList(new Map[] { formula }));
    }

}
