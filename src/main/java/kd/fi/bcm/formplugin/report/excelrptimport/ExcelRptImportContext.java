/*
 * Holds the parameters and working state for importing an Excel report. The constructor resolves
 * the target organization and currency once, and the rest of the import reads them through
 * getters. When the organization passed in is stored as shared, the constructor swaps it for the
 * stored organization with the same number in the same model. A currency chosen as DC or EC is
 * replaced by the real currency of that organization, year and period, while the original choice
 * stays available. The template models, float and extend configs, default members, workbook and
 * user are filled in later through setters.
 */
package kd.fi.bcm.formplugin.report.excelrptimport;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.extdata.sql.EDSaveComInfo;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.enums.ImportDataUnitEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.poi.ss.usermodel.Workbook;

public class ExcelRptImportContext {
    private Pair<Long, String> model;
    private Tuple<Long, String, Boolean> org;
    private Pair<Long, String> scene;
    private Pair<Long, String> year;
    private Pair<Long, String> period;
    private Pair<Long, String> currency;
    private Pair<Long, String> selectCurrecny;
    private Long scheme;
    private Map<String, Map<String, String>> defaultMembers;
    private Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig;
    private Map<String, Map<Integer, Pair<Integer, Integer>>> extendConfig;//扩展属性配置
    private Map<String, TemplateModel> templateModelMap;
    //扩展字段配置
    private Map<String, Pair<List<Pair<String, List<Long>>>, List<EDSaveComInfo>>> extendData = new HashMap<>(16);
    private String url;
    private Workbook book;
    private Long startTime;
    /**
     * Set only by the constructor and returned unchanged by getAll4Import.
     */
    private Map<Long, String> all4Import;
    private Long userId;
    private ImportDataUnitEnum dataUnit;
    /**
     * cell->cell map
     */
    private Map<String, String> cell2cell = new HashMap<>(16);

    private Map<String, Object> customParam = new HashMap<>(16);

    /**
     * Runs a query when the object is built, and a second load when the organization is shared, so
     * building one touches the database.
     */
    public ExcelRptImportContext(Pair<Long, String> model, Pair<Long, String> org, Pair<Long, String> scene,
                                 Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> currency,
                                 Long scheme, String url, Map<Long, String> all4Import) {
        this.model = model;

        // 使用物理组织
        DynamicObject orgDyn = QueryServiceHelper.queryOne("bcm_entitymembertree",
                "id,number,isleaf,storagetype,currency.id,currency.number",
                new QFilter[]{new QFilter("id", "=", org.p1)});
        // A shared-storage organization is replaced by the organization in the same model with the
        // same number and storage type STORAGE. For example, shared org 101 numbered X resolves to
        // the stored org numbered X in that model.
        if (StorageTypeEnum.SHARE.index.equals(orgDyn.getString("storagetype"))) {
            QFBuilder qfBuilder = new QFBuilder("model", "=", model.p1);
            qfBuilder.add("number", "=", orgDyn.getString("number"));
            qfBuilder.add("storagetype", "in", StorageTypeEnum.STORAGE.index);
            orgDyn = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree",
                    "id,number,isleaf,storagetype,currency.id,currency.number", qfBuilder.toArray());
        }
        // The id here comes from the resolved record, so getOrg can return a different id from the
        // org.p1 that was passed in.
        this.org = Tuple.create(orgDyn.getLong("id"), orgDyn.getString("number"), orgDyn.getBoolean("isleaf"));
        this.scene = scene;
        this.year = year;
        this.period = period;

        // Keeps the currency exactly as the user picked it, before any DC or EC substitution, for
        // getSelectCurrecny.
        selectCurrecny = currency;

        this.currency = currency;
        // The real currency is looked up with the org id as passed in (org.p1), not with the
        // resolved id stored in this.org.
        if ("DC".equals(currency.p2) || "EC".equals(currency.p2)) {
            this.currency = IntegrationUtil.getRealCurrency(org.p1, year.p1, period.p1, model.p1);
        }
        this.scheme = scheme;
        this.url = url;
        // Epoch milliseconds at construction, so elapsed import time can be measured from it.
        this.startTime = new Date().getTime();

        this.all4Import = all4Import;
    }

    public Pair<Long, String> getModel() {
        return model;
    }


    public Tuple<Long, String, Boolean> getOrg() {
        return org;
    }

    public Pair<Long, String> getScene() {
        return scene;
    }

    public Pair<Long, String> getYear() {
        return year;
    }

    public Pair<Long, String> getPeriod() {
        return period;
    }

    /**
     * May differ from getSelectCurrecny, because DC or EC is replaced by the resolved real
     * currency.
     */
    public Pair<Long, String> getCurrency() {
        return currency;
    }


    public Long getScheme() {
        return scheme;
    }

    public Workbook getBook() {
        return book;
    }

    public Map<String, Map<Integer, Pair<Integer, Integer>>> getFloatConfig() {
        return floatConfig;
    }

    public void setFloatConfig(Map<String, Map<Integer, Pair<Integer, Integer>>> floatConfig) {
        this.floatConfig = floatConfig;
    }

    public Map<String, TemplateModel> getTemplateModelMap() {
        return templateModelMap;
    }

    public void setTemplateModelMap(Map<String, TemplateModel> templateModelMap) {
        this.templateModelMap = templateModelMap;
    }

    public void setBook(Workbook book) {
        this.book = book;
    }


    public Map<String, Map<String, String>> getDefaultMembers() {
        return defaultMembers;
    }

    public void setDefaultMembers(Map<String, Map<String, String>> defaultMembers) {
        this.defaultMembers = defaultMembers;
    }

    public Long getStartTime() {
        return startTime;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Pair<Long, String> getSelectCurrecny() {
        return selectCurrecny;
    }

    public Map<Long, String> getAll4Import() {
        return all4Import;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public ImportDataUnitEnum getDataUnit() {
        return dataUnit;
    }

    public void setDataUnit(ImportDataUnitEnum dataUnit) {
        this.dataUnit = dataUnit;
    }

    public Map<String, Map<Integer, Pair<Integer, Integer>>> getExtendConfig() {
        return extendConfig;
    }

    public void setExtendConfig(Map<String, Map<Integer, Pair<Integer, Integer>>> extendConfig) {
        this.extendConfig = extendConfig;
    }

    public Map<String, String> getCell2cell() {
        return cell2cell;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public Map<String, Pair<List<Pair<String, List<Long>>>, List<EDSaveComInfo>>> getExtendData() {
        return extendData;
    }

}
