/*
 * Form plugin for a reconciliation template where each dimension or enum/linked extend field gets
 * either a fixed member or a member scope, and the result goes back to the parent form.
 * afterCreateNewData reads the caller's custom parameters and fills the grid through initGrid and
 * initRowData. Seller (entity) and buyer (intercompany) rows come first, then the fields sorted by
 * seq. The grid cell only shows the scope's text. The selection itself is kept as JSON in the page
 * cache, keyed by the row's dimension number, and is rewritten by closedCallBack. The OK click
 * validates every row, turns the cache into entries and returns them serialized with a modified
 * flag that also lives in the page cache.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.basedata.MultiF7Result;
import kd.fi.bcm.business.dimension.basedata.MultiF7Results;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.innertrade.IntrDimDisplayModeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

import org.apache.commons.collections.CollectionUtils;

/**
 * 交易对账模板维度字段范围设置表单插件
 */
public class IntrTmplDimFieldScopePlugin extends AbstractBaseFormPlugin {

    /**
     * Entry field for a row's fixed member; also used as the action id of the close callback that
     * writes it back.
     */
    private static final String FIXVALUE = "fixvalue";
    /**
     * Entry grid with one row per dimension or extend field; every handler below acts on its first
     * selected row.
     */
    private static final String DIMENTRY = "dimentry";
    /**
     * Display name of the row, used in captions and error messages.
     */
    public static final String LIST_SHOWDIM = "showdim";
    /**
     * Holds the row's member model entity name, or "bcm_enumvalue" for enum extend fields and
     * "bcm_structofextend" for linked-dimension fields; isExtendFieldEnum and isLinkDimField test
     * this value.
     */
    public static final String LIST_DIM = "dim";
    /**
     * Dimension id for dimension rows, extend field id for extend rows.
     */
    public static final String LIST_DIMID = "dimid";
    /**
     * Row number; it doubles as the page-cache key under which that row's scope JSON is stored.
     */
    public static final String LIST_DIMNUM = "dimnum";
    public static final String ISFIX = "isfix";
    /**
     * Text-only cell; the real selection sits in the page cache under the row's number, and
     * checkDim only tests that this text is not blank.
     */
    public static final String MEMBERSCOPE = "memberscope";
    public static final String BTNOK = "btnok";
    public static final String LIST_DIAPLAYMODE = "diaplaymode";

    /**
     * Page-cache key of the modified flag read and written by setModified and isModified.
     */
    private static final String IS_MODIFY = "is_modify";



