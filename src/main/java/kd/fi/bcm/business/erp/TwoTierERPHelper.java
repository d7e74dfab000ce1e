package kd.fi.bcm.business.erp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.common.enums.RangeEnum;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.erp.model.ERPModuleData;
import kd.fi.bcm.business.erp.task.TwoTierERPTask;
import kd.fi.bcm.business.erp.transform.model.DimReceiveModel;
import kd.fi.bcm.business.erp.transform.model.ListReceiveModel;
import kd.fi.bcm.business.erp.transform.model.TreeReceiveModel;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.twotier.ERPModuleEnum;

/**
 * The group side of the two-tier ERP distribution: the rows a scheme hands out per module
 * (epbs_mcdisschemedetail: scheme, strategy, dataid, entitynumber, config), kept in the scheme form's
 * page cache under "tarentryentity" + module index while the user edits them, and the task that
 * works out the rows a module needs because of the rows of the modules before it.
 */
public final class TwoTierERPHelper {

    public static final String TAR_ENTRY_ENTITY = "tarentryentity";
    public static final String DETAIL_ENTITY = "epbs_mcdisschemedetail";
    /** The sources of a required member: the kind of row that needs it. */
    public static final String FROM_TEMPLATE = "1";
    public static final String FROM_BIZ_RULE = "2";
    public static final String FROM_CHK_SETTING = "3";

    private TwoTierERPHelper() {
    }

    public static String getStrategyNum(ERPModuleEnum module) {
        return module.getStrategyNumber();
    }

    /** Where the rows of the module come from (the module page's left tree and its rows). */
    public static ERPModuleData getModuleDataByEPMModuleEnum(ERPModuleEnum module) {
        switch (module) {
            case REPORT_TEMPLATE:
                return new ERPModuleData(module, "bcm_templatecatalog", "templatecatalog",
                        ResManager.loadKDString("报表模板", "TwoTierERPHelper_1", "fi-bcm-business"));
            case BIZ_RULE:
                return new ERPModuleData(module, "bcm_bizrulecatalog", "catalog",
                        ResManager.loadKDString("业务规则", "TwoTierERPHelper_2", "fi-bcm-business"));
            case CHECK_TEMPLATE:
                return new ERPModuleData(module, "bcm_checktmplcatalog", "catalog",
                        ResManager.loadKDString("勾稽模板", "TwoTierERPHelper_3", "fi-bcm-business"));
            case CHK_SETTING:
                return new ERPModuleData(module, null, null,
                        ResManager.loadKDString("勾稽关系", "TwoTierERPHelper_4", "fi-bcm-business"));
            case PAPER_TEMPLATE:
                return new ERPModuleData(module, "bcm_papertemplatecatalog", "catalog",
                        ResManager.loadKDString("底稿模板", "TwoTierERPHelper_5", "fi-bcm-business"));
            default:
                return new ERPModuleData(module, null, null,
                        ResManager.loadKDString("维度", "TwoTierERPHelper_6", "fi-bcm-business"));
        }
    }

    /**
     * Puts the scheme's saved rows of each module into the page cache ("tarentryentity" + index),
     * as the module pages' target rows: tarid and the module's fields, and for members and
     * properties tarrange, tardim and tarfrom.
     */
    public static void initSchemeDataList(long modelId, Long schemeId, IPageCache pageCache) {
        if (schemeId == null) {
            return;
        }
        for (ERPModuleEnum module : ERPModuleEnum.values()) {
            QFilter filter = new QFilter("scheme", "=", schemeId);
            filter.and("strategy", "=", getStrategyNum(module));
            List<Map<String, Object>> rows = new ArrayList<>(10);
            for (DynamicObject detail : QueryServiceHelper.query(DETAIL_ENTITY, "dataid,entitynumber,config", filter.toArray())) {
                String entityNumber = detail.getString("entitynumber");
                String entity = entityNumber.split("#")[0];
                boolean withDim = module == ERPModuleEnum.DIM_MEMBER || module == ERPModuleEnum.DIM_PROPERTY;
                DynamicObject data = QueryServiceHelper.queryOne(entity, "id," + String.join(",", module.getProps())
                        + (withDim ? ",dimension.number" : ""), new QFilter("id", "=", detail.getLong("dataid")).toArray());
                if (data == null) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>(8);
                row.put("tarid", data.getLong("id"));
                for (String prop : module.getProps()) {
                    row.put("tar" + prop, data.get(prop));
                }
                if (withDim) {
                    String config = detail.getString("config");
                    Object range = config == null || config.isEmpty() ? null
                            : SerializationUtils.fromJsonString(config, Map.class).get("range");
                    row.put("tarrange", range == null ? String.valueOf(RangeEnum.ONLY.getIndex()) : range.toString());
                    row.put("tardim", data.getString("dimension.number"));
                    row.put("tarfrom", "");
                }
                rows.add(row);
            }
            if (!rows.isEmpty()) {
                pageCache.putBigObject(TAR_ENTRY_ENTITY + module.getIndex(), SerializationUtils.toJsonString(rows));
            }
        }
    }

