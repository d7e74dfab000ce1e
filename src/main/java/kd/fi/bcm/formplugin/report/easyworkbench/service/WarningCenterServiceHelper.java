/*
 * Holds the fixed set of warning-center items and routes keys to them. A key belongs to an item
 * when it starts with that item's lowercased simple class name followed by an underscore. contains
 * tests for that match, and clickGotoDetail passes the plugin and its context to the first
 * matching item so it can open its detail page. Each call builds fresh item instances through
 * getWarningItems.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.easyworkbench.warning.AccountCheckAbnormal;
import kd.fi.bcm.formplugin.report.easyworkbench.warning.AdjustListPage;
import kd.fi.bcm.formplugin.report.easyworkbench.warning.ConsolidationTaskFailed;
import kd.fi.bcm.formplugin.report.easyworkbench.warning.DataCollectionFailed;
import kd.fi.bcm.formplugin.report.easyworkbench.warning.GJCheckNotPassed;
import kd.fi.bcm.formplugin.report.easyworkbench.warning.IWarningCenter;

/**
 * 预警中心服务端帮助类
 */
public class WarningCenterServiceHelper {

    /**
     * 获取预警项配置项
     */
    public static List<IWarningCenter> getWarningItems() {
        // The list order decides which item wins in clickGotoDetail when more than one prefix fits
        // a key, and each call returns new instances.
        List<IWarningCenter> items = new ArrayList<>(4);
        items.add(new GJCheckNotPassed());
        items.add(new AccountCheckAbnormal());
        items.add(new ConsolidationTaskFailed());
        items.add(new DataCollectionFailed());
        items.add(new AdjustListPage());
        return items;
    }

    /**
     * 是否包含某个预警项
     *
     * @param key 要判断的key
     */
    public static boolean contains(String key) {
        List<IWarningCenter> items = WarningCenterServiceHelper.getWarningItems();
        for (IWarningCenter item : items) {
            // For example, a key "gjchecknotpassed_1" matches the GJCheckNotPassed item, and a
            // null key throws NullPointerException.
            if (key.startsWith(item.getClass().getSimpleName().toLowerCase() + "_")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 点击预警详情
     *
     * @param plugin 点击的插件页面
     * @param key 点击的key
     * @param scheme 方案模型
     */
    public static void clickGotoDetail(AbstractBaseFormPlugin plugin, String key, DynamicObject scheme, DynamicObject org,
                                       String orgScope, long stageId) {
        List<IWarningCenter> items = WarningCenterServiceHelper.getWarningItems();
        for (IWarningCenter item : items) {
            // Only the first matching item is called, and a key that matches none leaves the view
            // unchanged.
            if (key.startsWith(item.getClass().getSimpleName().toLowerCase() + "_")) {
                item.gotoDetail(plugin, scheme, org, orgScope, stageId);
                break;
            }
        }
    }
}