    /**
     * Registers this plugin for F7 events on the fixed-value field so beforeF7Select runs before
     * its lookup opens.
     */
    @Override
    public void initialize() {
        super.initialize();
        BasedataEdit fixvalue = this.getControl(FIXVALUE);
        fixvalue.addBeforeF7SelectListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTNOK, FIXVALUE, MEMBERSCOPE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Clearing the scope text also drops the cached JSON, so OK would otherwise emit a
        // scope-less entry; checkDim then rejects the blank text unless the row is exempt. Only
        // the first change in the set is inspected.
        if (MEMBERSCOPE.equals(key)) {
            if (e.getChangeSet()[0].getNewValue() == null || "".equals(e.getChangeSet()[0].getNewValue())) {
                String cacheKey = e.getChangeSet()[0].getDataEntity().getString(LIST_DIMNUM);
                getPageCache().remove(cacheKey);
                setModified(true);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(false, new String[]{LIST_DIM, LIST_DIMID, LIST_DIMNUM});
        // The "model" parameter must be supplied: toString on a missing value throws before the
        // grid is built.
        getPageCache().put("KEY_MODEL_ID", getView().getFormShowParameter().getCustomParam("model").toString());

        // Without a merge node id (null or 0) a tip is shown and the grid stays empty, so OK would
        // return an empty list.
        Long mergeModelId = (Long) getView().getFormShowParameter().getCustomParam("mergenode");
        if (mergeModelId == null || mergeModelId == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请先设置“拓展数据区域。", "IntrTmplDimFieldScopePlugin_1",
                    "fi-bcm-formplugin", new Object[0]));
            return;
        }
        initGrid();

        // With noModify set to "true" only the OK button is disabled, so nothing can be returned
        // to the parent although the grid stays editable.
        if ("true".equals(getFormCustomParam("noModify"))) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{BTNOK});
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        String methodName = PlatUtil.getOpMethod();
        if ("click".equalsIgnoreCase(methodName)) {
            showSingleF7(event, SingleF7TypeEnum.LEAF);
        } else if ("getLookupList".equalsIgnoreCase(methodName) || "showMore".equalsIgnoreCase(methodName)) {
            // The flag is raised as soon as the list is requested, before any value is picked.
            setModified(true);
            EntryGrid eg = this.getControl(DIMENTRY);
            // Requires a selected grid row; with none, index 0 of the selection array is out of
            // range.
            DynamicObject obj = this.getModel().getEntryRowEntity(DIMENTRY, eg.getSelectRows()[0]);

            QFilter filter;
            String orderBy = "id";
            if (isExtendFieldEnum(obj)) {
                DynamicObjectCollection enumItems = ExtDimHelper
                        .getEnumValuesByExtendFieldId(obj.getLong(LIST_DIMID));
                // The enum items of the extend field define the allowed ids; an empty item set
                // yields an "in" filter over no ids.
                filter = new QFilter("id", "in", enumItems.stream().map((e) -> {
                    return e.getLong("id");
                }).collect(Collectors.toSet()));
                orderBy = "dseq";
            } else {
                filter = new QFilter("dimension", "=", obj.get(LIST_DIMID));
            }
            ListShowParameter showParameter = ((ListShowParameter) event.getFormShowParameter());
			List<QFilter> qFilters = new ArrayList<>(10);
            qFilters.add(filter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, orderBy));
            showParameter.setCloseCallBack(new CloseCallBack(this, FIXVALUE));
        }
    }

    /**
     * Enum rows keep the platform list F7 but filter it to the field's items ordered by dseq. Any
     * other row has the platform F7 cancelled and opens the module's single-member picker for the
     * row's dimension, bound to the same field key, restricted by typeEnum (LEAF from
     * beforeF7Select), and naming this class as callback.
     */
    private void showSingleF7(BeforeF7SelectEvent event, SingleF7TypeEnum typeEnum) {
        BasedataEdit bs = (BasedataEdit) event.getSource();
        EntryGrid eg = this.getControl(DIMENTRY);
        DynamicObject obj = this.getModel().getEntryRowEntity(DIMENTRY, eg.getSelectRows()[0]);
        if (isExtendFieldEnum(obj)) {
            if (event.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                DynamicObjectCollection enumItems = ExtDimHelper
                        .getEnumValuesByExtendFieldId(obj.getLong(LIST_DIMID));
				List<QFilter> qFilters = new ArrayList<>(16);
                qFilters.add(new QFilter("id", "in", enumItems.stream().map((e) -> {
                    return e.getLong("id");
                }).collect(Collectors.toSet())));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilters, "dseq"));
            }
        } else {
            // Cancelling stops the default base-data list from opening alongside the member
            // picker.
            event.setCancel(true);
            BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(), this.getModel(), getModelId(), obj.getLong(LIST_DIMID), bs.getKey(), null, true, typeEnum);

            f7.setF7title(ResManager.loadKDString("成员选择", "TemplateFloatSettingPlugin_17", "fi-bcm-formplugin", new Object[0]));
            f7.setCallBackClassName(this.getClass().getName());
            f7.setStatus(OperationStatus.EDIT);
            f7.click();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Each row is checked in turn, and the first failure returns without closing or
            // returning anything. A fixed row yields one entry. A scope row yields one entry per
            // cached map, e.g. two cached members give two entries with the same seq. A scope row
            // with no or empty cache yields one entry carrying only its dimension, display mode,
            // isFix and seq.
            case BTNOK: {
                DynamicObjectCollection dimEntrys = getModel().getEntryEntity(DIMENTRY);
                List<PaperTemplateDimFieldScopeEntry> result = new ArrayList<>(16);
                for (DynamicObject dim : dimEntrys) {
                    if (!checkDim(dim)) {
                        return;
                    }
                    boolean isFix = dim.getBoolean(ISFIX);
                    if (isFix) {
                        result.add(converToEntry(dim, null));
                    } else {
                        String dimNum = dim.getString(LIST_DIMNUM);
                        String scopeStr = getPageCache().get(dimNum);
                        if (StringUtils.isNotEmpty(scopeStr)) {
                            List<Map<String, String>> scopeMapList = SerializationUtils
                                    .fromJsonStringToList(scopeStr, Map.class);
                            if (CollectionUtils.isNotEmpty(scopeMapList)) {
                                for (Map<String, String> scopeMap : scopeMapList) {
                                    result.add(converToEntry(dim, scopeMap));
                                }
                            } else {
                                result.add(converToEntry(dim, null));
                            }
                        } else {
                            result.add(converToEntry(dim, null));
                        }
                    }
                }

                // The parent receives a byte-serialized map with the entry list under
                // "dimFieldScope" and the modified flag under "is_modify".
                Map<String, Object> returnData = new HashMap<>(16);
                returnData.put("dimFieldScope", result);
                returnData.put("is_modify", isModified());
                getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(returnData));
                getView().close();
                break;
            }
            // Enum rows open a multi-select list over bcm_enumvalue limited to the field's items,
            // with the cached ids preselected. Other rows open a modal multi-member form: the
            // intercompany form when the row number matches the intercompany dimension, the
            // generic one otherwise. Both report back under the MEMBERSCOPE action.
            case "memberscope": {
                EntryGrid eg = this.getControl(DIMENTRY);
                DynamicObject obj = this.getModel().getEntryRowEntity(DIMENTRY, eg.getSelectRows()[0]);
                FormShowParameter formParam = new FormShowParameter();
                if (isExtendFieldEnum(obj)) {
                    ListShowParameter listShowParameter = new ListShowParameter();
                    listShowParameter.setFormId("bos_listf7");
                    listShowParameter.setBillFormId("bcm_enumvalue");
                    listShowParameter.setStatus(OperationStatus.ADDNEW);
                    listShowParameter.getOpenStyle().setShowType(ShowType.NonModal);
                    StyleCss css = new StyleCss();
                    css.setWidth("960px");
                    css.setHeight("580px");
                    listShowParameter.getOpenStyle().setInlineStyleCss(css);
                    listShowParameter.setF7Style(0);
                    listShowParameter.setShowTitle(false);
                    listShowParameter.setHasRight(true);
                    listShowParameter.setMultiSelect(true);
                    listShowParameter.setShowFilter(false);
                    listShowParameter.setShowQuickFilter(false);
                    listShowParameter.setLookUp(true);
                    // Preselection comes from the page cache, so it reflects the last confirmed
                    // choice in this form, not the grid text.
                    listShowParameter.setSelectedRows(getSelectedRowIds(obj).toArray());
                    DynamicObjectCollection enumItems = ExtDimHelper.getEnumValuesByExtendFieldId(obj.getLong(LIST_DIMID));
                    QFilter filter = new QFilter("id", "in", enumItems.stream().map((e) -> {
                        return e.getLong("id");
                    }).collect(Collectors.toSet()));
                    listShowParameter.setListFilterParameter(new ListFilterParameter(Collections.singletonList(filter), "dseq"));
                    formParam = listShowParameter;
                } else {
                    if (obj.getString(LIST_DIMNUM).equals(DimTypesEnum.INTERCOMPANY.getNumber())) {
                        formParam.setFormId("bcm_mulmemberf7_tem_ic");
                    } else {
                        formParam.setFormId("bcm_mulmemberf7base_tem");
                    }
                    formParam.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> params = new HashMap<>(16);
                    // The member form receives the row number as "sign" and the dimension record's
                    // dseq as "dimension".
                    params.put("sign", obj.getString(LIST_DIMNUM));
                    DynamicObject doc = MemberReader.getDimensionDynById(obj.getLong(LIST_DIMID));
                    params.put("dimension", doc.getString("dseq"));
                    formParam.setCustomParams(params);
                    formParam.setCaption(String.format(ResManager.loadKDString(
                            "%s - 成员选择", "TemplateFloatSettingPlugin_16",
                            "fi-bcm-formplugin", new Object[0]), obj.getString(LIST_SHOWDIM)));
                }

                CloseCallBack closeCallBack = new CloseCallBack(this, MEMBERSCOPE);
                formParam.setCloseCallBack(closeCallBack);
                this.getView().showForm(formParam);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads the row's cached scope JSON and collects each map's "id"; returns an empty list when
     * nothing is cached. For property-value selections the id is the property value id.
     */
    private List<Long> getSelectedRowIds(DynamicObject obj) {
		List<Long> result = new ArrayList<>(16);
        String scopeStr = getPageCache().get(obj.getString(LIST_DIMNUM));
        if (StringUtils.isNotEmpty(scopeStr)) {
            List<Map<String, String>> scopeMapList = SerializationUtils.fromJsonStringToList(scopeStr, Map.class);
            if (CollectionUtils.isNotEmpty(scopeMapList)) {
                for (Map<String, String> scopeMap : scopeMapList) {
                    result.add(LongUtil.toLong(scopeMap.get("id")));
                }
            }
        }
        return result;
    }

    /**
     * Linked-dimension rows, entity and intercompany rows, and rows whose dimension id is a
     * join-field dimension pass without checks. Any other fixed row needs a fixed member, and any
     * other scope row needs non-blank scope text. On failure an error naming the row is shown and
     * false is returned.
     */
    private boolean checkDim(DynamicObject dim) {
        boolean isFix = dim.getBoolean(ISFIX);
        String dimNum = dim.getString(LIST_DIMNUM);
        String dimClassType = dim.getString(LIST_DIM);

        if ("bcm_structofextend".equals(dimClassType)) {
            return true;
        }

        // The join-field ids arrive as a serialized Set of dimension ids; when absent the set is
        // empty, so only the preset and linked cases are exempt.
        Object joinFieldDimensionIdstr = getView().getFormShowParameter().getCustomParam("joinFieldDimensionIds");
        Set<Long> joinFieldDimensionIds = new HashSet<>(16);
        if (joinFieldDimensionIdstr != null) {
            joinFieldDimensionIds = (Set<Long>) ObjectSerialUtil
                    .deSerializedBytes(joinFieldDimensionIdstr.toString());
        }
        if (PresetConstant.ENTITY_DIM.equals(dimNum) || PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum)
                || joinFieldDimensionIds.contains(dim.getLong(LIST_DIMID))) {
            return true;
        }

        if (isFix) {
            DynamicObject fixDoc = dim.getDynamicObject(FIXVALUE);
            if (fixDoc == null) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                        "请填写%s的固定成员。", "IntrTmplDimFieldScopePlugin_3", "fi-bcm-formplugin", new Object[0]),
                        dim.getString(LIST_SHOWDIM)));
                return false;
            }
        } else {
            if (StringUtils.isBlank(dim.getString(MEMBERSCOPE))) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                        "请填写%s的成员范围。", "IntrTmplDimFieldScopePlugin_4", "fi-bcm-formplugin", new Object[0]),
                        dim.getString(LIST_SHOWDIM)));
                return false;
            }
        }
        return true;
    }

    /**
     * Fixed rows carry the chosen member id, or none when it is empty. A scope map with a non-zero
     * "pid" marks a property-value selection and fills propertyid; otherwise its "id" fills
     * memberid. For example, pid 0 with id 101 gives memberid 101. "scope" must parse as an
     * integer.
     */
    private PaperTemplateDimFieldScopeEntry converToEntry(DynamicObject dim, Map<String, String> scopeMap) {
        PaperTemplateDimFieldScopeEntry entry = new PaperTemplateDimFieldScopeEntry();
        boolean isFix = dim.getBoolean(ISFIX);
        if (isFix) {
            DynamicObject fixDoc = dim.getDynamicObject(FIXVALUE);
            if (fixDoc != null) {
                entry.setFixvalueid(fixDoc.getLong("id"));
            }
        } else if (scopeMap != null) {
            Long pid = LongUtil.toLong(scopeMap.get("pid"));
            if (pid != 0) {
                entry.setPropertyid(LongUtil.toLong(scopeMap.get("id")));
            } else {
                entry.setMemberid(LongUtil.toLong(scopeMap.get("id")));
            }
            entry.setScope(Integer.parseInt(scopeMap.get("scope")));
        }
        entry.setDisplaymode(dim.getString(LIST_DIAPLAYMODE));
        // Enum and linked rows store their id as extendFieldId and others as dimension; initGrid
        // relies on this split when it groups saved entries back by dimension, else extendFieldId.
        if (isExtendFieldEnum(dim) || isLinkDimField(dim)) {
            entry.setExtendFieldId(dim.getLong(LIST_DIMID));
        } else {
            entry.setDimension(dim.getLong(LIST_DIMID));
        }
        entry.setIsFix(isFix);
        // seq is the entry row's own sequence, so every entry split from one row shares it.
        entry.setSeq(dim.getInt("seq"));
        return entry;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();

        if (event.getReturnData() == null) {
            return;
        }

        if (MEMBERSCOPE.equals(actionId)) {
            MultiF7Results mps = new MultiF7Results();
            EntryGrid eg = this.getControl(DIMENTRY);
            DynamicObject selobj = this.getModel().getEntryRowEntity(DIMENTRY, eg.getSelectRows()[0]);
            // Enum selections come back as list rows; each becomes a result with
            // RangeEnum.VALUE_10 as its scope.
            if (isExtendFieldEnum(selobj)) {
                ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) event.getReturnData();

                for (ListSelectedRow row : rowCollection) {
                    MultiF7Result mp = new MultiF7Result();
                    mp.setId(LongUtil.toLong(row.getPrimaryKeyValue()));
                    mp.setName(row.getName());
                    mp.setScope(RangeEnum.VALUE_10.getValue());
                    mps.getList().add(mp);
                }
            } else {
                DynamicObjectCollection doc = (DynamicObjectCollection) event.getReturnData();
                mps = MultiF7Results.buildParam(doc);
                for (MultiF7Result res : mps.getList()) {
                    // Plain member results (pid 0) that resolve to a shared member are swapped for
                    // the member they were copied from, so the stored scope points at the source
                    // member.
                    if(res.getPid() == 0) {
                        IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), selobj.getString(LIST_DIM), res.getId());
                        if(IDNumberTreeNode.NotFoundTreeNode != node && node.isShare()) {
                            res.setId(node.getCopyfromId());
                        }
                    }
                }
            }

            // Grid text and cache JSON are updated together. The cache is what OK and the next
            // preselection read.
            this.getModel().setValue(MEMBERSCOPE, mps.getShowText(), eg.getSelectRows()[0]);
            setModified(true);
            getPageCache().put(selobj.getString(LIST_DIMNUM), SerializationUtils.toJsonString(mps.toList()));
        } else if (FIXVALUE.equals(actionId)) {
            EntryGrid eg = this.getControl(DIMENTRY);
            DynamicObject selobj = this.getModel().getEntryRowEntity(DIMENTRY, eg.getSelectRows()[0]);
            Object pkId = null;
            // A lookup list returns selected rows, of which only the first key is used; the
            // single-member picker returns a record whose "id" is taken.
            if (event.getReturnData() instanceof ListSelectedRowCollection) {
                pkId = ((ListSelectedRowCollection) event.getReturnData()).get(0).getPrimaryKeyValue();
            } else {
                pkId = ((DynamicObject) event.getReturnData()).get("id");
            }
            // Shared dimension members are resolved to their source id, as for scopes; enum ids
            // are kept unchanged.
            if(!isExtendFieldEnum(selobj)) {
                IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), selobj.getString(LIST_DIM), LongUtil.toLong(pkId));
                if(IDNumberTreeNode.NotFoundTreeNode != node && node.isShare()) {
                    pkId = node.getCopyfromId();
                }
            }

            this.getModel().setValue(FIXVALUE, pkId, eg.getSelectRows()[0]);
            setModified(true);
        }
    }

    private boolean isExtendFieldEnum(DynamicObject row) {
        return ("bcm_enumvalue".equals(row.getString("dim")));
    }

    private boolean isLinkDimField(DynamicObject row) {
        return ("bcm_structofextend".equals(row.getString("dim")));
    }

    /**
     * Dimension fields come from "fieldRefIds" and extend fields from "extfieldIds". An extend
     * field is kept when it is an enum type whose number is not INTR_000, or when it is a linked
     * dimension (&& binds before ||). The merged list is re-sorted by seq so both kinds
     * interleave.
     */
    private void initGrid() {
        //dimension field
        String fieldRefIdStr = (String) getView().getFormShowParameter().getCustomParam("fieldRefIds");
        Set<Long> fieldRefIds = new HashSet<>(16);
        if (!StringUtils.isBlank(fieldRefIdStr)) {
            fieldRefIds = (Set<Long>) ObjectSerialUtil.deSerializedBytes(fieldRefIdStr);
        }
        List<IntrField> dimFields = ExtDimHelper.getDimFieldByRefIds(fieldRefIds);

        //extend field
        String extfieldIdStr = (String) getView().getFormShowParameter().getCustomParam("extfieldIds");
        Set<Long> extfieldRefIds = new HashSet<>(16);
        if (!StringUtils.isBlank(extfieldIdStr)) {
            extfieldRefIds = (Set<Long>) ObjectSerialUtil.deSerializedBytes(extfieldIdStr);
        }
        List<IntrField> extFields = ExtDimHelper.getExtendFieldsByRefIds(getModelId(), extfieldRefIds).stream()
                .filter(e -> DataTypeEnum.ENUMTP.getOIndex().equals(e.getDataType()) && !"INTR_000".equals(e.getNumber())
                        || e.isLinkDim())
                .sorted(Comparator.comparingInt(IntrField::getSeq)).collect(Collectors.toList());
        dimFields.addAll(extFields);
        dimFields = dimFields.stream().sorted(Comparator.comparing(IntrField::getSeq)).collect(Collectors.toList());

        //DimensionScope
        Object dimScopeStr = getView().getFormShowParameter().getCustomParam("paperTemplateDimFieldScope");
        Map<Long, List<PaperTemplateDimFieldScopeEntry>> dimensionScopeMap = null;
        if (dimScopeStr != null) {
            List<PaperTemplateDimFieldScopeEntry> scopeEntrys = (List<PaperTemplateDimFieldScopeEntry>) ObjectSerialUtil
                    .deSerializedBytes(dimScopeStr.toString());
            // Saved entries are grouped by dimension id, falling back to extend field id when the
            // dimension is null or 0, matching the ids initRowData looks up.
            dimensionScopeMap = scopeEntrys.stream()
                    .collect(Collectors.groupingBy(e -> e.getDimension() != null && e.getDimension() != 0 ? e.getDimension() : e.getExtendFieldId()));
        }
        Object joinFieldDimensionIdstr = getView().getFormShowParameter().getCustomParam("joinFieldDimensionIds");
        Set<Long> joinFieldDimensionIds = new HashSet<>(16);
        if (joinFieldDimensionIdstr != null) {
            joinFieldDimensionIds = (Set<Long>) ObjectSerialUtil
                    .deSerializedBytes(joinFieldDimensionIdstr.toString());
        }

        // beginInit and endInit wrap the row filling; the modified flag is cleared at the end so
        // merely opening the form reports is_modify false.
        this.getModel().beginInit();
        // Two extra rows hold the seller (entity) and buyer (intercompany) dimensions ahead of the
        // fields.
        this.getModel().batchCreateNewEntryRow(DIMENTRY, dimFields.size() + 2);

        Long entityDimId = MemberReader.getDimensionIdByNum(getModelId(), PresetConstant.ENTITY_DIM);
        IntrField entityField = new IntrField(entityDimId, PresetConstant.ENTITY_DIM, IntrConstant.getSellerName(),
                "dim", null, null, null, null, null, null);
        initRowData(0, dimensionScopeMap, entityField, joinFieldDimensionIds);
        // The entity row's fixed and scope columns are locked; the same is done for the
        // intercompany row below.
        this.getView().setEnable(Boolean.valueOf(false), 0, new String[]{FIXVALUE, ISFIX, MEMBERSCOPE});

        Long internalCompanyDimId = MemberReader.getDimensionIdByNum(getModelId(),
                PresetConstant.INTERNALCOMPANY_DIM);
        IntrField internalCompanyField = new IntrField(internalCompanyDimId, PresetConstant.INTERNALCOMPANY_DIM,
                IntrConstant.getBuyerName(), "dim", null, null, null, null, null, null);
        initRowData(1, dimensionScopeMap, internalCompanyField, joinFieldDimensionIds);
        this.getView().setEnable(Boolean.valueOf(false), 1, new String[]{FIXVALUE, ISFIX, MEMBERSCOPE});
        int rowIndex = 2;
        for (IntrField field : dimFields) {
            initRowData(rowIndex, dimensionScopeMap, field, joinFieldDimensionIds);
            rowIndex++;
        }
        this.getModel().endInit();
        this.getView().updateView(DIMENTRY);
        setModified(false);
    }

    /**
     * Fills one grid row: name, id and number, then its kind. Linked fields get the NUMBERANDNAME
     * display mode and locked value columns. Enum fields get the NAME mode with that column
     * locked. Dimensions get their member model, or an error and an early return leaving the row
     * partial when the dimension is not in the cache. Saved scopes, or defaults, are then written
     * to the grid text and page cache.
     */
    private void initRowData(int rowIndex, Map<Long, List<PaperTemplateDimFieldScopeEntry>> dimensionScopeMap,
                             IntrField field, Set<Long> joinFieldDimensionIds) {
        Long dimId = field.getId();
        String dimNum = field.getNumber();
        String dimName = field.getName();
        boolean isExtendField = "ext".equals(field.getExtFieldRefType());
        this.getModel().setValue(LIST_SHOWDIM, dimName, rowIndex);
        this.getModel().setValue(LIST_DIMID, dimId, rowIndex);
        this.getModel().setValue(LIST_DIMNUM, dimNum, rowIndex);

        DynamicObject dimDyn = null;
        if (isExtendField) {
            if (field.isLinkDim()) {
                this.getModel().setValue(LIST_DIM, "bcm_structofextend", rowIndex);
                // 链接维度字段显示模式默认格式化
                this.getModel().setValue(LIST_DIAPLAYMODE, IntrDimDisplayModeEnum.NUMBERANDNAME.value, rowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{ISFIX, MEMBERSCOPE, FIXVALUE});
            } else {
                this.getModel().setValue(LIST_DIM, "bcm_enumvalue", rowIndex);
                // 枚举维度字段增加显示模式
                this.getModel().setValue(LIST_DIAPLAYMODE, IntrDimDisplayModeEnum.NAME.value, rowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{LIST_DIAPLAYMODE});
            }
        } else {
            dimDyn = MemberReader.getDimensionDynById(dimId);
            if (dimDyn == null) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("缓存中找不到ID为%1$s的%2$s，请清除缓存再重试。",
                                "IntrTmplDimFieldScopePlugin_2", "fi-bcm-formplugin", new Object[0]), dimId, dimName));
                return;
            }
            this.getModel().setValue(LIST_DIM, dimDyn.getString("membermodel"), rowIndex);
        }

        // The first saved entry supplies isFix, fixed value and display mode for the whole row,
        // overriding the display mode set above for extend fields.
        if (null != dimensionScopeMap && CollectionUtils.isNotEmpty(dimensionScopeMap.get(dimId))) {
            List<PaperTemplateDimFieldScopeEntry> dimScopes = dimensionScopeMap.get(dimId);

            this.getModel().setValue(ISFIX, dimScopes.get(0).isFix(), rowIndex);
            this.getModel().setValue(FIXVALUE, dimScopes.get(0).getFixvalueid(), rowIndex);
            this.getModel().setValue(LIST_DIAPLAYMODE, dimScopes.get(0).getDisplaymode(), rowIndex);
            if (!joinFieldDimensionIds.contains(dimId)) {
                MultiF7Results f7result = null;
                // A lone saved entry with no member, property or fixed id, outside the entity and
                // intercompany rows, is treated as unset and replaced by the default scope.
                if (dimScopes.size() == 1 && (dimScopes.get(0).getMemberid() == null || dimScopes.get(0).getMemberid() == 0L)
                        && (dimScopes.get(0).getPropertyid() == null || dimScopes.get(0).getPropertyid() == 0L)
                        && (dimScopes.get(0).getFixvalueid() == null || dimScopes.get(0).getFixvalueid() == 0L)
                        && !PresetConstant.ENTITY_DIM.equals(dimNum)
                        && !PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum)) {
                    f7result = buildParam(dimId, dimDyn, getDefaultScope(isExtendField, dimId, dimNum));
                } else {
                    f7result = buildParam(dimId, dimDyn, dimScopes);
                }
                this.getModel().setValue(MEMBERSCOPE, f7result.getShowText(), rowIndex);
                getPageCache().put(dimNum, SerializationUtils.toJsonString(f7result.toList()));
            } else {
                // Join-field dimensions with saved entries keep isFix and fixed value but get no
                // cached scope, and their value columns are locked.
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{FIXVALUE, ISFIX, MEMBERSCOPE});
            }
        } else {
            // Entity and intercompany rows without saved entries get no scope and no cache entry.
            if (PresetConstant.ENTITY_DIM.equals(dimNum) || PresetConstant.INTERNALCOMPANY_DIM.equals(dimNum)) {
                return;
            }
            if (joinFieldDimensionIds.contains(dimId)) {
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{FIXVALUE, ISFIX, MEMBERSCOPE});
                return;
            }
            MultiF7Results f7result = buildParam(dimId, dimDyn, getDefaultScope(isExtendField, dimId, dimNum));
            this.getModel().setValue(MEMBERSCOPE, f7result.getShowText(), rowIndex);
            getPageCache().put(dimNum, SerializationUtils.toJsonString(f7result.toList()));
        }
    }

    /**
     * For an extend field every current enum item becomes a RangeEnum.VALUE_10 entry. For a
     * dimension the single entry is the member whose number equals the dimension number, with
     * RangeEnum.VALUE_90.
     */
    private List<PaperTemplateDimFieldScopeEntry> getDefaultScope(boolean isExtendField, Long dimId, String dimNum) {
        List<PaperTemplateDimFieldScopeEntry> defaultScopes = new ArrayList<>(16);
        if (isExtendField) {
            DynamicObjectCollection enumItems = ExtDimHelper.getEnumValuesByExtendFieldId(dimId);
            for (DynamicObject enumItem : enumItems) {
                PaperTemplateDimFieldScopeEntry defaultScope = new PaperTemplateDimFieldScopeEntry();
                defaultScope.setMemberid(enumItem.getLong("id"));
                defaultScope.setName(enumItem.getString("enumvalue"));
                defaultScope.setScope(RangeEnum.VALUE_10.getValue());
                defaultScopes.add(defaultScope);
            }
        } else {
            PaperTemplateDimFieldScopeEntry defaultScope = new PaperTemplateDimFieldScopeEntry();
            IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(this.getModelId()),
                    dimNum, dimNum);
            // The lookup result is used without checking for NotFoundTreeNode, unlike the other
            // member lookups here.
            defaultScope.setMemberid(node.getId());
            defaultScope.setScope(RangeEnum.VALUE_90.getValue());
            defaultScopes.add(defaultScope);
        }
        return defaultScopes;
    }

    /**
     * A null dimDyn only reaches here for extend fields, since initRowData returns early when a
     * dimension record is missing. Dimension entries are resolved by member id, or by property
     * value id, in which case pid is set to that id so converToEntry recognises it. Extend entries
     * are matched against the field's current enum items.
     */
    private MultiF7Results buildParam(Long dimId, DynamicObject dimDyn,
									  List<PaperTemplateDimFieldScopeEntry> dimScopes) {
        MultiF7Results mps = new MultiF7Results();
        if (CollectionUtils.isEmpty(dimScopes)) {
            return mps;
        }
        if (dimDyn != null) {
            // 赋值设置显示文本
            for (PaperTemplateDimFieldScopeEntry dimscope : dimScopes) {
                MultiF7Result mp = new MultiF7Result();
                if (dimscope.getMemberid() != null && dimscope.getMemberid() != 0L) {
                    IDNumberTreeNode memberNode = MemberReader
                            .findMemberById(getModelId(),
                                    dimDyn.getString("membermodel"), dimscope.getMemberid());
                    if (IDNumberTreeNode.NotFoundTreeNode != memberNode) {
                        mp.setId(memberNode.getId());
                        mp.setName(memberNode.getName());
                        mp.setNumber(memberNode.getNumber());
                    }
                }
                if (dimscope.getPropertyid() != null && dimscope.getPropertyid() != 0L) {
                    DynamicObject propertyDyn = QueryServiceHelper.queryOne("bcm_definedpropertyvalue",
                            "id,name,number", new QFilter[]{new QFilter("id", "=", dimscope.getPropertyid())});
                    if (propertyDyn != null) {
                        mp.setId(propertyDyn.getLong("id"));
                        mp.setPid(propertyDyn.getLong("id"));
                        mp.setName(propertyDyn.getString("name"));
                        mp.setNumber(propertyDyn.getString("number"));
                    }
                }
                // Entries with a null or 0 scope are dropped; an entry whose member is not found
                // is still added, without id or name, if it has a scope.
                if (dimscope.getScope() != null && dimscope.getScope() != 0L) {
                    mp.setScope(dimscope.getScope());
                    mps.getList().add(mp);
                }
            }
        } else {
            DynamicObjectCollection enumItems = ExtDimHelper.getEnumValuesByExtendFieldId(dimId);
			Map<Long, DynamicObject> enumMap = enumItems.stream()
                    .collect(Collectors.toMap(k -> k.getLong("id"), v -> v, (v1, v2) -> v2));
            for (PaperTemplateDimFieldScopeEntry dimFieldScopeEntry : dimScopes) {
                DynamicObject dynamicObject = enumMap.get(dimFieldScopeEntry.getMemberid());
                if (dynamicObject != null) {
                    MultiF7Result mp = new MultiF7Result();
                    mp.setId(dimFieldScopeEntry.getMemberid());
                    mp.setName(dynamicObject.getString("enumvalue"));
                    mp.setScope(dimFieldScopeEntry.getScope());
                    mps.getList().add(mp);
                }
            }
        }
        return mps;
    }

    /**
     * Stored in the page cache, so the flag survives between requests of the same form session.
     */
    private void setModified(boolean isModified) {
        cacheTrueOrFalseFlag(IS_MODIFY, isModified);
    }

    private boolean isModified() {
        return isTrueFlagInCache(IS_MODIFY);
    }

}
