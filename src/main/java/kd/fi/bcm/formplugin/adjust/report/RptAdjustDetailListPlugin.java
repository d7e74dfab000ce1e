/*
 * Turns the adjustment list into a detail list with one row per adjustment entry instead of one
 * row per bill. The custom data provider picks out columns whose field names contain "adjustdata."
 * and keeps them in newListFields. beforePackageData adds those fields to the page data type and
 * loads the entries of the bills on the current page, filtered by the grid's column filters after
 * they are rewritten for the entry entity. It then replaces each bill row with one copy per entry,
 * filled with dimension, amount and stock-org values. The page cache key "display_flag" ("detail"
 * or "detail_link") decides whether link-generated entries are kept. Column visibility and sorting
 * depend on the model's dimensions and on the stock-org setting.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.adjust.servicehelper.AdjustQueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.dynamicObjectModel.AdjustLoadTypeEnum;
import kd.fi.bcm.common.dynamicObjectModel.IDynamicObjectModel;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class RptAdjustDetailListPlugin extends RptAdjustdListPlugin {
    /**
     * Filled by the data provider's setListFields with entry-level fields that are not on the bill
     * entity. beforePackageData adds each one's property to the page data type so rows can hold
     * values under those names.
     */
    protected List<ListField> newListFields = new ArrayList<>(10);

    @Override
    public String getBillFormId() {
        return "bcm_rptadjust_dt";
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The flag is cached before the parent's setup runs. Only "btn_detailed" gives "detail"
        // mode; any other value, including a missing param, gives "detail_link".
        setDisplay_Flag((String) getFormCustomParam("key"));
        setIsInitF7BySelected(false);
        super.afterCreateNewData(e);
    }

    @Override
    public void initF7Value() {
        // The setValue calls run between beginInit and endInit, so they count as initializing the
        // model rather than as user edits.
        getModel().beginInit();

        getModel().setValue("model", LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID")));
        getModel().setValue("cslscheme", LongUtil.toLong(getFormCustomParam("cslscheme")));
        getModel().setValue("scenario", LongUtil.toLong(getFormCustomParam("scenario")));

        getModel().setValue("year", LongUtil.toLong(getFormCustomParam("year")));
        getModel().setValue("period", LongUtil.toLong(getFormCustomParam("period")));

        long orgId = LongUtil.toLong(this.getFormCustomParam("orgId"));
        // An orgId of 0 leaves the entity selection untouched.
        if (0 != orgId) {
            this.setSelectId("entity", String.valueOf(orgId));
        }
        getModel().endInit();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Both detail buttons switch the mode, reload the list and change the displayed
        // data-handle name; every other item is handled by the parent.
        switch (itemKey) {
            case "btn_detailed":
            case "btn_detail_link":
                setDisplay_Flag(itemKey);
                // The reload must follow the flag change, because the entry query reads
                // display_flag to decide whether link entries are kept.
                refreshBillList();
                setDataHandleName("btn_detailed".equals(itemKey) ? ResManager.loadKDString("\u660e\u7ec6\u5f0f","RptAdjustDetailListPlugin_1" ,
                    "fi-bcm-formplugin", new Object[0]):
                        ResManager.loadKDString("\u660e\u7ec6\u5f0f\uff08\u542b\u8054\u52a8\uff09","RptAdjustDetailListPlugin_2" ,
                                "fi-bcm-formplugin", new Object[0])
                );
                break;
            default:
                super.itemClick(evt);
        }
    }

    public void setDisplay_Flag(String itemKey) {
        // Only the exact key "btn_detailed" stores "detail"; anything else, null included, stores
        // "detail_link".
        getPageCache().put("display_flag", "btn_detailed".equals(itemKey) ? "detail": "detail_link");
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs e) {
        // When this setting is false, the final check in the loop hides ismerge and olaporgnew and
        // disables their ordering, whatever the earlier branches set.
        boolean showStockOrg = ConfigServiceHelper.getBoolChildParam(getModelId(), "isStockOrgModifiable", "showstockorg");
        SchemeContext sctx = SchemeContext.getInstance(getModelId());
        for(IListColumn listColumn : e.getListColumns()) {
            if(!("merge".equals(listColumn.getListFieldKey()))) {
                // Every column except "merge" gets ordering and filtering, including on blank
                // values.
                listColumn.setColumnOrderAndFilter(true);
                listColumn.setBlankFieldCanOrderAndFilter(true);
            }
            if("cancelsubmitter.name".equals(listColumn.getListFieldKey()) || "cancelsubmittime".equals(listColumn.getListFieldKey())
                    || "ratifier.name".equals(listColumn.getListFieldKey()) || "ratifytime".equals(listColumn.getListFieldKey())
                    || "cancelratifier.name".equals(listColumn.getListFieldKey()) || "cancelratifytime".equals(listColumn.getListFieldKey())
                    || "process".equals(listColumn.getListFieldKey()) || "currencytext".equals(listColumn.getListFieldKey())
                    || "entrysource".equals(listColumn.getListFieldKey()) || "extendfrom".equals(listColumn.getListFieldKey())) {
                // setVisible takes a bit mask. Here 0 hides a column, and 7 | 8 | 16 | 32 (= 63)
                // is the value used for every shown column.
                listColumn.setVisible(0);
            } else if ("mycompany".equals(listColumn.getListFieldKey())) {
                // mycompany and multigaap are shown only when the model actually has those
                // dimensions.
                listColumn.setVisible(DimensionServiceHelper.existsMyCompanyDim(getModelId()) ? 7 | 8 | 16 | 32 : 0);
            } else if ("multigaap".equals(listColumn.getListFieldKey())) {
                listColumn.setVisible(DimensionServiceHelper.existsMGMultiGAAPDim(getModelId()) ? 7 | 8 | 16 | 32 : 0);
            } else if ("debit".equals(listColumn.getListFieldKey()) || "credit".equals(listColumn.getListFieldKey())) {
                // Amount columns are cast to DecimalListColumn. With setZeroShow(false) and
                // superBigDecimalShowValue, zero amounts appear blank.
                listColumn.setVisible(7 | 8 | 16 | 32);
                // 金额为0时不显示
                ((DecimalListColumn) listColumn).setNoDisplayScaleZero(false);
                ((DecimalListColumn) listColumn).setZeroShow(false);
            } else if ("dim1".equals(listColumn.getListFieldKey()) || "dim2".equals(listColumn.getListFieldKey())
                    || "dim3".equals(listColumn.getListFieldKey()) || "dim4".equals(listColumn.getListFieldKey())
                    || "dim5".equals(listColumn.getListFieldKey()) || "dim6".equals(listColumn.getListFieldKey())) {
                // dim1 to dim6 are shown only if the scheme context maps that field to a
                // dimension.
                boolean contains = sctx.getFieldMap().containsKey(listColumn.getListFieldKey());
                listColumn.setVisible(contains ? 7 | 8 | 16 | 32 : 0);
            } else if("multiplecurrency".equals(listColumn.getListFieldKey())) {
                // multiplecurrency is hidden when BlackListUtils reports the "CMTraJur" feature.
                listColumn.setVisible(BlackListUtils.hasFeatureInCm("CMTraJur")? 0:7 | 8 | 16 | 32);
            } else if ("belongorg.cslscheme.name".equals(listColumn.getListFieldKey())) {
                listColumn.setVisible(0);
            } else if ("ismerge".equals(listColumn.getListFieldKey())) {
                // ismerge stays visible but loses the ordering and filtering granted at the top of
                // the loop.
                listColumn.setColumnOrderAndFilter(false);
                listColumn.setVisible(7 | 8 | 16 | 32);
            } else
                listColumn.setVisible(7 | 8 | 16 | 32);
            // This check runs after the branch chain, so it overrides any visibility set above.
            if (!showStockOrg && ("ismerge".equals(listColumn.getListFieldKey()) ||
                    "olaporgnew".equals(listColumn.getListFieldKey()))) {
                listColumn.setColumnOrderAndFilter(false);
                listColumn.setVisible(0);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        // An anonymous provider adjusts the fields before handing them to the default
        // setListFields.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public void setListFields(List<ListField> listFields) {
                for (ListField listField : listFields) {
                    // Fields without a name skip the adjustments but are still passed to super.
                    if (listField.getFieldName() == null)
                        continue;
                    // 分录字段不在单据实体上，单独记录后在打包数据时补充属性
                    if (listField.getFieldName().contains("adjustdata.")) {
                        // A bare property named by the full field name, e.g. "adjustdata.debit",
                        // is attached to the field. The field still goes to super, since continue
                        // only skips the bussnesstype step.
                        DynamicProperty dp = new DynamicProperty();
                        dp.setName(listField.getFieldName());
                        listField.setFieldProp(dp);
                        newListFields.add(listField);
                        continue;
                    }
                    if ("bussnesstype".equals(listField.getFieldName())) {
                        try {
                            // The source combo property is cloned, so the shared metadata stays
                            // unchanged. Its items are replaced by the model's business types,
                            // each Pair giving value p2 and caption p1. Any failure, including a
                            // non-combo property, becomes a KDBizException.
                            ComboProp comboProp = (ComboProp) listField.getSrcFieldProp().clone();
                                List<Pair<LocaleString, String>> bussinessType = AdjustModelUtil
                                        .getBussinessType(RptAdjustDetailListPlugin.this.getModelId(), false);
                            List<ValueMapItem> comboItems = new ArrayList<>(bussinessType.size());
                            for(Pair<LocaleString, String> pair : bussinessType) {
                                comboItems.add(new ValueMapItem(null, pair.p2, pair.p1));
                            }
                            comboProp.setComboItems(comboItems);
                            listField.setSrcFieldProp(comboProp);
                        } catch (Exception e) {
                            throw new KDBizException(ThrowableHelper.toString(e));
                        }

                    }
                }
                // Every field, including those changed above, goes to the default provider.
                super.setListFields(listFields);
            }

        });
    }
    
   
    /**
     * 按调整单查询分录数据，将每条分录展开为一行，替换pagedata
     * 
     * @param e
     */
    @SuppressWarnings("unchecked")
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // The entry properties are added before the early return, so the type carries them even
        // when the page is empty.
        DynamicObjectType entityType = e.getPageData().getDynamicObjectType();
        for (ListField listField : newListFields) {
            entityType.addProperty(listField.getFieldProp());
        }
        // With no rows, or no entry id column on the list, the bill rows are left as they are.
        if (CollectionUtil.isEmpty(e.getPageData()) || !entityType.getProperties().containsKey("adjustdata.id")) {
            return;
        }

        SchemeContext sctx = new SchemeContext(getModelId());
        // Entries are loaded through ThreadCache under a fixed key, so the loader below runs only
        // when no value is cached for that key. The result maps adjustment bill id to its entries.
        Map<Long, List<IDynamicObjectModel>> adjust2EntriesMap =
            ThreadCache.get("beforePackageData_adjust2EntriesMap", () -> {
                List<QFilter> entryColumnQFilterList = new ArrayList<>();

                // 将列表上针对分录字段的列过滤转换为分录实体上的过滤条件
                AbstractGrid.GridState state =  ((BillList) getView().getControl("billlistap")).getEntryState();
                if (state.getColumnQFilter() != null) {

                    // Column filters are stored in the grid state as a Base64-serialized list of
                    // QFilter.
                    List<QFilter> columnQFilterList = SerializationUtils.deSerializeFromBase64(state.getColumnQFilter());
                    for (QFilter childQf : columnQFilterList) {
                        // recombine splits each filter into parts; only parts whose property
                        // mentions "adjustdata." are translated, the rest are ignored here.
                        for (QFilter qf : childQf.recombine()) {
                            String property = qf.getProperty();
                            if (StringUtil.isEmptyString(property) || !property.contains("adjustdata.")) {
                                continue;
                            }
                            // The entry field key is found by reverse lookup in
                            // detailShowFieldLinkMap, which maps entry fields to list columns. If
                            // no link exists, the prefix is stripped, e.g. "adjustdata.dseq"
                            // becomes "dseq".
                            String fieldKey = detailShowFieldLinkMap.entrySet().stream().filter(p -> property.equalsIgnoreCase(p.getValue())).map(Map.Entry::getKey)
                                    .findFirst().orElseGet(() -> property.replaceAll("adjustdata.", ""));
                            // Keys that are not properties of bcm_rptadjustdata are dropped, so
                            // the filter never references unknown fields.
                            if (!StringUtil.isEmptyString(fieldKey) && EntityMetadataCache.getDataEntityType("bcm_rptadjustdata").getProperty(fieldKey) != null) {
                                // 维度字段同时按编码和名称过滤
                                if (!sctx.getFieldMap().containsKey(fieldKey)
                                    && !fieldKey.equalsIgnoreCase("mycompany")
                                    && !fieldKey.equalsIgnoreCase("internalcompany")
                                    && !fieldKey.equalsIgnoreCase("multigaap")
                                    && !fieldKey.equalsIgnoreCase("datasort")
                                    && !fieldKey.startsWith("dim")) {
                                    // Plain entry fields only need the property renamed to the
                                    // entry-entity key.
                                    qf.__setProperty(fieldKey);
                                } else {
                                    // Dimension-like fields are matched on both number and name.
                                    // With "!=" X, the condition becomes number != X AND name !=
                                    // X, so a row is excluded if either matches. Positive
                                    // operators join the two with OR.
                                    QFilter numberFilter = qf.copy();
                                    QFilter nameFilter = qf.copy();
                                    numberFilter.__setProperty(fieldKey + ".number");
                                    nameFilter.__setProperty(fieldKey + ".name");
                                    if ("not like".equalsIgnoreCase(qf.getCP()) || "!=".equalsIgnoreCase(qf.getCP())
                                        || "<>".equalsIgnoreCase(qf.getCP())) {
                                        qf = numberFilter.and(nameFilter);
                                    } else {
                                        qf = numberFilter.or(nameFilter);
                                    }
                                }
                                // 嵌套条件中仍引用分录字段的，替换为恒真或恒假条件
                                qf.getNests(true).forEach(cq -> {
                                    QFilter qFilter = cq.getFilter();
                                    if (qFilter.getProperty().contains("adjustdata")) {
                                        qFilter.__setProperty("1");
                                        qFilter.__setCP(cq.isAnd() ? "=" : "!=");
                                        qFilter.__setValue(1);
                                    }});
                                entryColumnQFilterList.add(qf);
                            }
                        }
                    }
                }

                // Entries are limited to the bills on the current page.
                Set<Long> adjustIds = e.getPageData().stream()
                    .map(pageDatum -> pageDatum.getLong("id"))
                    .collect(Collectors.toSet());
                entryColumnQFilterList.add(new QFilter("model", "=", getModelId()));
                entryColumnQFilterList.add(new QFilter("adjust", "in", adjustIds));
                // Only default-currency entries are loaded.
                entryColumnQFilterList.add(new QFilter("isdefaultcurrency", "=", "1"));
                // 非联动显示时排除联动生成的分录
                if (!"detail_link".equals(getPageCache().get("display_flag"))) {
                    // In "detail" mode, entries whose source is a link type are excluded;
                    // "detail_link" keeps them.
                    entryColumnQFilterList.add(new QFilter("entrysource", "not in", EntrySourceEnum.getLinkListToString()));
                }
                // Rows come back sorted by showseq, groupnum, dseq and currency number. groupingBy
                // keeps that encounter order inside each bill's list.
                return AdjustQueryServiceHelper.loadDataFromDB(AdjustLoadTypeEnum.DataSetRow, "bcm_rptadjustdata", getSelectProperties(sctx),
                        entryColumnQFilterList.toArray(new QFilter[0]), "showseq,groupnum,dseq,currency.number asc")
                        .stream().collect(Collectors.groupingBy(a -> a.getBaseDataId("adjust")));
        });
        boolean showStockOrg = ConfigServiceHelper
                .getBoolChildParam(getModelId(), "isStockOrgModifiable", "showstockorg");
        // If a bill id appears twice on the page, its entries are produced only once.
        Set<Long> pkSet = new HashSet<>();
        PermissionService permImpl = PermissionServiceImpl.getInstance(getModelId());
        // New rows are collected separately and swapped in at the end, so the page data is not
        // changed while it is being iterated.
        DynamicObjectCollection pageDataClone = new DynamicObjectCollection();

        for (DynamicObject adjustBill : e.getPageData()) {
            // 同一调整单只处理一次
            if (!pkSet.add(adjustBill.getLong("id")))
                continue;
            List<IDynamicObjectModel> entries = adjust2EntriesMap.get(adjustBill.getLong("id"));
            // Bills with no matching entries disappear from the page, because only entry copies
            // are put back.
            if (entries == null || entries.isEmpty())
                continue;
            // For org-relation processes, the merge column is filled and the Entity dimension is
            // skipped in the permission check.
            final boolean isOrgRela = OrgRelaProcessMembPool.isRelaProcess(adjustBill.getString("process"));
            for (IDynamicObjectModel adjustData : entries) {
                // Each entry gets its own copy of the bill row, so bill columns repeat on every
                // entry row.
                DynamicObject entryClone = (DynamicObject) OrmUtils.clone(adjustBill, false, false);
                boolean hasPerm = true;
                // Each entry value is written only if its column exists in the page data type,
                // avoiding sets on absent properties.
                if(entityType.getProperties().containsKey("adjustdata.dseq")) {
                    entryClone.set("adjustdata.dseq" ,adjustData.get("dseq"));
                }
                if(entityType.getProperties().containsKey("adjustdata.sumary")) {
                    entryClone.set("adjustdata.sumary" ,adjustData.get("description"));
                }
                if(entityType.getProperties().containsKey("adjustdata.merge") && isOrgRela) {
                    entryClone.set("adjustdata.merge" ,superDimShowValue("Entity", adjustData.getLong("adjust.entity")));
                }
					      
                for (Dimension dim : sctx.getDimensions()) {
                    long memeId = adjustData.getBaseDataId(dim.getFieldmapped());
                    // 任一维度成员无权限则不显示金额
                    if (!permImpl.isAdmin() && hasPerm && !(isOrgRela && "Entity".equalsIgnoreCase(dim.getNumber()))) {
                        hasPerm = !permImpl.hasNoPerm(dim.getId(), memeId);
                    }
                    // Linked dimension columns receive "number|name" from superDimShowValue, or
                    // null when the member is not found.
                    if (detailShowFieldLinkMap.containsKey(dim.getFieldmapped())) {
                        String linkFieldStr = detailShowFieldLinkMap.get(dim.getFieldmapped());
                        if(!StringUtil.isEmptyString(linkFieldStr)
                            && entityType.getProperties().containsKey(linkFieldStr)) {
                            entryClone.set(linkFieldStr, superDimShowValue(dim.getNumber(), memeId));
                        }
                    }
                }
                
                if(entityType.getProperties().containsKey("adjustdata.debit")) {
                    // Debit is null when permission is missing or the amount is zero.
                    entryClone.set("adjustdata.debit", hasPerm ? superBigDecimalShowValue(adjustData.getBigDecimal("debit")) : null);
                }
                if(entityType.getProperties().containsKey("adjustdata.credit")) {
                    entryClone.set("adjustdata.credit", hasPerm ? superBigDecimalShowValue(adjustData.getBigDecimal("credit")) : null);
                }
                if (showStockOrg) {
                    if (entityType.getProperties().containsKey("adjustdata.olaporgnew")) {
                        entryClone.set("adjustdata.olaporgnew", adjustData.get("olaporg"));
                    }
                    if (entityType.getProperties().containsKey("adjustdata.ismerge")) {
                        // ismerge gets one mark when olaporg is empty, the other mark when olaporg
                        // has no "_", and a computed mark when it contains "_".
                        String olaporg = adjustData.getString("olaporg");
                        if (StringUtils.isEmpty(olaporg)) {
                            entryClone.set("adjustdata.ismerge", "\u00d7");
                        } else if (olaporg.contains("_")) {
                            IDNumberTreeNode childNode = BcmThreadCache.findMemberByNum(getCtx().getModelNum(),
                                            "Entity", olaporg);
                            if (childNode == IDNumberTreeNode.NotFoundTreeNode) {
                                entryClone.set("adjustdata.ismerge", "\u00d7");
                            } else {
                                FilterOrgStructParam param =
                                        new FilterOrgStructParam(getCtx().getModelId(), getCtx().getScenarioId(),
                                                getCtx().getFyId(), getCtx().getPeriodId());
                                Table<String, String, Boolean> mergeStructTable = InvestServiceHelper
                                        .getMergeStructInfoSetting(getCtx().getModelId(), getCtx().getScenarioId(),
                                                getCtx().getFyId(), getCtx().getPeriodId());
                                entryClone.set("adjustdata.ismerge",
                                        !EntityVersioningUtil
                                                .filterEffectiveOrgByMergeStruct(param,
                                                        Collections.singletonList(childNode.getId())).isEmpty()
                                                && !Boolean.FALSE.equals(mergeStructTable
                                                .get(childNode.getParent().getNumber(), childNode.getNumber()))
                                                ? "\u221a" : "\u00d7");
                            }
                        } else {
                            entryClone.set("adjustdata.ismerge", "\u221a");
                        }
                    }
                }
                pageDataClone.add(entryClone);
            }
        }
        // The bill rows are replaced with the per-entry rows.
        e.getPageData().clear();
        e.getPageData().addAll(pageDataClone);
    }
    @Override
    public void packageData(PackageDataEvent e) {
        // Only debit and credit column descriptors get DynUtils number formatting before the
        // default packaging.
        if(ColumnDesc.class.isAssignableFrom(e.getSource().getClass())){
            String key = ((ColumnDesc)e.getSource()).getKey();
            switch(key){
                case "debit":
                case "credit":
                    DynUtils.formatNumber(e);
                    break;
            }
        }
        super.packageData(e);
    }
    /**
     * 查询分录数据的字段
     * @param sctx
     * @return
     */
    private String getSelectProperties(SchemeContext sctx){
        // The fixed fields feed the columns filled above; the scheme's field map keys add the
        // dimension fields.
        return "olaporg,adjust,dseq,debit,credit,description,adjust.entity,"
                + String.join(",", sctx.getFieldMap().keySet());
    }

    private String superDimShowValue(String dimNum, long memId) {
        // Members are resolved through BcmThreadCache by model number, dimension number and id.
        IDNumberTreeNode memeNode = BcmThreadCache.findNodeById(getCtx().getModelNum(), dimNum, memId);
        if (memeNode == IDNumberTreeNode.NotFoundTreeNode) {
            return null;
        }
        return memeNode.getNumber() + "|" + memeNode.getName();
    }

    /**
     * 金额为空或0时返回null
     * @param value
     * @return
     */
    private BigDecimal superBigDecimalShowValue(BigDecimal value) {
        // compareTo ignores scale, so 0.00 also returns null, where equals(BigDecimal.ZERO) would
        // not.
        return value != null && BigDecimal.ZERO.compareTo(value) != 0 ? value : null;
    }
}
