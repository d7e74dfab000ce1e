/*
 * Builds the settings of a multi-report export service in two ways: from the export plugin that
 * holds the user's choices, or by copying them from an existing service into a new one. The
 * plugin-based build reads each option through the plugin's getters. It picks the view currency
 * from a model parameter with fallbacks, fixes a few flags to false and stamps a default zip name.
 * It adds a further block of settings only when the Excel file type is "3". The copy build moves
 * fields one by one, and fields moved by direct assignment leave both services referring to the
 * same objects.
 */
package kd.fi.bcm.formplugin.report;

import com.google.common.collect.Lists;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;

public class ExportServiceConstructor {

    /**
     * 新建ReportMultiExportService属性赋值
     */
    public static void buildService(ReportMultiExportService service, ReportMultiExportPlugin plugin){
        // Every value is read from the plugin as it stands at call time, so the plugin should
        // already hold the export choices before this is called.
        service.setAuditMap(plugin.getAuditMap());
        service.setAudittrial(plugin.getAudittrial());
        service.setCsl(plugin.isCsl());
        service.setCube(plugin.getModelNumber());
        service.setCyNumber2Dy(plugin.getCyNumber2Dy());
        
        // When the model parameter exportUseListCY is on, the id in the form's custom parameter
        // currency is looked up in bcm_currencymembertree and used as the view currency; every
        // other path, including a failed lookup, uses the plugin's own view currency.
        if (ParamSettingServiceHelper.getBoolean(plugin.getModelId(), "exportUseListCY")) {
        	// 优先使用传入的币种，查询不到或出错时回退到插件当前币种
        	try {
            	// The cast unboxes the custom parameter to a primitive long, so a missing or
            	// non-Long value throws and ends in the catch below, which falls back to the
            	// plugin currency.
            	long cyid = (long)plugin.getFormCustomParam("currency");
            	// Only id, number and name are loaded, so in this path the view currency object
            	// carries just these three fields.
            	DynamicObject cyDy = QueryServiceHelper.queryOne("bcm_currencymembertree", "id,number,name", new QFilter[] {new QFilter("id", "=", cyid)});
            	if (cyDy != null) {
            		service.setCyObj_view(cyDy);
            	} else {
            		service.setCyObj_view(plugin.getCyObj_view());
            	}
            } catch (Exception e) {
            	service.setCyObj_view(plugin.getCyObj_view());
            }
        } else {
        	service.setCyObj_view(plugin.getCyObj_view());
        }
        
        service.setDataTypeMap(plugin.getDataTypeMap());
        service.setViewDataunit(plugin.getViewDataunit());
        service.setDivisor(plugin.getDivisor());
        service.setExcelfiletype(plugin.getExcelfiletype());
        service.setSchemeName(plugin.getSchemeName());
        service.setFileruleStr(plugin.getFileruleStr());
        service.setFiletxt(plugin.getFiletxt());
        // The float, report and save-by-dimension flags are set to false here rather than taken
        // from the plugin.
        service.setFloat(false);
        service.setFyPeriodPairs(plugin.getFyPeriodPairs());
        service.setModelId(plugin.getModelId());
        service.setProcess(plugin.getProcess());
        service.setProcessMap(plugin.getProcessMap());
        service.setReport(false);
        service.setRptType(plugin.getRptType());
        service.setSaveByDim(false);
        service.setScale(plugin.getScale());
        service.setScaleStr(plugin.getScaleStr());
        service.setScene(plugin.getScene());
        service.setScene_view(plugin.getScene_view());
        service.setCslscheme_view(plugin.getCslScheme_view());
        service.setSheetruleStr(plugin.getSheetruleStr());
        service.setSheettxt(plugin.getSheettxt());
        service.setUnweave(plugin.isUnweave());
        service.setReportStatus(plugin.getReportStatus());
        service.setStartYear(plugin.getStartYear());
        service.setStartPeriod(plugin.getStartPeriod());
        service.setEndYear(plugin.getEndYear());
        service.setEndPeriod(plugin.getEndPeriod());
        service.setTempDoc(plugin.getTempDoc());
        service.setOrgDoc(plugin.getOrgDoc());
        // Work-paper exports get the WORKPAPER source and the plugin's scheme id; other exports
        // get DEFAULT and a scheme id of 0, and the scheme id is unboxed only in the work-paper
        // case.
        service.setPageSourceEnum(plugin.isFromWorkPaper() ? ExportPageSourceEnum.WORKPAPER : ExportPageSourceEnum.DEFAULT);
        service.setSchemeId(plugin.isFromWorkPaper() ? plugin.getSchemeId().longValue() : 0L);
        service.setPackDownload(plugin.isPackDownload());
        service.setSourcestyle(plugin.getSourcestyle());
        service.setFloatdispay(plugin.getFloatdisplay());
        service.setLanguage(plugin.getLanguage());
        
        service.setFiletype(plugin.getFiletype());
        
        // 导出字段选择方案
        service.setDimNum2Items(ReportDataSelectScheme.getReportDataSelectScheme(plugin.getPageCache()).searchSchemeByNumber(plugin.getReportDataType()));
        // 批量导出默认压缩包名称
        service.setZipFileName(String.format(ResManager.loadKDString("批量导出报表文件%s", "ExportServiceConstructor_0",
                "fi-bcm-formplugin" ,
                new Object[0]),
                new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));
        service.setWatermark(plugin.getWatermark());
        
        service.setDefDimNum2ItemsMap(plugin.getDefDimNum2ItemsMap());
        // File type "3" is rewritten to "0" on the service and switches on the JQ export path,
        // which also takes all settings in this block; for any other value the service keeps the
        // plugin's file type and none of these are set.
        if ("3".equals(plugin.getExcelfiletype())) {
            service.setExcelfiletype("0");                                                                // 导出Excel文件
            // This replaces the file rule set earlier: for a rule R the service ends up with R, an
            // underscore and a 14-digit yyyyMMddHHmmss local timestamp.
            service.setFileruleStr(plugin.getFileruleStr() + "_"
                    + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));         // 为文件名规则添加时间后缀
            service.setIsSchemeId(plugin.getIsSchemeId());
            service.setJQExport(true);
            service.setFileAddress(plugin.getFileAddress());
            // The comma-separated flow status string becomes a mutable list, e.g. "a,b" gives [a,
            // b]; an empty string gives a list with one empty element, because String.split
            // returns the whole input when there is no comma.
            List<String> mcStatus = Lists.newArrayList(plugin.getEntityFlowstatus().split(","));
            service.setMcStatus(mcStatus);
            service.setExportINI(plugin.isExportINI());
            service.setMergeINI(plugin.isMergeINI());
            service.setExportAttachment(plugin.isExportAttachment());
            service.setExportXml(plugin.isExportXml());
            service.setFormatEnum(plugin.isFormatEnum());
            service.setJqOrgMappingsingleMap(plugin.getJqOrgMappingsingleMap());
            service.setReportData2OrgMap(plugin.getReportData2OrgMap());
            service.setIniRuleCode(plugin.getIniRuleCode());
        }
    }
    
    
    /**
     * 新建ReportMultiExportService 复制 相关属性（属性有新增，记得在此处添加，不然可能会少）
     */
    public static void buildService(ReportMultiExportService service, ReportMultiExportService newService) throws InvocationTargetException, IllegalAccessException {
    	// Fields set by direct assignment make both services share the same maps, lists and
    	// objects, so changes made through one service's collections show in the other. Any field
    	// not listed here keeps the value newService already had.
    	newService.numbers =service.numbers;
    	newService.sheetName2Name =service.sheetName2Name;
    	newService.scene =service.scene;
    	newService.startPeriod = service.startPeriod;
    	newService.tempDoc=service.tempDoc;
    	newService.setJQExport(service.isJQExport());
    	newService.setExportINI(service.isExportINI());
    	// The source's isFormula field feeds the new service's formula-download setter.
    	newService.setFormulaDownload(service.isFormula);
    	newService.setExportXml(service.isExportXml());
    	newService.setFileNm2UrlMap(service.getFileNm2UrlMap());
    	newService.setReportData2OrgMap(service.reportData2OrgMap);
    	newService.tempReportInfo = service.tempReportInfo;
    	newService.schemeId = service.schemeId;
    	newService.pageSourceEnum = service.pageSourceEnum;
    	newService.setTaskConsumer(service.getTaskConsumer());
    	newService.setTaskProgress(service.getTaskProgress());
    	newService.setIniRuleCode(service.getIniRuleCode());
    	newService.setKeepSomeSetting(service.isKeepSomeSetting());
    	newService.setrNumbers(service.getrNumbers());
    	newService.audittrial = service.audittrial;
    	newService.process = service.process;
    	newService.scene_view = service.scene_view;
    	newService.cslscheme_view = service.cslscheme_view;
    	newService.cyNumber2Dy = service.cyNumber2Dy;
    	newService.excelfiletype = service.excelfiletype;
    	newService.unweave = service.unweave;
    	newService.fyPeriodPairs = service.fyPeriodPairs;
    	newService.auditMap = service.auditMap;
    	newService.processMap  = service.processMap ;
    	newService.viewDataunit = service.viewDataunit;
    	newService.divisor = service.divisor;
    	newService.scaleStr = service.scaleStr;
    	newService.newscaleStr = service.newscaleStr;
    	newService.setScale(service.getScale()); 
    	newService.setDataTypeMap(service.getDataTypeMap()); 
    	newService.setCsl(service.isCsl());
    	newService.setModelId(service.getModelId());
    	newService.cyObj_view =service.cyObj_view;
    	newService.rptType = service.rptType;
    	newService.fileruleStr =service.fileruleStr;
    	newService.sheetruleStr =service.sheetruleStr;
    	newService.filetxt = service.filetxt;
    	newService.sheettxt = service.sheettxt;
    	newService.cube= service.cube;
    	newService.reportStatus =service.reportStatus;
    	newService.startYear =service.startYear;
    	newService.endYear = service.endYear;
    	newService.endPeriod = service.endPeriod;
    	newService.orgDoc = service.orgDoc;
    	newService.setMergeINI(service.isMergeINI);
    	newService.setExportChkNote(service.isExportChkNote);
    	newService.setFormatEnum(service.isFormatEnum());
    	newService.unExportOrgs = service.unExportOrgs;
    	newService.mcStatus = service.mcStatus;
    	newService.isSchemeId =service.isSchemeId;
    	newService.fileNm2OrgMap= service.fileNm2OrgMap;
    	newService.nexusMap = service.nexusMap;
    	newService.fileAddress = service.fileAddress;
    	newService.fileList = service.fileList;
    	newService.noEffectiveOrg = service.noEffectiveOrg;
    	newService.fileNm2aefkey = service.fileNm2aefkey;
    	newService.zipFileName = service.zipFileName;
    	newService.isPackDownload = service.isPackDownload;
    	newService.sourcestyle = service.sourcestyle;
    	newService.dimNum2Items = service.dimNum2Items;
    	newService.defDimNum2Items = service.defDimNum2Items;
    	newService.defDimNum2ItemsMap = service.defDimNum2ItemsMap;
    	newService.floatdispay = service.floatdispay;
    	newService.filetype = service.filetype;
    	newService.srcTmp2RightId = service.srcTmp2RightId;
    	newService.currentFileInfo = service.currentFileInfo;
    	newService.schemeName = service.schemeName;
    	newService.watermark = service.watermark;
    	newService.setFilterEfftiveOrg(service.isFilterEfftiveOrg());
    	newService.needCheckOrgPerm = service.needCheckOrgPerm;
    	newService.fromAEF = service.fromAEF;
    	newService.currentSheetMsg = service.currentSheetMsg;
    	newService.setExportAttachment(service.isExportAttachment);
    	newService.isFromRegularReport = service.isFromRegularReport;
    	newService.language = service.language;
    	newService.rptNum2Defined = service.rptNum2Defined;
    	newService.rptName2Defined = service.rptName2Defined;
    	newService.excelCache = service.excelCache;
    	newService.dimNums = service.dimNums;
    	newService.completeSheet = service.completeSheet;
    	newService.zipCharset = service.zipCharset;
    	newService.isConcretecy = service.isConcretecy;
    	newService.jqSheetMappingMap = service.jqSheetMappingMap;
    	// Only a non-null map is copied, so a null source map leaves whatever map newService
    	// already holds.
    	if (service.jqOrgMappingsingleMap != null) {
    		newService.setJqOrgMappingsingleMap(service.jqOrgMappingsingleMap);
    	}
    	
    	
    	// File URL lists are copied only when both services are instances of the same subclass
    	// checked here; any other pairing leaves the target's list as it was.
    	if (newService instanceof NewReportMultiExportService && service instanceof NewReportMultiExportService) {
    		((NewReportMultiExportService)newService).setFileUrls(((NewReportMultiExportService)service).getFileUrls());
    	}
    	
    	if (newService instanceof NewReportMultiPrintService && service instanceof NewReportMultiPrintService) {
    		((NewReportMultiPrintService)newService).setFileUrls(((NewReportMultiPrintService)service).getFileUrls());
    	}
    	 
    	
    }
    
    
}
