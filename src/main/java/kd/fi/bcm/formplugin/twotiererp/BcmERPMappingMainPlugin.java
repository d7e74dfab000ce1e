/*
 * Drives a step wizard that opens one child form per mapping step inside a panel, and offers
 * toolbar actions to save, receive and reset mappings. The current 1-based step number and the
 * child page id are kept in the page cache under CURRENT_STEP and CURRENT_PAGE. Every step change
 * closes the child named in the cache before opening the next one, which overwrites that id. Save
 * copies the open child's entries into the page cache, gathers every step's cached data by
 * strategy number and hands it to a background job. Receive passes the notice JSON to another job,
 * and both jobs report back through closedCallBack by action id.
 */
package kd.fi.bcm.formplugin.twotiererp;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.erp.bean.McSchemeNoticeBean;
import kd.epm.epbs.business.erp.enums.McSchemeNoticeStatusEnum;
import kd.epm.epbs.business.erp.service.McSchemeNoticeService;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.job.JobResult;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.fi.bcm.business.erp.TwoTierERPHelper;
import kd.fi.bcm.business.erp.model.BcmERPReceiveMappingBean;
import kd.fi.bcm.business.erp.service.BcmErpReceiveMappingService;
import kd.fi.bcm.business.erp.task.BcmERPExecuteReceiveTask;
import kd.fi.bcm.business.erp.task.ErpMappingSaveTask;
import kd.fi.bcm.common.enums.twotier.BcmERPMappingViewEnum;
import kd.fi.bcm.common.enums.twotier.ERPReceiveOpTypeEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * Description 两级中心管控资料接收
 *
 */

public class BcmERPMappingMainPlugin extends AbstractBaseFormPlugin implements WizardStepsListener {

