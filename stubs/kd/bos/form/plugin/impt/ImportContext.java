// Stand-in for the host platform's import run (kd.bos): files, options, parsed bills and logs.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.IFormView;

public class ImportContext {
    private final Map<String, Object> option = new LinkedHashMap<>();
    private final List<String> urls = new ArrayList<>();
    private final Map<String, ImportLogger> loggers = new LinkedHashMap<>();
    private final Map<String, List<ImportBillData>> billData = new LinkedHashMap<>();
    /** The import page's view (the host keeps it on the context; plugins reach its parent page by reflection). */
    private IFormView view;

    public Map<String, Object> getOption() {
        return option;
    }

    public List<String> getAllUrls() {
        return urls;
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, k -> new ImportLogger());
    }

    public void addBillData(String url, ImportBillData data) {
        billData.computeIfAbsent(url, k -> new ArrayList<>()).add(data);
    }

    public List<ImportBillData> getBillData(String url) {
        return billData.getOrDefault(url, new ArrayList<>());
    }

    public void setResolveComplete(String url) {
    }

    void setView(IFormView view) {
        this.view = view;
    }
}
