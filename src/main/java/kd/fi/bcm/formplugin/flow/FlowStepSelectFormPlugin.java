/*
 * Backs a dialog that collects options for committing, approving or sending back a flow and hands
 * them to the parent view. afterCreateNewData reads the custom parameters passed in. It shows
 * stage choices in one of two layouts, picked by the isBatchCommitFlow setting: a single stage
 * combo, or one checkbox per enabled stage. It also relabels the dialog for approve and back
 * actions. The page cache carries state from setup to submit: "isShowStage" marks that stage
 * controls were shown, and "showStageBoxKeyMap" links each checkbox key to its stage id. click
 * checks the choices, builds the result map, returns it and closes the dialog.
 */
package kd.fi.bcm.formplugin.flow;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.mergecontrol.flow.FlowStepServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * 流程信息编辑窗口
 */
public class FlowStepSelectFormPlugin extends AbstractBaseFormPlugin {


    /**
     * click does not check which control fired, so every click delivered to it is treated as the
     * OK button.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The stage combo is enabled only while commitmethod is "2", which click treats as commit
        // by stage.
        if ("commitmethod".equals(e.getProperty().getName())) {
            String method = (String) e.getChangeSet()[0].getNewValue();
            getView().setEnable("2".equals(method), "stage");
        }
    }

    /***
     * 打开数据工作流审批(拒绝)，或者暂存提交，或者工作流审批(拒绝)展示对应的标题
     * 有流程提交的参数初始化
     */
    public void afterCreateNewData(EventObject e) {
        String action = (String) this.getView().getFormShowParameter().getCustomParam("stageaction"); //阶段操作类型
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        Long sceneId = (Long) this.getView().getFormShowParameter().getCustomParam("sceneId");
        Long yearId = (Long) this.getView().getFormShowParameter().getCustomParam("yearId");
        Long periodId = (Long) this.getView().getFormShowParameter().getCustomParam("periodId");

        // isShowStage is unboxed here, so the caller must always pass it.
        boolean isShowStage = (Boolean) this.getView().getFormShowParameter().getCustomParam("isShowStage");//是否启用流程
        getView().setVisible(isShowStage, "methodtip", "methodflex", "methodflexnew");
        // All five stage checkboxes are hidden first. Only those matching an enabled stage are
        // shown again in the batch layout below.
        getView().setVisible(false, "stageflow1", "stageflow2", "stageflow3", "stageflow4", "stageflow5");
        // click reads this same setting again, so both must see the same value for the layout and
        // the checks to match.
        boolean isBatchCommitFlow = ParamSettingServiceHelper.getBoolean(0l, "isBatchCommitFlow");
        if (isShowStage) {//启用
            //启用的阶段
            List<Tuple<Long, String, String>> stageInfo = StageServiceHelper.getEnableStageInfo(modelId, sceneId);
            if(!isBatchCommitFlow){//非批量
                getView().setVisible(false, "methodflexnew");
                ComboEdit comboStage = (ComboEdit) this.getControl("stage");
                List<ComboItem> data = new ArrayList<>(16);
                for (Tuple<Long, String, String> tuple : stageInfo) {
                    // Each combo item shows the stage caption (p3) and holds the stage id (p1) as
                    // text. The first item is preselected, and it is also written to the model so
                    // the value is set without user input.
                    data.add(new ComboItem(new LocaleString(tuple.p3), tuple.p1.toString()));
                }
                comboStage.setComboItems(data);
                if (data.size() > 0) {
                    comboStage.selectedStore(data.get(0));
                    getModel().getDataEntity().set("stage", data.get(0).getValue());
                }
                this.getModel().setValue("commitmethod", "2");
            } else {
                getView().setVisible(false, "methodflex");
                List<String> showStageBoxKeyList = new ArrayList<>(10);
                Map<String, Long> showStageBoxKeyMap = new LinkedHashMap<>(10);
                for (Tuple<Long, String, String> tuple : stageInfo) {
                    // The checkbox key is built from p2. For example, p2 "3" gives "stageflow3".
                    // Stages with no matching control are skipped.
                    String key = "stageflow" + tuple.p2;
                    FieldEdit box = (FieldEdit) this.getControl(key);
                    if (box != null) {
                        showStageBoxKeyList.add(key);
                        box.setCaption(new LocaleString(tuple.p3));
                        box.setVisible(key, true);
                        showStageBoxKeyMap.put(key, tuple.p1);
                    }
                }
                if(!showStageBoxKeyList.isEmpty())
                    getView().setVisible(true, showStageBoxKeyList.toArray(new String[0]));
                // The LinkedHashMap keeps stage order. It is serialised here so that click can
                // read it back through getStageInfoMap.
                getPageCache().put("showStageBoxKeyMap", toByteSerialized(showStageBoxKeyMap));
                // In the batch layout the org-flow option starts ticked.
                setValue("orgflow", true);
            }
            // click runs its stage checks only when this marker is present.
            getPageCache().put("isShowStage", "1");
        }

        // Approve fills the step combo from the earlier flow steps of the model and uses approval
        // wording for the labels.
        if (StageOpTypeEnum.APPR.getCode().equals(action)) {
            ComboEdit eidt = (ComboEdit) this.getControl("flowstep");
            List<ComboItem> data = new ArrayList<>(16);
            DynamicObjectCollection flowSteps = FlowStepServiceHelper.getBeforeFlowSteps(modelId);
            for (DynamicObject step : flowSteps) {
                data.add(new ComboItem(new LocaleString(step.getString("flowstatus")), step.getString("id")));
            }
            eidt.setComboItems(data);

            Label labelAp = (Label)this.getControl("labelap");
            labelAp.setText(ResManager.loadKDString("审批范围","FlowStepSelectFormPlugin_7", "fi-bcm-formplugin", new Object[0]));
            Label methodAp = (Label)this.getControl("methodtip");
            methodAp.setText(ResManager.loadKDString("审批方式","FlowStepSelectFormPlugin_8", "fi-bcm-formplugin", new Object[0]));
            FieldEdit orgBtn = ((FieldEdit) this.getView().getControl("orgradio"));
            if (orgBtn != null)
                orgBtn.setCaption(new LocaleString(ResManager.loadKDString("按组织审批","FlowStepSelectFormPlugin_9", "fi-bcm-formplugin", new Object[0])));
            FieldEdit stageBtn = ((FieldEdit) this.getView().getControl("stageradio"));
            if (stageBtn != null)
                stageBtn.setCaption(new LocaleString(ResManager.loadKDString("按阶段审批","FlowStepSelectFormPlugin_10", "fi-bcm-formplugin", new Object[0])));
        } else {
            // Other actions hide the approval panel. Only back gets its own wording; commit keeps
            // the form's default labels.
            getView().setVisible(Boolean.FALSE, "flexpanelap3");
            if(StageOpTypeEnum.BACK.getCode().equals(action)){
                Label labelAp = (Label)this.getControl("labelap");
                labelAp.setText(ResManager.loadKDString("打回范围","FlowStepSelectFormPlugin_3", "fi-bcm-formplugin", new Object[0]));
                Label methodAp = (Label)this.getControl("methodtip");
                methodAp.setText(ResManager.loadKDString("打回方式","FlowStepSelectFormPlugin_4", "fi-bcm-formplugin", new Object[0]));
                FieldEdit orgBtn = ((FieldEdit) this.getView().getControl("orgradio"));
                if (orgBtn != null)
                    orgBtn.setCaption(new LocaleString(ResManager.loadKDString("按组织打回","FlowStepSelectFormPlugin_5", "fi-bcm-formplugin", new Object[0])));
                FieldEdit stageBtn = ((FieldEdit) this.getView().getControl("stageradio"));
                if (stageBtn != null)
                    stageBtn.setCaption(new LocaleString(ResManager.loadKDString("按阶段打回","FlowStepSelectFormPlugin_6", "fi-bcm-formplugin", new Object[0])));
            }
        }

        // Applies the enable rule once more, after commitmethod may have been set above.
        String commitMethod = (String) getModel().getValue("commitmethod");
        getView().setEnable("2".equals(commitMethod), "stage");
    }


