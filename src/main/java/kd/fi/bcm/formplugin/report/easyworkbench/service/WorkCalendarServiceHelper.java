/*
 * Drives the work calendar custom control: init sends the first configuration, and customEvent
 * sends the control's events to handlers that query, save or delete bcm_workcalendaritem records
 * and reply with setData. Every read is limited to records whose creator is the current user, and
 * a delete needs a separate ownership check to pass first. Saves and deletes end by re-sending the
 * month summary for the affected month, so the control's per-day counts stay current. The summary
 * covers the requested month plus one month on each side.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.easyworkbench.WorkEventTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * 工作日历服务端帮助类
 */
public class WorkCalendarServiceHelper {
    private static final String CM_WORK_CALENDAR = "cm_work_calendar";
    /**
     * English weekday labels, starting with Monday; getWeekDays treats index 0 as the first day
     * when firstDayOfWeek is 1.
     */
    private static final String[] WEEK_DAYS_EN = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    private static final String[] WEEK_DAYS_ZH;
    static {
        // The Chinese labels come from a Base64 UTF-8 string, one character per entry for its
        // first seven characters, and getWeekDays uses them the same way as WEEK_DAYS_EN.
        String decoded = new String(Base64.getDecoder().decode("5LiA5LqM5LiJ5Zub5LqU5YWt5pel"), StandardCharsets.UTF_8);
        WEEK_DAYS_ZH = new String[7];
        for (int i = 0; i < 7; i++) {
            WEEK_DAYS_ZH[i] = String.valueOf(decoded.charAt(i));
        }
    }

    /**
     * 初始化工作日历日程控件
     *
     * @param plugin 表单插件
     */
    public static void init(AbstractBaseFormPlugin plugin) {
        int defualtYear = Calendar.getInstance().get(Calendar.YEAR);
        // Calendar.MONTH counts from zero, so one is added to get 1 to 12, the range that
        // getMonthEventSummary passes to LocalDate.of.
        int defualtMonth = Calendar.getInstance().get(Calendar.MONTH) + 1;

        Map<String, Object> config = new HashMap<>(16);
        config.put("title", ResManager.loadKDString("工作日历", "WorkCalendarServiceHelper_1", "fi-bcm-formplugin"));
        config.put("year", defualtYear);
        config.put("month", defualtMonth);
        config.put("firstDayOfWeek", 1);
        // The weekday labels are computed from the value just stored, so a value of 1 returns them
        // unrotated.
        config.put("weekDays", getWeekDays((int) config.get("firstDayOfWeek")));
        config.put("maxContentLength", 200);

        config.put("eventTypes", WorkEventTypeEnum.getWorkEventTypes());
        // 获取月度事件概览
        Map<String, Map<String, Integer>> monthEventSummary = getMonthEventSummary(defualtYear, defualtMonth);
        config.put("monthEventSummary", monthEventSummary);
        // 设置数据到控件
        CustomControl workCalendar = plugin.getView().getControl(CM_WORK_CALENDAR);
        // This call sends the full configuration; the handlers below send smaller maps that hold
        // only the month summary or one day's results.
        workCalendar.setData(config);
    }

    /**
     * 自定义事件处理
     *
     * @param plugin 表单插件
     * @param eventName 事件名称
     * @param eventArgs 事件参数
     */
    public static void customEvent(AbstractBaseFormPlugin plugin, String eventName, String eventArgs) {
        // Event names not listed here are ignored with no reply, and a null name makes the String
        // switch throw NullPointerException.
        switch (eventName) {
            case "getMonthEvents":
                handleGetMonthEvents(plugin, eventArgs);
                break;
            case "getDateEvents":
                handleGetDateEvents(plugin, eventArgs);
                break;
            case "saveEvent":
                handleSaveEvent(plugin, eventArgs);
                break;
            case "deleteEvent":
                handleDeleteEvent(plugin, eventArgs);
                break;
            default:
                break;
        }
    }

    /**
     * 获取月度事件 封装返回给前端
     *
     * @param plugin 表单插件
     * @param eventArgs 事件参数
     */
    private static void handleGetMonthEvents(AbstractBaseFormPlugin plugin, String eventArgs) {
        Map<String, Integer> map = JSON.parseObject(eventArgs, new TypeReference<Map<String, Integer>>() {},
            new Feature[0]);
        // Both values are unboxed from Integer, so eventArgs without "year" or "month" throws
        // NullPointerException here.
        int year = map.get("year");
        int month = map.get("month");
        Map<String, Object> config = new HashMap<>();
        // 获取月度事件概览
        Map<String, Map<String, Integer>> monthEventSummary = getMonthEventSummary(year, month);
        config.put("monthEventSummary", monthEventSummary);
        // 设置数据到控件
        CustomControl workCalendar = plugin.getView().getControl(CM_WORK_CALENDAR);
        workCalendar.setData(config);
    }

