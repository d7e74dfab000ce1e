package kd.fi.bcm.formplugin.report;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import java.io.ByteArrayInputStream;
import org.apache.pdfbox.multipdf.PDFMergerUtility;

import kd.bos.cache.CacheFactory;

/**
 * The multi-report print service: it builds the report sheets as the export service does (cell
 * values are taken as displayed, see createClientValues_All) and its results are PDF files for
 * printing, so no download rows are written for them.
 */
public class NewReportMultiPrintService extends NewReportMultiExportService {

    private static final long serialVersionUID = 1L;

    /** The temp-file urls of the PDFs printed one by one, in print order, for mulFile2One. */
    protected List<String> subPDFURLS = Collections.synchronizedList(new ArrayList<>(16));

    /**
     * Merges the PDFs behind the given temp-file urls, in their order, into one PDF named fileName
     * and returns its temp-file url.
     */
    protected String mulFile2One(List<String> pdfUrls, String fileName) throws IOException {
        if (cache == null) {
            cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        }
        PDFMergerUtility merger = new PDFMergerUtility();
        for (String url : pdfUrls) {
            try (InputStream in = cache.getInputStream(url)) {
                if (in != null) {
                    merger.addSource(new ByteArrayInputStream(in.readAllBytes()));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        merger.setDestinationStream(out);
        merger.mergeDocuments(null);
        return cache.saveAsUrl(fileName, out.toByteArray(), timeOut);
    }
}
