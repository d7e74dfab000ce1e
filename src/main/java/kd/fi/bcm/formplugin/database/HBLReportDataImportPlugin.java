/*
 * Imports report amounts from one uploaded txt file into the OLAP cube of the model held in the
 * serialized "reportlistcontext" form parameter, and reports progress and row errors back to the
 * form. Uploads only record file URLs in the page cache; the import button checks that exactly one
 * file is cached, starts the progress bar and hands the file to HBLDataImport on an async worker.
 * HBLDataImport reads the file twice: a first pass parses the header, rebuilds logical rows and
 * validates them in batches of up to 100000, and a second pass converts, rounds and saves the same
 * rows. Both sides communicate only through HBLDataImportProgress cached on the view: the worker
 * writes 0, 25, 60, 100 or -1 with a message, and onProgress polls it to stop the bar and show
 * success or errors. The dimension list cached under DIMENSION_CACHE fixes the column order used
 * by the template, the text area and the parser.
 */
package kd.fi.bcm.formplugin.database;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.ThreadCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataSourceEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.enums.OlapSourceEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.OlapCommandUtil;
import kd.fi.bcm.computing.util.BatchProcessHelper;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.database.vo.ImportResult;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 报表数据导入插件
 */
public class HBLReportDataImportPlugin extends AbstractBaseFormPlugin implements UploadListener, ProgresssListener, BCMBaseFunction {
    /**
     * 日志
     */
    public static final WatchLogger log = BcmLogFactory.getWatchLogInstance(HBLReportDataImportPlugin.class);
    /**
     * 附件URL集合
     */
    public static final String CACHE_URL = "cache_url";
    /**
     * 金额度量
     */
    public static final String METRIC_NAME = "FMONEY";
    /**
     * 工具条面板标识
     */
    public static final String TOOLBAR_PANEL = "toolbarap";
    /**
     * 上传面板
     */
    public static final String ATTACHMENT_PANEL = "attachmentpanelap";
    /**
     * 进度面板
     */
    public static final String PROGRESSBAR_PANEL = "progressbarap";
    /**
     * 错误提示表单
     */
    public static final String BCM_DATA_IMPORT_ERROR_TIPS = "bcm_dataimporterrortips";
    /**
     * 每行数据连接符
     */
    public static final String DELIMITER = ",";
    // 只能导入TXT文件
    public static final String TEXT_FORMAT = "txt";
    /**
     * 按钮：查看日志
     */
    public static final String BTN_LOG = "btnlog";
    /**
     * 按钮：下载模板
     */
    public static final String BTN_DOWNLOAD = "btndownload";
    /**
     * 按钮：导入数据
     */
    public static final String BTN_IMPORT = "btnimport";
    /**
     * 文本字段
     */
    public static final String TEXT_AREA_FIELD = "textareafield";
    /**
     * 维度缓存
     */
    public static final String DIMENSION_CACHE = "dimensionCache";
    /**
     * 情景F7
     */
    public static final String SCENE_F7 = "scenario";
    /**
     * 年度F7
     */
    public static final String YEAR_F7 = "year";
    /**
     * 期间F7
     */
    public static final String PERIOD_F7 = "period";

