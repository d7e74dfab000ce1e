/*
 * Holds the task cockpit's context: single-member F7 fields for model, scenario, year, period and
 * entity whose changes drive several dashboard cards. On creation, the fields are filled from the
 * user's saved selection and captioned with dimension titles for the model. Each property change
 * is first checked by propertyChangedByDim, which may clear the entity when it no longer fits the
 * chosen period and then saves the full selection. The change is then pushed to the merge monitor,
 * merge status, task progress and merge back rank cards.
 */
package kd.fi.bcm.formplugin.AppHome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskCardHelper;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 任务驾驶舱可切换上下文
 *
 */
public class TaskContextF7Plugin extends AbstractBaseListPlugin {
    /**
     * These are the same list objects MergeMonitorPlugin holds, so both forms treat the same
     * fields as leaf-only and non-leaf dimensions.
     */
    private final static List<String> _DIM_KEYS = MergeMonitorPlugin._DIM_KEYS;
    private final static List<String> _NO_LEAF_KEYS = MergeMonitorPlugin._NO_LEAF_KEYS;
    /**
     * The four fields that receive captions and that are handed on when the model changes.
     */
    private final static List<String> ALL_KEYS = Arrays.asList("scenario", "year", "period", "entity");

    @Override
    public void initialize() {
        // Keys in _DIM_KEYS get LEAF-type member pickers and keys in _NO_LEAF_KEYS get COMMON-type
        // pickers.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(_DIM_KEYS, SingleF7TypeEnum.LEAF, map);
        asMapF7toType(_NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);
        super.initSingleMemberF7(map);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Non-leaf fields are refreshed from the saved selection only after the first pass has set
        // a model.
        refreshBillByUserSelect(_DIM_KEYS, true);
        if (null != getValue("model")) {
            refreshBillByUserSelect(_NO_LEAF_KEYS, false);
        }
        setF7DimName();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        propertyChangedByDim(e);
        if ("model".equals(e.getProperty().getName())) {
            setF7DimName();
        }
        // The merge monitor card receives just the changed property name and its new value. The
        // other four cards are refreshed through refreshRelaCardByChangeDim, each with its own
        // dimension list.
        TaskCardHelper.refreshRelaCard(this.getView(), "bcm_card_mergemonitor", Collections.singletonList(Pair.onePair(e.getProperty().getName(), e.getChangeSet()[0].getNewValue())));
        TaskCardHelper.refreshRelaCardByChangeDim(e, this.getView(), "bcm_card_mergestatuscount", MergeStatusCountPlugin.ALL_DIM_INFO);
        TaskCardHelper.refreshRelaCardByChangeDim(e, this.getView(), "bcm_card_taskprogress", TaskProgressPlugin.ALL_DIM_INFO);
        TaskCardHelper.refreshRelaCardByChangeDim(e, this.getView(), "bcm_card_taskprogresslist", TaskProgressPlugin.ALL_DIM_INFO);
        TaskCardHelper.refreshRelaCardByChangeDim(e, this.getView(), "bcm_card_mergebackrank", MergeBackRankPlugin.ALL_DIM_INFO);
    }

