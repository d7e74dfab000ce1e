/*
 * Edits the dimension mappings (bcm_dimensionmapnew) of one model in the entry grid
 * treeentryentity and writes them back in a single save. When the form opens, update() first makes
 * sure Period and Entity member mappings whose dimmapid is 0 are linked to a dimension mapping,
 * and initEntry then fills the grid from the database for the current datasource. Edits to saved
 * rows are tracked by their mapping id in a JSON set in the page cache. Saving compares the grid
 * with the database: rows with mapping id 0 are inserted, tracked rows are updated, and ids that
 * are no longer in the grid are deleted along with their member mappings. The other-dimension and
 * reference pickers open as modal forms, and closedCallBack writes what they return into the
 * current row, using the action id to tell the two pickers apart.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimmensionMappingEnum;
import kd.fi.bcm.common.enums.MemberMappingEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * Grid, view and page cache hold the form state; markCodeSet is the only instance field. Every
 * button, click and callback handler works on the row returned by getEntryCurrentRowIndex or on
 * the selected rows of ENTRYENTITY.
 */
public class DimensionMappingPluginNew extends AbstractBaseListPlugin {

    /**
     * Toolbar item keys that itemClick compares with evt.getItemKey(); all of them except
     * btn_mapping end by reloading the grid through initEntry.
     */
    public static final String BTN_SAVE = "btn_save";
    public static final String BTN_REFRESH = "btn_refresh";
    public static final String BTN_ENABLE = "btn_enable";
    public static final String BTN_DISABLE = "btn_disable";
    public static final String BTN_MAPPING = "btn_mapping";

    public static final String F7_MODEL = "model";

    /**
     * Key of the entry grid. Each per-row read and write in this class passes this key together
     * with a row index from the model or the grid selection.
     */
    public static final String ENTRYENTITY = "treeentryentity";
    /**
     * Database id of the mapping a row came from. The value 0 marks a row that has never been
     * saved: saveDimensionMapping inserts it, and addUpdateSet does not track it.
     */
    public static final String FIELD_MAPPINGID = "mappingid";
    public static final String FIELD_DATASOURCE = "datasource";

    public static final String FIELD_MARKCODE = "markcode";
    public static final String FIELD_ISFLOAT = "isfloat";
    public static final String FIELD_OWNDIM = "owndim";
    public static final String FIELD_ASSTID = "asstid";
    public static final String FIELD_OTHERDIM = "otherdim";
    public static final String FIELD_FORMULA = "formula";
    public static final String FIELD_PARAM = "param";
    public static final String FIELD_REFTYPE = "reftype";
    public static final String FIELD_REFID = "refid";
    public static final String FIELD_REFDETAILID = "refdetailid";
    public static final String FIELD_REFDESC = "refdesc";
    public static final String FIELD_CREATORID = "creatorid";
    public static final String FIELD_CREATETIME = "createtime";
    public static final String FIELD_MODIFIERID = "modifierid";
    public static final String FIELD_MODIFIEDTIME = "modifiedtime";
    public static final String FIELD_ISENABLE = "isenable";
    public static final String FIELD_MEMBERTYPE = "membertype";
    public static final String FIELD_OTHERNUMBER = "othernumber";

    /**
     * Values of the datasource field. "1" loads isfloat 0, 1 and 2 and opens bcm_other_dimension;
     * any other value loads isfloat 3 and gives the "F" mark-code prefix. clickOtherDimension and
     * closedCallBack only act on "1" and "2".
     */
    public static final String DATASOURCE_1 = "1";
    public static final String DATASOURCE_2 = "2";

    /**
     * Raw isenable values stored in the database. The grid shows the localized yes or no text
     * instead, which initEntry writes and beforeDoOperation compares against.
     */
    public static final String STATUS_ENABLE = "1";// 启用

    public static final String STATUS_DISABLE = "0";// 停用

    /**
     * Values of the childsource key on the object that bcm_other_dimension returns; closedCallBack
     * uses them to choose between the asstid path and the commonassistpojo path.
     */
    public static final String FROM_ASSIST = "1";
    public static final String FROM_BASE = "2";

    /**
     * Page cache key for a JSON-serialized set of the mapping ids edited since the grid was last
     * loaded. saveDimensionMapping reads it, and initEntry removes it.
     */
    public static final String UPDATE_MAPPINGID_SET = "updateMappingIdSet";

    /**
     * Mark codes that checkMarkCode has accepted, used to detect duplicates across rows; initEntry
     * clears it each time it reloads the grid.
     */
    private Set<String> markCodeSet = new HashSet<>(10);

    /**
     * Returns the localized text of the operation name; the log entry in saveDimensionMapping
     * builds its own name bridge instead of calling this.
     */
    private String getOperationDimensionMapping() {
        return ResManager.loadKDString("公式取数-维度映射", "DimensionMappingPlugin_0", "fi-bcm-formplugin",
                new Object[0]);
    }