    /**
     * Works out the rows the module needs because of the target rows of another module (the JSON
     * list of the report templates' rows, for the check settings); the module page gets them back
     * in its closedCallBack ("TwoTierERPTask").
     */
    public static void createTask(AbstractFormPlugin plugin, long modelId, int index, String cache) {
        Map<String, String> datas = new HashMap<>(2);
        datas.put(String.valueOf(ERPModuleEnum.REPORT_TEMPLATE.getIndex()), cache);
        createTask(plugin, modelId, index, datas);
    }

    /** As above, from the target rows of every module before it (JSON lists by module index). */
    public static void createTask(AbstractFormPlugin plugin, long modelId, int index, Map<String, String> datas) {
        new RealTimeJobBuilder().setJobTitle(ResManager.loadKDString("计算关联数据", "TwoTierERPHelper_7", "fi-bcm-business"))
                .setTaskClassName(TwoTierERPTask.class.getName()).setCanBackground(false).setCanStop(false)
                .addCustomParams("type", "module")
                .addCustomParams("model", modelId)
                .addCustomParams("index", index)
                .addCustomParams("datas", SerializationUtils.toJsonString(datas))
                .showForm(plugin, new CloseCallBack(plugin, "TwoTierERPTask"));
    }

    /**
     * Before a scheme is saved, adds to the modules after the changed ones (type 1: report templates
     * and business rules changed, 2: check settings and the modules up to the members, 3: members
     * and properties) the rows they need; the result is the whole map by module index.
     */
    public static void createSaveTask(AbstractFormPlugin plugin, long modelId, int type, Map<String, List<Map<String, Object>>> dataMap) {
        new RealTimeJobBuilder().setJobTitle(ResManager.loadKDString("计算关联数据", "TwoTierERPHelper_7", "fi-bcm-business"))
                .setTaskClassName(TwoTierERPTask.class.getName()).setCanBackground(false).setCanStop(false)
                .addCustomParams("type", "save" + type)
                .addCustomParams("model", modelId)
                .addCustomParams("datas", SerializationUtils.toJsonString(dataMap))
                .showForm(plugin, new CloseCallBack(plugin, "TwoTierERPTask"));
    }

    /** The member ranges a distributed member or property can take. */
    public static List<ComboItem> getRangeComboItems() {
        List<ComboItem> items = new ArrayList<>(5);
        items.add(item(ResManager.loadKDString("仅自己", "TwoTierERPHelper_8", "fi-bcm-business"), RangeEnum.ONLY.getIndex()));
        items.add(item(ResManager.loadKDString("自己及所有下级", "TwoTierERPHelper_9", "fi-bcm-business"), RangeEnum.ALL.getIndex()));
        items.add(item(ResManager.loadKDString("所有下级", "TwoTierERPHelper_10", "fi-bcm-business"), RangeEnum.ALL_EXCLUDE_SELF.getIndex()));
        items.add(item(ResManager.loadKDString("直接下级", "TwoTierERPHelper_11", "fi-bcm-business"), RangeEnum.DIRECT_SUB.getIndex()));
        items.add(item(ResManager.loadKDString("明细成员", "TwoTierERPHelper_12", "fi-bcm-business"), RangeEnum.LEAF.getIndex()));
        return items;
    }

    /** The model's dimensions, valued by number. */
    public static List<ComboItem> getDimComboItems(long modelId) {
        List<ComboItem> items = new ArrayList<>(16);
        for (DynamicObject dim : DimensionServiceHelper.getAllDimensions(modelId)) {
            items.add(new ComboItem(new LocaleString(dim.getString("name")), dim.getString("number")));
        }
        return items;
    }