    /**
     * 获取指定日期的事件列表 封装返回给前端
     *
     * @param plugin 表单插件
     * @param eventArgs 事件参数
     */
    private static void handleGetDateEvents(AbstractBaseFormPlugin plugin, String eventArgs) {
        Map<String, String> map = JSON.parseObject(eventArgs, new TypeReference<Map<String, String>>() {},
            new Feature[0]);
        String date = map.get("date");
        // 日期兼容性处理
        try {
            // Only the first ten characters are parsed as an ISO yyyy-MM-dd date, so a value with
            // a time part after it is accepted. A null, short or malformed date is caught, and the
            // call returns without replying.
            LocalDate parsedDate = LocalDate.parse(date.substring(0, Math.min(date.length(), 10)));
            date = parsedDate.toString();
        } catch (Exception e) {
            return;
        }
        // 根据当前日期和相关条件查询工作日历条目
        QFBuilder qfBuilder = new QFBuilder("creator", "=",
            RequestContext.get().getCurrUserId());
        // The normalised string is parsed again to bind a java.sql.Date, which matches only the
        // entries stored for that exact day.
        qfBuilder.add("date", "=", Date.valueOf(LocalDate.parse(date)));
        // Results are sorted by createtime, so a day's events are listed in the order they were
        // added.
        DynamicObjectCollection items = QueryServiceHelper.query("bcm_workcalendaritem", "id,type,content",
            qfBuilder.toArray(), "createtime");
        // 将查询结果映射为事件列表
        List<Map<String, String>> dateEvents = new ArrayList<>(items.size());
        for (DynamicObject item : items) {
            Map<String, String> event = new HashMap<>(3);
            event.put("id", item.getString("id"));
            event.put("content", item.getString("content"));
            event.put("type", item.getString("type"));
            dateEvents.add(event);
        }
        // 设置响应配置
        Map<String, Object> config = new HashMap<>();
        config.put("date", date);
        // When the day has no events, the reply holds only "date" and no empty "dateEvents" list.
        if (!dateEvents.isEmpty()) {
            config.put("dateEvents", dateEvents);
        }
        // 设置数据到控件
        CustomControl workCalendar = plugin.getView().getControl(CM_WORK_CALENDAR);
        workCalendar.setData(config);
    }

    /**
     * 保存工作日历事件数据
     *
     * @param plugin 表单插件
     * @param eventArgs 事件参数
     */
    private static void handleSaveEvent(AbstractBaseFormPlugin plugin, String eventArgs) {
        Map<String, String> map =
            JSON.parseObject(eventArgs, new TypeReference<Map<String, String>>() {}, new Feature[0]);
        String date = map.get("date");
        String type = map.get("type");
        String content = map.get("content");
        // 参数校验
        if (StringUtils.isBlank(content) || StringUtils.isBlank(date)
            || WorkEventTypeEnum.fromValue(type) == null) {
            return;
        }
        // 日期兼容性处理
        LocalDate parsedDate;
        int year;
        int month;
        try {
            // This is the same ten-character parse as in handleGetDateEvents; year and month are
            // kept for the refresh after saving.
            parsedDate = LocalDate.parse(date.substring(0, Math.min(date.length(), 10)));
            year = parsedDate.getYear();
            month = parsedDate.getMonthValue();
        } catch (Exception e) {
            return;
        }
        // 保存日历事件
        DynamicObject item = BusinessDataServiceHelper.newDynamicObject("bcm_workcalendaritem");
        // The id is generated before saving. Creator and createtime come from the current request,
        // and later queries and the ownership check filter on them.
        item.set("id", GlobalIdUtil.genGlobalLongId());
        item.set("date", Date.valueOf(parsedDate));
        item.set("type", type);
        item.set("content", content);
        item.set("creator", RequestContext.get().getCurrUserId());
        item.set("createtime", TimeServiceHelper.now());
        SaveServiceHelper.save(item.getDataEntityType(), new DynamicObject[] {item});
        // 重新获取月度事件并返回给前端
        String args = String.format("{\"year\":%d,\"month\":%d}", year, month);
        handleGetMonthEvents(plugin, args);
    }