    /**
     * Registering click listeners on otherdim and refdesc is what routes clicks on those cells to
     * click(), where the guards run before a picker opens.
     */
    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(FIELD_OTHERDIM, FIELD_REFDESC);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The owndim F7 listener sends lookups to beforeF7Select, which filters them and may
        // cancel them; the null check skips registration when the form has no such control.
        BasedataEdit edit = (BasedataEdit) getControl(FIELD_OWNDIM);
        if (edit != null) {
            edit.addBeforeF7SelectListener(this);
        }

    }

    /**
     * Links member mappings that have dimmapid 0 to a floating dimension mapping for Period or
     * Entity, creating and saving that mapping first when none exists. It runs before initEntry so
     * the grid shows any mappings created here.
     */
    private void update() {
        // The model id comes from the form's custom parameter, not from the model field; with no
        // id or an id of 0 nothing is linked.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        if (modelId == null || modelId == 0) {
            return;
        }
        // The same filter both answers the existence check and later selects the member maps to
        // update, so only rows still unlinked are touched.
        QFilter qFilter = new QFilter("model", "=", modelId).and("dimmapid", "=", 0L);
        if (!QueryServiceHelper.exists("bcm_membermapentity", qFilter.toArray())) {
            return;
        }

        // Period and Entity dimension ids are looked up by number within the model; their names go
        // into the reference description of any mapping generated below.
        Long periodDimId = MemberReader.getDimensionIdByNum(modelId, "Period");
        Long entityDimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
        String periodName = MemberReader.getDimensionNameById(periodDimId);
        String entityName = MemberReader.getDimensionNameById(entityDimId);

        QFilter modQ = new QFilter("model", "=", modelId);
        // Finds existing floating Period and Entity mappings in this model whose othernumber is
        // one of the two enum numbers, so they can be reused instead of duplicated.
        QFilter filter = new QFilter("isfloat", "=", '1');
        filter.and("dimension", "in", Arrays.asList(periodDimId, entityDimId)).and("othernumber", "in",
                Arrays.asList(MemberMappingEnum.Period.getNumber(), MemberMappingEnum.Entity.getNumber()));

        QFilter[] qs = new QFilter[]{modQ, filter};
        DynamicObjectCollection dimMap = QueryServiceHelper.query("bcm_dimensionmapnew",
                "id, dimension, othernumber", qs);
        HashMap<String, Long> result = new HashMap<>(16);
        // The key joins the dimension id text and othernumber; for example, id 100 and number N
        // give "100N", which is the same key that periodDimId + number builds when it is looked up
        // below.
        for (DynamicObject dy : dimMap) {
            result.put(dy.getString("dimension") + dy.getString("othernumber"), dy.getLong("id"));
        }

        // Ids of the mappings to link, kept at 0 until one is found or created; the flags record
        // which of the two dimensions the unlinked member maps actually use.
        Long eDimMapId = 0L, pDimMapId = 0L;
        boolean containPeriod = false, containEntity = false;
        DynamicObject[] memberMaps = BusinessDataServiceHelper.load("bcm_membermapentity", "dimmapid, bcmdim.id",
                qFilter.toArray());
        // The scan stops early once both dimensions have been seen; member maps of other
        // dimensions only leave the flags unchanged.
        for (DynamicObject memberMap : memberMaps) {
            if (containEntity && containPeriod) {
                break;
            }
            if (periodDimId == memberMap.getLong("bcmdim.id")) {
                containPeriod = true;
            } else if (entityDimId == memberMap.getLong("bcmdim.id")) {
                containEntity = true;
            }
        }

        // 原有成员映射的标识码按Preset00加序号生成
        int index = 1;
        if (containPeriod) {
            // 维度映射不存在：生成维度映射
            if (!result.containsKey(periodDimId + MemberMappingEnum.Period.getNumber())) {
                DynamicObject addObject = genMapDy(modelId, periodDimId, MemberMappingEnum.Period.getNumber(), "Preset00" + index, periodName,
                        MemberMappingEnum.Period.getName());
                index++;
                // BusinessDataWriter.save returns the stored objects, and the new id is read from
                // the first one. If the result is empty or not a DynamicObject, pDimMapId stays 0
                // and the member maps keep dimmapid 0.
                Object[] save = BusinessDataWriter.save(addObject.getDataEntityType(), new Object[]{addObject});
                if (save != null && save.length >= 1 && save[0] instanceof DynamicObject) {
                    DynamicObject returnDO = (DynamicObject) save[0];
                    pDimMapId = returnDO.getLong("id");
                }
            } else {
                // The key is known to exist in this branch, but the ternary still turns a null
                // value into 0.
                pDimMapId = result.get(periodDimId + MemberMappingEnum.Period.getNumber()) == null ? 0L : result.get(periodDimId + MemberMappingEnum.Period.getNumber());
            }

        }

        if (containEntity) {
            // 维度映射不存在：生成维度映射
            if (!result.containsKey(entityDimId + MemberMappingEnum.Entity.getNumber())) {
                DynamicObject addObject = genMapDy(modelId, entityDimId, MemberMappingEnum.Entity.getNumber(), "Preset00" + index, entityName,
                        MemberMappingEnum.Entity.getName());
                Object[] save = BusinessDataWriter.save(addObject.getDataEntityType(), new Object[]{addObject});
                if (save != null && save.length >= 1 && save[0] instanceof DynamicObject) {
                    DynamicObject returnDO = (DynamicObject) save[0];
                    eDimMapId = returnDO.getLong("id");
                }
            } else {
                eDimMapId = result.get(entityDimId + MemberMappingEnum.Entity.getNumber()) == null ? 0L : result.get(entityDimId + MemberMappingEnum.Entity.getNumber());
            }
        }

        // Only member maps of the Period and Entity dimensions are given an id; all loaded maps
        // are then saved in one batch call using the first element's entity type.
        for (DynamicObject dy : memberMaps) {
            if (periodDimId == dy.getLong("bcmdim.id")) {
                dy.set("dimmapid", pDimMapId);
            } else if (entityDimId == dy.getLong("bcmdim.id")) {
                dy.set("dimmapid", eDimMapId);
            }
        }
        if (memberMaps.length > 0) {
            BusinessDataWriter.save(memberMaps[0].getDataEntityType(), memberMaps);
        }
    }

    /**
     * Builds an unsaved floating, enabled dimension mapping with reftype "3", dimensionmap 0, zero
     * reference and user ids, and the current time. The caller must save it. refdesc is formatted
     * from markcode, own name and mapped name, for example "Preset001", "Period" and a mapped name
     * give "<label>Preset001 Period<-<mapped>", the shape checkRefMapping parses.
     */
    private static DynamicObject genMapDy(long modelId, Long dimId, String number, String markcode, String owndim, String mapDim) {
        DynamicObject addObject = BusinessDataServiceHelper.newDynamicObject("bcm_dimensionmapnew");
        addObject.set("isfloat", DimmensionMappingEnum.FLOAT.getIndex());
        addObject.set("model", modelId);
        addObject.set("dimension", dimId);
        addObject.set("othernumber", number);
        addObject.set("dimensionmap", 0);
        addObject.set("reftype", "3");
        String showMsg = String.format(ResManager.loadKDString("公式取数映射：%1$s %2$s<-%3$s",
                "DimensionMappingPlugin_30", "fi-bcm-formplugin", new Object[0]),
                markcode, owndim, mapDim);
        addObject.set(FIELD_REFDESC, showMsg);
        addObject.set("refid", 0L);
        addObject.set("refdetailid", 0L);
        addObject.set(FIELD_CREATORID, 0L);
        addObject.set(FIELD_CREATETIME, new Date());
        addObject.set(FIELD_MODIFIERID, 0L);
        addObject.set(FIELD_MODIFIEDTIME, new Date());
        addObject.set(FIELD_ISENABLE, STATUS_ENABLE);
        return addObject;
    }

    /**
     * update() runs before anything is loaded so that any Period or Entity mapping it creates is
     * already in the database when initEntry queries it.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        update();
        super.afterCreateNewData(e);
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("modelId");
        if (modelId != null && modelId != 0) {
            // The model field is filled from the same custom parameter that update() used, and
            // initEntry is then called so the grid is filled for that model.
            this.getModel().setValue(F7_MODEL, modelId);
            initEntry();
        }
    }

    /**
     * The enable, disable, refresh and save handlers all finish in initEntry, which rebuilds every
     * row from the database, so grid edits that were not saved are replaced.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtil.equals(key, BTN_SAVE)) {
            // checkData must pass before anything is written; when it fails a tip is shown,
            // nothing is saved and the grid keeps its edits.
            if (checkData()) {
                //保存维度映射
                saveDimensionMapping();
                //重新初始化分录
                initEntry();
            }
        } else if (StringUtil.equals(key, BTN_REFRESH)) {
            initEntry();
        } else if (StringUtil.equals(key, BTN_ENABLE)) {
            updateEnableStatus(STATUS_ENABLE);
            initEntry();
        } else if (StringUtil.equals(key, BTN_DISABLE)) {
            updateEnableStatus(STATUS_DISABLE);
            initEntry();
        } else if (StringUtil.equals(key, BTN_MAPPING)) {
            // A model must be chosen before the member mapping form can open; getModelId returns 0
            // when none is set.
            long modelId = getModelId();
            if (modelId == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“体系”。",
                        "DimensionMappingPlugin_32", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            // Opens bcm_membermapnew in edit status, passing the model id and the current
            // datasource as custom parameters.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_membermapnew");
            formShowParameter.setCustomParam("modelId", modelId);
            formShowParameter.setCustomParam("datasource", this.getValue("datasource"));
            formShowParameter.setStatus(OperationStatus.EDIT);
            IFormView mainPageView = this.getView().getMainView();
            if (mainPageView != null && mainPageView.getPageId() != null) {
                // The page id is built from the main view's page id and the app id, so the same
                // main view and app always produce the same id for this form.
                String pageId = "membermap" + mainPageView.getPageId() + this.getView().getFormShowParameter().getAppId();
                formShowParameter.setPageId(pageId);
            }
            XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * Changing the model or datasource reloads the grid. Any other field change records the
     * current row's mapping id so that saveDimensionMapping will rewrite that row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("model".equals(key) || "datasource".equals(key)) {
            initEntry();
        } else {
            // Once the reference text is cleared, the three hidden reference fields are reset as
            // well, so a later save does not keep a stale reference id.
            if ("refdesc".equals(key)) {
                //如果引用为空，则参照：类型、参照、细项参考都清空
                int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                String refdesc = (String) this.getModel().getValue(FIELD_REFDESC, currentRow);
                if (StringUtils.isEmpty(refdesc)) {
                    this.getModel().setValue(FIELD_REFTYPE, "");
                    this.getModel().setValue("refid", 0L);
                    this.getModel().setValue("refdetailid", 0L);
                }
            }
            // This covers refdesc changes too, and values written by closedCallBack when they
            // raise this event. initEntry removes the cache key after filling rows, so ids
            // recorded during loading are discarded.
            addUpdateSet();
        }
    }

    /**
     * Only entry deletions are checked. The rows leave the grid only, and their database records,
     * with the member mappings that use them, are deleted at the next save because their ids no
     * longer appear in the grid.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof DeleteEntry) {
            int[] selectIndexs = ((EntryGrid) this.getView().getControl(ENTRYENTITY)).getSelectRows();
            // 当选中记录中含有已启用记录时，弹出提示“已启用的记录无法删除。
            for (int currentRow : selectIndexs) {
                // Enabled rows are detected by comparing against the localized yes text that
                // initEntry writes; one enabled row among those selected cancels the whole
                // deletion.
                String enable = (String) this.getModel().getValue(FIELD_ISENABLE, currentRow);
                String val = ResManager.loadKDString("是", "SaveDimMemberHelper_8", "fi-bcm-business", new Object[0]);
                if (StringUtils.equals(enable, val)) {
                    this.getView().showTipNotification(ResManager.loadKDString("已启用的记录无法删除。",
                            "DimensionMappingPlugin_28", "fi-bcm-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            // The success tip appears once every selected row has passed the check, before the
            // entry operation itself runs.
            this.getView().showSuccessNotification(ResManager.loadKDString("维度映射与成员映射删除成功。",
                    "DimensionMappingPlugin_29", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Read-modify-write of the JSON id set in the page cache; rows with id 0 are skipped because
     * saveDimensionMapping inserts them anyway.
     */
    private void addUpdateSet() {
        int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        Long mappingId = (Long) this.getModel().getValue(FIELD_MAPPINGID, currentRow);
        if (mappingId != 0) {
            // A missing cache entry starts a new set; the set is written back only when the id is
            // new, so repeated edits to one row cost one write.
            HashSet<Long> updateSet = JSON.parseObject(getPageCache().get(UPDATE_MAPPINGID_SET), HashSet.class);
            if (updateSet == null) {
                updateSet = new HashSet<>(10);
            }

            if (!updateSet.contains(mappingId)) {
                updateSet.add(mappingId);
                this.getPageCache().put(UPDATE_MAPPINGID_SET, SerializationUtils.toJsonString(updateSet));
            }
        }
    }


    /**
     * Only otherdim and refdesc clicks are handled. The other-dimension picker opens only when a
     * model is set, the row has no reference text, and no bcm_membermapentity record points at the
     * row's mapping id.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtil.equals(key, FIELD_OTHERDIM)) {
            if (getModelId() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("体系不能为空。", "MemberMappingPlugin_3", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            String refdesc = (String) this.getModel().getValue(FIELD_REFDESC, currentRow);
            if (StringUtils.isNotEmpty(refdesc)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("成员映射已引用，不允许修改维度映射。", "MemberMappingPlugin_5", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Long mappingId = (Long) this.getModel().getValue(FIELD_MAPPINGID, currentRow);
            QFilter qFilter = new QFilter("dimmapid", "=", mappingId);
            // Unsaved rows have mapping id 0 and skip the member-mapping query, so their other
            // dimension can always be changed.
            if (mappingId != null && mappingId != 0 && QueryServiceHelper.exists("bcm_membermapentity", qFilter.toArray())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("成员映射已维护，不允许修改维度映射。", "MemberMappingPlugin_6", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            clickOtherDimension();
        } else if (StringUtil.equals(key, FIELD_REFDESC)) {
            clickRefMapping();
        }
    }

    /**
     * 点击对方维度，打开对方维度选择界面
     */
    private void clickOtherDimension() {
        // 根据数据源判断管控方式
        String datasource = (String) this.getModel().getValue("datasource");
        // Datasource "1" opens bcm_other_dimension modally with the model, the row's isfloat (the
        // FLOAT index when empty), and the pair from repeatIdsAndNums in serialized form. Its
        // result comes back to closedCallBack under action id otherdim.
        if (StringUtil.equals(datasource, DATASOURCE_1)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_other_dimension");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            formShowParameter.setCustomParam("model", getModelId());
            Object isFloat = this.getModel().getValue(FIELD_ISFLOAT, currentRowIndex);
            if (isFloat == null || kd.fi.bcm.fel.common.StringUtils.isEmpty(isFloat.toString())) {
                isFloat = DimmensionMappingEnum.FLOAT.index;
            }
            formShowParameter.setCustomParam(FIELD_ISFLOAT, isFloat);
            formShowParameter.setCustomParam("repeatIdsAndNums", toByteSerialized(repeatIdsAndNums()));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, FIELD_OTHERDIM));
            this.getView().showForm(formShowParameter);
        } else if (StringUtil.equals(datasource, DATASOURCE_2)) {
            // Datasource "2" groups the parameter codes already used per formula. For example,
            // otherdim "Amount|P1" on a row with formula F01 adds P1 to the list under F01. Values
            // without "|" or that split into anything other than two parts are skipped.
            DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRYENTITY);
            Map<String, List<String>> formual2param = new HashMap<>(10);
            for (DynamicObject data : datas) {
                String common = data.getString(FIELD_OTHERDIM);
                if (!common.contains("|")) {
                    continue;
                }
                String formulaNum = data.getString("formula");
                String[] split = common.split("\\|");
                if (split.length != 2) {
                    continue;
                }
                String param = split[1];
                List<String> list = formual2param.computeIfAbsent(formulaNum, e -> {
                    return new ArrayList<>(10);
                });
                list.add(param);
            }

            // The formula parameter picker also closes with action id otherdim; closedCallBack
            // tells the two pickers apart by the datasource field.
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_formula_map");
            formShowParameter.setCaption(ResManager.loadKDString("内部交易对账取数公式参数",
                    "DimensionMappingPlugin_23", "fi-bcm-formplugin", new Object[0]));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, FIELD_OTHERDIM));
            formShowParameter.setCustomParam("model", getModelId());
            formShowParameter.setCustomParam("formula2param", formual2param);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 点击参照，打开参照映射选择界面
     */
    private void clickRefMapping() {
        // Opens the reference picker only when the row has a mark code, own dimension and other
        // dimension, passing the current reference id, detail id and type so the picker can start
        // from them. The result returns under action id refdesc.
        IDataModel dataModel = this.getModel();
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
        String markCode = (String) dataModel.getValue(FIELD_MARKCODE, currentRowIndex);
        Object ownDim = dataModel.getValue(FIELD_OWNDIM, currentRowIndex);
        Object otherDim = dataModel.getValue(FIELD_OTHERDIM, currentRowIndex);
        if (StringUtils.isEmpty(markCode) || ownDim == null || otherDim == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("标识码、本方维度、对方维度不能为空。",
                            "DimensionMappingPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_reference_mapping");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        Long refId = (Long) dataModel.getValue(FIELD_REFID, currentRowIndex);
        Long refDetailId = (Long) dataModel.getValue(FIELD_REFDETAILID, currentRowIndex);
        formShowParameter.setCustomParam("model", getModelId());
        // Both ids are passed as text through String.valueOf; the reference type, datasource and
        // mark code are passed as they are stored.
        formShowParameter.setCustomParam(FIELD_REFID, String.valueOf(refId));
        formShowParameter.setCustomParam("refdetailid", String.valueOf(refDetailId));
        formShowParameter.setCustomParam(FIELD_REFTYPE, dataModel.getValue(FIELD_REFTYPE, currentRowIndex));
        formShowParameter.setCustomParam(FIELD_DATASOURCE, this.getValue(FIELD_DATASOURCE));
        formShowParameter.setCustomParam(FIELD_MARKCODE, dataModel.getValue(FIELD_MARKCODE, currentRowIndex));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, FIELD_REFDESC));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Writes picker results into the current row; a picker closed without data returns null and
     * changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        IDataModel dataModel = this.getModel();
        int currentRowIndex = dataModel.getEntryCurrentRowIndex(ENTRYENTITY);
        if (FIELD_OTHERDIM.equals(actionId)) {
            if (!(returnData instanceof DynamicObject)) {
                return;
            }
            DynamicObject dynamicObject = (DynamicObject) returnData;
            String datasource = (String) dataModel.getValue("datasource");
            // For datasource "1", childsource decides whether the choice is stored as an asstid
            // with membertype and number, or as a JSON description of a common dimension.
            if (StringUtil.equals(datasource, "1")) {
                // 子来源 1：核算维度或成员 2：公共维度
                String source = dynamicObject.getString("childsource");
                if (StringUtil.equals(source, FROM_ASSIST)) {
                    dataModel.setValue(FIELD_ASSTID, dynamicObject.getLong(FIELD_ASSTID), currentRowIndex);
                    String otherdimName = "";
                    // With membertype "2" the other dimension shows the bare name; otherwise the
                    // name gets the localized label prefix, which initEntry also uses when it
                    // rebuilds the row from asstid.
                    if (StringUtil.equals(dynamicObject.getString(FIELD_MEMBERTYPE), "2")) {
                        //如果成员类型是成员&伪成员，维度名称就是成员名称
                        otherdimName = dynamicObject.getString("name");
                    } else {
                        otherdimName = String.format(ResManager.loadKDString("核算维度：%1$s",
                                "DimensionMappingPlugin_24", "fi-bcm-formplugin", new Object[0]), dynamicObject.getString("name"));
                    }
                    dataModel.setValue(FIELD_OTHERDIM, otherdimName, currentRowIndex);
                    dataModel.setValue(FIELD_ISFLOAT, DimmensionMappingEnum.FLOAT.index, currentRowIndex);
                    dataModel.setValue(FIELD_MEMBERTYPE, dynamicObject.getString(FIELD_MEMBERTYPE), currentRowIndex);
                    dataModel.setValue(FIELD_OTHERNUMBER, dynamicObject.getString("number"), currentRowIndex);
                    //设置“参照”可用
                    this.getView().setEnable(true, this.getModel().getEntryCurrentRowIndex(ENTRYENTITY), FIELD_REFDESC);
                } else if (StringUtil.equals(source, FROM_BASE)) {
                    // The JSON built here is later saved into commonassist by convertDimensionMap
                    // and read back by getCommonAssistsValue through the commonAssistName key, so
                    // these key names must stay the same.
                    Map<String, String> pojo = new HashMap<>();
                    pojo.put("commonAssistNumber", dynamicObject.getString("number"));
                    pojo.put("commonAssistName", dynamicObject.getString("name"));
                    pojo.put("accountTableNumber", dynamicObject.getString("accountTableNumber"));
                    pojo.put("accountTableName", dynamicObject.getString("accountTableName"));
                    pojo.put("commonAssistKey", dynamicObject.getString("commonAssistKey"));
                    dataModel.setValue("commonassistpojo", JSON.toJSONString(pojo), currentRowIndex);
                    String value = String.format(ResManager.loadKDString("公共维度：%1$s",
                            "DimensionMappingPlugin_25", "fi-bcm-formplugin", new Object[0]), dynamicObject.getString("name"));
                    dataModel.setValue(FIELD_OTHERDIM, value, currentRowIndex);
                    // The row is marked COMMON and its reference cell is disabled, the same state
                    // initEntry gives COMMON rows when it reloads them.
                    dataModel.setValue(FIELD_ISFLOAT, DimmensionMappingEnum.COMMON.index, currentRowIndex);
                    //设置“参照”不可用
                    this.getView().setEnable(false, this.getModel().getEntryCurrentRowIndex(ENTRYENTITY), FIELD_REFDESC);
                }
            } else if (StringUtil.equals(datasource, "2")) {
                // 参数名称|参数编码
                String paramnumber = dynamicObject.getString("paramnumber");
                // The "name|number" text goes into both otherdim and param; for example paramname
                // Amount and paramnumber P1 give "Amount|P1", which clickOtherDimension later
                // splits on "|".
                String name2number = dynamicObject.getString("paramname") + "|" + paramnumber;
                dataModel.setValue(FIELD_OTHERDIM, name2number, currentRowIndex);
                dataModel.setValue(FIELD_FORMULA, dynamicObject.get("formulanumber"), currentRowIndex);
                dataModel.setValue(FIELD_PARAM, name2number, currentRowIndex);
                dataModel.setValue(FIELD_ISFLOAT, DimmensionMappingEnum.FORMULA.index, currentRowIndex);
            }
        } else if (FIELD_REFDESC.equals(actionId)) {
            if (!(returnData instanceof Map)) {
                return;
            }
            // The reference picker returns a map with the keys refType, refdesc, refid and
            // refdetailid; these four values are copied into the current row.
            Map<String, Object> returnMap = (Map<String, Object>) returnData;
            dataModel.setValue(FIELD_REFTYPE, returnMap.get("refType"), currentRowIndex);
            dataModel.setValue(FIELD_REFDESC, returnMap.get("refdesc"), currentRowIndex);
            dataModel.setValue(FIELD_REFID, returnMap.get("refid"), currentRowIndex);
            dataModel.setValue(FIELD_REFDETAILID, returnMap.get("refdetailid"), currentRowIndex);
        }
    }

    /**
     * Limits the own-dimension F7 list to the current model and excludes the Scenario, Process and
     * AuditTrail dimensions. It cancels the lookup when no model is set, when the row has
     * reference text, or when member mappings already use the row's mapping id.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        // The filters are added to the list parameter of the F7 being opened, so they affect only
        // this lookup.
        ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        ListFilterParameter listParameter = parameter.getListFilterParameter();
        List<QFilter> qFilters = listParameter.getQFilters();
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        if (StringUtil.equals(key, FIELD_OWNDIM)) {
            qFilters.add(new QFilter("model", "=", getModelId()));
            qFilters.add(new QFilter("number", "not in", Arrays.asList("Scenario", "Process", "AuditTrail")));
            // The three checks run one after another without returning, so one lookup can show
            // more than one tip before it is cancelled.
            if (getModelId() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("体系不能为空。", "MemberMappingPlugin_3", "fi-bcm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
            // 如果成员映射已引用，不允许修改维度映射
            int currentRow = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            String refdesc = (String) this.getModel().getValue(FIELD_REFDESC, currentRow);
            if (StringUtils.isNotEmpty(refdesc)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("成员映射已引用，不允许修改维度映射。", "MemberMappingPlugin_5", "fi-bcm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }

            // 如果成员映射已维护，不允许修改维度映射。
            Long mappingId = (Long) this.getModel().getValue(FIELD_MAPPINGID, currentRow);
            QFilter qFilter = new QFilter("dimmapid", "=", mappingId);
            if (mappingId != null && mappingId != 0 && QueryServiceHelper.exists("bcm_membermapentity", qFilter.toArray())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("成员映射已维护，不允许修改维度映射。", "MemberMappingPlugin_6", "fi-bcm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
            }
        }
    }

    /**
     * 根据维度映射表重新初始化分录
     */
    private void initEntry() {
        // Rebuilds every row from the database for the current model and datasource. markCodeSet
        // is cleared first so that the next save's duplicate check starts empty.
        markCodeSet.clear();
        IDataModel model = this.getModel();
        // 删除行
        model.deleteEntryData(ENTRYENTITY);

        // Rows with no stored mark code get a generated one made of this prefix and the row
        // number, "S" for datasource "1" and "F" otherwise.
        String prifix = "S";
        String datasource = (String) this.getModel().getValue(FIELD_DATASOURCE);
        if (StringUtil.equals(datasource, DATASOURCE_1)) {
            this.getView().setVisible(false, "formula");
        } else {
            this.getView().setVisible(true, "formula");
            prifix = "F";
        }
        // 加载本体系的维度映射数据
        DynamicObject[] dimensionObjects = loadDimensionMapFromDB();
        // When nothing is stored the grid stays empty; the return skips the tip and the removal of
        // the update-set cache key at the end.
        if (dimensionObjects == null || dimensionObjects.length == 0) {
            return;
        }
        // 创建行
        int[] rows = model.batchCreateNewEntryRow(ENTRYENTITY, dimensionObjects.length);
        boolean existEmptyMarkCode = false;
        for (int i = 0; i < dimensionObjects.length; i++) {
            int rowNum = rows[i];
            DynamicObject dimensionMember = dimensionObjects[i];
            model.setValue(FIELD_MAPPINGID, dimensionMember.get("id"), rowNum);

            String markCode = dimensionMember.getString("markcode");
            if (StringUtils.isEmpty(markCode)) {
                // For example, the third new row (rowNum 2) under datasource "1" gets "S3". The
                // flag set here triggers the tip asking the user to save first.
                markCode = prifix + (rowNum + 1);
                existEmptyMarkCode = true;
            }

            model.setValue(FIELD_MARKCODE, markCode, rowNum);
            // Mark codes are locked on every loaded row; convertDimensionMap copies the shown
            // value back on save.
            this.getView().setEnable(false, rowNum, FIELD_MARKCODE);
            // isfloat is trimmed before the enum lookup, and the switch below depends on the
            // result.
            String floatType = ((String) dimensionMember.get(FIELD_ISFLOAT)).trim();
            DimmensionMappingEnum mappingEnum = DimmensionMappingEnum.getDescByIndex(floatType);
            // 是否浮动
            model.setValue(FIELD_ISFLOAT, floatType, rowNum);
            // 本方维度
            model.setValue(FIELD_OWNDIM, dimensionMember.get("dimension"), rowNum);
            switch (mappingEnum) {
                case FLOAT:
                case UNFLOAT:
                    // A non-empty othernumber makes the row a member type ("2") whose name comes
                    // from MemberMappingEnum; an empty one makes it type "1", named from
                    // bd_asstacttype through dimensionmap.id.
                    String number = dimensionMember.getString("othernumber");
                    model.setValue(FIELD_OTHERNUMBER, number, rowNum);
                    model.setValue(FIELD_MEMBERTYPE, StringUtils.isNotEmpty(number) ? "2" : "1", rowNum);
                    // 如何对方维度是浮动的，就在维度映射上关联维度
                    Long asstactTypeId = dimensionMember.getLong("dimensionmap.id");
                    String showName = "";
                    if (StringUtils.isNotEmpty(number)) {
                        MemberMappingEnum memberMappingEnum = null;
                        try {
                            // valueOf throws for a number that is not an enum constant. The error
                            // is logged and the other dimension stays empty, so one bad value does
                            // not stop the load.
                            memberMappingEnum = MemberMappingEnum.valueOf(number);
                        } catch (Exception ex) {
                            log.error(ex);
                        }
                        if (memberMappingEnum != null) {
                            showName = memberMappingEnum.getName();
                        }
                    } else {
                        showName = getAsstactTypeValue(asstactTypeId);
                    }
                    model.setValue(FIELD_OTHERDIM, showName, rowNum);
                    model.setValue(FIELD_ASSTID, asstactTypeId, rowNum);
                    break;
                // COMMON rows keep the stored JSON in commonassistpojo, so an unchanged row saves
                // the same JSON back.
                case COMMON:
                    // 如何对方维度是公共维度映射,需要组装一下展现值
                    String commonassist = dimensionMember.getString("commonassist");
                    model.setValue("commonassistpojo", commonassist, rowNum);
                    model.setValue(FIELD_OTHERDIM, getCommonAssistsValue(commonassist), rowNum);
                    break;
                // FORMULA rows keep the "name|number" text in commonassist; it is shown as the
                // other dimension and also used as param.
                case FORMULA:
                    model.setValue(FIELD_PARAM, dimensionMember.get("commonassist"), rowNum);
                    model.setValue(FIELD_FORMULA, dimensionMember.get("formula"), rowNum);
                    model.setValue(FIELD_OTHERDIM, dimensionMember.get("commonassist"), rowNum);
                    break;
                default:
                    break;
            }

            // 参照
            model.setValue(FIELD_REFDESC, dimensionMember.get("refdesc"), rowNum);
            // 引用类型
            model.setValue(FIELD_REFTYPE, dimensionMember.get("reftype"), rowNum);
            // 参照id
            model.setValue(FIELD_REFID, dimensionMember.get("refid"), rowNum);
            // 细项参照
            model.setValue(FIELD_REFDETAILID, dimensionMember.get("refdetailid"), rowNum);

            // Audit fields are copied to the grid for display; on save, new rows get fresh values
            // and tracked rows a new modifier and time.
            model.setValue(FIELD_CREATORID, dimensionMember.get("creatorid"), rowNum);
            model.setValue(FIELD_CREATETIME, dimensionMember.get("createtime"), rowNum);
            model.setValue(FIELD_MODIFIERID, dimensionMember.get("modifierid"), rowNum);
            model.setValue(FIELD_MODIFIEDTIME, dimensionMember.get("modifiedtime"), rowNum);
            String enable = dimensionMember.getString(FIELD_ISENABLE);
            // 已启用或非浮动的维度映射不可编辑
            if (StringUtils.isEmpty(enable) || StringUtils.equals(enable, STATUS_ENABLE) || mappingEnum == DimmensionMappingEnum.UNFLOAT) {
                this.getView().setEnable(false, rowNum, FIELD_OWNDIM);
                this.getView().setEnable(false, rowNum, FIELD_OTHERDIM);
                this.getView().setEnable(false, rowNum, FIELD_REFDESC);
            }
            // COMMON rows never allow a reference, whatever their status.
            if (DimmensionMappingEnum.COMMON == mappingEnum) {
                this.getView().setEnable(false, rowNum, FIELD_REFDESC);
            }
            // The enable state is shown as localized text; beforeDoOperation's deletion check
            // compares against the same yes string.
            if (StringUtils.isEmpty(enable) || StringUtils.equals(enable, STATUS_ENABLE)) {
                model.setValue(FIELD_ISENABLE,
                        ResManager.loadKDString("是", "SaveDimMemberHelper_8", "fi-bcm-business", new Object[0]), rowNum);
            } else {
                model.setValue(FIELD_ISENABLE,
                        ResManager.loadKDString("否", "SaveDimMemberHelper_7", "fi-bcm-business", new Object[0]), rowNum);
            }
        }

        // 刷新后，从pagecache删除记录的id
        this.getPageCache().remove(UPDATE_MAPPINGID_SET);

        // The tip asks the user to save so that the generated mark codes are written to the
        // database.
        if (existEmptyMarkCode) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先保存当前维度映射，再操作。",
                            "DimensionMappingPlugin_33", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 获取核算维度值
     */
    private String getAsstactTypeValue(Long asstactTypeId) {
        // Reads the accounting dimension name for an id and returns it with the localized label;
        // when no row matches it returns null, and initEntry writes that null into otherdim.
        String selectFields = "id,number,name";
        QFilter qFilter = new QFilter("id", "=", asstactTypeId);
        DynamicObjectCollection assts = QueryServiceHelper.query("bd_asstacttype", selectFields, new QFilter[]{qFilter},
                "number");
        if (assts == null || assts.size() == 0) {
            return null;
        }
        return String.format(ResManager.loadKDString("核算维度：%1$s",
                "DimensionMappingPlugin_24", "fi-bcm-formplugin", new Object[0]), assts.get(0).getString("name"));
    }

    /**
     * Expects the JSON that closedCallBack builds and reads only commonAssistName from it for the
     * displayed text.
     */
    private String getCommonAssistsValue(String commonassist) {
        JSONObject dataObj = (JSONObject) JSONObject.parse(commonassist);
        return String.format(ResManager.loadKDString("公共维度：%1$s",
                "DimensionMappingPlugin_25", "fi-bcm-formplugin", new Object[0]), dataObj.getString("commonAssistName"));
    }

    /**
     * 加载维度映射数据
     */
    private DynamicObject[] loadDimensionMapFromDB() {
        // Loads the model's mappings, limited to isfloat 0 to 2 for datasource "1" and to 3
        // otherwise, ordered by createtime. That order fixes the row numbers used for generated
        // mark codes.
        QFBuilder builder = new QFBuilder("model", "=", getModelId());
        String datasource = (String) this.getModel().getValue(FIELD_DATASOURCE);
        if (StringUtil.equals(datasource, DATASOURCE_1)) {
            builder.add(new QFilter(FIELD_ISFLOAT, "in", new String[]{"0", "1", "2"}));
        } else {
            builder.add(new QFilter(FIELD_ISFLOAT, "in", new String[]{"3"}));
        }
        return BusinessDataServiceHelper.load("bcm_dimensionmapnew",
                "id,model,isfloat,dimension,dimensionmap,commonassist,formula,markcode,reftype,refid,refdetailid,refdesc,creatorid,createtime,modifierid,modifiedtime,isenable,othernumber",
                builder.toArray(), "createtime");
    }

    /**
     * 保存维度映射
     */
    private void saveDimensionMapping() {
        // Compares the grid with the database for the current datasource. For example, with
        // database ids {10, 11, 12} and grid rows 10, 0 and 12, where only 12 is in the update
        // set: 12 is updated, the new row is inserted, 10 is written only if its stored mark code
        // is empty, and 11 is deleted with its member mappings.
        List<DynamicObject> addMappings = new ArrayList<>(16);
        List<DynamicObject> updateMappings = new ArrayList<>(16);

        DynamicObject[] oldDimension = loadDimensionMapFromDB();
        // The map is keyed by database id; entries are removed as matching grid rows are found, so
        // whatever remains afterwards is the set to delete.
        Map<Long, DynamicObject> oldDimensionMap = Arrays.stream(oldDimension)
                .collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
        DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dimension : datas) {
            Long id = dimension.getLong(FIELD_MAPPINGID);
            // 新增
            if (id == 0) {
                // New rows are inserted disabled with the current user as creator and modifier,
                // whatever their displayed status.
                DynamicObject addObject = BusinessDataServiceHelper.newDynamicObject("bcm_dimensionmapnew");
                convertDimensionMap(addObject, dimension);
                addObject.set(FIELD_CREATORID, RequestContext.get().getCurrUserId());
                addObject.set(FIELD_CREATETIME, new Date());
                addObject.set(FIELD_MODIFIERID, RequestContext.get().getCurrUserId());
                addObject.set(FIELD_MODIFIEDTIME, new Date());
                addObject.set(FIELD_ISENABLE, STATUS_DISABLE);
                addMappings.add(addObject);
            } else {
                DynamicObject updateObject = oldDimensionMap.remove(id);
                // The update set is read again from the page cache for each saved row; only ids
                // recorded by addUpdateSet get their full contents rewritten.
                HashSet<Long> updateSet = JSON.parseObject(getPageCache().get(UPDATE_MAPPINGID_SET), HashSet.class);
                if (updateSet != null && updateSet.contains(id)) {
                    convertDimensionMap(updateObject, dimension);
                    updateObject.set(FIELD_MODIFIERID, RequestContext.get().getCurrUserId());
                    updateObject.set(FIELD_MODIFIEDTIME, new Date());
                    updateMappings.add(updateObject);
                } else {
                    // 目的是填充旧数据的标识码
                    if (StringUtils.isEmpty(updateObject.getString(FIELD_MARKCODE))) {
                        // The mark code shown in the grid, which may be one initEntry generated,
                        // becomes the stored code for a row that had none.
                        updateObject.set(FIELD_MARKCODE, dimension.get(FIELD_MARKCODE));
                        updateMappings.add(updateObject);
                    }
                }
            }
        }

        // Updates, inserts and deletes commit together. Any exception rolls all of them back, is
        // logged and is raised to the user.
        try (TXHandle tx = TX.required()) {
            try {
                // Updates, inserts and deletes run in that order inside the transaction; member
                // mappings are deleted before the dimension mappings they reference.
                if (updateMappings.size() > 0) {
                    DynamicObject[] objArray = updateMappings
                            .toArray(new DynamicObject[updateMappings.size()]);
                    SaveServiceHelper.update(objArray);
                }
                if (addMappings.size() > 0) {
                    DynamicObject[] objArray = addMappings
                            .toArray(new DynamicObject[addMappings.size()]);
                    SaveServiceHelper.save(objArray);

                }
                if (oldDimensionMap.size() > 0) {
                    // Member mappings that point at removed dimension mapping ids are deleted
                    // first, so none is left with a dimmapid that no longer exists.
                    DeleteServiceHelper.delete("bcm_membermapentity",
                            new QFilter("dimmapid", "in", oldDimensionMap.keySet()).toArray());
                    DeleteServiceHelper.delete("bcm_dimensionmapnew",
                            new QFilter("id", "in", oldDimensionMap.keySet()).toArray());
                }
                // The operation log is written inside the transaction, so a failure while logging
                // also rolls back the data changes.
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("公式取数-维度映射", "DimensionMappingPlugin_0", "fi-bcm-formplugin",
                                "Formula retrieval dimension mapping"),
                        new OPDescMultiLangEnumBridge("维度映射保存成功", "DimensionMappingPlugin_18", "fi-bcm-formplugin", null));
            } catch (Exception e) {
                // After rollback the error is logged and raised again as a KDBizException carrying
                // its message; the success tip below is never reached.
                tx.markRollback();
                log.error(ThrowableHelper.toString(e));
                throw new KDBizException(e.getMessage());
            }
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "MemberMappingPlugin_1",
                "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * tableObject：bcm_dimensionmapnew，dataObject：分录行数据
     */
    private void convertDimensionMap(DynamicObject tableObject, DynamicObject dataObject) {
        // Copies a grid row onto a bcm_dimensionmapnew record. othernumber starts as a single
        // space and is replaced only for floating rows with membertype "2"; COMMON rows store the
        // JSON and FORMULA rows store param plus formula, both in commonassist.
        String isfloat = (String) dataObject.get(FIELD_ISFLOAT);
        tableObject.set(FIELD_ISFLOAT, isfloat);
        tableObject.set("model", getModelId());
        tableObject.set("dimension", dataObject.get(FIELD_OWNDIM));
        tableObject.set(FIELD_OTHERNUMBER, " ");
        if (StringUtil.equals(isfloat, String.valueOf(DimmensionMappingEnum.UNFLOAT.index))
                || StringUtil.equals(isfloat, String.valueOf(DimmensionMappingEnum.FLOAT.index))) {
            // 如果对方维度是浮动的，就保存关联的维度即可
            tableObject.set("dimensionmap", dataObject.getLong(FIELD_ASSTID));
            if (StringUtil.equals(dataObject.getString(FIELD_MEMBERTYPE), "2")) {
                //如果成员类型是成员&伪成员，需要保存othernumber字段
                tableObject.set(FIELD_OTHERNUMBER, dataObject.getString(FIELD_OTHERNUMBER));
            }
        } else if (StringUtil.equals(isfloat, String.valueOf(DimmensionMappingEnum.COMMON.index))) {
            // 对方维度是公共维度，就保存公共维度
            tableObject.set("commonassist", dataObject.get("commonassistpojo"));
        } else if (StringUtil.equals(isfloat, String.valueOf(DimmensionMappingEnum.FORMULA.index))) {
            // 对方维度是公式参数，就保存公式
            tableObject.set("commonassist", dataObject.get("param"));
            tableObject.set(FIELD_FORMULA, dataObject.get("formula"));
        }
        // The mark code is copied in every case, including a generated S or F code.
        tableObject.set(FIELD_MARKCODE, dataObject.get(FIELD_MARKCODE));

        // An empty reference description clears all four reference fields on the record; otherwise
        // all four are copied from the row together.
        String refdesc = dataObject.getString(FIELD_REFDESC);
        // 如果引用为空，清空reftype、refdesc、refid、refdetailid这几个字段
        if (StringUtils.isEmpty(refdesc)) {
            tableObject.set(FIELD_REFTYPE, "");
            tableObject.set(FIELD_REFDESC, "");
            tableObject.set(FIELD_REFID, 0L);
            tableObject.set(FIELD_REFDETAILID, 0L);
        } else {
            tableObject.set(FIELD_REFTYPE, dataObject.get(FIELD_REFTYPE));
            tableObject.set(FIELD_REFDESC, dataObject.get(FIELD_REFDESC));
            tableObject.set(FIELD_REFID, dataObject.get(FIELD_REFID));
            tableObject.set(FIELD_REFDETAILID, dataObject.get(FIELD_REFDETAILID));
        }
    }

    /**
     * 保存维度映射前的校验
     *
     * @return 校验通过返回true, 反之返回false
     */
    private boolean checkData() {
        // Only mark codes are validated, each row in turn. The first failure returns false after
        // checkMarkCode has shown its tip.
        DynamicObjectCollection datas = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dimension : datas) {
            // 校验标识码
            String markCode = dimension.getString(FIELD_MARKCODE);
            if (!checkMarkCode(markCode)) {
                return false;
            }
        }

        return true;
    }

    /**
     * 校验refdesc（参照）中的本方维度、对方维度与当前行的维度映射是否一致
     *
     * @param dimension 维度
     * @return 校验通过 true,失败 false
     */
    private boolean checkRefMapping(DynamicObject dimension) {
        // Checks that the "own<-other" part of the reference text names the row's own dimension
        // and other dimension. For example, "<label>：Preset001 Period<-Entity" becomes "Preset001
        // Period<-Entity" after the last full-width colon, then "Period<-Entity" after the last
        // space, then {"Period", "Entity"}.
        String refDesc = dimension.getString(FIELD_REFDESC);
        if (StringUtils.isEmpty(refDesc)) {
            return true;
        }
        String isFloat = dimension.getString(FIELD_ISFLOAT);
        // COMMON rows never have their reference compared.
        if (StringUtils.equals(isFloat, String.valueOf(DimmensionMappingEnum.COMMON.index))) {
            return true;
        }

        // 本方维度<-对方维度
        int refIndex = refDesc.lastIndexOf("：");
        if (refIndex != -1) {
            refDesc = refDesc.substring(refIndex + 1);
        }

        // 本方维度<-对方维度
        refIndex = refDesc.lastIndexOf(" ");
        if (refIndex != -1) {
            refDesc = refDesc.substring(refIndex + 1);
        }
        String[] refArray = refDesc.split("<-");
        // Text that does not split into exactly two parts fails without a tip, unlike a name
        // mismatch below.
        if (refArray.length != 2) {
            return false;
        }
        String refOwnDim = refArray[0];
        String refOtherDim = refArray[1];
        // The own-dimension value is read as a base-data object and compared by name; the other
        // dimension text is cut after its last full-width colon to drop a label such as the
        // accounting dimension prefix.
        DynamicObject owndim = (DynamicObject) dimension.get(FIELD_OWNDIM);
        String owndimName = owndim.getString("name");
        String otherDimName = dimension.getString(FIELD_OTHERDIM);
        // 本方维度<-对方维度
        int otherDimIndex = otherDimName.lastIndexOf("：");
        if (otherDimIndex != -1) {
            otherDimName = otherDimName.substring(otherDimIndex + 1);
        }

        if (StringUtils.equals(refOwnDim, owndimName) && StringUtils.equals(refOtherDim, otherDimName)) {
            return true;
        }

        this.getView().showTipNotification(
                ResManager.loadKDString("引用的公共映射维度映射需与维度映射保持一致。",
                        "DimensionMappingPlugin_7", "fi-bcm-formplugin", new Object[0]));

        return false;
    }

    /**
     * 校验标识码
     *
     * @return 校验通过返回true, 反之返回false
     */
    private boolean checkMarkCode(String markCode) {
        // 如果标识码重复直接返回false
        if (markCodeSet.contains(markCode)) {
            // A code already accepted earlier in this pass, or since the last initEntry, is
            // rejected as a duplicate.
            this.getView().showTipNotification(
                    ResManager.loadKDString("标识码不能重复，请重新输入。",
                            "DimensionMappingPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 判断是否含有特殊符号
        if (!BCMNumberRule.checkNumber(markCode)) {
            // BCMNumberRule.checkNumber applies the character and format rule that this tip
            // describes.
            this.getView().showTipNotification(
                    ResManager.loadKDString("标识码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。",
                            "DimensionMappingPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        // 将标识码放入
        markCodeSet.add(markCode);
        // A code is recorded only after it passes both checks, so a rejected code never blocks a
        // later row.
        return true;
    }

    /**
     * 修改启用/禁用的状态
     *
     * @param status {@link #STATUS_ENABLE} or {@link #STATUS_DISABLE}
     */
    private void updateEnableStatus(String status) {

        // 获取到的是选中的行号
        int[] selectIndexs = ((EntryGrid) this.getView().getControl(ENTRYENTITY)).getSelectRows();
        // Writes the new status straight to the database for the selected rows. Unsaved rows carry
        // id 0 and match no record, and the model filter keeps records of other models out.
        if (selectIndexs == null || selectIndexs.length == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择具体行。",
                            "CheckUpChkListPlugin_8", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        IDataModel dataModel = this.getModel();
        Set<Object> mappingIdSet = new HashSet<>(16);
        for (int row : selectIndexs) {
            // Ids are gathered into a set, so selecting the same row id twice changes nothing.
            mappingIdSet.add(dataModel.getValue(FIELD_MAPPINGID, row));
        }

        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "in", mappingIdSet);
        qfBuilder.add("model", "=", getModelId());
        DynamicObject[] datas = BusinessDataServiceHelper.load("bcm_dimensionmapnew",
                "modifierid,modifiedtime,isenable", qfBuilder.toArray());
        for (DynamicObject data : datas) {
            data.set(FIELD_MODIFIERID, RequestContext.get().getCurrUserId());
            data.set(FIELD_MODIFIEDTIME, new Date());
            data.set(FIELD_ISENABLE, status);
        }
        // Only the three loaded fields are set before saving; itemClick then reloads the grid,
        // which shows the new status and the locks that go with it.
        SaveServiceHelper.save(datas);

        if (StringUtil.equals(STATUS_ENABLE, status)) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("启用成功。",
                            "CheckUpChkListPlugin_24", "fi-bcm-formplugin", new Object[0]));
        } else {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("禁用成功。",
                            "CheckUpChkListPlugin_23", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * 重复的维度ID 和 维度Number
     */
    private Pair<List<Long>, List<String>> repeatIdsAndNums() {
        // Splits the rows' targets for the other-dimension picker: rows with membertype "1" add
        // their asstid to the id list, and every other row, including rows with an empty
        // membertype, adds its othernumber to the number list. For example, rows (type 1, asstid
        // 7) and (type 2, number N) give ([7], [N]).
        List<Long> ids = new ArrayList<>(16);
        List<String> nums = new ArrayList<>(16);
        DynamicObjectCollection data = this.getModel().getEntryEntity(ENTRYENTITY);
        for (DynamicObject dat : data) {
            if (StringUtils.equals(dat.getString(FIELD_MEMBERTYPE), "1")) {
                ids.add(dat.getLong(FIELD_ASSTID));
            } else {
                nums.add(dat.getString(FIELD_OTHERNUMBER));
            }
        }
        return new Pair<>(ids, nums);
    }

}
