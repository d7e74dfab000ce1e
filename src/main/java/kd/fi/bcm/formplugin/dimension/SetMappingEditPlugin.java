/*
 * Drives the edit form for one model's mapping set, stored as bcm_bdmapping. Each entry row pairs
 * a mapping source category ("config") with a dimension and can also hold a member, an org view
 * ("cslscheme"), a filter condition and a mark ("cusname"). Lookups are narrowed in
 * beforeF7Select. The member picker and the filter-condition dialog both return through
 * closedCallBack, which writes the result back into the selected row. Saving checks one set per
 * model, the allowed source/dimension pairings, rows referenced elsewhere and duplicate marks; a
 * successful save locks header fields, clears mapping caches, logs and purges member mapping
 * configs.
 */
package kd.fi.bcm.formplugin.dimension;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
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
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.XkMergeUtils;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.MapUtils;

public class SetMappingEditPlugin extends AbstractBaseListPlugin {
    /**
     * Row field that holds the chosen member's number; the member picker fills it through
     * closedCallBack, and changing a row's dimension empties it.
     */
    private static final String MEMBER = "member";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Row field that shows the filter condition; filterControl refills it from FILTER_CONDITION.
     */
    private static final String FILTER_DESC = "filterdesc";
    private static final String FILTER_CONDITION = "filtercondition";
    /**
     * Holds the raw value returned by the condition dialog; it is sent back to the dialog as
     * "filterjson" so an existing condition can be edited.
     */
    private static final String FILTER_CONDITION_TAG = "filtercondition_tag";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The three basedata lookups below all go to beforeF7Select, which picks its branch from
        // the control key.
        BasedataEdit dimension = this.getControl("dimension");
        BasedataEdit config = this.getControl("config");
        BasedataEdit cslscheme = this.getControl("cslscheme");

        dimension.addBeforeF7SelectListener(this::beforeF7Select);
        config.addBeforeF7SelectListener(this::beforeF7Select);
        cslscheme.addBeforeF7SelectListener(this::beforeF7Select);

