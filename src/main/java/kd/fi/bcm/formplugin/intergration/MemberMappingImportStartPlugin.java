/*
 * Drives an import form for public member mappings: the user uploads a file, may pick a subset of
 * dimension mappings in a modal selector, then confirms to run the import. upload() stores the
 * file URL in the filepath field, and the selector's close callback stores the chosen mapping ids
 * as JSON in the page cache. importData reads both, falls back to every eligible mapping when
 * nothing was picked, and hands the work to MemberMappingImportImpl. The service's error list and
 * success count feed a modal tips form, then an operation log entry is written. The download
 * button builds a template workbook for the same model and data source.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.form.plugin.ImportStartPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.model.ImportFailData;
import kd.fi.bcm.business.integrationnew.service.MemberMappingExportImpl;
import kd.fi.bcm.business.integrationnew.service.MemberMappingImportImpl;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimmensionMappingEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 公共成员映射导入插件。
 */
public class MemberMappingImportStartPlugin extends ImportStartPlugin implements BCMBaseFunction {
    /**
     * Shared by all instances; only the template download path writes to it, logging the
     * IOException message before it is rethrown as a business error.
     */
    protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(MemberMappingImportStartPlugin.class);

    //页面cache中存取的维度映射ids
    private static final String DIMMAPPINGIDS = "dimMappingIds";

    /**
     * Registers clicks for the confirm, template download, file reset, image delete and mapping
     * text field controls, and routes uploads from the btnupload image to upload(). click has no
     * case for btnimgzipdelete, so it reaches the default branch.
     */
    @Override
    public void initialize() {
        this.addClickListeners("btnok", "btndownload", "btnresetfile","btnimgzipdelete","txttardimmapping");
        Image uploadBtn = this.getControl("btnupload");
        uploadBtn.addUploadListener(this);
    }

