package kd.fi.bcm.formplugin.invest.multi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;

/**
 * Keeps the paper tabs of a page in its page cache: the tab list, and for each tab its model, built
 * on first use from the stored paper (bcm_invlimsheetentity) when the tab loads papers and the paper
 * has content, else from its paper template (bcm_papertemplate).
 */
public class SheetCacheService {

    private static final String TAB_MANAGER_KEY = "sheetTabManager";

    private static final String TAB_MODEL_SUFFIX = "_sheettabmodel";

    private static final String FIELDS = "id,name,model,data,spreadjson";

    private final IPageCache pageCache;

    public SheetCacheService(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public void cacheReportTabInfoManager(SheetTabManager manager) {
        pageCache.put(TAB_MANAGER_KEY, ObjectSerialUtil.toByteSerialized(manager));
    }

    /**
     * The cached tab list, null when none is cached.
     */
    public SheetTabManager getReportTabInfoManager() {
        String serial = pageCache.get(TAB_MANAGER_KEY);
        return serial == null ? null : (SheetTabManager) ObjectSerialUtil.deSerializedBytes(serial);
    }

    /**
     * The cached model of the tab, or one built from its paper or template (and cached) when none is.
     */
    public SheetTabModel getReportTabModel(SheetTabInfo tab) {
        String serial = pageCache.get(tab.getTabKey() + TAB_MODEL_SUFFIX);
        if (serial != null) {
            SheetTabModel model = (SheetTabModel) ObjectSerialUtil.deSerializedBytes(serial);
            model.setPageCache(pageCache);
            return model;
        }
        return getReportModelByForce(tab);
    }

    /**
     * Builds the tab's model anew from its paper or template, ignoring and replacing the cached one.
     */
    public SheetTabModel getReportModelByForce(SheetTabInfo tab) {
        SheetTabModel model = query4Cache(tab);
        cacheReportTabModel(model);
        return model;
    }

    public void cacheReportTabModel(SheetTabModel model) {
        model.cache();
        pageCache.put(model.getTabKey() + TAB_MODEL_SUFFIX, ObjectSerialUtil.toByteSerialized(model));
    }

    /**
     * Drops everything cached for the tab.
     */
    public void release(String tabKey) {
        pageCache.remove(tabKey + TAB_MODEL_SUFFIX);
        pageCache.remove(tabKey + SheetTabModel.SPREAD_SUFFIX);
        pageCache.remove(tabKey + SheetTabModel.SPREAD_JSON_SUFFIX);
    }

    /**
     * The paper's sheet when the tab loads papers and the paper has content, else the template's; the
     * paper's own json is kept for the tab. The model and name are the paper's, else the template's.
     */
    private SheetTabModel query4Cache(SheetTabInfo tab) {
        SheetTabModel item = new SheetTabModel(tab.getTabKey(), pageCache);
        DynamicObject template = queryRow("bcm_papertemplate", tab.getTemplateId());
        DynamicObject paper = SheetModelTypeEnum.REPORT == tab.getSheetModelType()
                ? queryRow("bcm_invlimsheetentity", tab.getReportId()) : null;
        DynamicObject source = paper != null && StringUtils.isNotEmpty(paper.getString("spreadjson")) ? paper : template;
        DynamicObject named = paper != null ? paper : template;
        if (named != null) {
            item.setModelid(named.getLong("model"));
            item.setName(named.getString("name"));
        }
        String spreadJson = source == null ? null : source.getString("spreadjson");
        String data = source == null ? null : source.getString("data");
        item.initReportTabModel(spreadJson, data,
                StringUtils.isEmpty(data) ? null : JsonSerializerUtil.toSpreadManager(data), paper != null && source == paper);
        return item;
    }

    private static DynamicObject queryRow(String entity, Object id) {
        long pk = LongUtil.toLong(id);
        return pk == 0L ? null : QueryServiceHelper.queryOne(entity, FIELDS, new QFilter[] {new QFilter("id", "=", pk)});
    }
}
