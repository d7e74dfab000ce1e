/*
 * Serves a report export request by building a NewReportMultiExportService from a
 * ReportExportParam and running it. buildService resolves the model, members, reports and
 * organizations from the request's codes and fixes the remaining options, mostly to constants. A
 * few defined parameters may override scale, data unit, style source and float display.
 * getReportExportResults runs the service, initialization before export, and turns its
 * file-name-to-URL map into result objects.
 */
package kd.fi.bcm.formplugin.report.export.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.export.util.ExportUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.formplugin.report.ReportMultiExportService;
import kd.fi.bcm.formplugin.report.export.FYPeriodPair;

public class ReportExportControllerUtil {

    /**
     * initService must run before doExport_Excels, which fills the map read below. Each entry
     * becomes one result built with the URL first and the file name second, in the map's iteration
     * order.
     */
    public static List<ReportExportResult> getReportExportResults(ReportExportParam param) {
        ReportMultiExportService service = getExportService(param);
        service.initService();
        service.doExport_Excels();

        Map<String, String> fileNameMap = service.getFileNm2UrlMap();
        List<ReportExportResult> results = new ArrayList<>(16);
        for (Map.Entry<String, String> entry : fileNameMap.entrySet()) {
            ReportExportResult result = new ReportExportResult(entry.getValue(), entry.getKey());
            results.add(result);
        }
        return results;
    }

    /**
     * Returns the service configured but not yet initialized or run.
     */
    public static ReportMultiExportService getExportService(ReportExportParam param) {
        ReportMultiExportService service = new NewReportMultiExportService();
        buildService(service, param);
        return service;
    }

    /**
     * Requires getDim2Mems() to be non-null, since the process and audit trail codes are read from
     * it by dimension type number. Members, reports and organizations are all resolved against the
     * model id found from the request's model show number.
     */
    public static void buildService(ReportMultiExportService service, ReportExportParam param) {
        service.setKeepSomeSetting(false);

        // 财务模型id
        String modelShowNum = param.getModelNum();
        String modelNum = MemberReader.findModelNumberByShowNum(modelShowNum);
        long modelId = MemberReader.findModelIdByShowNum(modelShowNum);

        String atNum = param.getDim2Mems().get(DimTypesEnum.AUDITTRIAL.getNumber());
        DynamicObject atDy = ExportUtils.getMemberDy(modelId, atNum, "bcm_audittrialmembertree");
        Map<String, DynamicObject> auditMap = new HashMap<>(16);
        auditMap.put(atNum, atDy);
        service.setAuditMap(auditMap);
        service.setAudittrial(atDy);

        service.setCube(modelNum);
        service.setCyNumber2Dy(ExportUtils.getModelCyDys(modelId));

        // cy、viewdataunit
        String cyNum = param.getCurrency();
        // Currency is looked up in the model's own currency map, so a code not in the model leaves
        // the view currency null.
        DynamicObject cyDy = service.getCyNumber2Dy().get(cyNum);
        service.setCyObj_view(cyDy);
        service.setViewDataunit(1);
        service.setExcelfiletype("0");
        service.setSchemeName("");

        // fileruleStr、filetxt、float
        service.setFileruleStr("yearname_periodname_orgnumber");
        service.setFiletxt("");
        service.setFloat(false);

        String fyNum = param.getYear();
        String periodNum = param.getPeriod();
        DynamicObject fyDy = ExportUtils.getMemberDy(modelId, fyNum, "bcm_fymembertree");
        DynamicObject periodDy = ExportUtils.getMemberDy(modelId, periodNum, "bcm_periodmembertree");

        // The key joins the year and period codes with "|", e.g. "FY2024" and "M_M01" give
        // "FY2024|M_M01". It is the only pair, matching the single start and end period set below.
        FYPeriodPair fyPeriodPair = new FYPeriodPair(fyNum + "|" + periodNum, fyDy, periodDy);
        service.setFyPeriodPairs(Lists.newArrayList(fyPeriodPair));
        service.setModelId(modelId);

        // process
        String bpNum = param.getDim2Mems().get(DimTypesEnum.PROCESS.getNumber());
        DynamicObject bpDy = ExportUtils.getMemberDy(modelId, bpNum, "bcm_processmembertree");
        Map<String, DynamicObject> bpMap = new HashMap<>(16);
        bpMap.put(bpNum, bpDy);

        service.setProcess(bpDy);
        service.setProcessMap(bpMap);
        service.setReport(false);
        service.setSaveByDim(false);

        // scale
        service.setScale(-1);
        service.setScaleStr("");

        // scene
        String sceneNum = param.getSceneNum();
        DynamicObject sceneDy = ExportUtils.getMemberDy(modelId, sceneNum, "bcm_scenemembertree");
        service.setScene(sceneDy);
        service.setScene_view(sceneDy);
        service.setCslscheme_view(null);

        // sheetRuleStr、sheet txt
        service.setSheetruleStr("reportname");
        service.setSheettxt("");

        service.setUnweave(true);
        service.setReportStatus(Lists.newArrayList("B", "C", "D", "E"));

        // 开始结束年、期间
        // 按单年单期导出
        service.setStartYear(fyDy);
        service.setStartPeriod(periodDy);
        service.setEndYear(fyDy);
        service.setEndPeriod(periodDy);
        service.setFilterEfftiveOrg(false);

        // 精度
        if (param.getDefinedParams().get("scale") != null) {
            // Integer.parseInt throws NumberFormatException for a non-numeric value, which ends
            // the build.
            service.setScale(Integer.parseInt(param.getDefinedParams().get("scale")));
        }

        // 单位
        if (param.getDefinedParams().get("dataunit") != null) {
            // Overrides the view data unit of 1 set above and makes the divisor 10 to that power,
            // e.g. "3" gives 1000 and "-2" gives 0.01.
            int dataunit = Integer.parseInt(param.getDefinedParams().get("dataunit"));
            service.setViewDataunit(dataunit);
            service.setDivisor(BigDecimal.valueOf(Math.pow(10, dataunit)));
        }


        // 报表信息
        DynamicObjectCollection tempDoc = ExportUtils.getTempDoc(param.getTmps(), modelId);
        service.setTempDoc(tempDoc);

        // 组织信息
        DynamicObjectCollection orgDoc = ExportUtils.getOrgDoc(param.getOrgs(), modelId);
        service.setOrgDoc(orgDoc);

        // 页面来源
        service.setPageSourceEnum(ExportPageSourceEnum.DEFAULT);

        service.setSchemeId(0L);
        service.setPackDownload(false);

        // 基于spreadjs导出设置，源文件样式
        service.setSourcestyle("1");
        if (param.getDefinedParams() != null && param.getDefinedParams().get("stylesource") != null) {
            service.setSourcestyle(param.getDefinedParams().get("stylesource"));
        }

        // 浮动/单元格
        service.setFloatdispay("3");
        if (param.getDefinedParams() != null && param.getDefinedParams().get("floatdisplay") != null) {
            service.setFloatdispay(param.getDefinedParams().get("floatdisplay"));
        }

        // 导出的文件类型
        service.setFiletype("3");
        service.setCsl(false);

        Map<String, DynamicObject> dimNum2Items = ExportUtils.getDimNum2Items(param.getDim2Mems(), modelId);
        service.setDimNum2Items(dimNum2Items);

        // 导出zip名称
        service.setZipFileName(String.format(ResManager.loadKDString("批量导出报表文件%s", "ExportServiceConstructor_0", "fi-bcm-formplugin", new Object[0]), new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())));

        // 排序
        service.setrNumbers(param.getTmps());

    }

}