    /**
     * Starts with the file panel hidden, so only the upload panel shows until upload() swaps them.
     * The title custom parameter must be present because toString is called on it, and the import
     * type is preset to NEW.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String titleName = showParam.getCustomParam("title").toString();
        Label title = this.getControl("title");
        title.setText(titleName);
        this.getModel().setValue("importtype", ImportStartData.ImportStartTypeEnum.NEW.getType());
    }

    /**
     * Dispatches on the clicked control key. Reset clears both file fields and restores the upload
     * panel, undoing what upload() set. Confirm refuses to import while filepath is blank.
     */
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "btnresetfile":
                this.getModel().setValue("filename", "");
                this.getModel().setValue("filepath", "");
                this.getView().setVisible(Boolean.FALSE, new String[]{"filepanel"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"uploadpanel"});
                break;
            case "btnok":
                String filePath = (String) this.getModel().getValue("filepath");
                if(StringUtils.isBlank(filePath)){
                    this.getView().showErrorNotification(ResManager.loadKDString("请上传数据文件后操作。", "MemberMappingImportStartPlugin_0", "fi-bcm-formplugin",
                            new Object[0]));
                    return;
                }
                importData();
                break;
            // Builds the template from the model id and data source passed by the opening form;
            // the model number is only used in the file name. An IOException while writing is
            // logged and rethrown as KDBizException, so no download starts.
            case "btndownload":
                FormShowParameter parameter  = this.getView().getFormShowParameter();
                Long modelId = (Long) parameter.getCustomParam("modelId");
                String modelNum = MemberReader.findModelSNumberById(modelId);
                MemberMappingExportImpl exportService = new MemberMappingExportImpl();
                String datasource = (String) parameter.getCustomParam("datasource");
                XSSFWorkbook workbook = exportService.exportTemplate(modelId, datasource);
                try {
                    String url = ImportAndExportUtil.writeFile(workbook, String.format(ResManager.loadKDString("%1$s_公式取数成员映射导入模板", "MemberMappingImportStartPlugin_1", "fi-bcm-formplugin",
                            new Object[0]), modelNum));
                    downloadFile(url, null, null);
                } catch (IOException e) {
                    logger.error(e.getMessage());
                    throw new KDBizException(ResManager.loadKDString("导出模板失败", "MemberMappingImportStartPlugin_2", "fi-bcm-formplugin",
                            new Object[0]));
                }
                break;
            // The selector's choice comes back through closedCallBack under the action id
            // dimMapCallBack.
            case "txttardimmapping":
                showDimMappingF7();
                break;
            default:
                break;
        }
    }

    /**
     * 导入数据
     */
    private void importData(){
        String url = (String) this.getModel().getValue("filepath");
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long modelId = (Long) parameter.getCustomParam("modelId");
        String datasource = (String) parameter.getCustomParam("datasource");
        //导入数据可见的维度映射
        List<Long> allDimIds = getDimMapIds(modelId,datasource);
        List<Long> selectedDimMappingIds;
        boolean isManualSelect = false;
        // The user's selection is used only when both the cached id list and the displayed names
        // are non-empty. Otherwise every id from getDimMapIds is imported and isManualSelect stays
        // false. allDimIds is passed to the service in both cases. If the resulting list is empty,
        // a tip is shown and nothing is imported or logged.
        if(StringUtils.isEmpty(this.getPageCache().get(DIMMAPPINGIDS))
                || StringUtils.isEmpty(this.getModel().getValue("txttardimmapping").toString())){
            selectedDimMappingIds = new ArrayList<>(allDimIds);
        }else {
            selectedDimMappingIds = JSONObject.parseObject(this.getPageCache().get(DIMMAPPINGIDS),List.class);
            isManualSelect = true;
        }
        if(CollectionUtil.isEmpty(selectedDimMappingIds)){
            this.getView().showTipNotification(ResManager.loadKDString("请先维护维度映射。",
                    "MemberMappingImportStartPlugin_3", "fi-bcm-formplugin",new Object[0]));
            return;
        }
        // A new service is created for each import, and its error list and success count are read
        // only after importData returns.
        MemberMappingImportImpl importService = new MemberMappingImportImpl();
        importService.importData(url, selectedDimMappingIds,allDimIds, modelId,isManualSelect);
        openTipsPage(importService.getErrorMsgs(), importService.getSuccessCount());
        //记录操作日志
        writeMultiLangLog(new OpNameMultiLangEnumBridge("导入公共成员映射", "MemberMappingImportStartPlugin_4", "fi-bcm-formplugin", "Import public member mapping"),
                new OPDescMultiLangEnumBridge("%s公共成员映射导入成功。", "MemberMappingImportStartPlugin_5", "fi-bcm-formplugin",
                        new String[]{""}));
    }

    /**
     *
     * @param modelId 模型id
     * @param datasource 数据源
     * @return 维度映射id列表
     */
    private List<Long> getDimMapIds(Long modelId, String datasource) {
        // Restricts rows to the given model, then filters on isfloat: data source "1" admits codes
        // 0, 1 and 2, and any other data source admits only 3.
        QFBuilder builder = new QFBuilder("model","=",modelId);
        //按数据源过滤isfloat字段
        if(StringUtil.equals(datasource,"1")){
            builder.add(new QFilter("isfloat","in",new String[]{"0","1","2"}));
        }else {
            builder.add(new QFilter("isfloat","in",new String[]{"3"}));
        }
        //判断维度映射是否存在
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bcm_dimensionmapnew", "id,model,isfloat,dimension,dimensionmap,commonassist," +
                "formula,markcode,reftype,refid,refdetailid,refdesc,creatorid,createtime,modifierid,modifiedtime,isenable,othernumber",builder.toArray(),"markcode");
        // Rows come back ordered by markcode, so the returned ids keep that order. No rows give an
        // empty immutable list, which importData treats as nothing to import. A row is then
        // dropped when its trimmed isfloat code maps to DimmensionMappingEnum.COMMON.
        if(dynamicObjects == null || dynamicObjects.length == 0){
            return Collections.emptyList();
        }
        //过滤非公用类型的维度映射
        return Arrays.stream(dynamicObjects).filter(dimensionMember -> DimmensionMappingEnum.COMMON !=
                DimmensionMappingEnum.getDescByIndex(((String)dimensionMember.get("isfloat")).trim()))
                .map(d->d.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 打开维度映射列表选择f7
     */
    private void showDimMappingF7(){
        //打开另一个表单
        FormShowParameter showParameter = new FormShowParameter();
        // The selector receives the model id and data source so it can filter its list. It opens
        // as a modal of 960 by 580, and its close callback uses the action id dimMapCallBack,
        // which closedCallBack matches.
        showParameter.setFormId("bcm_dimensionmapselect");
        //传递modlId给下一个界面，用来过滤数据
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long modelId  = (Long) parameter.getCustomParam("modelId");
        showParameter.setCustomParam("modelId",modelId);
        //传递数据源
        showParameter.setCustomParam("datasource",parameter.getCustomParam("datasource"));
        //页面样式
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        StyleCss css = new StyleCss();
        css.setWidth("960");
        css.setHeight("580");
        openStyle.setInlineStyleCss(css);
        showParameter.setShowTitle(true);
        showParameter.setCaption(ResManager.loadKDString("映射选择",
                "MemberMappingImportStartPlugin_8", "fi-bcm-formplugin",new Object[0]));
        //添加回调
        showParameter.setCloseCallBack(new CloseCallBack(this,"dimMapCallBack"));
        this.getView().showForm(showParameter);
    }

    /**
     * 添加平台回调的方法
     * */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Other action ids go only to the base class. The return data is expected as a list of
        // id-name pairs; an empty or null list leaves the previous selection and cached ids
        // unchanged. For pairs (11, A) and (12, B), the text field shows A;B and the cache holds
        // [11,12], which importData parses back.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(actionId.equals( "dimMapCallBack" )){
            //获取回调数据
            List<Pair<Long,String>> dimMapPairs = (List<Pair<Long, String>>) closedCallBackEvent.getReturnData();
            if(CollectionUtil.isEmpty(dimMapPairs)){
                return;
            }
            String dimMappingNames = dimMapPairs.stream().map(d->d.p2).collect(Collectors.joining(";"));
            this.getModel().setValue("txttardimmapping",dimMappingNames);
            //设置到页面缓存cache中
            List<Long> dimMapIds = dimMapPairs.stream().map(d->d.p1).collect(Collectors.toList());
            this.getPageCache().put(DIMMAPPINGIDS, JSONObject.toJSONString(dimMapIds));
        }
    }

    /**
     * Logs against the bcm_pubmemmapping entity, taking the model id from getModelId rather than
     * from the form's custom parameters. OperationLogUtil builds the entry, and the platform log
     * service stores it.
     */
    public void writeMultiLangLog(OpNameMultiLangEnumBridge opNameBridge, OPDescMultiLangEnumBridge opDescBridge) {
        long modelId = this.getModelId();
        ILogService logService = ServiceFactory.getService(ILogService.class);
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opNameBridge, opDescBridge, modelId, "bcm_pubmemmapping");
        logService.addLog(logInfo);
    }

    /**
     * The title reports successCount in both branches, but it points to failure details only when
     * errorMsgs has entries. Each failure is rendered by toMappingSetString and concatenated with
     * no separator. With 2500 failures, only the first 2000 reach the detail, and isAllSuccess is
     * false. The tips form receives the title, the flag and the detail as custom parameters.
     */
    private void openTipsPage(List<Object> errorMsgs,Integer successCount) {
        String titleInfo;
        if (!CollectionUtil.isEmpty(errorMsgs)) {
            titleInfo = String.format(ResManager.loadKDString("导入成功%1$s行，展开详情查看失败数据。", "MemberMappingImportStartPlugin_6", "fi-bcm-formplugin",
                    new Object[0]), successCount);
        } else {
            titleInfo = String.format(ResManager.loadKDString("成功导入%1$s行。", "MemberMappingImportStartPlugin_7", "fi-bcm-formplugin",
                    new Object[0]), successCount);
        }
        String detailInfo = "";
        // errorMsgs must not be null here. Every element must be an ImportFailData. Above 2000
        // entries, only the first 2000 are joined into the detail.
        if (errorMsgs.size() > 2000) {
            detailInfo = errorMsgs.subList(0, 2000).stream().map(e -> ((ImportFailData)e).toMappingSetString()).collect(Collectors.joining(""));
        } else {
            detailInfo = errorMsgs.stream().map(e -> ((ImportFailData)e).toMappingSetString()).collect(Collectors.joining(""));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_membmapimporttip");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", titleInfo);
        showParameter.setCustomParam("isAllSuccess", errorMsgs.size() == 0);
        showParameter.setCustomParam("detail", detailInfo);
        this.getView().showForm(showParameter);
    }

    /**
     * Only the first URL of the event is used, and only when at least one exists. The file name is
     * the text after the last slash, so .../temp/map.xlsx gives map.xlsx. A URL with no slash is
     * kept whole, because lastIndexOf returns -1 and the substring then starts at 0. The panels
     * are swapped the opposite way to the reset button.
     */
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (urls.length > 0) {
            String url = (String)urls[0];
            IFormView view = this.getView();
            view.setVisible(Boolean.TRUE, new String[]{"filepanel"});
            view.setVisible(Boolean.FALSE, new String[]{"uploadpanel"});
            IDataModel model = this.getModel();
            model.setValue("filename", url.substring(url.lastIndexOf("/") + 1));
            model.setValue("filepath", url);
        }
    }

    /**
     * Overridden with an empty body and no super call, so the base class's before-close handling
     * does not run for this form.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
    }

    /**
     * Returns this instance itself as the form plugin.
     */
    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }
}
