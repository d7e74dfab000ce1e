package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;

import kd.bos.form.IPageCache;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * The spreadsheet of one report tab: the sheet model and the client spread json it shows, with the
 * template it comes from, kept in the page cache under the tab key.
 */
public class ReportTabModel implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String SPREAD_SUFFIX = "_spreadmodel";

    public static final String SPREAD_JSON_SUFFIX = "_spreadjson";

    private final String tabKey;

    private transient IPageCache pageCache;

    private String spreadJson;

    /** the sheet model as serialized when the tab was loaded or last cached */
    private String spreadSerial;

    private transient SpreadManager spreadModel;

    /** whether the json differs from the template's and so is kept for the tab */
    private boolean cacheSpreadJson;

    private TemplateModel templateModel;

    public ReportTabModel(String tabKey, IPageCache pageCache) {
        this.tabKey = tabKey;
        this.pageCache = pageCache;
    }

    public String getTabKey() {
        return tabKey;
    }

    public void setPageCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void initReportTabModel(String spreadJson, String spreadSerial, SpreadManager spreadModel, boolean cacheSpreadJson) {
        this.spreadJson = spreadJson;
        this.spreadSerial = spreadSerial;
        this.spreadModel = spreadModel;
        this.cacheSpreadJson = cacheSpreadJson;
    }

    public TemplateModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(TemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    public SpreadManager getSpreadModel() {
        if (spreadModel == null) {
            reInitSpreadModel();
        }
        return spreadModel;
    }

    /** The page keeps the tab's sheet model in its page cache at once: the plugin that set it lasts one request. */
    public void setSpreadModel(SpreadManager spreadModel) {
        this.spreadModel = spreadModel;
        cache();
    }

    /**
     * Drops the changes made to the sheet model since it was last cached.
     */
    public void reInitSpreadModel() {
        String serial = pageCache == null ? null : pageCache.get(tabKey + SPREAD_SUFFIX);
        if (serial == null) {
            serial = spreadSerial;
        }
        spreadModel = serial == null || serial.isEmpty() ? null : JsonSerializerUtil.toSpreadManager(serial);
    }

    /**
     * The client spread json of the tab: its own when it has one, else the template's.
     */
    public String getSpreadJson() {
        if (spreadJson == null && pageCache != null) {
            spreadJson = pageCache.get(tabKey + SPREAD_JSON_SUFFIX);
        }
        if (spreadJson == null && templateModel != null) {
            return templateModel.getRptSpreadJson();
        }
        return spreadJson;
    }

    /**
     * As below, the sheet model given by its serialized form.
     */
    public void setSpreadJson(String spreadJson, String spreadData) {
        setSpreadJson(spreadJson, spreadData == null || spreadData.isEmpty() ? null : JsonSerializerUtil.toSpreadManager(spreadData));
    }

    public void setSpreadJson(String spreadJson, SpreadManager spreadModel) {
        this.spreadJson = spreadJson;
        this.spreadModel = spreadModel;
        this.cacheSpreadJson = true;
    }

    /**
     * Writes the tab's sheet model (and its own json) to the page cache.
     */
    public void cache() {
        if (pageCache == null) {
            return;
        }
        if (spreadModel != null) {
            spreadSerial = JsonSerializerUtil.toJson(spreadModel);
        }
        if (spreadSerial != null) {
            pageCache.put(tabKey + SPREAD_SUFFIX, spreadSerial);
        }
        if (cacheSpreadJson && spreadJson != null) {
            pageCache.put(tabKey + SPREAD_JSON_SUFFIX, spreadJson);
        }
    }
}
