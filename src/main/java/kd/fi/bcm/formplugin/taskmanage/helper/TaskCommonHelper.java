/*
 * Opens and switches the forms used to build and configure task templates, and fills in progress
 * values and column captions for them. Every form it opens gets the model id as "KEY_MODEL_ID".
 * Tab pages are found by a computed page id and brought to the front through activatePage; a new
 * tab is opened through openTabPage only when no such page exists. The slide-out user task list
 * cannot take parameters directly: openUsertaskinfolistBySlide parks them in the application cache
 * under a session-scoped key, and getUsertaskListParam reads them once, copies them into the page
 * cache and deletes the entry.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListColumn;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.XkMergeUtils;

public class TaskCommonHelper {

    /**
     * 新建任务模板
     *
     * @param plugin 插件
     */
    public static void openNew(AbstractFormPlugin plugin, String buttonKey, Long modelId, boolean isDefault) {
        // The new template form opens as a modal with the "default" flag. The CloseCallBack keyed
        // by buttonKey lets the calling plugin tell which action produced the return value.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tasktemplate");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam("default", isDefault);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, buttonKey));
        formShowParameter.setCaption(ResManager.loadKDString("基本信息", "TaskCommonHelper_5", "fi-bcm-formplugin", new Object[0]));
        plugin.getView().showForm(formShowParameter);
    }

    /**
     * 编辑任务模板
     *
     * @param plugin 插件
     */
    public static void openEdit(AbstractFormPlugin plugin, String buttonKey, Object pkId, Long modelId) {
        // A BillShowParameter is used here because the existing record is loaded by pkId and
        // opened in EDIT status, unlike openNew.
        BillShowParameter formShowParameter = new BillShowParameter();
        formShowParameter.setFormId("bcm_tasktemplate");
        formShowParameter.setPkId(pkId);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, buttonKey));
        formShowParameter.setCaption(ResManager.loadKDString("基本信息", "TaskCommonHelper_5", "fi-bcm-formplugin", new Object[0]));
        plugin.getView().showForm(formShowParameter);
    }


    /**
     * 打开列表
     *
     * @param formView 当前页面
     * @param modelId  模型id
     */
    public static void openList(IFormView formView, Long modelId) {
        // The list page id is present only when this view was opened by openSettingPage, which
        // stores it. Without it the method does nothing.
        String pageId = (String) formView.getFormShowParameter().getCustomParam("bcm_tasktemplatelist_pageid");
        if (StringUtils.isEmpty(pageId)) {
            return;
        }
        // If the list page still exists it is brought to the front, so a second copy is never
        // opened.
        if (activatePage(formView, pageId)) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        // The old page id is reused, so the reopened list can be found again by the configuration
        // pages that refer to it.
        formShowParameter.setPageId(pageId);
        formShowParameter.setFormId("bcm_tasktemplatelist");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        openTabPage(formView, formShowParameter, formView.getParentView());
    }

    /**
     * 新开/切换页面并配置任务模板
     *
     * @param formView       当前页面
     * @param modelId        模型id
     * @param taskTemplateId 任务模板id
     */
    public static void openSettingPage(IFormView formView, Long modelId, Long taskTemplateId, String taskTemplateName) {
        // The page id is this page's id followed by the template id, so each template has at most
        // one configuration tab per list page. For example, page "abc" and template 12 give
        // "abc12".
        String pageId = formView.getPageId() + taskTemplateId;
        if (activatePage(formView, pageId)) {
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setPageId(pageId);
        formShowParameter.setFormId("bcm_tasktemplateconfig");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam("taskTemplateId", taskTemplateId);
        // This records the list page, so openList can return to it from the configuration page.
        formShowParameter.setCustomParam("bcm_tasktemplatelist_pageid", formView.getPageId());
        formShowParameter.setCaption(String.format(ResManager.loadKDString("任务模板设置-%s", "TaskCommonHelper_3", "fi-bcm-formplugin", new Object[0]), taskTemplateName));
        openTabPage(formView, formShowParameter, formView.getParentView());
    }


    private static boolean activatePage(IFormView formView, String pageId) {
        // The page is searched for in the main view when there is one, otherwise in the parent
        // view. If both are null the method returns false.
        IFormView mainPageView = formView.getMainView();
        IFormView view = mainPageView != null ? mainPageView : formView.getParentView();
        if (view != null && view.getView(pageId) != null) {
            IFormView page = view.getView(pageId);
            page.activate();
            // After activation, this view's response also carries the actions of the activated
            // page, so the switch reaches the client in the same round trip.
            formView.sendFormAction(page);
            return true;
        }
        return false;
    }

    public static void openTabPage(IFormView formView, FormShowParameter formShowParameter, IFormView parentView) {
        // With no parent view, the new tab is shown from the current view. Otherwise it is
        // registered under the parent view by page and form id and shown from there. The parent's
        // actions are then sent along with this view's response.
        if (null == parentView) {
            XkMergeUtils.setMainNewTabPage(formView.getFormShowParameter().getAppId(), formView, formShowParameter);
            formView.showForm(formShowParameter);
        } else {
            formShowParameter.setParentPageId(parentView.getPageId());
            formShowParameter.setParentFormId(parentView.getEntityId());
            XkMergeUtils.setMainNewTabPage(formView.getFormShowParameter().getAppId(), parentView, formShowParameter);
            parentView.showForm(formShowParameter);
            formView.sendFormAction(parentView);
        }
    }

    /** 打开报表模板选择
     * @param plugin
     * @param templateIds 模板ids
     * @param iscycletable 是否循环表模型
     * @param readonly 只读
     */
    public static void openReportTemplate(AbstractFormPlugin plugin, String buttonKey, Long modelId, Long stageId, List<String> templateIds, List<Long> pageMemberIds, boolean iscycletable, boolean readonly, Map<String, Long> f7IdMap) {
        // Opens the modal report-template picker. The template ids are passed under "rows" and the
        // page member ids under "pagememberids". The caller reads the result in its close callback
        // keyed by buttonKey.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_tasktpl_acttplf7");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam("rows", templateIds);
        formShowParameter.setCustomParam("pagememberids", pageMemberIds);
        formShowParameter.setCustomParam("iscycletable", iscycletable);
        formShowParameter.setCustomParam("readonly", readonly);
        formShowParameter.setCustomParam("stageId", stageId);
        // When the map is null, "f7IdMap" is left out of the custom parameters altogether.
        if(null != f7IdMap){
            formShowParameter.setCustomParam("f7IdMap", f7IdMap);
        }
        formShowParameter.setParentPageId(plugin.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(plugin, buttonKey));
        formShowParameter.setCaption(ResManager.loadKDString("报表模板", "TaskCommonHelper_2", "fi-bcm-formplugin", new Object[0]));
        plugin.getView().showForm(formShowParameter);
    }

    public static void openUsertaskinfolist(IFormView formView, String parentPageId, Long modelId, Long usertaskId, Long activityId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        // The page id comes from the caller's parentPageId, so repeated calls with the same id
        // target the same page. The form's parent, however, is the current view. It floats from
        // the bottom right.
        formShowParameter.setPageId(parentPageId);
        formShowParameter.setFormId("bcm_usertaskinfolist");
        formShowParameter.setCustomParam("KEY_MODEL_ID", modelId);
        formShowParameter.setCustomParam("usertaskId", usertaskId);
        formShowParameter.setCustomParam("activityId", activityId);
        formShowParameter.setParentPageId(formView.getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Floating);
        formShowParameter.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
        formView.showForm(formShowParameter);
    }

    public static void openUsertaskinfolistBySlide(IFormView formView, Long modelId, Long usertaskId, Long activityId, Long orgId) {
        // The slide form is opened by client actions that carry only a form id, so its parameters
        // go through the application cache for 300 instead. They include this page's id and app
        // id, so the list can reach back to its opener.
        Map<String, Object> params = new HashMap<>(4);
        params.put("usertaskId", usertaskId);
        params.put("activityId", activityId);
        params.put("orgId", orgId);
        params.put("parentPageId", formView.getPageId());
        params.put("appId", formView.getFormShowParameter().getAppId());
        params.put("KEY_MODEL_ID", modelId);
        AppCacheServiceHelper.put(getUsertaskListParamKey(), JacksonUtils.toJson(params), 300);
        String formId = "bcm_usertaskinfolist";
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        Map<String, Object> map = new HashMap<>(4);
        map.put("direction", "right");
        map.put("formId", formId);
        // This is an anonymous HashMap subclass holding a single right offset of 10.
        map.put("offsetInAllDC", new HashMap<String, Object>(4) {{
            put("right", 10);
        }});
        // The slide form id must be set before showSlideBill is issued, which is why the two
        // actions are queued in this order.
        proxy.addAction("setSlideBillFormId", map);
        Map<String, Object> slideParams = new HashMap<>(1);
        slideParams.put("formId", formId);
        proxy.addAction("showSlideBill", slideParams);
    }

    public static void closeUsertaskinfolistBySlide(IFormView formView) {
        // Sending showSlideBill with show set to false for the same form id hides the slide panel.
        IClientViewProxy proxy = formView.getService(IClientViewProxy.class);
        Map<String, Object> params = new HashMap<>(2);
        params.put("formId", "bcm_usertaskinfolist");
        params.put("show", Boolean.FALSE);
        proxy.addAction("showSlideBill", params);
    }

    public static String getUsertaskListParamKey() {
        // The key holds the global session id, so each session has one pending entry. A second
        // open before the list reads the entry overwrites the first.
        return "bcm_usertaskinfolist_" + RequestContext.get().getGlobalSessionId();
    }

    /**
     * 获得当前登录用户正在填报的任务
     */
    public static Tuple<Long, Long, Long> getUsertaskListParam(IPageCache pageCache) {
        // The entry is consumed once: it is removed after reading, so a second call returns (0, 0,
        // 0).
        String seria = AppCacheServiceHelper.getString(getUsertaskListParamKey());
        if (StringUtils.isNotEmpty(seria)) {
            Map<String, Object> params = JacksonUtils.fromJson(seria, Map.class);
            // Missing values are stored as the text "null", because String.valueOf is applied to
            // them.
            pageCache.put("parentPageId", String.valueOf(params.get("parentPageId")));
            pageCache.put("appId", String.valueOf(params.get("appId")));
            pageCache.put("KEY_MODEL_ID", String.valueOf(params.get("KEY_MODEL_ID")));
            AppCacheServiceHelper.remove(getUsertaskListParamKey());
            // Both usertaskId and activityId must be present. orgId is converted through LongUtil,
            // and otherwise the zero tuple is returned.
            if (params.get("usertaskId") != null && params.get("activityId") != null) {
                return Tuple.create(Long.valueOf(String.valueOf(params.get("usertaskId"))), Long.valueOf(String.valueOf(params.get("activityId"))), LongUtil.toLong(params.get("orgId")));
            }
        }
        return Tuple.create(0l, 0l, 0l);
    }

    public static String getParentPageId(IPageCache pageCache) {
        return pageCache.get("parentPageId");
    }

    /**
     * 填报进度
     *
     * @param num 一个填报任务总共的业务单元和已经填报的业务单元数量
     * @return 0~20之间的填报进度
     */
    public static String convertProgress(Pair<Integer, Integer> num) {
        // Turns the ratio p1 / p2 into a step of 5 percent on a 0–20 scale. If either value is
        // zero the result is "0", and equal values give "20".
        int progressValue = 0;
        if (num.p1 != 0 && num.p2 != 0) {
            if (num.p1.equals(num.p2)) {
                progressValue = 20;
            } else {
                // Integer percent, truncated. For example, 2 of 3 gives 66.
                int tmp = num.p1 * 100 / num.p2;
                int remainder = tmp % 5;
                // This rounds to the nearest 5 percent, going up when the remainder is 3 or 4. For
                // example, 66 leaves remainder 1, so floor(13.2) gives 13. And 68 leaves remainder
                // 3, so ceil(13.6) gives 14.
                if (remainder < 3) {
                    progressValue = BigDecimal.valueOf(Math.floor((tmp / 5.0))).intValue();
                } else {
                    progressValue = BigDecimal.valueOf(Math.ceil((tmp / 5.0))).intValue();
                }
                // Unequal non-zero counts are kept inside 1 to 19, so a partial result never looks
                // empty or complete. For example, 1 of 100 gives 0, which becomes 1. And 99 of 100
                // gives ceil(19.8) = 20, which becomes 19.
                if (progressValue == 0) {
                    progressValue++;
                }
                if (progressValue == 20) {
                    progressValue--;
                }
            }
            return String.valueOf(progressValue);
        }
        return String.valueOf(progressValue);
    }

    /**
     * 获得情景维度名称
     */
    public static String getSceneTitle(Long modelId) {
        // The scenario dimension's title is inserted into the localized "适用%s" pattern.
        return String.format(ResManager.loadKDString("适用%s", "TaskCommonHelper_4", "fi-bcm-formplugin", new Object[0]), TaskCardHelper.getDimTitle(modelId, "scenario"));
    }

    public static void setColumnDimName(IFormView formView, Long modelId, String comKey, String dimNumber) {
        // If the control is missing, nothing is done. A caption is set only on a ListColumn or a
        // TextEdit; any other control type is left unchanged.
        Object column = formView.getControl(comKey);
        if (null == column) {
            return;
        }
        // Only the "scenario" dimension gets the wrapped scene title. All other dimensions use
        // their plain title.
        String columnCaption = Objects.equals(dimNumber, "scenario") ?
                getSceneTitle(modelId)
                : TaskCardHelper.getDimTitle(modelId, dimNumber);
        if (column instanceof ListColumn) {
            ((ListColumn) column).setCaption(new LocaleString(columnCaption));
        }
        if (column instanceof TextEdit) {
            ((TextEdit) column).setCaption(new LocaleString(columnCaption));
        }
    }

    public static void setColumnDimNumAndName(IFormView formView, Long modelId, String[] comKeys, String dimNumber) {
        // comKeys[0] is taken as the number control and comKeys[1] as the name control, so the
        // array needs at least two entries. The dimension title is looked up once and used in both
        // captions.
        String dimName = TaskCardHelper.getDimTitle(modelId, dimNumber);
        Object number = formView.getControl(comKeys[0]), name = formView.getControl(comKeys[1]);
        if (null != number) {
            LocaleString numberL = new LocaleString(String.format(ResManager.loadKDString("%s编码", "TaskCommonHelper_6", "fi-bcm-formplugin", new Object[0]), dimName));
            if (number instanceof ListColumn) {
                ((ListColumn) number).setCaption(numberL);
            }
            if (number instanceof TextEdit) {
                ((TextEdit) number).setCaption(numberL);
            }
        }
        if (null != name) {
            LocaleString nameL = new LocaleString(String.format(ResManager.loadKDString("%s名称", "TaskCommonHelper_7", "fi-bcm-formplugin", new Object[0]), dimName));
            if (name instanceof ListColumn) {
                ((ListColumn) name).setCaption(nameL);
            }
            if (name instanceof TextEdit) {
                ((TextEdit) name).setCaption(nameL);
            }
        }
    }

}