    /**
     * 删除工作日历事件
     *
     * @param plugin 表单插件
     * @param eventArgs 事件参数
     */
    private static void handleDeleteEvent(AbstractBaseFormPlugin plugin, String eventArgs) {
        Map<String, String> map =
            JSON.parseObject(eventArgs, new TypeReference<Map<String, String>>() {}, new Feature[0]);
        String id = map.get("id");
        if (StringUtils.isBlank(id)) {
            return;
        }
        // 根据id查询
        DynamicObject item = BusinessDataServiceHelper.loadSingle(id, "bcm_workcalendaritem");
        // loadSingle alone would fetch any user's item, so isOwnedByCurrentUser must pass before
        // deleting. A missing id or one owned by another user ends the call without a reply.
        if (item != null && isOwnedByCurrentUser(item)) {
            // 获取日期的年和月
            LocalDate localDate = item.getDate("date").toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            // 删除日历事件项
            DeleteServiceHelper.delete(item.getDataEntityType(), new DynamicObject[] {item});
            // 重新加载月度数据
            String args = String.format("{\"year\":%d,\"month\":%d}", localDate.getYear(), localDate.getMonthValue());
            // The year and month were read from the item before it was deleted, converting its
            // stored date through the system default time zone, and that month's summary is
            // re-sent.
            handleGetMonthEvents(plugin, args);
        }
    }

    /**
     * 判断日历事件是否由当前用户创建
     *
     * @param item 日历事件
     * @return 是否为当前用户创建
     */
    private static boolean isOwnedByCurrentUser(DynamicObject item) {
        // Ownership is checked by a query on both id and creator, not by reading the creator field
        // of the loaded item.
        QFBuilder qfBuilder = new QFBuilder("id", "=", item.getPkValue());
        qfBuilder.add("creator", "=", RequestContext.get().getCurrUserId());
        return QueryServiceHelper.exists("bcm_workcalendaritem", qfBuilder.toArray());
    }

    /**
     * 根据国际化配置获取周几的message，并根据第一天是周*重新排列
     *
     * @param firstDayOfWeek 一周的第一天
     * @return 重新排列后的数组字符串
     */
    private static String[] getWeekDays(int firstDayOfWeek) {
        // 根据语言设置获取对应的字符数组
        String lang = RequestContext.get().getLang().name();
        String[] weekDays;
        // Simplified and traditional Chinese both get the Chinese labels, and every other language
        // gets the English ones.
        if (Lang.zh_CN.name().equals(lang)|| Lang.zh_TW.name().equals(lang)) {
            weekDays = WEEK_DAYS_ZH;
        } else {
            weekDays = WEEK_DAYS_EN;
        }
        // firstDayOfWeek为周的第一天，比如1为周一、2为周二...7为周日
        int startIndex = (firstDayOfWeek - 1 + 7) % 7;
        if (startIndex == 0) {
            // With a start index of 0, the shared static array itself is returned rather than a
            // new array.
            return weekDays;
        }
        // 重新排列字符数组
        String[] result = new String[7];
        // Rotates left by startIndex. For firstDayOfWeek 7, startIndex is 6, so result[0] is
        // weekDays[6] ("Sun"), followed by weekDays[0..5] ("Mon" to "Sat").
        System.arraycopy(weekDays, startIndex, result, 0, 7 - startIndex);
        System.arraycopy(weekDays, 0, result, 7 - startIndex, startIndex);
        return result;
    }

    /**
     * 获取某个月的事件统计概览
     *
     * @param year 年份
     * @param month 月份
     * @return 包含事件统计数据的映射
     */
    private static Map<String, Map<String, Integer>> getMonthEventSummary(int year, int month) {
        LocalDate firstOfMonth = LocalDate.of(year, month, 1);
        // The window runs from the first day of the previous month to the last day of the next
        // month; for month 3, that is the first of month 2 through the end of month 4. For month
        // 1, minusMonths moves the start back to month 12 of the previous year.
        Date startDate = Date.valueOf(firstOfMonth.minusMonths(1)); // 往前多取一个月
        Date endDate = Date.valueOf(firstOfMonth.plusMonths(2).minusDays(1)); // 往后多取一个月
        QFBuilder qfBuilder = new QFBuilder("creator", "=", RequestContext.get().getCurrUserId());
        qfBuilder.add("date", ">=", startDate);
        qfBuilder.add("date", "<=", endDate);
        // 查询数据
        DynamicObjectCollection items =
            QueryServiceHelper.query("bcm_workcalendaritem", "date,type", qfBuilder.toArray());
        // 初始化统计结果存储
        Map<String, Map<String, Integer>> dateTypeCountMap = new HashMap<>(items.size());
        // 遍历查询结果
        for (DynamicObject item : items) {
            // The date value is cut to its first ten characters, so entries whose string form
            // includes a time part still group under one day key.
            String date = item.getString("date");
            if (date != null && date.length() > 10) {
                date = date.substring(0, 10);
            }
            String type = item.getString("type");
            // Records without a date or a type are skipped and not counted.
            if (date == null || type == null) {
                continue;
            }
            // 统计事件次数
            dateTypeCountMap.computeIfAbsent(date, k -> new HashMap<>(4)).merge(type, 1, Integer::sum);
        }
        return dateTypeCountMap;
    }
}