        this.addClickListeners(MEMBER, FILTER_DESC);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The report type comes from the enum matched to the current app id and is locked, so the
        // user never picks it.
        this.getModel().setValue("reporttype", ApplicationTypeEnum.getEnumByNumber(getBizAppId()).getOIndex());
        this.getView().setEnable(false, new String[]{"reporttype"});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The org view column is made visible on every bind; whether it can be edited depends on
        // the row's dimension (see propertyChanged).
        this.getView().setVisible(true, new String[]{"cslscheme"});
        // Copies each row's stored condition text into its description column so the text shows
        // after loading.
        filterControl();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key picks the branch: "member" opens the member picker and "filterdesc"
        // opens the condition dialog.
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case MEMBER: //成员选择
                showSingleF7(key);
                break;
            case FILTER_DESC:
                /*按映射源分类设置过滤条件*/
                {
                    EntryGrid grid = this.getControl(ENTRY_ENTITY);
                    // Works on the first selected row; the dialog needs that row's source category
                    // number as its base form id, so a row without one only gets a tip.
                    DynamicObject object = this.getModel().getEntryRowEntity(ENTRY_ENTITY, grid.getSelectRows()[0]);
                    if (object != null && !StringUtils.isEmpty(object.getString("config.number"))) {
                        FormShowParameter showParameter = new FormShowParameter();
                        showParameter.setFormId("bos_flex_propcondition");
                        showParameter.setCustomParam("filterjson", this.getModel().getValue(FILTER_CONDITION_TAG));
                        showParameter.setCustomParam("baseformid", object.getString("config.number"));
                        // The action id FILTER_DESC sends the dialog result to the filter branch
                        // of closedCallBack instead of the member branch.
                        showParameter.setCloseCallBack(new CloseCallBack(this, FILTER_DESC));
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        this.getView().showForm(showParameter);
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择映射源分类。", "SetMappingEditPlugin_20", "fi-bcm-formplugin"));
                    }
                }
                break;
            default:
                break;
        }
    }


    /**
     * Opens the single-member picker for the first selected row. It needs both a model and the
     * row's dimension, and it refuses intercompany and currency dimensions. The picker's result
     * comes back to closedCallBack under an action id other than FILTER_DESC and is written into
     * that field of the selected row.
     */
    private void showSingleF7(String key) {
        long modelId = this.getModelId();
        EntryGrid grid = this.getControl(ENTRY_ENTITY);
        DynamicObject obj = this.getModel().getEntryRowEntity(ENTRY_ENTITY, grid.getSelectRows()[0]);
        long dimensionId = obj.getLong("dimension.id");
        String dimNumber = obj.getString("dimension.number");
        // A zero model id or dimension id counts as not chosen and leads to the "choose a
        // dimension first" tip in the else branch.
        if (modelId != 0 && dimensionId != 0) {

            if (DimEntityNumEnum.INTERCOMPANY.getNumber().equalsIgnoreCase(dimNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("往来组织不支持指定维度成员。", "SetMappingEditPlugin_15", "fi-bcm-formplugin"));
                return;
            }
            if (DimEntityNumEnum.CURRENCY.getNumber().equalsIgnoreCase(dimNumber)) {
                this.getView().showTipNotification(ResManager.loadKDString("币种不支持指定维度成员。", "SetMappingEditPlugin_17", "fi-bcm-formplugin"));
                return;
            }

            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
                    this.getModel(), modelId, dimensionId, key, null, true, SingleF7TypeEnum.CUSTOM);

            f7.setFormId("bcm_singlemember_float");
            Map<String, Object> customData = f7.getCustomData();
            // An empty or missing custom data map is replaced with a new one before the flags
            // below are added.
            if (MapUtils.isEmpty(customData)) {
                customData = Maps.newHashMap();
            }
            // The org view option in the picker stays visible only for the entity dimension, which
            // matches propertyChanged enabling cslscheme only for "Entity".
            if (!DimEntityNumEnum.ENTITY.getNumber().equalsIgnoreCase(dimNumber)) {
                customData.put("isShowCslScheme", "false");
            }
            customData.put("isContainShare", false);
            customData.put("isAll", true);
            f7.setCustomData(customData);
            f7.setF7title(ResManager.loadKDString("成员选择", "TemplateFloatSettingPlugin_17", "fi-bcm-formplugin"));
            // Names this plugin class as the callback target, so closedCallBack receives the
            // picked member.
            f7.setCallBackClassName(this.getClass().getName());
            f7.setStatus(OperationStatus.EDIT);
            f7.click();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择维度。", "SetMappingEditPlugin_16", "fi-bcm-formplugin"));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        EntryGrid eg = this.getControl(ENTRY_ENTITY);
        if (FILTER_DESC.equals(actionId)) {
            // The filter dialog returns a map: "display" becomes both the description and the
            // stored condition text, and "value" becomes the tag given back to the dialog on the
            // next open.
            Map<String, String> data = (Map<String, String>) event.getReturnData();
            if (data != null) {
                this.getModel().setValue(FILTER_DESC, data.get("display"));
                this.getModel().setValue(FILTER_CONDITION, data.get("display"));
                this.getModel().setValue(FILTER_CONDITION_TAG, data.get("value"));
            }
        } else {
            // The member picker returns a DynamicObject; its number goes into the field named by
            // the action id on the first selected row. A null return, such as closing without
            // choosing, changes nothing.
            DynamicObject result = (DynamicObject) event.getReturnData();
            if (result != null) {
                this.getModel().setValue(actionId, result.get("number"), eg.getSelectRows()[0]);
            }
        }

    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = ((BasedataEdit) event.getSource()).getKey();
        if ("model".equals(key)) {
            // Starts from the standard model filter; the id restriction is added only when the
            // permission lookup returns some ids, so an empty list adds no id filter.
            List<QFilter> qf = ModelUtil.getModelFilter(this.getView());
            String appNum = isCM() ? ApplicationTypeEnum.CM.getAppnum() : ApplicationTypeEnum.RPT.getAppnum();
            List<Long> modelIds = ModelUtil.getParPermItemModels(getView().getEntityId(), appNum, "3E7+2X6S09FC");
            if (modelIds.size() > 0) {
                qf.add(new QFilter("id", "in", modelIds));
            }
            event.setCustomQFilters(qf);
        } else if ("dimension".equals(key)) {
            // A dimension can only be chosen after a model; otherwise the lookup is cancelled and
            // a tip shows for 1000 ms.
            if (Objects.isNull(this.getModel().getValue("model"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "AbstractBaseListPlugin_3",
                        "fi-bcm-formplugin"), 1000);
                event.setCancel(true);
                return;
            }

            // These eleven built-in dimensions can never be a mapping target, so they are left out
            // of the list.
            List<String> filterDimNum = Lists.newArrayList(DimEntityNumEnum.YEAR.getNumber(),
                    DimEntityNumEnum.PERIOD.getNumber(),
                    DimEntityNumEnum.PROCESS.getNumber(),
                    DimEntityNumEnum.SCENARIO.getNumber(),
                    DimEntityNumEnum.AUDITTRIAL.getNumber(),
                    DimEntityNumEnum.CHANGETYPE.getNumber(),
                    DimEntityNumEnum.MULTIGAAP.getNumber(),
                    DimEntityNumEnum.DATASORT.getNumber(),
                    DimEntityNumEnum.DATETYPE.getNumber(),
                    DimEntityNumEnum.MYCOMPANY.getNumber(),
                    DimEntityNumEnum.METRIC.getNumber());

            QFilter qf = new QFilter("model", "=", getModelId());
            qf.and("number", "not in", filterDimNum);

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            // The control's existing filters are kept and the new model/number filter is appended;
            // the list is sorted by dseq.
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl("dimension")).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.add(qf);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, "dseq"));

        } else if ("config".equals(key)) {
            // Only enabled source categories whose source matches the header's source field are
            // offered.
            QFilter sourceQf = new QFilter("source", "=", getModel().getValue("source"));
            sourceQf.and(new QFilter("enable", "=", "1")); //启用状态
            event.addCustomQFilter(sourceQf);
        } else if ("cslscheme".equals(key)) {
            DynamicObject dim = (DynamicObject) getModel().getValue("dimension");
            if (dim != null) {
                // Puts the row's dimension id into the page cache under "dimension" before the org
                // view list opens; nothing is stored when no dimension is set.
                getPageCache().put("dimension", dim.getString("id"));
            }
        }

    }

    /**
     * Applies the pairing rules to one complete row and cancels with a tip at the first rule
     * broken. bos_org needs an org view. The Entity dimension accepts only bos_org or
     * bos_adminorg. bd_accountview and the account dimension must go together both ways, so
     * bos_adminorg with Account fails. A bos_org row's org view must match the bos_org rows of
     * this model's other mapping sets.
     */
    private void checkMappings(BeforeDoOperationEventArgs args, String configNumber, String dimNumber, long cslscheme) {
        if ("bos_org".equals(configNumber) && cslscheme == 0) {

            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("组织映射源必须配置组织视图。", "SetMappingEditPlugin_10", "fi-bcm-formplugin"));
            return;

        }
        if (DimEntityNumEnum.ENTITY.getNumber().equals(dimNumber) &&
                !"bos_org".equals(configNumber) && !"bos_adminorg".equals(configNumber)) {

            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("组织映射源只能配置组织维度和行政组织。", "SetMappingEditPlugin_11", "fi-bcm-formplugin"));
            return;

        }

        if (("bd_accountview".equals(configNumber) && !DimEntityNumEnum.ACCOUNT.getNumber().equals(dimNumber)) ||
                DimEntityNumEnum.ACCOUNT.getNumber().equals(dimNumber) && !"bd_accountview".equals(configNumber)) {

            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("科目映射源只能配置科目维度。", "SetMappingEditPlugin_12", "fi-bcm-formplugin"));
            return;

        }

        if ("bos_org".equals(configNumber)) {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            // Excluding this set's own id means a saved set is compared only with other sets,
            // never with itself.
            long mappingId = (long) this.getModel().getValue("id");
            QFilter filter = new QFilter("model", "=", model.getLong("id"));
            filter.and(new QFilter("id", "!=", mappingId));
            DynamicObject[] dyns = BusinessDataServiceHelper.load("bcm_bdmapping", "id,entryentity.config,cslscheme", new QFilter[]{filter});

            if (Objects.isNull(dyns)) {
                return;
            }
            for (DynamicObject dyn : dyns) {
                DynamicObjectCollection doc = dyn.getDynamicObjectCollection(ENTRY_ENTITY);
                for (DynamicObject d : doc) {
                    // Any bos_org row in another set whose org view id differs from this row's
                    // cancels the save; equal ids or non-org rows pass.
                    if ("bos_org".equals(d.get("config.number")) && cslscheme != ((Long) d.get("cslscheme.id"))) {
                        args.setCancel(true);
                        this.getView().showTipNotification(ResManager.loadKDString("其他映射关系方案已经配置了不同的组织视图。", "SetMappingEditPlugin_14", "fi-bcm-formplugin"));
                        return;
                    }
                }
            }

        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Save is checked in two stages: a new set must be the only one for its model, then each
        // row is checked in turn.
        if (args.getSource() instanceof Save) {
            DynamicObject model = (DynamicObject) this.getModel().getValue("model");
            long mappingId = (long) this.getModel().getValue("id");
            // "New" means the current id is not yet stored, so editing an existing set skips the
            // one-per-model check.
            boolean isNew = !QueryServiceHelper.exists("bcm_bdmapping", mappingId);
            if (isNew && model != null) {
                QFilter filter = new QFilter("model", "=", model.getLong("id"));
                filter.and(new QFilter("id", "!=", mappingId));
                if (QueryServiceHelper.exists("bcm_bdmapping", new QFilter[]{filter})) {
                    this.getView().showTipNotification(ResManager.loadKDString("该体系已存在映射关系。", "SetMappingEditPlugin_18", "fi-bcm-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }

            DynamicObjectCollection records = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // The counter moves only for rows that have both source and dimension, so the row
            // number in the "cannot modify" tip counts complete rows; blank rows in between are
            // not counted.
            int row = 1;
            Set<String> markSet = new HashSet<>(16);
            for (DynamicObject dy : records) {
                String configNumber = dy.getString("config.number");
                String dimNumber = dy.getString("dimension.number");

                // Rows missing a source or a dimension are skipped by every check below, including
                // the mark uniqueness check.
                if (StringUtils.isEmpty(configNumber) || StringUtils.isEmpty(dimNumber)) {
                    continue;
                }

                this.checkMappings(args, configNumber, dimNumber, dy.getLong("cslscheme.id"));
                // A false result means the tip has already been shown and the save cancelled, so
                // the loop stops.
                boolean isPass = this.checkMappingsBind(args, dy, row++);
                if (!isPass) {
                    return;
                }
                String mark = dy.getString("cusname");
                // Non-empty marks must be unique across the set; empty marks may repeat, since
                // they never reach the set.
                if (!StringUtil.isEmptyString(mark) && !markSet.add(mark)) {
                    args.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("映射标识不能重复。", "SetMappingEditPlugin_27", "fi-bcm-formplugin"));
                    return;
                }
            }
        } else if (args.getSource() instanceof DeleteEntry) {
            // Deleting entry rows is blocked for rows that other objects reference.
            this.checkBindByModel(args);
        }
    }

    // 绑定校验
    private void checkBindByModel(BeforeDoOperationEventArgs args) {
        // Checks every selected row; rows with id 0 have never been saved, so nothing can
        // reference them and they may be deleted.
        DynamicObjectCollection records = this.getModel().getEntryEntity(ENTRY_ENTITY);
        EntryGrid grid = this.getView().getControl(ENTRY_ENTITY);
        int[] selectRow = grid.getSelectRows();
        for (int i = 0; i < selectRow.length; i++) {
            DynamicObject dynamicObject = records.get(selectRow[i]);
            Long id = dynamicObject.getLong("id");
            if (id != 0) {
                Pair<Boolean, String> isBind = checkBind(id);
                if (isBind.p1) {
                    args.setCancel(true);
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("所选行被%1$s引用，不能删除。", "SetMappingEditPlugin_23", "fi-bcm-formplugin"), isBind.p2));
                }
            }
        }
    }

    /**
     * Returns false, after cancelling, only when a saved row is referenced elsewhere and its
     * source category or dimension differs from the stored row. Member, mark and other fields may
     * still change on referenced rows. If the stored set or row cannot be found, the row passes.
     */
    private boolean checkMappingsBind(BeforeDoOperationEventArgs args, DynamicObject dy, int row) {
        long id = dy.getLong("id");
        if (id == 0) {
            return true;
        }
        Pair<Boolean, String> isBind = checkBind(id);
        if (!isBind.p1) {
            return true;
        }

        DynamicObject dny = getMappingSetByItemId(id);
        if (dny == null) {
            return true;
        }
        DynamicObject dnyItem = this.getMappingSetItemById(dny, id);
        if (dnyItem == null) {
            return true;
        }
        if (dy.getDynamicObject("config").getLong("id") == dnyItem.getDynamicObject("config").getLong("id") &&
                dy.getDynamicObject("dimension").getLong("id") == dnyItem.getDynamicObject("dimension").getLong("id")) {
            return true;
        }
        args.setCancel(true);
        this.getView().showTipNotification(
                String.format(ResManager.loadKDString("第%1$s行被%2$s引用，不能修改。", "SetMappingEditPlugin_22", "fi-bcm-formplugin"), row, isBind.p2));
        return false;
    }

    /**
     * Finds what references a mapping row id. Integration scheme rows come first: their distinct
     * scheme numbers are joined in query order, so S1, S1, S2 gives "[S1;S2;]". Next come formula
     * dimension mappings, reported with a fixed label. The result is (false, "") when nothing
     * references the row.
     */
    private Pair<Boolean, String> checkBind(Long id) {
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_isdimmap", "scheme.number", new QFilter("pubmappingid", "=", id).toArray());
        if (query != null && query.size() > 0) {
            StringBuilder sb = new StringBuilder(16);
            sb.append("[");
            Set<String> numberSet = new HashSet<>(16);
            for (DynamicObject obj : query) {
                if (numberSet.add(obj.getString("scheme.number"))) {
                    sb.append(obj.getString("scheme.number"));
                    sb.append(";");
                }
            }
            sb.append("]");
            return Pair.onePair(true, sb.toString());
        }

        DynamicObjectCollection query2 = QueryServiceHelper.query("bcm_dimensionmapnew", "id", new QFilter("refid", "=", id).toArray());
        if (query2 != null && query2.size() > 0) {
            String str = ResManager.loadKDString("公式取数-维度映射", "DimensionMappingPlugin_0", "fi-bcm-formplugin");
            return Pair.onePair(true, str);
        }
        return Pair.onePair(false, "");
    }

    /**
     * Loads the mapping set that contains the given entry row id, with only the row fields the
     * bind check compares.
     */
    private DynamicObject getMappingSetByItemId(long selectId) {
        QFilter filters = new QFilter("entryentity.id", "=", selectId);
        return BusinessDataServiceHelper.loadSingle("bcm_bdmapping", "entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension",
                filters.toArray());
    }

    /**
     * Loads the stored set by header id; goMapping uses it so its checks run on saved rows rather
     * than unsaved edits.
     */
    private DynamicObject getMappingSetById(long id) {
        QFilter filters = new QFilter("id", "=", id);
        return BusinessDataServiceHelper.loadSingle("bcm_bdmapping", "entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension",
                filters.toArray());
    }

    /**
     * Linear search of the set's rows by id; returns null when no row matches.
     */
    private DynamicObject getMappingSetItemById(DynamicObject dyn, long selectId) {
        DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection(ENTRY_ENTITY);
        for (DynamicObject obj : entryentity) {
            if (obj.getLong("id") == selectId) {
                return obj;
            }
        }
        return null;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof Save) {
            // Nothing below runs unless the save passed validation.
            boolean isSuccess = args.getOperationResult().getValidateResult().isSuccess();
            if (isSuccess) {
                // Once saved, report type, model, number and source are locked, because the rows
                // and the one-per-model rule depend on them.
                getView().setEnable(false, new String[]{"reporttype", "model", "number", "source"});

                // Drops every common cache entry whose key starts with the mapping prefix, and
                // below also the entry stored under that exact key, so readers reload the new
                // mappings.
                GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("dim-basedata-mapping");
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("新增", "SetMappingEditPlugin_2", "fi-bcm-formplugin", "add");
                OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge("新增映射关系成功。", "SetMappingEditPlugin_3", "fi-bcm-formplugin", null);
                this.writeMultiLangLog(opName, opDes);
                GlobalCacheServiceHelper.invalidateCacheByKey("dim-basedata-mapping");
                //清空全部成员映射配置
                IntegrationUtil.deleteSingMappingByAll();
            }
        }

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("dimension".equals(name)) {
            // A member belongs to one dimension, so changing the dimension always clears the
            // member, even when the new value is empty.
            this.getModel().setValue(MEMBER, null);
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (Objects.isNull(newValue)) {
                return;
            }

            String number = newValue.getString("number");

            // Only the "Entity" dimension keeps an org view; for any other dimension the org view
            // is cleared and locked.
            if ("Entity".equals(number)) {
                this.getView().setEnable(true, new String[]{"cslscheme"});
            } else {
                this.getModel().setValue("cslscheme", null);
                this.getView().setEnable(false, new String[]{"cslscheme"});
            }
        } else if ("model".equals(name)) {
            EntryGrid grid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
            DynamicObjectCollection records = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // Every row's source, dimension, member and org view depend on the model, so changing
            // the model clears them on all rows.
            for (int i = 0; i < records.size(); i++) {
                grid.getModel().setValue("config", null, i);
                grid.getModel().setValue("dimension", null, i);
                // 成员清空
                grid.getModel().setValue(MEMBER, null, i);
                grid.getModel().setValue("cslscheme", null, i);
            }

        } else if ("config".equals(name)) {
            // A source category change refreshes every row's description from its stored condition
            // text.
            this.filterControl();
        } else if (FILTER_DESC.equals(name)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            // Blanking the description removes the stored condition and its dialog value as well,
            // so the row ends with no filter.
            if (StringUtils.isBlank(newValue)) {
                this.getModel().setValue(FILTER_CONDITION, "");
                this.getModel().setValue(FILTER_CONDITION_TAG, "");
            }
        }
    }

    /**
     * Row i's description is set to row i's stored condition text, for every row.
     */
    private void filterControl() {
        IDataModel model = this.getModel();
        DynamicObjectCollection docs = model.getEntryEntity(ENTRY_ENTITY);

        for (int i = 0; i < docs.size(); i++) {
            this.getModel().setValue(FILTER_DESC, model.getValue(FILTER_CONDITION, i), i);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "btn_mapping":
                // Type 1 opens the member mapping page and type 2 opens the attribute mapping
                // page.
                goMapping(1);
                break;
            case "btn_attrmapping":
                goMapping(2);
                break;
            case "btn_metadata":
                //跳转到元数据
                this.goMetaDateInfo();
                break;
            default:
                break;
        }
    }


    private void goMetaDateInfo() {
        // The page id is this page's id plus a fixed suffix, so repeated clicks reuse one metadata
        // tab instead of opening a new one.
        String pageId = this.getView().getPageId() + "goMedaDateInfo";
        IFormView view = this.getView();
        IFormView mainPageView = view.getMainView();
        // If the main view already holds that page, it is activated and refreshed on the client;
        // otherwise it is opened.
        if (!ObjectUtils.isEmpty(mainPageView) && !ObjectUtils.isEmpty(mainPageView.getView(pageId))) {
            IFormView childView = mainPageView.getView(pageId);
            childView.activate();
            view.sendFormAction(childView);
        } else {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_bdconfiglist");
            formShowParameter.setPageId(pageId);
            formShowParameter.setCaption(ResManager.loadKDString("元数据列表", "SetMappingEditPlugin_21", "fi-bcm-formplugin"));

            // Without a parent view the list opens from this view; otherwise it opens in the
            // parent view, which is then sent to the client.
            IFormView parentView = view.getParentView();
            if (ObjectUtils.isEmpty(parentView)) {
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
                getView().showForm(formShowParameter);
            } else {
                XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), parentView, formShowParameter);
                parentView.showForm(formShowParameter);
                view.sendFormAction(parentView);
            }
        }
    }


    /**
     * The mapping pages need a saved, unchanged set in which every stored row has a mark; each
     * missing condition shows its own tip and stops. Any type other than 1 opens the attribute
     * mapping page, and the model id is passed as KEY_MODEL_ID.
     */
    private void goMapping(int type) {
        Long id = (Long) this.getModel().getValue("id");
        // Id 0 means the set was never saved; unsaved edits also block, because the rows are read
        // back from storage below.
        if (id == 0 || this.getModel().getDataChanged()) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存数据。", "SetMappingEditPlugin_24", "fi-bcm-formplugin"));
            return;
        }

        DynamicObject mappingSet = this.getMappingSetById(id);
        DynamicObjectCollection records = mappingSet.getDynamicObjectCollection(ENTRY_ENTITY);
        if (records == null || records.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先设置映射。", "SetMappingEditPlugin_25", "fi-bcm-formplugin"));
            return;
        }

        for (DynamicObject re : records) {
            if (StringUtils.isEmpty(re.getString("cusname"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先将所有映射设置标识。", "SetMappingEditPlugin_26", "fi-bcm-formplugin"));
                return;
            }
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        if (type == 1) {
            formShowParameter.setFormId("bcm_pubmemmapping");
        } else {
            formShowParameter.setFormId("bcm_pubattrmapping");
        }
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());

        XkMergeUtils.setMainNewTabPage(this.getView().getFormShowParameter().getAppId(), this.getView(), formShowParameter);
        getView().showForm(formShowParameter);
    }

}