    /**
     * Process member numbers a row may carry; validateOlapData rejects any row whose Process
     * column holds another value, and genOlapData skips currency conversion for "IRpt" rows.
     */
    public static final Set<String> proNums = Sets.newHashSet("EIRpt", "IRpt");

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Besides the three buttons and the toolbar, this subscribes the plugin to the attachment
     * panel (upload and afterRemove keep the URL cache) and to the progress bar, whose polling
     * drives onProgress for the whole import.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_DOWNLOAD, BTN_IMPORT, BTN_LOG);
        this.addItemClickListeners(TOOLBAR_PANEL);
        AttachmentPanel attach = this.getControl(ATTACHMENT_PANEL);
        attach.addUploadListener(this);
        ProgressBar progressbar = (ProgressBar) this.getControl(PROGRESSBAR_PANEL);
        progressbar.addProgressListener(this);
    }

    /**
     * The context checks do not return early: each failing one sets cancel and overwrites the
     * message, so with several gaps the user sees only the message of the last failing check.
     * Every later handler deserializes the same parameter again and dereferences scenario, year
     * and period, so opening the form with them present is their precondition.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String customParam = (String) e.getFormShowParameter().getCustomParam("reportlistcontext");
        if (StringUtils.isEmpty(customParam)) {
            e.setCancelMessage("the customParam is null");
            e.setCancel(Boolean.TRUE);
            return;
        }
        ReportListContext context = (ReportListContext) deSerializedBytes(customParam);
        if (context.modelId == 0) {
            e.setCancelMessage(ResManager.loadKDString("请选择“体系”。", "HBLDataImportPlugin_45", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(Boolean.TRUE);
        }
        if (context.getScenarioDy() == null) {
            e.setCancelMessage(ResManager.loadKDString("请选择“情景”。", "HBLDataImportPlugin_46", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(Boolean.TRUE);
        }
        if (context.getYearDy() == null) {
            e.setCancelMessage(ResManager.loadKDString("请选择“财年”。", "HBLDataImportPlugin_47", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(Boolean.TRUE);
        }
        if (context.getPeriodDy() == null) {
            e.setCancelMessage(ResManager.loadKDString("请选择“期间”。", "HBLDataImportPlugin_48", "fi-bcm-formplugin", new Object[0]));
            e.setCancel(Boolean.TRUE);
        }
    }

    /**
     * Dispatches on the clicked control key: download builds a template from the cached dimension
     * list, import validates the upload and starts the async import, and log hands "btnlog" back
     * to the parent before closing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_DOWNLOAD.equals(key)) {
            // 下载
            String headText = getAllDimensions().stream().map(x -> x.getString("name")).collect(Collectors.joining(";"));
            String lineSeparator = "\r\n";
            // 模板内容
            String content = String.format(ResManager.loadKDString("!DATA!;!true%1$s%2$s%3$s金额（请参照此格式填写数据，每条数据占一行）",
                    "HBLDataImportPlugin_7", "fi-bcm-formplugin",
                    new Object[0]), lineSeparator, headText, StringUtils.isNotBlank(headText) ? ";" : "");
            String url = null;
            try {
                url = ImportAndExportUtil.writeJsFile(content,
                        ResManager.loadKDString("数据导入模版", "HBLDataImportPlugin_9", "fi-bcm-formplugin", new Object[0]),
                        TEXT_FORMAT);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
                throw new KDBizException(e.getMessage());
            }
            getView().download(url);
        } else if (BTN_IMPORT.equals(key)) {
            // 导入
            String msg = this.validate();
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showTipNotification(msg);
                return;
            }
            // Scenario, year and period numbers come from the context, not from the file;
            // saveOlapData later writes only rows whose own values equal these three, compared
            // case-insensitively.
            ReportListContext context = (ReportListContext) deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("reportlistcontext"));
            String sceneNum = context.getScenarioDy().getString("number");
            String yearNum = context.getYearDy().getString("number");
            String periodNum = context.getPeriodDy().getString("number");
            Set<String> cachedUrl = getCachedUrl();
            // The bar is started and the 0 progress is cached before any work begins, so the first
            // poll of onProgress finds a value and keeps the bar running.
            ProgressBar progressbarap = this.<ProgressBar>getControl(PROGRESSBAR_PANEL);
            progressbarap.start();
            progressbarap.setPercent(0);
            this.getView().setVisible(Boolean.TRUE, PROGRESSBAR_PANEL);
            new HBLDataImportProgress(0, ResManager.loadKDString("开始导入", "HBLDataImportPlugin_3", "fi-bcm-formplugin", new Object[0])).cache(this.getView());
            this.getView().getFormShowParameter().setAppId(ApplicationTypeEnum.CM.appnum);
            // Constructing HBLDataImport runs setAllFilterValues on this request thread, so
            // permissions, currencies and flow status are read once here, before the file loop,
            // and shared by both passes.
            HBLDataImport dataImport = instanceHBLDataImport(cachedUrl.size(), sceneNum, yearNum, periodNum);
            for (String fileUrl : cachedUrl) {
                try {
                    TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
                    // The upload URL carries the temp-file cache key and file id in its query
                    // string; each "name=value" pair is split on "=", and a pair without "="
                    // throws inside this try, which logs a failed import and rethrows.
                    String[] reqParams = new URL(fileUrl).getQuery().split("&");
                    HashMap<String, String> map = new HashMap<>(reqParams.length);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    String configkey = map.get("configKey");
                    String id = map.get("id");
                    TempFileCacheDownloadable.Content content = fileCache.get(configkey, id);
                    // A file no longer in the temp cache is skipped without a message, so no
                    // import starts and the progress stays at 0.
                    if (content == null) {
                        continue;
                    }
                    // The extension check runs before the async hand-off, so a wrong file type
                    // fails the click itself through the catch below.
                    if (!checkTextFormat(content)) {
                        throw new KDBizException(ResManager.loadKDString("导入文件只能是txt格式。", "HBLDataImportPlugin_26", "fi-bcm-formplugin", new Object[0]));
                    }
                    // importData runs on another thread, so its exceptions do not reach this
                    // catch; it reports failures only through the -1 progress it caches before
                    // throwing.
                    BatchProcessHelper.handleAsync(() -> dataImport.importData(fileCache, configkey, id));
                } catch (Exception e) {
                    log.error("error", e);
                    this.writeLog(getOperationImport(), getOperationStatusFail());
                    throw new KDBizException(e.getMessage());
                }
            }
        } else if (BTN_LOG.equals(key)) {
            this.getView().returnDataToParent(BTN_LOG);
            this.getView().close();
        }
    }

    /**
     * Returns an empty string when exactly one URL is cached and a localized message otherwise, so
     * the import runs for a single file even though the click loops over the set.
     */
    private String validate() {
        Set<String> cachedUrl = this.getCachedUrl();
        if (CollectionUtils.isEmpty(cachedUrl)) {
            return ResManager.loadKDString("请先上传需要导入的文件。", "HBLDataImportPlugin_4", "fi-bcm-formplugin", new Object[0]);
        }
        if (cachedUrl.size() > 1) {
            return ResManager.loadKDString("只允许导入一个文件。", "HBLDataImportPlugin_5", "fi-bcm-formplugin", new Object[0]);
        }
        return "";
    }

    /**
     * These three helpers only supply localized labels for writeLog and the success notification.
     */
    private String getOperationImport() {
        return ResManager.loadKDString("导入", "HBLDataImportPlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusSuccess() {
        return ResManager.loadKDString("导入成功。", "HBLDataImportPlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStatusFail() {
        return ResManager.loadKDString("导入失败", "HBLDataImportPlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * 异步保存导入日志
     */
    private void saveOpeLogOfOlaoData(String fileName, Boolean opeResult, Set<String> orgNames, Date beginTime, Date endTime) {
        // Saves the import log off the current thread through saveOpeLogOfOlaoDataUnSync, which
        // reads the view and context itself.
        BatchProcessHelper.handleAsync(() -> saveOpeLogOfOlaoDataUnSync(fileName, opeResult, orgNames, beginTime, endTime));
    }

    /**
     * Builds one bcm_olapimportlog_base record from the context's scenario, year and period, the
     * file name, the org names joined by ";", status "1" for success or "0" otherwise, the current
     * user and the two timestamps, and saves it.
     */
    void saveOpeLogOfOlaoDataUnSync(String fileName, Boolean opeResult, Set<String> orgNames, Date beginTime, Date endTime) {
        ReportListContext context = (ReportListContext) deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("reportlistcontext"));
        DynamicObject dyLog = BusinessDataServiceHelper.newDynamicObject("bcm_olapimportlog_base");
        dyLog.set("model", getModelId());
        dyLog.set(SCENE_F7, context.getScenarioDy());
        dyLog.set(YEAR_F7, context.getYearDy());
        dyLog.set(PERIOD_F7, context.getPeriodDy());
        dyLog.set("filename", fileName);
        dyLog.set("imporgs", String.join(";", orgNames));
        dyLog.set("status", opeResult ? "1" : "0");
        dyLog.set("creator", RequestContext.get().getCurrUserId());
        dyLog.set("begaintime", beginTime);
        dyLog.set("endtime", endTime);
        SaveServiceHelper.save(new DynamicObject[]{dyLog});
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        Set<String> urlSet = this.getCachedUrl();
        for (Object url : urls) {
            Map<String, Object> urlTemp = (Map) url;
            urlSet.add((String) urlTemp.get("url"));
        }
        saveUrlCache(urlSet);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        Set<String> urlSet = this.getCachedUrl();
        for (Object url : urls) {
            Map<String, Object> urlTemp = (Map) url;
            urlSet.remove(urlTemp.get("url"));
        }
        this.saveUrlCache(urlSet);
    }

    /**
     * Returns a fresh copy built from the page cache (or an empty set), so callers must pass their
     * changes to saveUrlCache for them to persist between requests.
     */
    private Set<String> getCachedUrl() {
        Set<String> urlSet = Sets.newHashSet();
        String cacheUrl = this.getPageCache().get(CACHE_URL);
        if (StringUtil.isNotEmpty(cacheUrl)) {
            urlSet = (Set) ObjectSerialUtil.deSerializedBytes(cacheUrl);
        }
        return urlSet;
    }

    /**
     * An empty set removes the key instead of storing an empty value, so getCachedUrl then yields
     * an empty set and validate asks for an upload.
     */
    private void saveUrlCache(Set<String> urlSet) {
        if (CollectionUtils.isEmpty(urlSet)) {
            this.getPageCache().remove(CACHE_URL);
            return;
        }
        this.getPageCache().put(CACHE_URL, ObjectSerialUtil.toByteSerialized(urlSet));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, PROGRESSBAR_PANEL, BTN_LOG);
        this.setValueOfTextArea();
    }

    /**
     * Stores the context's model id under "KEY_MODEL_ID", which saveUserSelect and
     * propertyChangedModelUse compare against, and lists the dimension names one per line so the
     * user sees the required column order.
     */
    private void setValueOfTextArea() {
        ReportListContext context = (ReportListContext) deSerializedBytes((String) getView().getFormShowParameter().getCustomParam("reportlistcontext"));
        long modelId = context.modelId;
        getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        List<DynamicObject> dimDys = getAllDimensions();
        List<String> dimNames = dimDys.stream().map(x -> x.getString("name")).collect(Collectors.toList());
        this.getModel().setValue(TEXT_AREA_FIELD, ResManager.loadKDString("导入维度顺序：\n%s", "HBLReportDataImportPlugin_1", "fi-bcm-formplugin", new Object[]{String.join("\n", dimNames)}));
    }

    /**
     * Called on each progress-bar poll; it acts only when HBLDataImportProgress is cached. -1
     * means failure, 100 means success, and any other value just moves the bar.
     */
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar progressbar = (ProgressBar) this.getControl(PROGRESSBAR_PANEL);
        final HBLDataImportProgress progressData = HBLDataImportProgress.fromCache(this.getView());
        if (Objects.nonNull(progressData)) {
            final int percent = progressData.getPercent();
            String message = progressData.getMessage();
            List<ImportResult> detailInfoList = progressData.getDetailInfoList();
            // On failure the bar stops; without row details (empty file, bad header or an
            // exception) only the message is shown, and the failure log below is written only on
            // the path that opens the error form.
            if (percent == -1) {
                progressEvent.setProgress(0);
                progressbar.stop();
                this.getView().setVisible(Boolean.FALSE, PROGRESSBAR_PANEL);
                if (detailInfoList == null || detailInfoList.isEmpty()) {
                    this.getView().showTipNotification(message);
                    return;
                }
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId(BCM_DATA_IMPORT_ERROR_TIPS);
                parameter.setCaption(ResManager.loadKDString("错误提示", "HBLDataImportPlugin_21", "fi-bcm-formplugin", new Object[0]));
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // 序列化校验结果，作为参数传给错误提示表单
                parameter.setCustomParam("msg", toByteSerialized(detailInfoList));
                this.getView().showForm(parameter);
                this.writeLog(this.getOperationImport(), this.getOperationStatusFail());
            } else {
                progressEvent.setProgress(percent);
                // On success the import button is hidden as well, so the same form cannot start a
                // second import, and the log button becomes the way on.
                if (100 == percent) {
                    this.getView().showSuccessNotification(this.getOperationStatusSuccess());
                    progressbar.stop();
                    this.getView().setVisible(Boolean.FALSE, PROGRESSBAR_PANEL, BTN_IMPORT);
                    this.getView().setVisible(Boolean.TRUE, BTN_LOG);
                    this.writeLog(getOperationImport(), this.getOperationStatusSuccess());
                }
            }
        }
    }

    /**
     * Package-private factory for the importer; click creates one instance per import.
     */
    HBLDataImport instanceHBLDataImport(int count, String scene, String year, String period) {
        return new HBLDataImport(count, scene, year, period);
    }

    /**
     * 校验导入文件并生成、保存OlapCube数据
     */
    class HBLDataImport {
        /**
         * 返回结果
         */
        private OperationResult result = null;
        /**
         * 未处理的行数据集合
         */
        private List<String> rowDatas = null;
        /**
         * Dimension numbers in getAllDimensions order followed by METRIC_NAME, so the amount is
         * always the last column and dimKeys.length is the expected field count per row.
         */
        private String[] dimKeys;
        private String modelNumber;
        /**
         * Set from the file header to ";" or "," and used as a regex by String.split; both
         * characters are literal in a regex.
         */
        private String separator;
        /**
         * Running row counter for error messages: checkAllData sets it to 1 or 2 after the header
         * and validateOlapData increments it per row, so it counts logical rows and matches the
         * file line only while no blank or merged lines occur.
         */
        private int lineNum;

        /**
         * Both multimaps are keyed by the raw row text; LinkedListMultimap keeps file order and
         * keeps identical rows as separate entries, and tempSaveData only stages one batch before
         * being copied into waitSaveData.
         */
        private final Multimap<String, String[]> tempSaveData = LinkedListMultimap.create();
        private final Multimap<String, String[]> waitSaveData = LinkedListMultimap.create();
        /**
         * One ImportResult per validated row of the current batch; cleared after each batch, so it
         * never holds more than one batch.
         */
        private List<ImportResult> importResults = new ArrayList<>(10);
        private String scene = "";
        private String year = "";
        private String period = "";
        /**
         * Audit-trail numbers whose data source is report entry; rows with any other audit trail
         * fail validation.
         */
        private Set<String> audiMems = new HashSet<>(32);
        /**
         * Entity number to that entity's currency number, used for the "EIRpt" currency check.
         */
        private Map<String, String> org2CurMap = new HashMap<>(32);
        /**
         * Entity numbers of rows that passed the process, audit-trail and currency checks across
         * all batches; getOrgNamesByNums turns them into names for the import log.
         */
        private Set<String> orgs = new HashSet<>(32);
        /**
         * Dimension number to the member numbers the user may write; an empty set means no
         * restriction for that dimension.
         */
        private Map<String, Set<String>> hadWritePermCardMembers = new HashMap<>(1024);
        /**
         * Entity numbers whose flow for the context's scenario, year and period is submitted or
         * archived; their rows are rejected.
         */
        private Set<String> hadSubmitOrgs = new HashSet<>(32);
        /**
         * Fixed order of the four dimensions that key the period-open check; both the TreeMap
         * comparator and checkPeriod rely on it.
         */
        private final List<String> dimOrder = Stream.of("Entity", "Scenario", "Year", "Period").collect(Collectors.toList());
        private final Set<String> speCurNums = Sets.newHashSet("DC", "EC");

        /**
         * The filters are loaded here once, so permission or flow changes made during the import
         * are not seen by it.
         */
        public HBLDataImport(int count, String scene, String year, String period) {
            this.scene = scene;
            this.year = year;
            this.period = period;
            initDimIndexMappingAndDefaultValue();
            result = new OperationResult();
            result.setBillCount(count);
            rowDatas = Lists.newArrayList();
        }

        public OperationResult getResult() {
            return result;
        }

        /**
         * For a model with 10 dimensions dimKeys gets 11 slots, the 10 dimension numbers at 0..9
         * and "FMONEY" at 10; the column count check in validateOlapData compares each row against
         * this length.
         */
        private void initDimIndexMappingAndDefaultValue() {
            // 模型编码
            modelNumber = MemberReader.findModelNumberById(getModelId());
            List<DynamicObject> allDimensions = getAllDimensions();
            int size = allDimensions.size();
            dimKeys = new String[size + 1];
            // 索引数组标记：true表示数据给定；false使用默认成员值
            boolean[] isIndexFlag = new boolean[size];
            int count = 0;
            for (int i = 0; i < size; i++) {
                DynamicObject dimensionDyn = allDimensions.get(i);
                String dimNumber = dimensionDyn.getString("number");
                dimKeys[count] = dimNumber;
                isIndexFlag[i] = true;
                count++;
            }
            dimKeys[count] = METRIC_NAME;
            // 所有过滤条件
            setAllFilterValues(allDimensions);
        }

        /**
         * 过滤条件：
         * 1，数据来源为报表录入的审计线索
         * 2，各组织对应的币种
         * 3，用户对模型中各维度可写的成员
         * 4，当前情景、财年、期间下流程已提交或已归档的组织
         *
         * @param allDimensions
         */
        private void setAllFilterValues(List<DynamicObject> allDimensions) {
            // 所有审计线索 Set<number>
            long modelId = getModelId();
            final Map<Long, IDNumberTreeNode> allAudiMembers = MemberReader
                    .getAllNodeFromCache("bcm_audittrialmembertree", modelId);
            // 过滤出数据来源为报表录入的审计线索
            audiMems.addAll(allAudiMembers.values().stream().filter(
                    x -> DataSourceEnum.REPORTENTRY.getOIndex().equals(x.getProperty("datasource")))
                    .map(IDNumberTreeNode::getNumber).collect(Collectors.toSet()));
            // 所有组织 Set<number>
            final Map<Long, IDNumberTreeNode> allOrgMems = MemberReader
                    .getAllNodeFromCache("bcm_entitymembertree", modelId);
            // 所有组织对应的币种
            this.org2CurMap.putAll(allOrgMems.values().stream()
                    .filter(x -> StringUtils.isNotEmpty((String) x.getProperty("currency.number")))
                    .collect(Collectors.toMap(k -> k.getNumber(), v -> (String) v.getProperty("currency.number"), (v1, v2) -> v1)));
            // 对当前模型各维度成员可写
            final Set<Long> dimIds = allDimensions.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            // Asks the permission service which of the dimension's member numbers are writable; a
            // null answer is stored as an empty set, which validateOlapData treats as no
            // restriction.
            for (Long dimId : dimIds) {
                // 如果有设置成员权限了，过滤出当前维度可写的成员
                DynamicObject dimDy = MemberReader.getDimensionDynById(dimId);
                if (dimDy == null) {
                    continue;
                }
                String entityName = dimDy.getString("membermodel");
                Set<String> nums = MemberReader.getAllNodeFromCache(entityName, modelNumber).values()
                        .stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
                Set<String> hadWritePermNums = PermissionServiceImpl.getInstance(modelId)
                        .matchWritePermMembersByNum(dimId, dimDy.getString("membermodel"), nums);
                hadWritePermCardMembers.put(dimDy.getString("number"), hadWritePermNums == null ? new HashSet<>(0) : hadWritePermNums);
            }
            // 当前情景、财年、期间下流程已提交或已归档的组织
            final Set<Long> orgIds = allOrgMems.values().stream().map(x -> x.getId()).collect(Collectors.toSet());
            // Resolves the context's scenario, year and period numbers to member ids, since the
            // flow-status query works on ids.
            Long sceneId = MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.SCENARIO.getNumber(), scene).getId();
            Long yearId = MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.YEAR.getNumber(), year).getId();
            Long periodId = MemberReader.findMemberByNumber(modelNumber, DimTypesEnum.PERIOD.getNumber(), period).getId();
            final Map<Long, McStatus> mcs = McStatus.batchGetMcStatus(modelId, orgIds, sceneId, yearId, periodId);
            for (Iterator<Map.Entry<Long, McStatus>> iterator = mcs.entrySet().iterator(); iterator.hasNext(); ) {
                final Map.Entry<Long, McStatus> next = iterator.next();
                Long orgId = next.getKey();
                McStatus mc = next.getValue();
                // An entity counts as locked when its flow is submitted or its data is archived;
                // ids that no longer map to an entity node are ignored.
                if (mc != null && (mc.getFlow().isSubmit() || mc.getArchive().isArchive())) {
                    IDNumberTreeNode orgNumber = MemberReader.findEntityMemberById(modelId, orgId);
                    if (orgNumber != IDNumberTreeNode.NotFoundTreeNode) {
                        hadSubmitOrgs.add(orgNumber.getNumber());
                    }
                }
            }
        }

        /**
         * Order matters: the file is fully validated before anything is saved, so a bad row in any
         * batch means no cell is written. Each pass fetches the content again because its stream
         * is consumed by one Scanner. The progress goes 25, 60 and 100, and a failed check has
         * already cached -1 before this method returns.
         */
        public void importData(TempFileCacheDownloadable fileCache, String configkey, String id) {
            rowDatas.clear();
            waitSaveData.clear();
            // 检查所有数据正确性
            TempFileCacheDownloadable.Content contentCheck = fileCache.get(configkey, id);
            new HBLDataImportProgress(25).cache(getView());
            if (!checkAllData(contentCheck)) {
                log.error("olap data is error!");
                return;
            }
            log.info("olap data is right!");
            new HBLDataImportProgress(60).cache(getView());
            // 生成并保存OlapCube数据
            TempFileCacheDownloadable.Content content = fileCache.get(configkey, id);
            Date beginTime = TimeServiceHelper.now();
            this.handleInputStream(content);
            Date endTime = TimeServiceHelper.now();
            new HBLDataImportProgress(100).cache(getView());
            // The file name is recorded as a success in the OperationResult, and the log record
            // then lists the org names collected during validation.
            result.addSuccessPkId(content.getFilename());
            Set<String> orgNames = getOrgNamesByNums();
            saveOpeLogOfOlaoData(content.getFilename(), Boolean.TRUE, orgNames, beginTime, endTime);
        }

        /**
         * Maps each collected entity number to its name; a number missing from the map adds null,
         * and an empty or null map yields an empty set.
         */
        private Set<String> getOrgNamesByNums() {
            // 组织编码转名称
            Map<String, String> memNum2NameMap = MemberReader.getMemberNumber2NameMap(getModelId(), "Entity");
            Set<String> orgNames = new HashSet<>(orgs.size());
            if (memNum2NameMap != null && !memNum2NameMap.isEmpty()) {
                for (String org : orgs) {
                    orgNames.add(memNum2NameMap.get(org));
                }
            }
            return orgNames;
        }

        /**
         * 校验文件中的全部数据
         *
         * @param contentCheck
         */
        private boolean checkAllData(TempFileCacheDownloadable.Content contentCheck) {
            final Set<String> orgNums = MemberReader.getAllNodeFromCache("bcm_entitymembertree", getModelId())
                    .values().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
            String noneData = String.format(ResManager.loadResFormat("“%s”文件内无数据。", "HBLDataImportPlugin_18", "fi-bcm-formplugin", new Object[0]), contentCheck.getFilename());
            String errorData = String.format(ResManager.loadResFormat("“%s”不符合规范。", "HBLDataImportPlugin_19", "fi-bcm-formplugin", new Object[0]), contentCheck.getFilename());
            try (final InputStream inputStream = contentCheck.getInputStream();
                 final Scanner scanner = new Scanner(inputStream)) {
                // 如果文件没有数据
                if (!scanner.hasNextLine()) {
                    addError(noneData);
                    new HBLDataImportProgress(-1, noneData).cache(getView());
                    return false;
                }
                String title0 = scanner.nextLine().replaceAll("\\p{C}", "");
                if (StringUtils.isEmpty(title0) || !title0.trim().startsWith("!DATA")) {
                    addError(errorData);
                    new HBLDataImportProgress(-1, errorData).cache(getView());
                    return false;
                }
                String[] tipStrs = title0.split("!");
                if (tipStrs.length != 4 || (!";".equals(tipStrs[2]) && !DELIMITER.equals(tipStrs[2]))
                        || (!Boolean.TRUE.toString().equals(tipStrs[3]) && !Boolean.FALSE.toString().equals(tipStrs[3]))) {
                    addError(errorData);
                    new HBLDataImportProgress(-1, errorData).cache(getView());
                    return false;
                }
                this.separator = tipStrs[2];
                this.lineNum = 1;

                // 如果有TRUE，则跳过下一行
                if (Boolean.TRUE.toString().equals(tipStrs[3])) {
                    // When the header says "true" but no line follows, nextLine throws
                    // NoSuchElementException, which the catch below reports as an empty file.
                    scanner.nextLine();
                    this.lineNum = 2;
                }
                // 如果文件没有数据
                if (!scanner.hasNextLine()) {
                    addError(noneData);
                    new HBLDataImportProgress(-1, noneData).cache(getView());
                    return false;
                }
                // sum counts only lines that start a new logical row, so a batch holds 100000
                // logical rows however many physical lines were merged into them.
                int sum = 0;
                while (scanner.hasNextLine()) {
                    String nextLine = scanner.nextLine();
                    nextLine = nextLine.replaceAll("\\p{C}", "");
                    boolean isAppend = this.appendDataOfPreRow(this.rowDatas, nextLine, orgNums);
                    if (isAppend) {
                        continue;
                    }
                    // 1-10万行
                    this.rowDatas.add(nextLine);
                    // 每满10万行校验一次
                    if (++sum == 100000) {
                        if (!checkDataOfBatch()) {
                            return false;
                        }
                        sum = 0;
                    }
                }
                // Validates the last partial batch; when every line was blank rowDatas is empty
                // and the file passes with nothing to save.
                if (rowDatas.size() > 0 && !checkDataOfBatch()) {
                    return false;
                }
            } catch (NoSuchElementException e) {
                addError(noneData);
                new HBLDataImportProgress(-1, noneData).cache(getView());
                return false;
            } catch (Exception e) {
                new HBLDataImportProgress(-1, e.getMessage()).cache(getView());
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), e.getMessage());
            }
            return true;
        }

        /**
         * Returns true when the line was consumed: blank lines are dropped, and a line is appended
         * to the previous logical row, joined by the configured "line.separator" value, when it
         * has no separator or its first field is not an entity number. A row is therefore
         * recognized as new only when its first column is an entity number, e.g. "E01;...;note"
         * followed by "rest of note" becomes one row.
         */
        private boolean appendDataOfPreRow(List<String> rowDatas, String nextLine, Set<String> orgNums) {
            // 如果该行为空，跳过
            if (StringUtils.isEmpty(nextLine)) {
                return true;
            }
            if (nextLine.contains(this.separator)) {
                String[] nextLineArr = nextLine.split(this.separator);
                String fisrtField = nextLineArr[0];
                if (!orgNums.contains(fisrtField) && rowDatas.size() > 0) {
                    String preLine = rowDatas.remove(rowDatas.size() - 1);
                    preLine = preLine + ConfigurationUtil.getString("line.separator") + nextLine;
                    rowDatas.add(preLine);
                    return true;
                }

            } else {
                // 没有上一行时作为新行处理
                if (rowDatas.isEmpty()) {
                    return false;
                }
                // 不含分隔符，则纳入上一行
                String preLine = rowDatas.remove(rowDatas.size() - 1);
                preLine = preLine + ConfigurationUtil.getString("line.separator") + nextLine;
                rowDatas.add(preLine);
                return true;
            }
            return false;
        }

        /**
         * Validates the current batch and returns whether every row passed. On failure it caches
         * -1 with the sorted results and stops, so later batches are never read; either way the
         * batch collections are cleared.
         */
        private boolean checkDataOfBatch() {
            // 生成OlapCube数据
            this.genOlapData();
            // 验证OlapCube数据
            this.validateOlapData();
            boolean isSuccess = this.importResults.stream().allMatch(ImportResult::isCheckStatus);
            List<String> infoList = new ArrayList<>();
            if (!isSuccess) {
                // Sorting by 0 for failed and 1 for passed puts failing rows first in the error
                // form while keeping file order within each group.
                importResults = importResults.stream().sorted(Comparator.comparingInt(x -> x.isCheckStatus() ? 1 : 0)).collect(Collectors.toList());
                new HBLDataImportProgress(-1, infoList, importResults, ResManager.loadKDString("数据格式不符合规范。", "HBLDataImportPlugin_20", "fi-bcm-formplugin", new Object[0])).cache(getView());
                rowDatas.clear();
                waitSaveData.clear();
                importResults.clear();
                return false;
            }
            rowDatas.clear();
            waitSaveData.clear();
            importResults.clear();
            return true;
        }

        /**
         * 去掉金额列
         */
        private void removeFmoney() {
            for (Map.Entry<String, String[]> entry : waitSaveData.entries()) {
                String[] dataValues = entry.getValue();
                entry.setValue(Arrays.copyOf(dataValues, dimKeys.length - 1));
            }
        }

        /**
         * 读取导入文件，生成并保存OlapCube数据
         *
         * @param content
         */
        private void handleInputStream(TempFileCacheDownloadable.Content content) {
            final Set<String> orgNums = MemberReader.getAllNodeFromCache("bcm_entitymembertree", getModelId())
                    .values().stream().map(IDNumberTreeNode::getNumber).collect(Collectors.toSet());
            try (final InputStream inputStream = content.getInputStream();
                 final Scanner scanner = new Scanner(inputStream)) {
                String line = scanner.nextLine().replaceAll("\\p{C}", "");
                String[] tipStrs = line.split("!");
                this.separator = tipStrs[2];
                if (Boolean.TRUE.toString().equals(tipStrs[3])) {
                    scanner.nextLine();
                }
                int sum = 0;
                while (scanner.hasNextLine()) {
                    line = scanner.nextLine();
                    line = line.replaceAll("\\p{C}", "");
                    boolean isAppend = this.appendDataOfPreRow(this.rowDatas, line, orgNums);
                    if (isAppend) {
                        continue;
                    }
                    // 1-10万行
                    this.rowDatas.add(line);
                    // 每满10万行保存一次
                    if (++sum == 100000) {
                        this.transfer2Olap();
                        sum = 0;
                    }
                }
                if (rowDatas.size() > 0) {
                    this.transfer2Olap();
                }
            } catch (Exception e) {
                new HBLDataImportProgress(-1, e.getMessage()).cache(getView());
                throw new KDBizException(e, new ErrorCode("", e.getMessage()), e.getMessage());
            }
        }

        /**
         * 转换到OLAP
         */
        private void transfer2Olap() {
            // 生成OlapCube数据
            this.genOlapData();
            // 去除金额列
            this.removeFmoney();
            // 保存数据
            this.saveOlapData();
            rowDatas.clear();
            waitSaveData.clear();
            importResults.clear();
        }

        /**
         * 生成OlapCube数据
         */
        private void genOlapData() {
            tempSaveData.clear();
            for (String rowData : this.rowDatas) {
                final String[] splitArray = rowData.split(separator);
                tempSaveData.put(rowData, splitArray);
            }
            int idxCurrency = -1;
            int idxEntity = -1;
            int idxProcess = -1;
            for (int i = 0; i < dimKeys.length; i++) {
                if (PresetConstant.ENTITY_DIM.equals(dimKeys[i])) {
                    idxEntity = i;
                } else if (PresetConstant.CURRENCY_DIM.equals(dimKeys[i])) {
                    idxCurrency = i;
                } else if ("Process".equals(dimKeys[i])) {
                    idxProcess = i;
                }
            }
            // 币种为EC或DC时，转换为组织的币种（过程为IRpt时除外）
            if (idxEntity != -1 && idxCurrency != -1) {
                for (Map.Entry<String, String[]> entry : this.tempSaveData.entries()) {
                    final String[] values = entry.getValue();
                    if (values != null && values.length == dimKeys.length) {
                        String currencyNum = entry.getValue()[idxCurrency];
                        String entityNum = entry.getValue()[idxEntity];
                        if (!currencyNum.equalsIgnoreCase("EC") && !currencyNum.equalsIgnoreCase("DC")) {
                            continue;
                        }
                        if (idxProcess != -1 && "IRpt".equals(values[idxProcess])) {
                            continue;
                        }
                        IDNumberTreeNode member = MemberReader.findEntityMemberByNum(modelNumber, entityNum);
                        if (IDNumberTreeNode.NotFoundTreeNode != member) {
                            entry.getValue()[idxCurrency] = member.getCurrency();
                        }
                    }
                }
            }
            waitSaveData.putAll(tempSaveData);
        }

        /**
         * 校验OlapCube数据
         */
        private void validateOlapData() {
            if (waitSaveData.size() <= 0) {
                return;
            }
            final List<String> dimNums = Arrays.asList(dimKeys);
            int enIndex = dimNums.indexOf("Entity");
            int prIndex = dimNums.indexOf("Process");
            int cuIndex = dimNums.indexOf("Currency");
            int auIndex = dimNums.indexOf("AuditTrail");
            SetMultimap<String, String> memberMap = HashMultimap.create();
            HashMap<String, Long> memberNumMemberIdMap = new HashMap<>(16);
            Comparator<String> comparator = Comparator.comparingInt(this.dimOrder::indexOf);
            for (Map.Entry<String, String[]> entry : this.waitSaveData.entries()) {
                this.lineNum++;
                TreeMap<String, String> periodCheckDimMap = new TreeMap<>(comparator);
                String[] dataValues = entry.getValue();
                ImportResult importResult = new ImportResult();
                this.importResults.add(importResult);
                importResult.setIndex(this.lineNum);
                importResult.setDims(String.join(";", dataValues));
                // The message counts exclude the amount: with 11 keys (10 dimensions plus amount)
                // a 10-field row reports 9 against 10. A longer row is taken to have the separator
                // inside its amount and is rejoined by splitFmoney.
                if (dataValues.length < dimKeys.length) {
                    setErrorMsg(importResult, String.format(ResManager.loadKDString("第%1$d行数据维度个数“%2$d”与体系维度个数“%3$d”不符。",
                            "HBLDataImportPlugin_23", "fi-bcm-formplugin",
                            new Object[0]), this.lineNum, dataValues.length - 1, dimKeys.length - 1));
                    entry.setValue(Arrays.copyOf(dataValues, dataValues.length - 1));
                    continue;
                } else if (dataValues.length > dimKeys.length) {
                    dataValues = splitFmoney(dataValues);
                }
                if (!proNums.contains(dataValues[prIndex])) {
                    setErrorMsg(importResult, String.format(ResManager.loadKDString("只能导入过程为“报表”或“报表-本币”的数据。",
                            "HBLDataImportPlugin_42", "fi-bcm-formplugin",
                            new Object[0]), this.lineNum, dataValues.length - 1, dimKeys.length - 1));
                    continue;
                }
                final String audiNum = dataValues[auIndex];
                if (!this.audiMems.contains(audiNum)) {
                    setErrorMsg(importResult, String.format(ResManager.loadKDString("“审计线索编码”属性不支持数据导入。",
                            "HBLDataImportPlugin_37", "fi-bcm-formplugin",
                            new Object[0]), this.lineNum, dataValues.length - 1, dimKeys.length - 1));
                    continue;
                }
                // 过程为EIRpt时，币种须与组织币种一致（DC、EC除外）
                final String proNum = dataValues[prIndex];
                final String entNum = dataValues[enIndex];
                final String curNum = dataValues[cuIndex];
                // "DC" and "EC" are exempt, and the check applies only when the entity has a
                // currency; with currency "USD" on the row and "CNY" on the entity the row fails.
                if ("EIRpt".equals(proNum) && !speCurNums.contains(curNum)) {
                    if (org2CurMap.get(entNum) != null && curNum != null && !curNum.equals(org2CurMap.get(entNum))) {
                        setErrorMsg(importResult, String.format(ResManager.loadKDString("组织的币种与当前行币种不一致。", "HBLDataImportPlugin_38", "fi-bcm-formplugin", new Object[0]), this.lineNum, dataValues.length - 1, dimKeys.length - 1));
                        continue;
                    }
                }
                if ("IRpt".equals(proNum) && speCurNums.contains(curNum)) {
                    setErrorMsg(importResult, String.format(ResManager.loadKDString("过程为“报表”时，币种不能为“原币”或“默认币”。", "HBLDataImportPlugin_44", "fi-bcm-formplugin", new Object[0]), this.lineNum, dataValues.length - 1, dimKeys.length - 1));
                    continue;
                }
                orgs.add(entNum);
                // 非管理员业务角色时，校验维度数据的可写权限的成员,如果没有权限成员，则更新失败
                if (!HBLReportDataImportPlugin.this.isModelManager(getModelId())) {
                    final Set<String> noPermNums = new HashSet<>(10);
                    for (int i = 0; i < dimKeys.length; i++) {
                        String dataValue = dataValues[i];
                        Set<String> nums = this.hadWritePermCardMembers.get(dimKeys[i]);
                        if (CollectionUtils.isNotEmpty(nums) && !nums.contains(dataValue)) {
                            noPermNums.add(dataValue);
                        }
                    }
                    if (noPermNums.size() > 0) {
                        setErrorMsg(importResult, String.format(ResManager.loadResFormat("当前用户无%s成员导入权限，无法执行导入。",
                                "HBLDataImportPlugin_40", "fi-bcm-formplugin", new Object[]{String.join(",", noPermNums)}), this.lineNum, dataValues.length - 1, dimKeys.length - 1));
                        continue;
                    }
                }
                // 组织流程已提交或已归档时，不能数据导入
                if (this.hadSubmitOrgs.contains(entNum)) {
                    setErrorMsg(importResult, String.format(ResManager.loadResFormat("当前财年期间的报表流程已提交。",
                            "HBLDataImportPlugin_41", "fi-bcm-formplugin", new Object[0]), this.lineNum, dataValues.length - 1, dimKeys.length - 1));
                    continue;
                }

                // 跳过金额列
                HashMap<String, String> dimNumMemberNumMap = new HashMap<>(16);
                for (int i = 0; i < dimKeys.length; i++) {
                    final String dimKey = dimKeys[i];
                    if (METRIC_NAME.equals(dimKey)) {
                        continue;
                    }
                    String dataValue = dataValues[i];
                    memberMap.put(dimKey, dataValue);
                    dimNumMemberNumMap.put(dimKey, dataValue);
                    if (dimOrder.contains(dimKey)) {
                        periodCheckDimMap.put(dimKey, dataValue);
                    }
                }
                importResult.setDimNumMemberNumMap(dimNumMemberNumMap);
                importResult.setPeriodCheckDimStr(String.join(",", periodCheckDimMap.values()));
                // Only rows that reach this point lose their amount column here; the batch is
                // discarded anyway if any row failed.
                entry.setValue(Arrays.copyOf(dataValues, dataValues.length - 1));
            }
            // 维度信息查询
            final HashSet<Long> scenarioIdSet = new HashSet<>(16);
            final HashSet<Long> yearIdSet = new HashSet<>(16);
            final HashSet<Long> periodIdSet = new HashSet<>(16);
            final HashSet<String> entityNumSet = new HashSet<>(16);
            final SetMultimap<String, String> notExistDim2MemberNumMap = HashMultimap.create();
            // memberMap is a SetMultimap, so each distinct dimension and member pair is looked up
            // once per batch; found Scenario, Year and Period ids and Entity numbers feed the
            // period check.
            memberMap.forEach((dimKey, dimValue) -> {
                IDNumberTreeNode memberNode = MemberReader.findMemberByNumber(modelNumber, dimKey, dimValue);
                if (IDNumberTreeNode.NotFoundTreeNode == memberNode) {
                    notExistDim2MemberNumMap.put(dimKey, dimValue);
                } else {
                    memberNumMemberIdMap.put(dimValue, memberNode.getId());
                    switch (dimKey) {
                        case "Scenario":
                            scenarioIdSet.add(memberNode.getId());
                            break;
                        case "Year":
                            yearIdSet.add(memberNode.getId());
                            break;
                        case "Period":
                            periodIdSet.add(memberNode.getId());
                            break;
                        case "Entity":
                            entityNumSet.add(dimValue);
                            break;
                        default:
                            break;
                    }
                }
            });
            // Within one dimension memberMap holds no duplicates, so fewer distinct values than
            // values means one member number appears in more than one dimension.
            Collection<String> values = memberMap.values();
            boolean dimRepeat = false;
            if (values.size() != values.stream().distinct().count()) {
                dimRepeat = true;
            }
            // Without shared numbers a missing number can be matched against all of a row's
            // values; with them each dimension is matched on its own, so "1001" missing as Entity
            // but present as Account flags only rows whose Entity is "1001". Rows with no member
            // map failed earlier and are skipped.
            if (!notExistDim2MemberNumMap.isEmpty()) {
                for (ImportResult importResult : this.importResults) {
                    if (importResult.getDimNumMemberNumMap() == null
                            || importResult.getDimNumMemberNumMap().isEmpty()) {
                        continue;
                    }
                    List<String> notExistMemberNum;
                    // 存在重复的成员编码时，按维度逐个匹配
                    if (dimRepeat) {
                        notExistMemberNum = new ArrayList<>(10);
                        for (String dim : notExistDim2MemberNumMap.keySet()) {
                            if (notExistDim2MemberNumMap.get(dim).contains(importResult.getDimNumMemberNumMap().get(dim))) {
                                notExistMemberNum.add(importResult.getDimNumMemberNumMap().get(dim));
                            }
                        }
                    } else {
                        notExistMemberNum = importResult.getDimNumMemberNumMap().values().stream().filter(notExistDim2MemberNumMap::containsValue).collect(Collectors.toList());
                    }
                    if (!notExistMemberNum.isEmpty()) {
                        setErrorMsg(importResult, String.format(ResManager.loadResFormat("成员“%s”不存在。", "HBLDataImportPlugin_25", "fi-bcm-formplugin", new Object[0]), String.join(",", notExistMemberNum)));
                    }
                }
            }
            // 期间是否关闭
            checkPeriod(scenarioIdSet, yearIdSet, periodIdSet, entityNumSet);
        }

        /**
         * 金额中含有分隔符被切分时，重新拼接金额
         *
         * @param dataValues
         * @return
         */
        private String[] splitFmoney(String[] dataValues) {
            final List<String> list = new ArrayList<>(16);
            Collections.addAll(list, Arrays.copyOf(dataValues, dimKeys.length - 1));
            // 拼接金额部分
            StringBuilder sb = new StringBuilder();
            for (int i = dimKeys.length - 1; i < dataValues.length; i++) {
                sb.append(dataValues[i]);
                // 不是最后一个，则添加连接符
                if (i != dataValues.length - 1) {
                    sb.append(separator);
                }
            }
            list.add(sb.toString());
            return list.toArray(new String[0]);
        }

        /**
         * 期间是否关闭
         *
         * @param scenarioIdSet
         * @param yearIdSet
         * @param periodIdSet
         * @param entityNumSet
         */
        private void checkPeriod(HashSet<Long> scenarioIdSet, HashSet<Long> yearIdSet, HashSet<Long> periodIdSet, HashSet<String> entityNumSet) {
            boolean cm012 = ConfigServiceHelper.getBoolParam(getModelId(), "CM012");
            if (!cm012) {
                return;
            }
            // 已开启期间的维度组合
            final Set<String> openPeriodSet = PeriodSettingHelper.batchCheckPeriodStatusForHBL(getModelId(), entityNumSet, scenarioIdSet, yearIdSet, periodIdSet);
            // 维度相同的放到一起，不同维度创建一个集合
            Map<String, List<ImportResult>> periodCheckDimSet = this.importResults.stream().filter(ImportResult::isCheckStatus).collect(Collectors.groupingBy(ImportResult::getPeriodCheckDimStr));
            // 移除期间开启的
            periodCheckDimSet.keySet().removeIf(openPeriodSet::contains);
            // 剩余都关闭
            for (Map.Entry<String, List<ImportResult>> entry : periodCheckDimSet.entrySet()) {
                String periodCheckDimStr = entry.getKey();
                String[] periodCheckDim = periodCheckDimStr.split(",");
                if (periodCheckDim.length != 4) {
                    List<ImportResult> importResults = entry.getValue();
                    for (ImportResult importResult : importResults) {
                        setErrorMsg(importResult, ResManager.loadResFormat("用于期间效验的维度组合不全。", "HBLDataImportPlugin_30", "fi-bcm-formplugin", new Object[0]));
                    }
                    continue;
                }
                String entityNumber = periodCheckDim[dimOrder.indexOf("Entity")];
                String scenario = periodCheckDim[dimOrder.indexOf("Scenario")];
                String year = periodCheckDim[dimOrder.indexOf("Year")];
                String period = periodCheckDim[dimOrder.indexOf("Period")];
                List<ImportResult> importResults = periodCheckDimSet.get(periodCheckDimStr);
                for (ImportResult importResult : importResults) {
                    setErrorMsg(importResult, String.format(ResManager.loadResFormat("期间未开启或已关闭（情景：%1$s，财年：%2$s，期间：%3$s，组织：%4$s）。", "HBLDataImportPlugin_27", "fi-bcm-formplugin", new Object[0]), scenario, year, period, entityNumber));
                }
            }
        }

        /**
         * Errors accumulate as "first | second" and any error marks the row failed, which makes
         * checkDataOfBatch reject the whole batch.
         */
        private void setErrorMsg(ImportResult importResult, String errMsg) {
            if (importResult.getError() == null) {
                importResult.setError(errMsg);
            } else {
                importResult.setError(importResult.getError() + " | " + errMsg);
            }
            importResult.setCheckStatus(false);
        }

        /**
         * 保存OlapCube数据
         */
        private void saveOlapData() {
            if (waitSaveData.size() <= 0) {
                return;
            }
            queryAccountAndSceneAccuracy(modelNumber);
            final SaveCommandInfo info = new SaveCommandInfo();
            info.setMeasures(new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            // 添加来源度量
            OlapCommandUtil.addSourceMeasure(this.modelNumber, info, OlapSourceEnum.A5);
            // Dimension columns in dimKeys order without the amount, matching the truncated value
            // arrays and thus the CellSet coordinates.
            String[] dims = Arrays.stream(Arrays.copyOf(dimKeys, dimKeys.length)).filter(s -> !"FMONEY".equals(s)).toArray(String[]::new);
            info.setDimensions(dims);
            CellSet cellSets = new CellSet(dims, new String[]{FacTabFieldDefEnum.FIELD_MONEY.getField()});
            cellSets.setFromQuery(false);
            List<Integer> indexs = setIndex();
            final List<String> dimNums = Arrays.asList(dimKeys);
            int scIndex = dimNums.indexOf("Scenario");
            int yeIndex = dimNums.indexOf("Year");
            int peIndex = dimNums.indexOf("Period");
            // Rows for another scenario, year or period pass validation but are skipped here
            // without an error. The amount is re-read from the row key, rejoined when the
            // separator split it, rounded when numeric and otherwise stored as its text.
            waitSaveData.forEach((k, v) -> {
                if (scene.equalsIgnoreCase(v[scIndex]) && year.equalsIgnoreCase(v[yeIndex])
                        && period.equalsIgnoreCase(v[peIndex])) {
                    String[] temp = k.split(separator);
                    if (temp.length > dimKeys.length) {
                        temp = splitFmoney(temp);
                    }
                    if (NumberUtils.isNumber(temp[temp.length - 1])) {
                        BigDecimal money = setAccuracyOfFmoney(temp, indexs);
                        cellSets.set(v, FacTabFieldDefEnum.FIELD_MONEY.getField(), money);
                    } else {
                        cellSets.set(v, FacTabFieldDefEnum.FIELD_MONEY.getField(), temp[temp.length - 1]);
                    }
                }
            });

            // 保存
            OlapServiceHelper.saveData(info, cellSets, modelNumber, false);
        }

        /**
         * 添加结果信息
         *
         * @param errorMsg
         */
        private void addError(String errorMsg) {
            // Records a file-level error in the OperationResult under the fixed key "hbldi"; the
            // user sees such errors only through the progress message cached alongside.
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setPkValue("hbldi");
            errorInfo.setMessage(errorMsg);
            errorInfo.setErrorLevel(ErrorLevel.Error.name());
            result.addErrorInfo(errorInfo);
        }

        /**
         * 科目和场景的精度
         *
         * @param modelNumber
         */
        private void queryAccountAndSceneAccuracy(String modelNumber) {
            Long modelId = MemberReader.findModelIdByNum(modelNumber);
            QFilter qf = new QFilter("model", "=", modelId);
            DynamicObjectCollection accountScales = QueryServiceHelper.query("bcm_accountscale", "accountnumber, scale", qf.toArray());
            Map<String, Integer> accNum2Scale = accountScales.stream().collect(Collectors.toMap(
                    x -> x.getString("accountnumber"), y -> y.getInt("scale"), (v1, v2) -> v1));

            // 场景精度
            final Collection<IDNumberTreeNode> allNodeByDimNum = MemberReader.getAllNodeByDimNum(SysDimensionEnum.Currency.getNumber(), modelNumber);
            final Map<Long, String> currId2Nums = allNodeByDimNum.stream().collect(Collectors.toMap(x -> x.getId(), y -> y.getNumber(), (v1, v2) -> v1));
            // 场景中的币种和精度
            DynamicObject[] sceneScales = BusinessDataServiceHelper.load("bcm_scenemembertree", "number, scaleentry.currency, scaleentry.scale", qf.toArray());
            for (DynamicObject sceneScale : sceneScales) {
                String number = sceneScale.getString("number");
                DynamicObjectCollection scaleentry = sceneScale.getDynamicObjectCollection("scaleentry");
                if (!CollectionUtils.isEmpty(scaleentry)) {
                    for (DynamicObject dynamicObject : scaleentry) {
                        String currNum = currId2Nums.get(dynamicObject.getLong("currency.id"));
                        int scale = dynamicObject.getInt("scale");
                        accNum2Scale.put(number + "_" + currNum, scale);
                    }
                }
            }
            if (accNum2Scale.size() > 0) {
                ThreadCache.put("account_scene_scale", accNum2Scale);
            }
        }

        /**
         * 设置科目、场景、币种的index
         *
         * @return
         */
        private List<Integer> setIndex() {
            int accountIndex = 0;
            int sceneIndex = 0;
            int currencyIndex = 0;
            final List<String> sortDims = DimensionServiceHelper.sortDims;
            for (int i = 0; i < sortDims.size(); i++) {
                if ("account".equalsIgnoreCase(sortDims.get(i))) {
                    accountIndex = i;
                }
                if ("scenario".equalsIgnoreCase(sortDims.get(i))) {
                    sceneIndex = i;
                }
                if ("currency".equalsIgnoreCase(sortDims.get(i))) {
                    currencyIndex = i;
                }
            }
            return Arrays.asList(accountIndex, sceneIndex, currencyIndex);
        }

        /**
         * 设置单个金额精度
         *
         * @param temp
         * @param index
         * @return
         */
        private BigDecimal setAccuracyOfFmoney(String[] temp, List<Integer> index) {
            final Map<String, Integer> accNum2Scale = (Map<String, Integer>) ThreadCache.get("account_scene_scale");
            String money = temp[temp.length - 1];
            if (accNum2Scale == null) {
                return new BigDecimal(money);
            }
            String accountNum = temp[index.get(0)];
            Integer accountScale = accNum2Scale.get(accountNum);
            // 科目精度不为空，且是大于等于-4且小于等于15的整数, 就进行精度设置
            if (accountScale != null && accountScale % 1 == 0 && accountScale >= -4 && accountScale <= 15) {
                return pricitionSettings(accountScale, money);
            }
            String sceneNum = temp[index.get(1)];
            String currNum = temp[index.get(2)];
            // 场景&币种精度不为空，且是大于等于-4且小于等于15的整数, 就进行精度设置
            Integer sceneScale = accNum2Scale.get(sceneNum + "_" + currNum);
            if (sceneScale != null && sceneScale % 1 == 0 && sceneScale >= -4 && sceneScale <= 15) {
                return pricitionSettings(sceneScale, money);
            }
            return new BigDecimal(money);
        }

        /**
         * 按精度处理金额
         *
         * @param scale
         * @param money
         * @return
         */
        private BigDecimal pricitionSettings(Integer scale, String money) {
            // Scale 0 returns the amount unrounded, so "12.6" stays 12.6; positive scales round
            // half up to that many decimals.
            int index = money.indexOf('.');
            if (scale == 0) {
                return new BigDecimal(money);
            }
            if (scale > 0) {
                BigDecimal bigDecimal = new BigDecimal(money);
                bigDecimal = bigDecimal.setScale(scale, BigDecimal.ROUND_HALF_UP);
                return bigDecimal;
            }
            // A negative scale rounds to tens, hundreds and so on. The fraction is dropped first.
            // If the integer part has fewer digits than |scale| (for example "45" with scale -3),
            // the method returns 0.
            int scaleAbs = Math.abs(scale);
            if (index != -1) {
                money = money.substring(0, index);
            }
            int length = money.length();
            boolean flag = false;
            // 判断是否是负数
            if (money.startsWith("-")) {
                length--;
                flag = true;
            }
            // 位数不小于精度, 就要四舍五入
            if (length >= scaleAbs) {
                // Worked example with scale -2 and money "12355": strIndex = 5 + (-2) = 3. The
                // digit at index 3 is '5', so the prefix "123" becomes 124 and two zeros are
                // appended, giving 12400. For "12345" the digit is '4', so the result is 12300.
                // For "-12355" the minus sign shifts strIndex to 4, the prefix "-123" becomes
                // -124, and the result is -12400. Only this one digit decides the rounding,
                // because the fraction was cut off above. With as many digits as |scale| the
                // prefix is empty (or only the sign) and counts as 0: "55" gives 100.
                int strIndex = money.length() + scale;
                int num = Integer.parseInt(String.valueOf(money.charAt(strIndex)));
                long preMoney = strIndex > (flag ? 1 : 0) ? Long.parseLong(money.substring(0, strIndex)) : 0L;
                if (num > 4) {
                    if (flag) {
                        preMoney -= 1;
                    } else {
                        preMoney += 1;
                    }
                }
                // preMoney is negative for negative input, so the absolute value is padded and the
                // sign put back: "-55" at scale -2 has an empty prefix that counts as 0, rounds
                // down to -1 and becomes "-100".
                StringBuilder sb = new StringBuilder(String.valueOf(Math.abs(preMoney)));
                for (int i = 0; i < scaleAbs; i++) {
                    sb.append("0");
                }
                String sufMoney = sb.toString();
                if (flag) {
                    sufMoney = "-" + sufMoney;
                }
                return new BigDecimal(sufMoney);
            }
            return new BigDecimal(0);
        }

    }

    /**
     * 上传文件格式，只能导入txt格式
     *
     * @param content
     * @return true or false
     */
    public boolean checkTextFormat(TempFileCacheDownloadable.Content content) {
        String filename = content.getFilename();
        if (filename == null) {
            return false;
        }
        String textFormat = filename.substring(filename.lastIndexOf(".") + 1);
        if (TEXT_FORMAT.equalsIgnoreCase(textFormat)) {
            return true;
        }
        return false;
    }

    /**
     * Saves the chosen scenario, year and period F7 ids for the cached model as the user's
     * selection; nothing is saved when the model id or any of the three is missing.
     */
    private void saveUserSelect() {
        String sceneId = UserSelectUtil.getF7SelectId(getView(), SCENE_F7);
        String yearId = UserSelectUtil.getF7SelectId(getView(), YEAR_F7);
        String periodId = UserSelectUtil.getF7SelectId(getView(), PERIOD_F7);
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modelId) || StringUtils.isBlank(sceneId) || StringUtils.isBlank(yearId) || StringUtils.isBlank(periodId)) {
            return;
        }
        UserSelectModel userModel = new UserSelectModel();
        userModel.setApplication(ModelUtil.queryApp(getView()));
        userModel.setModel(modelId);
        userModel.setScene(sceneId);
        userModel.setPeriod(periodId);
        userModel.setYear(yearId);
        userModel.setModifier(RequestContext.getOrCreate().getUserId());
        UserSelectUtil.savetUserSelect(userModel);
    }

    /**
     * A cleared model F7 is put back to the cached model and "chooseBackModel" is set; picking the
     * same model returns before saving the selection. A new model refreshes the cached id and
     * permissions, loads the user's last members for dimKeys between beginInit and endInit (a
     * stored "0" becomes empty) and then refreshes each field's view.
     */
    @Override
    protected void propertyChangedModelUse(List<String> dimKeys) {
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        if (modelId == null) {
            this.getPageCache().put("chooseBackModel", "true");
            this.getModel().setValue("model", this.getPageCache().get("KEY_MODEL_ID"));
        } else if (modelId.equals(this.getPageCache().get("KEY_MODEL_ID"))) {
            return;
        } else {
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            SingleMemberF7Util.cacheModelPrem(this.getPageCache(), Long.valueOf(modelId), this.getApplicationType());
            // 模型隔离，查看权限及可编辑处理
            SingleMemberF7Util.cacheDimPrem(this.getPageCache(), Long.valueOf(modelId), dimKeys);
            Map<String, String> userselectMap = UserSelectUtil
                    .getUserSelectMapById(modelId,
                            "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel," +
                                    "formid,version,cslscheme,dmmodel", this.getApplicationType(), dimKeys);
            this.getModel().beginInit();
            for (String key : dimKeys) {
                if (userselectMap.isEmpty()) {
                    this.getModel().setValue(key, null);
                } else {
                    this.getModel().setValue(key, "0".equals(userselectMap.get(key)) ? null : userselectMap.get(key));
                }
            }
            this.getModel().endInit();
            for (String key : dimKeys) {
                this.getView().updateView(key);
            }
        }
        UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);
    }

    /**
     * Loads the model's sorted dimensions once per page and serves the serialized copy afterwards;
     * the cache key does not include the model, so the first list loaded stays in use and fixes
     * the column order for the template, text area and parser.
     */
    private List<DynamicObject> getAllDimensions() {
        String dimStr = getPageCache().get(DIMENSION_CACHE);
        if (StringUtils.isEmpty(dimStr)) {
            List<DynamicObject> dims = DimensionServiceHelper.getSortedDimensionsByModel(getModelId());
            this.getPageCache().put(DIMENSION_CACHE, ObjectSerialUtil.toByteSerialized(dims));
            return dims;
        }
        return (List<DynamicObject>) ObjectSerialUtil.deSerializedBytes(dimStr);
    }

}
