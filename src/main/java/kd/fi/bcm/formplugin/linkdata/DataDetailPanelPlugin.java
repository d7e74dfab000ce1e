/*
 * Shows where one cell's data came from. Opening with a dimension map starts a progress bar, and
 * its ticks launch a single background lookup of the latest transaction trace for that cell. The
 * lookup then shows the operator and time and, where found, the operation details and business
 * rule number. The page cache is the only state shared between the tick handler and the async
 * task: START_CACHE marks the launch, PROGRESSBARAP holds the displayed percentage, FINISH_CACHE
 * carries the final message and BIZ_NUM the rule number. Clicking the rule number afterwards opens
 * either a script preview or the rule editor.
 */
package kd.fi.bcm.formplugin.linkdata;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.epbs.business.log.olap.OlapOpLogHelper;
import kd.epm.epbs.business.log.olap.OlapTraceResult;
import kd.epm.epbs.business.log.olap.TransactionTraceInfo;
import kd.fi.bcm.business.bizrule.BizRuleUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.trace.OlapComTraceUtil;
import kd.fi.bcm.common.util.BatchProcessHelper;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.logmanage.BcmTraceOpLogService;
import kd.fi.bcm.formplugin.olap.OlapOpTraceUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

public class DataDetailPanelPlugin extends AbstractFormPlugin implements RowClickEventListener, ProgresssListener {
    public static final String SOURCE_INFO = "sourceinfo";
    /**
     * Key of the progress bar control, also reused as the page cache key holding the percentage
     * shown so far.
     */
    public static final String PROGRESSBARAP = "progressbarap";
    /**
     * Page cache key for the final message; once it is non-empty, the next progress tick completes
     * the panel.
     */
    public static final String FINISH_CACHE = "finish_cache";
    /**
     * Page cache key set when the async task is launched, so later ticks only advance the bar.
     */
    public static final String START_CACHE = "start_cache";
    /**
     * Key of the rule number label and also the page cache key of the number it shows; a value
     * wrapped as "num#extinfo#" changes what a click does.
     */
    public static final String BIZ_NUM = "biznum";

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BIZ_NUM);
        // Without this listener the ticks never reach onProgress, so the lookup would never start.
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        progressBar.addProgressListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // The number is only present after a trace lookup found one, so clicks before that do
        // nothing.
        String ruleNum = this.getPageCache().get(BIZ_NUM);
        if (BIZ_NUM.equals(key) && ruleNum != null) {
            QFBuilder qf = new QFBuilder("model","=",getModelId());
            // A plain number is looked up among this model's business rules and, if found, the
            // first match's script is shown in a modal preview; a number carrying the '#' suffix
            // goes to BizRuleUtil.editBizRule instead. If no rule matches, the click is silently
            // ignored.
            if (!ruleNum.contains("#")) {
                qf.add("number", "=", ruleNum);
                DynamicObjectCollection query = QueryServiceHelper.query("bcm_bizruleentity", "id", qf.toArray());
                if (!query.isEmpty()) {
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
                    showParameter.setCustomParam("bizRuleId", query.get(0).getLong("id"));
                    showParameter.setFormId("bcm_configruleview");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCaption(ResManager.loadKDString("脚本预览", "DataDetailPlugin_4", "fi-bcm-formplugin", new Object[0]));
                    this.getView().showForm(showParameter);
                }
            } else {
                BizRuleUtil.editBizRule(this, getModelId());
            }

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, String> dimMap = getFormCustomParam("dimMap");
        // The label stays hidden until onProgress decides whether a rule number applies.
        this.getView().setVisible(false, BIZ_NUM);
        // Without a dimension map the bar is never started, so no lookup runs and the panel stays
        // empty.
        if (dimMap == null) {
            return;
        }
        // A noPerm parameter short-circuits the lookup and shows the no-permission text directly.
        if (getFormCustomParam("noPerm") != null) {
            this.getModel().setValue(SOURCE_INFO,
                ResManager.loadKDString("无成员数据权限。", "DataDetailPlugin_17", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        ProgressBar progressBar = this.getControl(PROGRESSBARAP);
        // Starting the bar makes the client send progress ticks; the first tick launches doTask.
        progressBar.start();
        progressBar.setPercent(0);
        this.getView().showProgressLoading(new LocaleString(
            ResManager.loadKDString("数据加载中，请稍候。", "DataDetailPlugin_12", "fi-bcm-formplugin", new Object[0])), 0);
    }

    /**
     * Lookup used for R1 sources. It runs the same trace query as doTask but reports only the
     * operator and time. The rule number is cached whenever the trace has at least one op log row,
     * even without an extinfo suffix.
     */
    private void showRuleInfo(Map<String, String> dimMap) {
        OlapTraceResult res = OlapOpLogHelper.queryTransactionTraceInfo(getModelId(),
                getModelNumber(), dimMap, getDateString(dimMap), 1, "");
        String msg = "";
        // The FuntionManager_200 error is turned into an upgrade notice; any other error text is
        // shown unchanged.
        if (res.getError() != null) {
            if (res.getError().contains("FuntionManager_200")) {
                msg = ResManager.loadKDString("当前版本不支持追溯功能，请升级多维库到9.19.2以上。", "OlapOpTracePlugin_3", "fi-bcm-formplugin", new Object[0]);
            } else {
                msg = res.getError();
            }
        } else if (!res.getInfoList().isEmpty()) {
            //填充追溯操作
            BcmTraceOpLogService.getInstance().fillTracemsg(res.getInfoList(), null, null);
            // Only the first trace entry returned is used.
            TransactionTraceInfo traceInfo = res.getInfoList().get(0);
            if (traceInfo.getOpLog() != null) {
                DynamicObjectCollection objects = traceInfo.getTraceId() == null ? null : BcmTraceOpLogService.getInstance()
                    .queryTraceOpLogByTraceid(TraceIdUtil.idToHex(traceInfo.getTraceId()));
                msg = String.format(ResManager.loadKDString("操作人：%s", "DataDetailPlugin_0", "fi-bcm-formplugin", new Object[0]), traceInfo.getOpLog().getUsername()) + System.lineSeparator()
                        + String.format(ResManager.loadKDString("操作日期：%s", "DataDetailPlugin_1", "fi-bcm-formplugin", new Object[0]), traceInfo.getTime());

                //点击业务规则编号，打开业务规则表单
                if (objects != null && !objects.isEmpty()) {
                    // The rule id is cut out of the trace id and resolved to a rule number. A
                    // non-empty extinfo is appended between '#' marks, e.g. "R01" with extinfo "x"
                    // becomes "R01#x#", which click() routes to the editor.
                    String num = OlapOpTraceUtil.queryRule(getModelId(), OlapComTraceUtil.subRuleIdFromOlap(traceInfo.getTraceId().toString()));
                    if (StringUtils.isNotEmpty(objects.get(0).getString("extinfo"))) {
                        num += "#" + objects.get(0).getString("extinfo") + "#";
                    }
                    this.getPageCache().put(BIZ_NUM, num);
                }
            }
        }
        // Always storing a non-empty message is what lets onProgress leave its waiting loop.
        if (msg.isEmpty()) {
            this.getPageCache().put(FINISH_CACHE, ResManager.loadKDString("未找到相关数据日志记录。", "DataDetailPlugin_8", "fi-bcm-formplugin", new Object[0]));
        } else {
            this.getPageCache().put(FINISH_CACHE, msg);
        }
    }


    /**
     * Start date for the trace query: the first day of the given year and period, or January 1 of
     * the current year when that first day lies after today.
     */
    private String getDateString(Map<String, String> dimMap) {
        String year = dimMap.get(SysDimensionEnum.Year.getNumber());
        String period = dimMap.get(SysDimensionEnum.Period.getNumber());
        Date[] dates = PeriodUtils.calcStartAndEndDate(getModelId(), year, period);
        //以期间第一天为起始查询日期，
        //若期间第一天晚于当前日期，则以当年1月1日为起始查询日期
        String queryDate = DateTimeUtils.format(dates[0]);
        Date now = new Date();
        if (dates[0].compareTo(now) > 0) {
            int year1 = DateTimeUtils.getYear(now);
            Calendar instance = Calendar.getInstance();
            // Calendar months count from zero, so month 0 is January.
            instance.set(year1, 0, 1);
            queryDate = DateTimeUtils.format(instance.getTime());
        }
        return queryDate;
    }

    public long getModelId() {
        // Unboxed from the "model" custom parameter, so the form must be opened with it set.
        return getFormCustomParam("model");
    }

    public String getModelNumber() {
        return MemberReader.findModelNumberById(getFormCustomParam("model"));
    }

    public <T> T getFormCustomParam(String key) {
        // The type parameter is inferred from the caller, so a parameter of another type fails
        // with ClassCastException at the call site.
        return this.getView().getFormShowParameter().getCustomParam(key);
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Each tick either launches the task, advances the bar, or finishes once the task has
        // stored its message.
        String showMsg = this.getPageCache().get(FINISH_CACHE);
        if (StringUtils.isEmpty(showMsg)) {
            // The task is launched only on the first tick without a result; START_CACHE prevents a
            // second launch.
            if (StringUtils.isEmpty(this.getPageCache().get(START_CACHE))) {
                this.getPageCache().put(START_CACHE, Boolean.toString(true));
                BatchProcessHelper.handleAsync(this::doTask);
            } else {
                String percent = this.getPageCache().get(PROGRESSBARAP);
                if (StringUtils.isEmpty(percent)) {
                    // The second tick sets the bar to 10.
                    this.getPageCache().put(PROGRESSBARAP, "10");
                    progressEvent.setProgress(10);
                    this.getView().showProgressLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍候。", "DataDetailPlugin_12", "fi-bcm-formplugin", new Object[0])), 10);
                } else {
                    // Each further tick adds 10, so the bar climbs 10, 20 … 90 and stays there:
                    // from "90" the sum 100 fails the check. Only a finished task takes the bar to
                    // 100.
                    int per = Integer.parseInt(percent) + 10;
                    if (per < 100) {
                        progressEvent.setProgress(per);
                        this.getPageCache().put(PROGRESSBARAP, String.valueOf(per));
                        this.getView().showProgressLoading(new LocaleString(ResManager.loadKDString("数据加载中，请稍候。", "DataDetailPlugin_12", "fi-bcm-formplugin", new Object[0])), per);
                    }
                }
            }
        } else {
            // Finish: the bar is forced to 100 and hidden.
            progressEvent.setProgress(100);
            this.getView().setVisible(false, PROGRESSBARAP);
            // 如果为R1或者存在脚本查询参数，展示业务规则编号
            String sourceType = this.getFormCustomParam("sourceType");
            // The rule label appears for R1 sources, or whenever a rule number was cached.
            if ((sourceType != null &&
                    (OlapSourceEnum.getSourceEnumByType(Integer.parseInt(sourceType)) == OlapSourceEnum.R1)) ||
                    this.getPageCache().get(BIZ_NUM) != null) {
                this.getView().setVisible(true, BIZ_NUM);
                Label label = this.getControl(BIZ_NUM);
                label.setText(String.format(ResManager.loadKDString("业务规则编码： %s", "DataDetailPlugin_6", "fi-bcm-formplugin", new Object[0]),
                        this.getPageCache().get(BIZ_NUM)));
            }
            // The result is written into the sourceinfo field and the loading overlay is removed.
            this.getModel().setValue(SOURCE_INFO, showMsg);
            this.getView().hideLoading();
        }
    }

    /**
     * Runs asynchronously through BatchProcessHelper.handleAsync. It hands its result back only
     * through the page cache: FINISH_CACHE always, and BIZ_NUM when a rule number is found.
     */
    public void doTask() {
        Map<String, String> dimMap = getFormCustomParam("dimMap");
        // Before querying, the process member is rewritten in dimMap itself, from EIRpt to IRpt
        // and from ERAdj to RAdj.
        if (dimMap.containsKey(SysDimensionEnum.Process.getNumber())) {
            //EIRpt、ERAdj分别按IRpt、RAdj查询日志
            if ("EIRpt".equals(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
                dimMap.put(SysDimensionEnum.Process.getNumber(), "IRpt");
            } else if ("ERAdj".equals(dimMap.get(SysDimensionEnum.Process.getNumber()))) {
                dimMap.put(SysDimensionEnum.Process.getNumber(), "RAdj");
            }
        }
        String sourceType = this.getFormCustomParam("sourceType");

        //如果是R1数据，则读取配置规则的日志
        if (sourceType != null &&
                (OlapSourceEnum.getSourceEnumByType(Integer.parseInt(sourceType)) == OlapSourceEnum.R1)) {
            showRuleInfo(dimMap);
            return;
        }

        // Same query and error handling as showRuleInfo. This path also appends the details of the
        // matching operation log row.
        OlapTraceResult res = OlapOpLogHelper.queryTransactionTraceInfo(getModelId(),
                getModelNumber(), dimMap, getDateString(dimMap), 1, "");
        String msg = "";
        if (res.getError() != null) {
            if (res.getError().contains("FuntionManager_200")) {
                msg = ResManager.loadKDString("当前版本不支持追溯功能，请升级多维库到9.19.2以上。", "OlapOpTracePlugin_3", "fi-bcm-formplugin", new Object[0]);
            } else {
                msg = res.getError();
            }
        } else if (!res.getInfoList().isEmpty()) {
            //填充追溯操作
            BcmTraceOpLogService.getInstance().fillTracemsg(res.getInfoList(), null, null);
            TransactionTraceInfo traceInfo = res.getInfoList().get(0);
            if (traceInfo.getOpLog() != null) {
                DynamicObjectCollection objects = null;
                if (traceInfo.getTraceId() != null) {
                    objects = BcmTraceOpLogService.getInstance()
                            .queryTraceOpLogByTraceid(TraceIdUtil.idToHex(traceInfo.getTraceId()));
                }

                msg = String.format(ResManager.loadKDString("操作人：%s", "DataDetailPlugin_0", "fi-bcm-formplugin", new Object[0]), traceInfo.getOpLog().getUsername()) + System.lineSeparator()
                        + String.format(ResManager.loadKDString("操作日期：%s", "DataDetailPlugin_1", "fi-bcm-formplugin", new Object[0]), traceInfo.getTime());
                //增加业务规则编号所示
                if (objects != null && !objects.isEmpty()) {
                    DynamicObject dyn = objects.get(0);
                    // Adds the operation name, operation time, trace id, description and detail
                    // taken from the first op log row.
                    msg += System.lineSeparator() + String.format(ResManager.loadKDString("操作名称：%1$s \n上机操作时间：%2$s \ntraceid：%3$s \n操作描述：%4$s \n操作细节：%5$s", "DataDetailPlugin_9", "fi-bcm-formplugin", new Object[0]),
                            dyn.get("opname"), dyn.get("opdate"), dyn.get("traceid"), dyn.get("opdesc"), dyn.get("detail"));

                    String num = OlapOpTraceUtil.queryRule(getModelId(), OlapComTraceUtil.subRuleIdFromOlap(traceInfo.getTraceId().toString()));
                    if (StringUtils.isNotEmpty(dyn.getString("extinfo"))) {
                        num += "#" + dyn.getString("extinfo") + "#";
                    }
                    // Unlike the R1 path, only a non-empty rule number is cached, so the label
                    // stays hidden when none resolves.
                    if (StringUtils.isNotEmpty(num)) {
                        this.getPageCache().put(BIZ_NUM, num);
                    }
                }
            }
        }
        if (msg.isEmpty()) {
            this.getPageCache().put(FINISH_CACHE, ResManager.loadKDString("未找到相关数据日志记录。", "DataDetailPlugin_8", "fi-bcm-formplugin", new Object[0]));
        } else {
            this.getPageCache().put(FINISH_CACHE, msg);
        }
    }
}
