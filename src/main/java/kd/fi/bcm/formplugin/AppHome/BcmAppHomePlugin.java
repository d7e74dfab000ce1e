/*
 * Drives the consolidation app's home page. When the page's data is created it shows either a
 * menu-upgrade description or a version upgrade notice, then preloads members and runs a fixed
 * list of upgrade tasks, logging any failure. Before the navigation renders, filterMenu drops menu
 * entries according to global parameters. Closing a tab in the main tab control releases the
 * open-report lock keyed by that tab.
 */
package kd.fi.bcm.formplugin.AppHome;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.common.UpgradeServiceHelper;
import kd.fi.bcm.business.preload.DataPreLoadServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.VersionUpgradeInfoModel;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.fel.common.ObjectUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.compress.utils.Sets;

public class BcmAppHomePlugin extends BizAppHomePlugin {
    private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(BcmAppHomePlugin.class);

    /**
     * Left empty and without a super call, so the parent's new-data handling does not run for this
     * form.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tab control key depends on XkMergeUtils.isXkMainTab(). When the control is absent,
        // no close listener is registered.
        String key = "_submaintab_";
        if (XkMergeUtils.isXkMainTab()) {
            key = "tabap";
        }
        Tab tab = getControl(key);
        if (tab != null) {
            tab.addTabCloseListener(tabCloseEvent -> tabCloseEvent.getTabKeys().forEach(BcmDLockUtil::unLockOpenReport));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        showMenuDescription();
        preLoadData();
    }

    private void preLoadData() {
        // Any Throwable from preloading or from the upgrade batch is caught and logged, so the
        // home page still opens when either one fails.
        try {
            // 预加载成员数据
            DataPreLoadServiceHelper.preLoadMembersByConfig();
            // 加载升级任务列表
            UpgradeServiceHelper.batchExcuteUpgradeByAppHome(this.getView().getFormShowParameter().getAppId(),
                    Lists.newArrayList("cm_update_mutilock", "bcm_nav_large_text_upgrade","bcm_aiprompt_upgrade",
                            "bcm_carrySettting_copynew","bcm_templatetrans_prompt","bcm_template_trans_prompt","cm_update_checkrecordperm"));
        } catch (Throwable e) {
            log.error("preLoadMember error:", e);
        }
    }

    private void showMenuDescription() {
        Long userId = getUserId();
        // A non-empty menu upgrade description takes priority: it opens the modal bcm_menutext
        // form with that text, and the version notice check is skipped.
        String showMenuUpgradeDescription = BcmMenuUpgradeHelper.getMenuUpgradeDescription(userId, "bcm");
        if (!StringUtil.isEmptyString(showMenuUpgradeDescription)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_menutext");
            parameter.setCustomParam("textField", showMenuUpgradeDescription);
            parameter.setCustomParam("apptype", "bcm");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        } else {
            try {
                Map<String, List<String>> data = VersionUpgradeInfoModel.getInstance().getData("version");
                if (data != null && !data.isEmpty()) {
                    long currentUserId = RequestContext.get().getCurrUserId();
                    QFilter qFilter = new QFilter("user", "=", currentUserId);
                    qFilter.and("appnum", "=", ModelUtil.queryApp(getView()).appnum);
                    DynamicObject versionDy = BusinessDataServiceHelper.loadSingle("bcm_userignorversion", "version", qFilter.toArray());
                    // The notice opens when the current user has no ignored-version record for
                    // this app, or when the recorded version differs from the first entry of the
                    // "version" list.
                    if (versionDy == null || !ObjectUtils.equals(versionDy.getString("version"), (data.get("version")).get(0))) {
                        FormShowParameter parameter = new FormShowParameter();
                        parameter.setFormId("bcm_upgrade_notice");
                        parameter.getOpenStyle().setShowType(ShowType.Modal);
                        this.getView().showForm(parameter);
                    }
                }
            } catch (Exception e) {
                // A failure while reading the version data or the user's record is logged, and no
                // notice is shown.
                log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
            }
        }
    }

    @Override
    public void renderNavigation(JSONArray menuArray, JSONArray qingArray) {
        // Menus are pruned before the parent renders them, so hidden entries never reach the
        // navigation.
        filterMenu(menuArray);
        super.renderNavigation(menuArray, qingArray);
    }

    public long getUserId() {
        return Long.parseLong(RequestContext.get().getUserId());
    }

    private void filterMenu(JSONArray menus) {
        boolean isHwApp = ConfigServiceHelper.isHwApp();
        Set<String> hideMenuSet = new HashSet<>();
        if (!isHwApp) {
            hideMenuSet.add("bcm_dynamicreportlist");
            hideMenuSet.add("bcm_form_list");
        }
        // CM062 picks which of the two workbench entries is hidden: bcm_jumpworkbench when it is
        // on, bcm_report_workbenchback otherwise. Exactly one of the two stays.
        boolean globalBoolParam = ConfigServiceHelper.getGlobalBoolParam("CM062");
        if (!globalBoolParam) {
            hideMenuSet.add("bcm_report_workbenchback");
        } else {
            hideMenuSet.add("bcm_jumpworkbench");
        }
        boolean showOldTaskMenu = ConfigServiceHelper.getGlobalBoolParam(ConfigEnum.IS_SHOW_OLDTASK.getNumber());
        // With the old task menu off, the task list is hidden both by form id and by one fixed
        // menu id. With it on, the id set is empty and matches nothing.
        Set<String> hideMenuIdSet = !showOldTaskMenu ? Sets.newHashSet(new String[]{"WWFNVF0X3GE"}) : Collections.emptySet();
        if (!showOldTaskMenu) {
            hideMenuSet.add("bcm_tasklist");
        }
        // Removal goes through the list iterator so entries can be dropped while walking the
        // array. Each element is cast to JSONObject, and the form id test runs before the menu id
        // test.
        ListIterator<Object> it = menus.listIterator();
        while (it.hasNext()) {
            JSONObject jsonObject = (JSONObject) it.next();
            String formId = jsonObject.getString("formid");
            if (hideMenuSet.contains(formId)) {
                it.remove();
            } else if (hideMenuIdSet.contains(jsonObject.getString("id"))) {
                it.remove();
            }
        }
    }
}