    private void propertyChangedByDim(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // A non-null new value that is not a DynamicObject stops processing here. A null new value
        // passes on, so clearing a field is still handled.
        if (e.getChangeSet()[0].getNewValue() != null) {
            if (!(e.getChangeSet()[0].getNewValue() instanceof DynamicObject)) {
                return;
            }
        }
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
        // Reselecting a member with the same id changes nothing and returns before the selection
        // is saved.
        if (newValue != null && oldValue != null && newValue.getLong("id") == oldValue.getLong("id")) {
            return;
        }
        // Ids and numbers are read from the data model after the change, so they already reflect
        // the new value.
        Long modelId = getCtrlId("model");
        Long sceneId = getCtrlId("scenario");
        Long yearId = getCtrlId("year");
        Long periodId = getCtrlId("period");
        String modelNumber = getCtrlNumber("model");
        String yearNumber = getCtrlNumber("year");
        DynamicObjectCollection dynColl = new DynamicObjectCollection();
        if ("model".equals(propName)) {
            // A model change passes a fresh copy of ALL_KEYS, leaving the shared fixed-size list
            // untouched whatever the callee does with it.
            propertyChangedModelUse(new ArrayList<>(ALL_KEYS));
        } else if (!"entity".equals(propName) && _DIM_KEYS.contains(propName)) {
            Boolean isSureReturn = propertyChangedDimUse(propName, newValue, false, false);
            if (Boolean.FALSE.equals(isSureReturn)) {
                return;
            }
            // 如果模型 年 周期 情景任何一个维度没有，只更新当前控件值，组织另外处理
            if (modelId == null || sceneId == null || yearId == null || periodId == null) {
                getModel().setValue("entity", null);
                return;
            }
            if ("scenario".equals(propName)) {
                IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
                // The version controls are shown only when the scenario member's isversioned
                // property is true.
                getView().setVisible(Boolean.TRUE.equals(sceneNode.getProperty("isversioned")), "versioned", "cancelversioned", "scenename");
            }
            DynamicObject entityOld = getCtrl("entity");
            // 判断组织是否还存在
            if (entityOld == null) {
                getModel().setValue("entity", null);
                return;
            }
            // The current entity is filtered against the merge structure of the chosen model,
            // scenario, year number and period. An empty result means the entity has left the
            // structure, so the user is told and the entity is cleared.
            dynColl.add(entityOld);
            FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, sceneId, yearNumber, periodId);
            EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, dynColl);
            if (CollectionUtils.isEmpty(dynColl)) {
                getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，原有记忆功能已失效，请重选择组织成员。", "MergeControlListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                getModel().setValue("entity", null);
                return;
            }
            // If any of the remaining orgs do not take part in consolidation in this period, a tip
            // names the first of them.
            DynamicObjectCollection noMerge = OrgServiceHelper.getNoMergeOrgList(dynColl, getModelId(), sceneId, yearId, periodId);
            if (CollectionUtils.isNotEmpty(noMerge)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("“%s”,在此期间不参与合并。", "MergeControlListPlugin_4", "fi-bcm-formplugin", new Object[0]), noMerge.get(0).getString("name")));
                // 如果没有放开非叶子合并，则清空组织
                if (!(ConfigServiceHelper.getBoolParam(getModelId(), "CM030") && ConfigServiceHelper.getNonLeafOfCM030(getModelId()))) {
                    // The entity is kept only when CM030 and its non-leaf setting are both on for
                    // the model; otherwise it is cleared.
                    getModel().setValue("entity", null);
                    return;
                }

            }
        }
        // Every path that did not return ends here, including model changes and entity changes.
        saveUserSelect();
    }

    private DynamicObject getCtrl(String ctl) {
        return (DynamicObject) this.getModel().getValue(ctl);
    }

    private Long getCtrlId(String ctl) {
        DynamicObject obj = getCtrl(ctl);
        return obj != null ? obj.getLong("id") : null;
    }

    private String getCtrlNumber(String ctl) {
        DynamicObject obj = getCtrl(ctl);
        return obj != null ? obj.getString("number") : null;
    }

    private void saveUserSelect() {
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        String sceneId = UserSelectUtil.getF7SelectId(getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(getView(), "period");
        String entityId = UserSelectUtil.getF7SelectId(getView(), "entity");
        // Nothing is saved unless model, scenario, year, period and entity all have a selection,
        // so a partial context is never written.
        if (StringUtils.isBlank(modelId) || StringUtils.isBlank(sceneId) || StringUtils.isBlank(yearId) || StringUtils.isBlank(periodId) || StringUtils.isBlank(entityId)) {
            return;
        }
        // The record also carries the app from ModelUtil.queryApp and the current user as
        // modifier.
        UserSelectModel userModel = new UserSelectModel();
        userModel.setApplication(ModelUtil.queryApp(this.getView()));
        userModel.setModel(modelId);
        userModel.setScene(sceneId);
        userModel.setPeriod(periodId);
        userModel.setYear(yearId);
        userModel.setOrg(entityId);
        userModel.setModifier(RequestContext.getOrCreate().getUserId());
        UserSelectUtil.savetUserSelect(userModel);
    }

    private void setF7DimName() {
        // Captions come from TaskCardHelper.getDimTitle for the current model. Each of the four
        // controls is cast to BasedataEditSingleMemberF7, so each must be that control type.
        Long modelId = getModelId();
        for (String dimKey : ALL_KEYS) {
            ((BasedataEditSingleMemberF7) getControl(dimKey)).setCaption(new LocaleString(TaskCardHelper.getDimTitle(modelId, dimKey)));
        }
    }


    @Override
    protected Map<String, Object> getF7CustomData(String f7Key) {
        // Only the entity picker gets custom data: year number and id, period id and scenario id
        // where selected, plus the fixed flags isContainShare, disableRateCls and
        // org_fuzzySearch_flag. Every other key gets null.
        if ("entity".equals(f7Key)) {
            Map<String, Object> customData = new HashMap<>(16);
            DynamicObject yearDy = getCtrl("year");
            // The period comes from the stored F7 selection id rather than the field value, and is
            // sent as a string.
            String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
            DynamicObject scenarioDy = getCtrl("scenario");
            if (yearDy != null) {
                customData.put("yearNum", yearDy.getString("number"));
                customData.put("yearId", yearDy.getLong("id"));
            }
            if (periodId != null) {
                customData.put("periodId", periodId);
            }
            if (scenarioDy != null) {
                customData.put("scenarioId", scenarioDy.getLong("id"));
            }
            customData.put("isContainShare", true);
            customData.put("disableRateCls", true);
            customData.put("org_fuzzySearch_flag", 1);
            return customData;
        }
        return null;
    }
}