    /** Why a member is handed out: the kind of row that needs it. */
    public static List<ComboItem> getDImSourceComboItems() {
        List<ComboItem> items = new ArrayList<>(3);
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("报表模板", "TwoTierERPHelper_1", "fi-bcm-business")), FROM_TEMPLATE));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("业务规则", "TwoTierERPHelper_2", "fi-bcm-business")), FROM_BIZ_RULE));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("勾稽关系", "TwoTierERPHelper_4", "fi-bcm-business")), FROM_CHK_SETTING));
        return items;
    }

    /** Why a property is handed out: a distributed member carries its value. */
    public static List<ComboItem> getPropertySourceComboItems() {
        List<ComboItem> items = new ArrayList<>(1);
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("维度成员", "TwoTierERPHelper_13", "fi-bcm-business")), "1"));
        return items;
    }

    /** The data types of a member's values. */
    public static List<ComboItem> getDataTypeComboItems() {
        List<ComboItem> items = new ArrayList<>(8);
        for (DataTypeEnum type : DataTypeEnum.values()) {
            items.add(new ComboItem(new LocaleString(type.getName()), type.index));
        }
        return items;
    }

    private static ComboItem item(String caption, int value) {
        return new ComboItem(new LocaleString(caption), String.valueOf(value));
    }

    // ---- the subsidiary's side: the receiving wizard keeps each step's rows in its page cache under
    // the step's strategy number (members and properties also per dimension: strategy number + dimension)

    /** The entity of the rows handed out under a list strategy (report templates, rules, checks, paper templates). */
    public static String getListEntityNumberByStrategyNum(String strategyNumber) {
        for (ERPModuleEnum module : ERPModuleEnum.values()) {
            if (module.getStrategyNumber().equals(strategyNumber)) {
                return module.getEntity();
            }
        }
        return strategyNumber;
    }

    /** Keeps the dimension step's rows (number, name, bizid, dimension, checkstatus). */
    public static void cacheDimReceiveModel(IPageCache pageCache, DynamicObjectCollection rows, String strategyNumber) {
        List<DimReceiveModel> models = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DimReceiveModel model = new DimReceiveModel(row.getLong("bizid"), row.getString("number"), row.getString("name"));
            DynamicObject dim = row.getDynamicObject("dimension");
            if (dim != null) {
                model.setTarId(dim.getLong("id"));
                model.setTarNumber(dim.getString("number"));
            }
            model.setStatus(row.getString("checkstatus"));
            model.setTip(row.getString("tipinfo"));
            models.add(model);
        }
        pageCache.putBigObject(strategyNumber, JSON.toJSONString(models));
    }

    /** Keeps a list step's rows. */
    public static void cacheListReceiveModel(IPageCache pageCache, DynamicObjectCollection rows, String strategyNumber, String entityNumber) {
        List<ListReceiveModel> models = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            ListReceiveModel model = new ListReceiveModel(row.getLong("id"), row.getString("number"), row.getString("name"));
            model.setTarNumber(row.getString("number_receive"));
            model.setReceiveId(row.getLong("id_receive"));
            model.setTip(row.getString("tip"));
            model.setStatus(row.getString("status"));
            model.setOpType(row.getString("optype"));
            model.setModifyUser(row.getString("modifyuser"));
            model.setSourceModifyTime(row.getDate("modifytime_src"));
            model.setModifyTime(row.getDate("modifytime"));
            models.add(model);
        }
        pageCache.putBigObject(strategyNumber, JSON.toJSONString(models));
    }

    /** The rows of a member or property step's tree grid, of one dimension. */
    public static List<TreeReceiveModel> getTreeReceiveModels(String dim, DynamicObjectCollection rows, boolean isCustom) {
        List<TreeReceiveModel> models = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            TreeReceiveModel model = new TreeReceiveModel(row.getLong("id"), row.getString("number"), row.getString("name"));
            model.setParentId(row.getLong("pid"));
            model.setReceiveNumber(row.getString("number_receive"));
            model.setTarNumber(row.getString("number_receive"));
            model.setReceiveName(row.getString("name_receive"));
            model.setReceiveId(row.getLong("id_receive"));
            model.setTarParentId(row.getLong("parentid_receive"));
            model.setTarParent(row.getString("parent_receive"));
            model.setTip(row.getString("tip"));
            model.setStatus(row.getString("status"));
            model.setOpType(row.getString("optype"));
            model.setModifyUser(row.getString("modifyuser"));
            model.setModifyTime(isCustom ? null : row.getDate("modifytime"));
            model.setSourceModifyTime(isCustom ? null : row.getDate("modifytime_src"));
            model.setDimNumber(dim);
            models.add(model);
        }
        return models;
    }

    /**
     * Keeps the tree step's rows of the dimension shown (the child page's "currentDim") under strategy
     * number + dimension, and under the strategy number the rows of every dimension of the step's tree
     * kept so far (a JSON map: dimension number to its rows' JSON).
     */
    public static void cacheTreeReceiveModel(IPageCache pageCache, DynamicObjectCollection rows, String strategyNumber,
            IPageCache childCache, boolean isCustom) {
        String dim = childCache.get("currentDim");
        if (dim != null) {
            pageCache.putBigObject(strategyNumber + dim, JSON.toJSONString(getTreeReceiveModels(dim, rows, isCustom)));
        }
        Map<String, String> byDim = new LinkedHashMap<>(16);
        String treeList = childCache.get("treelist");
        if (treeList != null) {
            for (Object node : JSON.parseArray(treeList)) {
                String id = String.valueOf(((Map<?, ?>) node).get("id"));
                String cached = pageCache.getBigObject(strategyNumber + id);
                if (!"0".equals(id) && cached != null) {
                    byDim.put(id, cached);
                }
            }
        }
        pageCache.putBigObject(strategyNumber, JSON.toJSONString(byDim));
    }
}