    private static final String TOOL_BAR_AP = "toolbarap";
    private static final String SHOW_FLEX_PANEL = "showflexpanel";
    private static final String WIZARD_AP = "wizardap";
    private static final String BTN_LAST = "btn_last";
    private static final String BTN_NEXT = "btn_next";
    private static final String BTN_CHECK = "btn_check";
    private static final String BTN_SAVE = "btn_save";
    private static final String BTN_ACCEPT = "btn_accept";
    private static final String BTN_RESET = "btn_reset";
    /**
     * Steps here are 1-based while the wizard control is 0-based, so setStepStatus subtracts one
     * and update adds one.
     */
    private static final int FIRST_STEP = 1;
    /**
     * Page cache keys: the step number is stored as a string, and the page id names the child form
     * currently shown in the panel.
     */
    private static final String CURRENT_STEP = "current_step";
    private static final String CURRENT_PAGE = "current_page";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOL_BAR_AP);
        // click only acts on next and last; save, accept and reset arrive through the toolbar's
        // itemClick.
        addClickListeners(BTN_LAST, BTN_NEXT, BTN_CHECK, BTN_SAVE);

        // Registering as steps listener makes update(StepEvent) fire when the user clicks a wizard
        // step directly instead of using next or last.
        Wizard topTab = this.getControl(WIZARD_AP);
        topTab.addWizardStepsListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (BTN_SAVE.equals(key)) {
            // 保存
            saveAllMapping();
        } else if (BTN_ACCEPT.equals(key)) {
            // 接收
            executeAccept();
            // Recomputes whether save, accept and reset stay visible from the notice's status read
            // by id.
            setItemButtonVisible();
        } else if (BTN_RESET.equals(key)) {
            // 重置状态
            resetStatus();
        }
    }

    /**
     * 保存
     */
    private void saveAllMapping() {
        // 提交当前页面的数据
        String pageId = getPageCache().get(CURRENT_PAGE);
        // With no child page recorded, save does nothing.
        if (pageId != null) {
            IFormView childView = this.getView().getView(pageId);
            // 获取当前步骤
            int step = Integer.parseInt(getPageCache().get(CURRENT_STEP));
            // 当前页签的数据转化为缓存
            Map<String, String> cacheMap = new HashMap<>(16);
            // Only the enum entry matching the current step is refreshed from the open child view,
            // because that is the only child page alive. Every entry then adds whatever the page
            // cache holds under its strategy number, so data cached for other steps is saved as
            // well.
            for (BcmERPMappingViewEnum value : BcmERPMappingViewEnum.values()) {
                if (step == value.getIndex()) {
                    // The dimension step reads the flat "entryentity". Property and member steps
                    // read "treeentryentity" plus the child's own page cache and its isCustom
                    // flag. All other steps resolve a list entity number from the strategy number.
                    if (value == BcmERPMappingViewEnum.DIMENSION) {
                        TwoTierERPHelper.cacheDimReceiveModel(getPageCache(), childView.getModel().getEntryEntity("entryentity"),
                                BcmERPMappingViewEnum.DIMENSION.getStrategyNumber());
                    } else if (value == BcmERPMappingViewEnum.DIM_PROPERTY || value == BcmERPMappingViewEnum.MEMBER) {
                        // isCustom was set by showTabView and is true only for DIM_PROPERTY.
                        TwoTierERPHelper.cacheTreeReceiveModel(getPageCache(), childView.getModel().getEntryEntity("treeentryentity"),
                                value.getStrategyNumber(), childView.getPageCache(), (Boolean) childView.getFormShowParameter().getCustomParam("isCustom"));
                    } else {
                        TwoTierERPHelper.cacheListReceiveModel(getPageCache(), childView.getModel().getEntryEntity("entryentity"),
                                value.getStrategyNumber(), TwoTierERPHelper.getListEntityNumberByStrategyNum(value.getStrategyNumber()));
                    }

                }

                // 读取所有的缓存数据
                cacheMap.put(value.getStrategyNumber(), this.getPageCache().getBigObject(value.getStrategyNumber()));
            }

            // 保存时走后台服务
            McSchemeNoticeBean mcSchemeNoticeBean = getMcSchemeNoticeBean();
            // Foreground job that cannot be stopped, running ErpMappingSaveTask with the cache
            // map, the target model id, the batch id and the tenant info.
            RealTimeJobBuilder builder = new RealTimeJobBuilder().setJobTitle(ResManager.loadKDString("管控资料", "BcmERPMappingMainPlugin_1", "fi-bcm-formplugin", new Object[0]))
                    .setTaskClassName(ErpMappingSaveTask.class.getName()).setCanBackground(false)
                    .addCustomParams("cacheMap", cacheMap)
                    .addCustomParams("model", mcSchemeNoticeBean.getTarModelId())
                    .addCustomParams("batchId", mcSchemeNoticeBean.getBatchId())
                    .setCanStop(false)
                    .addCustomParams("tenantId",mcSchemeNoticeBean.getTenantinfo())
                    .setCanStop(false);
            // Closing the job form calls closedCallBack with action id "save".
            builder.showForm(this, new CloseCallBack(this, "save"));

        }

    }

    /**
     * 接收
     */
    private void executeAccept() {
        // The receive job gets the notice as the raw JSON string from the form parameter, not the
        // parsed bean, and its form may be closed by the user. Its callback action id is
        // BTN_ACCEPT.
        new RealTimeJobBuilder().setShowClose(true)
                .setJobTitle(ResManager.loadKDString("执行接收", "BcmERPMappingMainPlugin_2", "fi-bcm-formplugin", new Object[0]))
                .setTaskClassName(BcmERPExecuteReceiveTask.class.getName()).setCanBackground(false)
                .addCustomParams("MC_SCHEME_NOTICE_BEAN", this.getView().getFormShowParameter().getCustomParam("MC_SCHEME_NOTICE_BEAN"))
                .showForm(this, new CloseCallBack(this, BTN_ACCEPT));

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Next adds one and last subtracts one. For example, from step 2 next gives step 3, which
        // marks wizard index 2 as "process", updates the buttons and swaps the child form.
        if (BTN_NEXT.equals(key) || BTN_LAST.equals(key)) {

            // 当前步骤
            int step = Integer.parseInt(getPageCache().get(CURRENT_STEP));
            if (BTN_NEXT.equals(key)) {
                step++;
            } else {
                step--;
            }
            setStepStatus(step, "process");
            setBtnView(step);
            // Must run before showTabView, since showTabView overwrites CURRENT_PAGE with the new
            // child's id and the old page could no longer be found to close.
            closeLastStep();
            showTabView(step);

        }

    }

    /**
     * 关闭上一个步骤
     */
    private void closeLastStep() {
        // 关闭当前页面
        String pageId = getPageCache().get(CURRENT_PAGE);
        if (pageId != null) {
            IFormView childView = this.getView().getView(pageId);
            childView.close();
        }
    }

    @Override
    public void update(StepEvent stepEvent) {
        // 关闭当前的页面
        closeLastStep();
        // The event value is 0-based, so clicking the third step gives 2, which becomes step 3.
        int step = stepEvent.getValue() + 1;

        showTabView(step);
        setStepStatus(step, "process");
        setBtnView(step);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);


        // A new form always starts at step 1 with its child opened and the buttons set.
        setStepStatus(FIRST_STEP, "process");
        showTabView(FIRST_STEP);
        setBtnView(FIRST_STEP);
        setItemButtonVisible();
    }

    /**
     * 关闭后的回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("save".equals(actionId)) {
            // 保存回调
            String taskInfoJson = (String) ((Map) closedCallBackEvent.getReturnData()).get("taskinfo");
            JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
            String result = taskInfo.getJSONObject("data").getString("message");
            if (!StringUtils.isEmpty(result)) {
                this.getView().showErrorNotification(result);
            } else {
                // 保存成功后
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "MyTemplateProcessPlugin_6", "fi-bcm-formplugin", new Object[0]));

            }
        } else if (BTN_ACCEPT.equals(actionId)) {
            // 接收回调
            Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
            // Without return data no notification is shown.
            if (returnData != null) {
                JobResult jobResult = RealTimeJobBuilder.getJobResult(returnData);
                // Only code "000" counts as success; any other code shows the generic failure
                // text.
                if ("000".equals(jobResult.getCode())) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("接收成功。", "BcmERPMappingMainPlugin_4", "fi-bcm-formplugin", new Object[0]));
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("接收失败。", "BcmERPMappingMainPlugin_5", "fi-bcm-formplugin", new Object[0]));
                }

            }
        }


    }

    /**
     * 控制按钮状态 已完成确认则按钮设置不可见
     */
    private void setItemButtonVisible() {

        McSchemeNoticeBean mcSchemeNoticeBean = getMcSchemeNoticeBean();

        Long noticeId = mcSchemeNoticeBean.getId();
        // The form parameter is parsed again on every call but never updated here, so the status
        // is read through the service by id.
        McSchemeNoticeBean newMcSchemeNoticeBean = McSchemeNoticeService.getInstance().get(noticeId);
        // The three buttons are hidden only when the status equals the FINISH_CONFIRM code.
        this.getView().setVisible(!McSchemeNoticeStatusEnum.FINISH_CONFIRM.getCode().equals(newMcSchemeNoticeBean.getStatus()),
                BTN_SAVE, BTN_ACCEPT, BTN_RESET);
    }


    /**
     * 设置步骤状态
     *
     * @param step   第几个步骤
     * @param status 当前状态
     */
    private void setStepStatus(int step, String status) {
        Wizard wizard = this.getControl(WIZARD_AP);
        List<StepsOption> stepsOptions = wizard.getStepsOptions();
        // A step outside 1..number of wizard steps skips the wizard update but is still written to
        // the cache. For example, step 0 stores "0".
        if (step >= FIRST_STEP && step <= stepsOptions.size()) {
            Map<String, Object> currentStepMap = new HashMap<>();
            // Converts to the wizard's 0-based index: step 3 becomes 2.
            currentStepMap.put("currentStep", step - 1);
            currentStepMap.put("currentStatus", status);// success、error、process
            wizard.setWizardCurrentStep(currentStepMap);
        }
        getPageCache().put(CURRENT_STEP, String.valueOf(step));
    }

    /**
     * 设置按钮的展示与否
     *
     * @param step 当前步骤
     */
    private void setBtnView(int step) {
        // On the first step there is no previous step, so last is hidden.
        if (step == FIRST_STEP) {
            this.getView().setVisible(Boolean.FALSE, BTN_LAST);
            this.getView().setVisible(Boolean.TRUE, BTN_NEXT);
        } else {
            Wizard wizard = this.getControl(WIZARD_AP);
            List<StepsOption> stepsOptions = wizard.getStepsOptions();
            this.getView().setVisible(Boolean.TRUE, BTN_LAST);
            // Next is hidden on the final step: with 4 wizard steps, step 4 hides it and steps 2
            // and 3 show it.
            this.getView().setVisible(stepsOptions.size() != step, BTN_NEXT);

        }
    }

    /**
     * 展示对应的页签
     *
     * @param step 当前步骤
     */
    private void showTabView(int step) {
        // Maps the 1-based step to its view enum, which supplies the form id and the strategy
        // number.
        BcmERPMappingViewEnum erpMappingViewEnum = BcmERPMappingViewEnum.getEnumByIndex(step);

        // 打开页面
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(erpMappingViewEnum.getFormId());
        // The parent page id plus a random UUID gives each visit a new page id, even when the same
        // step is reopened.
        String pageId = this.getView().getPageId() + UUID.randomUUID();
        formShowParameter.setPageId(pageId);
        // Recorded so that saveAllMapping and closeLastStep can find this child later.
        this.getPageCache().put(CURRENT_PAGE, pageId);
        // The child is embedded in the showflexpanel container rather than opened as a separate
        // window.
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(SHOW_FLEX_PANEL);
        McSchemeNoticeBean mcSchemeNoticeBean = this.getMcSchemeNoticeBean();

        //  页面中要使用的数据
        formShowParameter.setCustomParam("KEY_MODEL_ID", mcSchemeNoticeBean.getTarModelId());
        formShowParameter.setCustomParam("batchId", mcSchemeNoticeBean.getBatchId());
        formShowParameter.setCustomParam("srcModelId", mcSchemeNoticeBean.getSrcBizModelId());
        formShowParameter.setCustomParam("tenantId", mcSchemeNoticeBean.getTenantinfo());
        formShowParameter.setCustomParam("strategyNumber", erpMappingViewEnum.getStrategyNumber());
        // saveAllMapping reads this flag back from the child's parameters when caching tree data.
        formShowParameter.setCustomParam("isCustom", erpMappingViewEnum == BcmERPMappingViewEnum.DIM_PROPERTY);
        this.getView().showForm(formShowParameter);

    }

    /**
     * 拿到接收的数据
     */
    public McSchemeNoticeBean getMcSchemeNoticeBean() {
        // Parses the notice JSON from the form's custom parameter, producing a new bean on each
        // call.
        return JSONUtils.parse((String) this.getView().getFormShowParameter().getCustomParam("MC_SCHEME_NOTICE_BEAN"), McSchemeNoticeBean.class);
    }

    /**
     * Looks up the target model's member-strategy mappings of MAPPING op type and groups their
     * target ids by entity number. It then queries each entity for the ids that still exist and
     * sets the op type back to NEW for ids that no longer have a record.
     */
    private void resetStatus() {
        McSchemeNoticeBean mcSchemeNoticeBean = getMcSchemeNoticeBean();
        BcmErpReceiveMappingService bcmErpReceiveMappingService = new BcmErpReceiveMappingService();
        QFilter qFilter = new QFilter("strategynumber", "=", BcmERPMappingViewEnum.MEMBER.getStrategyNumber());
        qFilter.and("optype", "=", ERPReceiveOpTypeEnum.MAPPING.getOpType());
        long tarModelId = mcSchemeNoticeBean.getTarModelId();
        List<BcmERPReceiveMappingBean> mappingBeans = bcmErpReceiveMappingService.getBcmERPMappingBeanListByQFilter(tarModelId, qFilter);
        /* 成员分实体存储, 将所有成员分实体取出来 */
        Map<String, List<BcmERPReceiveMappingBean>> groupMap = mappingBeans.stream().collect(Collectors.groupingBy(BcmERPReceiveMappingBean::getEntityNumber));
        /* 各实体对应的成员ID */
        Map<String, Set<Long>> entityNumber2IdMapping = new HashMap<>(16);

        for (Map.Entry<String, List<BcmERPReceiveMappingBean>> entry : groupMap.entrySet()) {
            String tarEntityNumber = entry.getKey();
            // Ids are collected into sets, so a target id repeated across mapping records is
            // checked once.
            Set<Long> idSet = entityNumber2IdMapping.computeIfAbsent(tarEntityNumber, k -> new HashSet<>(16));
            for (BcmERPReceiveMappingBean mappingBean : entry.getValue()) {
                idSet.add(mappingBean.getTarId());
            }
        }

        /* 校验成员ID是否存在对应实体中 */
        for (Map.Entry<String, Set<Long>> entry : entityNumber2IdMapping.entrySet()) {
            String entityNumber = entry.getKey();
            Set<Long> ids = entry.getValue();
            // 公共成员需要取出模型对应的实体
            if (entityNumber.contains("#")) {
                // Only the part before the first '#' is used as the entity to query. For example,
                // "abc#1" queries "abc".
                String[] split = entityNumber.split("#");
                entityNumber = split[0];
            }
            // Only the id field is fetched, since existence is all that is tested.
            DynamicObjectCollection members = QueryServiceHelper.query(
                    entityNumber,
                    "id",
                    new QFilter[]{new QFilter("id", "in", ids)});
            // 删除存在的ID, 留下的是需要重置状态的ID
            Set<Long> existIds = members.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
            // What remains are ids missing from the entity. For example, ids {1,2,3} with existing
            // {1,3} leaves {2}, which is reset to NEW.
            ids.removeAll(existIds);
            if (!ids.isEmpty()){
                // The update is called only when at least one id is missing, and it receives the
                // ids alone, without the entity number or model.
                bcmErpReceiveMappingService.updateMappingOpTypeByTarIds(new ArrayList<>(ids), ERPReceiveOpTypeEnum.NEW.getOpType());
            }
        }
    }

}
