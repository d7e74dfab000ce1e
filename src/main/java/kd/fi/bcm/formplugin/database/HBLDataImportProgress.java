package kd.fi.bcm.formplugin.database;

import java.io.Serializable;
import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.database.vo.ImportResult;

/**
 * How far a report data import has got, handed from the import to the page's progress bar through
 * the page cache: the percentage done (-1 when it failed), a message, and on failure the lines of
 * the file with their checks.
 */
public class HBLDataImportProgress implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String CACHE_KEY = "HBLDataImportProgress";

    private final int percent;

    private final String message;

    private final List<String> infoList;

    private final List<ImportResult> detailInfoList;

    public HBLDataImportProgress(int percent) {
        this(percent, null, null, null);
    }

    public HBLDataImportProgress(int percent, String message) {
        this(percent, null, null, message);
    }

    public HBLDataImportProgress(int percent, List<String> infoList, List<ImportResult> detailInfoList, String message) {
        this.percent = percent;
        this.infoList = infoList;
        this.detailInfoList = detailInfoList;
        this.message = message;
    }

    /** Puts this progress into the page's cache, in place of the one before. */
    public void cache(IFormView view) {
        view.getPageCache().put(CACHE_KEY, ObjectSerialUtil.toByteSerialized(this));
    }

    /** The progress last put into the page's cache, or null. */
    public static HBLDataImportProgress fromCache(IFormView view) {
        String text = view.getPageCache().get(CACHE_KEY);
        return text == null ? null : (HBLDataImportProgress) ObjectSerialUtil.deSerializedBytes(text);
    }

    public int getPercent() {
        return percent;
    }

    public String getMessage() {
        return message;
    }

    public List<ImportResult> getDetailInfoList() {
        return detailInfoList;
    }
}
