/*
 * Prints the reports of one ReportExportInfo into a single PDF. For each org id or template number
 * it writes the unwoven reports, and the woven ones unless the page source is a workpaper. It then
 * merges subPDFURLS into one file and records that file's URL.
 */
package kd.fi.bcm.formplugin.report.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.common.enums.ExportPageSourceEnum;
import kd.fi.bcm.formplugin.report.NewReportMultiPrintService;

public class ReportPrintOneFileTaskService extends NewReportMultiPrintService {

    private static final long serialVersionUID = 3554054723125513751L;

    public void doExport_Excel(ReportExportInfo pair) {
        sheetName2Name.clear();
        FileInfo fileInfo = new FileInfo(null, 0);
        List<String> numSeqListSort = sortTemplateSeqByNumber(this.tempReportInfo.getAllTemps(), pair);
        for (String numSeq : numSeqListSort) {
            for (DynamicObject temp : this.tempReportInfo.getAllTemps().values()) {
                if (temp.getString("number").equals(numSeq)) {
                    fileInfo.getNumSeqList().add(temp.getString("number"));
                    break;
                }
            }
        }

        // Any exception, including an I/O failure, is only logged, so no URL is added when writing
        // or merging fails.
        try (ByteArrayOutputStream workbookOStream = new ByteArrayOutputStream()) {
            List<String> sorts = "2".equals(excelfiletype) ? this.tempReportInfo.getOrgIds() : "1".equals(excelfiletype) ? this.tempReportInfo.getOrgIds() : fileInfo.getNumSeqList();
            for (String number : sorts) {
                initUnWeavingReport(this.tempReportInfo, fileInfo, pair, workbookOStream, number, null);
                if (ExportPageSourceEnum.WORKPAPER.getIndex() != getPageSourceEnum().getIndex()) {
                    initWeavingReport(this.tempReportInfo, fileInfo, pair, workbookOStream, number, null);
                }
            }
            // The part files listed in subPDFURLS are merged into one file, named from FileInfo's
            // file name plus ".pdf".
            String url = this.mulFile2One(subPDFURLS, fileInfo.getFileName() + ".pdf");
            this.fileUrls.add(url);
        } catch (IOException e) {
            log.error(this.getClass().toString() + e);
        } catch (Exception e) {
            log.error(e);
        }
    }
}
