package kd.fi.bcm.business.integration.di.service;

import java.util.List;

import kd.bos.form.plugin.ImportStartData;

/**
 * Imports settings of a data integration scheme from an uploaded Excel file; afterwards the failed rows and
 * the count of imported rows can be read. A service implements one of the two importData forms; the other
 * form passes on to it (deleteBeforeSave is every import type but OVERRIDENEW).
 */
public interface IDIImportService {

    /** Imports the file at the url into the scheme; importType: an ImportStartData.ImportStartTypeEnum type. */
    default void importData(String url, Long schemeId, String importType) {
        importData(url, schemeId, null, null,
                !ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType().equals(importType));
    }

    /** Imports the file at the url into the given dimension mappings (all of the scheme when null). */
    default void importData(String url, Long schemeId, String modelNumber, List<Long> dimMappingIds,
            boolean deleteBeforeSave) {
        importData(url, schemeId, deleteBeforeSave ? ImportStartData.ImportStartTypeEnum.NEW.getType()
                : ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType());
    }

    /** The failed rows, one entry each. */
    List<Object> getErrorMsgs();

    Integer getSuccessCount();
}
