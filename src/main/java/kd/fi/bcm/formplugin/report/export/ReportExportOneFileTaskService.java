/*
 * Builds one Excel file from every report sheet selected by a ReportExportInfo, then either
 * uploads it or returns the workbook to the caller. Both export methods fill a FileInfo with
 * ordered template numbers. They then loop over org ids or those numbers and, for each one, write
 * every sheet that sortReportSheet lists into a shared workbook through the inherited init
 * methods. A sheet index still zero afterwards is treated as nothing written.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.fi.bcm.business.allinone.service.thread.ThreadPoolService;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.report.NewReportMultiExportService;
import kd.fi.bcm.spread.util.SpreadUtils;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;

public class ReportExportOneFileTaskService extends NewReportMultiExportService {

    private static final long serialVersionUID = 7530869890505183375L;

    public void doExport_Excel(ReportExportInfo pair) {
        HSSFWorkbook workbook = null;
        // The streaming workbook is created even when the HSSF path is taken, so the finally block
        // always releases it; POI keeps 20 rows per sheet in memory and flushes older rows to a
        // temporary file.
        SXSSFWorkbook xssfWorkbook = new SXSSFWorkbook(20);

        // Only filetype "0" selects the HSSF workbook (binary .xls); while workbook stays null,
        // every sheet goes into the streaming XSSF workbook.
        if ("0".equals(filetype)) {
            workbook = new HSSFWorkbook();
        }
        try {

            sheetName2Name.clear();
            FileInfo fileInfo = new FileInfo(null, 0);
            fileInfo.setReportDataType(pair.getReportDataType());
            // Keeps each sorted number that matches a template's number, stopping at the first
            // match; numbers with no matching template are dropped.
            List<String> numSeqListSort = sortTemplateSeqByNumber(this.tempReportInfo.getAllTemps(), pair);
            for (String numSeq : numSeqListSort) {
                for (DynamicObject temp : this.tempReportInfo.getAllTemps().values()) {
                    if (temp.getString("number").equals(numSeq)) {
                        fileInfo.getNumSeqList().add(temp.getString("number"));
                        break;
                    }
                }
            }
            // Excel file types "1" and "2" loop over org ids, and any other value loops over the
            // template numbers collected above; each value is passed to the init calls as their
            // number argument.
            List<String> sorts = "2".equals(excelfiletype) ? this.tempReportInfo.getOrgIds() : "1".equals(excelfiletype) ? this.tempReportInfo.getOrgIds() : fileInfo.getNumSeqList();
            for (String number : sorts) {
                try (TraceSpan ts = Tracer.create("rpt_export", "rpt_export")) {
                    ts.addTag("count", "doExport_Excel");
                    TreeMap<String, DynamicObject> sheetTreeMap = sortReportSheet(pair);
                    if (workbook != null) {
                        for (Map.Entry<String, DynamicObject> entry : sheetTreeMap.entrySet()) {
                            if (entry.getValue() == null) {
                                workbook = initHssfUnWeavingReportSheet(this.tempReportInfo, fileInfo, pair, null, number, workbook, new ArrayList<>(20), entry.getKey());
                            } else {
                                workbook = initHsffWeavingReportSheet(this.tempReportInfo, fileInfo, pair, null, number, workbook, new ArrayList<>(20), entry);
                            }
                        }
                    } else if (xssfWorkbook != null) {
                        // One count per sheet, and every worker counts down in finally, so the
                        // await below returns even when a sheet fails or is skipped.
                        final CountDownLatch countDownLatch = new CountDownLatch(sheetTreeMap.size());
                        boolean hasVer7Method = SpreadUtils.hasVer7Method();
                        for (Map.Entry<String, DynamicObject> entry : sheetTreeMap.entrySet()) {
                            // Sheets go to the pool only when SpreadUtils reports the version 7
                            // method and a progress flag exists; otherwise they are written inline
                            // on this thread and the latch is never awaited.
                            if (hasVer7Method && getTaskProgress() != null) {
                                ThreadPoolService.runInReportExportThread(() -> {
                                    try {
                                        // A true progress flag makes the worker skip its sheet
                                        // without writing anything.
                                        if (!getTaskProgress().get()) {
                                            if (entry.getValue() == null) {
                                                initUnWeavingReportSheet(tempReportInfo, fileInfo, pair, null, number, xssfWorkbook, new ArrayList<>(20), entry.getKey());
                                            } else {
                                                initWeavingReportSheet(tempReportInfo, fileInfo, pair, null, number, xssfWorkbook, new ArrayList<>(20), entry);
                                            }
                                        }

                                    } catch (Exception e) {
                                        // A failure inside a worker is only logged, and the file
                                        // is still uploaded with whatever sheets were written.
                                        log.error(e);
                                    } finally {
                                        countDownLatch.countDown();
                                    }
                                });
                            } else {
                                if (entry.getValue() == null) {
                                    initUnWeavingReportSheet(this.tempReportInfo, fileInfo, pair, null, number, xssfWorkbook, new ArrayList<>(20), entry.getKey());
                                } else {
                                    initWeavingReportSheet(this.tempReportInfo, fileInfo, pair, null, number, xssfWorkbook, new ArrayList<>(20), entry);
                                }
                            }
                        }
                        // Blocks until all pooled sheets finish, so the upload below never reads a
                        // workbook still being written.
                        if (hasVer7Method && getTaskProgress() != null) {
                            countDownLatch.await();
                        }
                    }
                }
            }
            // Removes only the first "filterdim" from the name the init methods built, e.g.
            // "Afilterdim_B" becomes "A_B".
            fileInfo.setFileName(fileInfo.getFileName().replaceFirst("filterdim", ""));
            // With no sheet written, nothing is uploaded or recorded, but finally still closes
            // both workbooks.
            if (fileInfo.getSheetIndex() == 0) {
                return;
            }
            if (fileInfo.getSheetIndex() != 0) {
                String url = null;
                if (workbook != null) {
                    url = upLoadFileTemp(fileInfo.getFileName(), workbook);
                } else if (xssfWorkbook != null) {
                    // The list of reports over the cell limit is appended as the last sheet, only
                    // on the streaming path.
                    exportExceedReportList(xssfWorkbook);
                    url = upLoadFileTemp(fileInfo.getFileName(), xssfWorkbook);
                }
                this.fileUrls.add(url);
                int index = 0;
                String key = fileInfo.getFileName() + "." + getFileSuffix();
                // Keeps earlier entries in the map: if "Report.xlsx" is taken, the key becomes
                // "Report(1).xlsx", then "Report(2).xlsx", until a free key is found.
                while (this.fileNm2UrlMap.containsKey(key)) {
                    index += 1;
                    key = fileInfo.getFileName() + "(" + index + ")" + "." + getFileSuffix();
                }
                this.fileNm2UrlMap.put(key, url);
            }
            // Records the plain name plus suffix, without the "(n)" counter that may have been
            // added to the map key.
            if (this.isJQExport) {
                this.fileList.add(fileInfo.getFileName() + "." + getFileSuffix());
            }

        } catch (Exception e) {
            // Errors are logged and not rethrown; an InterruptedException from the latch wait
            // restores the thread's interrupt flag.
            log.error(e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        } finally {
            if (workbook != null) try {
                workbook.close();
            } catch (IOException ex) {
                log.warn("导出Excel文件关闭输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
            }
            if (xssfWorkbook != null)
                try {
                    // This line is necessary for the resources to be released
                    xssfWorkbook.getXSSFWorkbook().close();
                    // dispose of temporary files backing this workbook on disk
                    xssfWorkbook.dispose();
                } catch (IOException ex) {
                    log.warn("导出Excel文件关闭输出流失败" + ThrowableHelper.generateFirstThreadCauseMessageInfo(ex, 30));
                }
        }
    }

    /**
     * Writes exceedReports into a new sheet on the underlying XSSFWorkbook, with a header in row 0
     * and one entry per row from row 1; no sheet is added when the list is empty.
     */
    private void exportExceedReportList(SXSSFWorkbook xssfWorkbook) {
        if (exceedReports.isEmpty()) {
            return;
        }
        XSSFSheet sheet = xssfWorkbook.getXSSFWorkbook().createSheet(ResManager.loadKDString("单元格超出上限报表清单", "ReportExportOneFileTaskService_0", "fi-bcm-formplugin", new Object[0]));
        int size = 0;
        XSSFRow titleRow = sheet.createRow(0);
        XSSFCell cell0 = titleRow.createCell(0);
        cell0.setCellValue(ResManager.loadKDString("组织编码_财年编码_期间编码_报表编码", "ReportExportOneFileTaskService_1", "fi-bcm-formplugin", new Object[0]));
        size = Math.max(size, ResManager.loadKDString("组织编码_财年编码_期间编码_报表编码", "ReportExportOneFileTaskService_1", "fi-bcm-formplugin", new Object[0]).length());
        for (int i = 0; i < this.exceedReports.size(); i++) {
            XSSFRow contentRow = sheet.createRow(i + 1);
            XSSFCell contentCell = contentRow.createCell(0);
            contentCell.setCellValue(this.exceedReports.get(i));
            size = Math.max(size, this.exceedReports.get(i).length());
        }
        // Width is 300 units per character of the longest text, header included; POI measures
        // width in 1/256 of a character, so a longest text of 20 characters gives 6000.
        sheet.setColumnWidth(0, 300 * size);
    }

    /**
     * Builds the same sheets as doExport_Excel, always sequentially and, whatever the file type,
     * into the streaming workbook it returns instead of uploading it, so the caller must close and
     * dispose it. Returns null when no sheet was written or on failure.
     */
    public SXSSFWorkbook doExport_ExcelStream(ReportExportInfo pair) {
        SXSSFWorkbook xssfWorkbook = new SXSSFWorkbook(500);

        try {

            sheetName2Name.clear();
            FileInfo fileInfo = new FileInfo(null, 0);
            fileInfo.setReportDataType(pair.getReportDataType());
            List<String> numSeqListSort = sortTemplateSeqByNumber(this.tempReportInfo.getAllTemps(), pair);
            for (String numSeq : numSeqListSort) {
                for (DynamicObject temp : this.tempReportInfo.getAllTemps().values()) {
                    if (temp.getString("number").equals(numSeq)) {
                        fileInfo.getNumSeqList().add(temp.getString("number"));
                        break;
                    }
                }
            }
            List<String> sorts = "2".equals(excelfiletype) ? this.tempReportInfo.getOrgIds() : "1".equals(excelfiletype) ? this.tempReportInfo.getOrgIds() : fileInfo.getNumSeqList();
            for (String number : sorts) {
                try (TraceSpan ts = Tracer.create("rpt_export", "rpt_export")) {
                    ts.addTag("count", "doExport_Excel");
                    TreeMap<String, DynamicObject> sheetTreeMap = sortReportSheet(pair);
                    if (xssfWorkbook != null) {
                        for (Map.Entry<String, DynamicObject> entry : sheetTreeMap.entrySet()) {
                            if (entry.getValue() == null) {
                                // Each init call returns the workbook to keep using, so the local
                                // reference is replaced after every sheet.
                                xssfWorkbook = initUnWeavingReportSheet(this.tempReportInfo, fileInfo, pair, null, number, xssfWorkbook, new ArrayList<>(20), entry.getKey());
                            } else {
                                xssfWorkbook = initWeavingReportSheet(this.tempReportInfo, fileInfo, pair, null, number, xssfWorkbook, new ArrayList<>(20), entry);
                            }
                        }
                    }
                }
            }
            fileInfo.setFileName(fileInfo.getFileName().replaceFirst("filterdim", ""));
            if (fileInfo.getSheetIndex() == 0) {
                if (xssfWorkbook != null) {
                    xssfWorkbook.dispose();
                }
                return null;
            }
            if (fileInfo.getSheetIndex() != 0) {
                return xssfWorkbook;
            }

        } catch (Exception e) {
            // On failure the partly built workbook's temporary files are disposed, and null is
            // returned after logging.
            log.error(e);
            if (xssfWorkbook != null) {
                xssfWorkbook.dispose();
            }
        }
        return null;
    }


    /**
     * Orders every sheet by key in natural String order. Unwoven names map to null, which the
     * export methods treat as the unwoven case. Woven entries keep their DynamicObject and,
     * because they are added last, replace an unwoven entry with the same key. Woven sheets are
     * left out for a workpaper page source, and a null list simply adds nothing.
     */
    public TreeMap<String, DynamicObject> sortReportSheet(ReportExportInfo pair) {
        TreeMap<String, DynamicObject> treeMap = new TreeMap<>();
        if (pair.getUnweavings() != null) {
            for (String str : pair.getUnweavings()) {
                treeMap.put(str, null);
            }
        }
        if (ExportPageSourceEnum.WORKPAPER.getIndex() != getPageSourceEnum().getIndex()) {
            if (pair.getWeavings() != null) {
                treeMap.putAll(pair.getWeavings());
            }
        }
        return treeMap;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
