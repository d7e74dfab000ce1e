package kd.fi.bcm.business.integration.di.service;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Exports settings of a data integration scheme to Excel.
 */
public interface IDIExportService {

    /** An empty workbook with the header rows of the import file. */
    XSSFWorkbook exportTemplate(Long schemeId);

    /** The workbook of exportTemplate with the rows of the given records. */
    XSSFWorkbook exportData(Long schemeId, Object[] ids);
}