    /***
     * 按钮事件，提交
     */
    public void click(EventObject evt) {
        super.click(evt);
        Map<String, Object> resultMap = new HashMap<>(10);
        String step = (String) this.getModel().getValue("flowstep");
        String opinion = (String) this.getModel().getValue("opinion");
        String includeSon = (String) this.getModel().getValue("includeson");
        String isEc = (String) this.getModel().getValue("ecpccommit");
        String action = (String) this.getView().getFormShowParameter().getCustomParam("stageaction");

        String commitMethod = (String) getModel().getValue("commitmethod"); // 1：标准提交(默认)   2：按阶段提交
        String stage = (String) getModel().getValue("stage");

        // Approve cannot go on without a chosen step.
        if (StageOpTypeEnum.APPR.getCode().equals(action) && StringUtil.isEmptyString(step)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择审批环节。","FlowStepSelectFormPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        boolean dealOrgFlow = true;
        //初始化启用的阶段集合
        List<Long> stageIdList = new ArrayList<>(10);
        boolean isBatchCommitFlow = ParamSettingServiceHelper.getBoolean(0l, "isBatchCommitFlow");
        // Without the marker, none of the stage checks run.
        if(getPageCache().get("isShowStage") != null) {
            if(!isBatchCommitFlow) {
                //非批量
                if ("2".equals(commitMethod) && StringUtil.isEmptyString(stage)) {
                    //2, 按阶段提交
                    if (StageOpTypeEnum.APPR.getCode().equals(action)) {
                        getView().showTipNotification(ResManager.loadKDString("请选择审批方式中的阶段选项。","FlowStepSelectFormPlugin_11", "fi-bcm-formplugin", new Object[0]));
                    } else if (StageOpTypeEnum.COMMIT.getCode().equals(action)) {
                        getView().showTipNotification(ResManager.loadKDString("请选择提交方式中的阶段选项。","FlowStepSelectFormPlugin_2", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("请选择打回方式中的阶段选项。","FlowStepSelectFormPlugin_12", "fi-bcm-formplugin", new Object[0]));
                    }
                    return;
                }
                resultMap.put("isBatchDealFlow", false);
            } else {
                // In the batch layout, the checked boxes are collected as stage ids in cache
                // order. At least one stage, or the org-flow option, must be chosen.
                dealOrgFlow = (boolean) getModel().getValue("orgflow");//按组织流程选项
                Map<String, Long> stageInfoMap = getStageInfoMap();
                for(Map.Entry<String, Long> entry : stageInfoMap.entrySet()) {
                    Boolean isChecked = (Boolean) getModel().getValue(entry.getKey());
                    if(isChecked) stageIdList.add(entry.getValue());
                }
                if(!dealOrgFlow && stageIdList.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请至少选择一项流程方式中的选项。","FlowStepSelectFormPlugin_13", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                resultMap.put("isBatchDealFlow", true);
            }

        } else {
            // With no stage controls, isBatchDealFlow just follows the setting, stageIdList stays
            // empty and orgFlow stays true.
            resultMap.put("isBatchDealFlow", isBatchCommitFlow);
        }

        resultMap.put("stepid", step);
        resultMap.put("opinion", opinion);
        resultMap.put("includeson", includeSon);//审批工作流包含子节点
        resultMap.put("stageoptype", action);
        resultMap.put("isEc", isEc);
        resultMap.put("commitmethod", commitMethod);
        resultMap.put("stageId", stage);
        resultMap.put("orgFlow", dealOrgFlow);
        resultMap.put("stageIdList", stageIdList);
        Boolean forceCommit = (Boolean) this.getView().getFormShowParameter().getCustomParam("forcecommit");//是否强制提交
        // True only when the parameter is Boolean.TRUE; a missing value gives false.
        resultMap.put("forcecommit", Boolean.TRUE.equals(forceCommit));

        // The result map is handed back before the dialog closes.
        this.getView().returnDataToParent(resultMap);
        this.getView().close();
    }

    /**
     * Returns the checkbox-key-to-stage-id map stored by afterCreateNewData, or an empty map when
     * nothing was cached.
     */
    private Map<String, Long> getStageInfoMap() {
        String showStageBoxKeyMapSerial = getPageCache().get("showStageBoxKeyMap");
        if(showStageBoxKeyMapSerial != null) return (Map<String, Long>) deSerializedBytes(showStageBoxKeyMapSerial);
        return Maps.newHashMap();
    }




}
