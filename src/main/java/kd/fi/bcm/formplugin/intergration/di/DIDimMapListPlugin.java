/*
 * Edits the dimension mappings (bcm_isdimmap records) of a chosen DI integration scheme as rows of
 * an entry grid on a list page. Choosing a model and a scheme loads the stored mappings into rows,
 * and dialogs opened from the target, source and default value cells write ids and display text
 * back into the current row, adjusting its mapping type and which priority cells are editable.
 * Saving validates the rows, classifies each as added, modified or unchanged by comparing string
 * signatures of page and stored data, and collects stored mappings missing from the page for
 * deletion. It then either saves at once in a new transaction or first asks for confirmation when
 * member mappings or table route data would be cleared. The answer to that prompt is handled in
 * confirmCallBack, which reads the DTO list and the clear flag that were left in the page cache.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.model.SrcDimCommonModel;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.intergration.util.DISchemeUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * Declares only static constants, so state between events lives in the data model and the page
 * cache: "schemeId" is written by schemeChanged and read when source names are shortened, while
 * DI_MAPPING_DTOS and NEED_CLEAR_TABLE_ROUTE are written just before the save prompt and read back
 * by confirmCallBack.
 */
public class DIDimMapListPlugin extends DIAbstractListPlugin {
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String TAG_DIM = "tagdim";
    private static final String TAG_DIM_IDS = "tagdimids";
    private static final String DIM_IDS ="dimids";
    /** The fields of a stored bcm_isdimmap row that the page and stored dimension sets are built from. */
    private static final String DIM_MAP_FIELDS = "id, tagdimension, tagdimtype, tagbyfrom" +
            ", srcdimension, srcdimtype, srcbyfrom, mappedtype, srcmemname, tagmemname, mappedtype,priority,tagmemb,inheritancescheme";
    private static final String SRC_DIM = "srcdim";
    private static final String SRC_DIM_IDS = "srcdimids";
    private static final String TAG_DIM_DEF_VALUE = "tagdimdefvalue";
    private static final String TAG_DIM_DEF_VALUE_IDS = "tagdimdefvalueids";
    private static final String SET_DIM_MAP = "setDimMap";
    private static final String TYPE = "type";
    /**
     * Keys of the per-selection maps built in closedCallBackDimMap; the NAME entries become the
     * row's display text and the ID entries its comma-separated id list.
     */
    public static final String NAME = "mname1";
    public static final String NUMBER = "mnum1";
    public static final String ID = "mid1";
    private static final String SCHEME = "scheme";
    private static final String MODEL = "model";
    /**
     * Separator placed between display names in the target and source cells, while ids use a
     * comma; setTargDimDefValue detects a multi-dimension target by finding this sign in the
     * display text.
     */
    private static final String CAESURA_SIGN = "、";
    /**
     * Save classifications written by checkDataModify: saveDimMappings skips SAME rows, reloads
     * and rebuilds MODIFY rows, and creates ADD rows with new sequence numbers.
     */
    private static final String SAVE_TYPE_MODIFY = "modify";
    private static final String SAVE_TYPE_SAME = "same";
    private static final String SAVE_TYPE_ADD = "add";
    /**
     * Page cache key for the byte-serialized DTO list kept between the save prompt and
     * confirmCallBack, so the answer acts on the classification made when Save was clicked.
     */
    private static final String DI_MAPPING_DTOS = "diMappingDTOs";
    private static final String PRIORITY = "priority";
    private static final String DATATYPE = "datatype";
    private static final String INHERITANCE_SCHEME = "inheritancescheme";
    private static final String SELECT_FIELD = "selectField";
    /**
     * Page cache key for "1" or "0", the table route decision taken at Save time and read back in
     * confirmCallBack.
     */
    private static final String NEED_CLEAR_TABLE_ROUTE = "needcleartableroute";
    private static final String MAPPED_TYPE = "mappedtype";
    /**
     * Dimension numbers that, on extended-product schemes, may only take a target default value
     * and not a source dimension; checkMustTagDefaultMember refuses source selection for them.
     */
    private static final List<String> MUST_TAG_DIM_DEF_LIST = Arrays.asList(DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(), DimTypesEnum.SCENARIO.getNumber());

    @Override
    public void registerListener(EventObject e) {
        // The scheme picker may be absent from the layout, so its listener is attached only when
        // it is found; the inheritance scheme picker below is used without that check.
        BasedataEdit bdEdit = this.getControl(SCHEME);
        if(bdEdit!= null){
            bdEdit.addBeforeF7SelectListener(this);
        }
        super.registerListener(e);
        // These three cell keys are the ones click() dispatches on to open the dimension and
        // default value dialogs.
        addClickListeners(TAG_DIM, SRC_DIM, TAG_DIM_DEF_VALUE);
        EntryGrid entry = getControl("entryentity");
        // Every row selection re-evaluates whether the now current row may be deleted.
        entry.addRowClickListener(new RowClickEventListener() {

            @Override
            public void entryRowClick(RowClickEvent evt) {
                rowClick();
            }

        });
        BasedataEdit edit = this.getControl(INHERITANCE_SCHEME);
        edit.addBeforeF7SelectListener(this);
    }

    /**
     * Enables the delete button for the current row unless the row must stay. A system row stays
     * when it maps a plain dimension (empty data type) or an extension field found by
     * isUniqueEXTFiled; a non-system row stays only when its mapping type is special. With no
     * current row the button is left as it is.
     */
    private void rowClick() {
        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObject rowObj = getModel().getEntryRowEntity("entryentity", rowIndex);
        if (rowObj == null) {
            return;
        }
        if (rowObj.getBoolean("issys")) {
            if(isOlapDim(rowObj)){
                setDeleteBtnDisable();
            }else if (isUniqueEXTFiled(rowObj.getLong("tagdimids"))){
                setDeleteBtnDisable();
            }else {
                setDeleteBtnEnable();
            }
        } else {
            if (rowObj.getString("mappedtype") != null && rowObj.getString("mappedtype").equals(DimMappTypeEnum.SPECIAL.getCode())) {
                setDeleteBtnDisable();
            } else {
                setDeleteBtnEnable();
            }
        }
    }

    /**
     * Reads the extension model a scheme points to; the queryOne result is dereferenced at once,
     * so the scheme id must exist.
     */
    private Long getExtendsModelId(Long schemeId) {
        QFBuilder qfBuilder = new QFBuilder("id", "=", schemeId);
        DynamicObject dyn = QueryServiceHelper.queryOne("bcm_isscheme", "extendsmodel", qfBuilder.toArray());
        return dyn.getLong("extendsmodel");
    }

    /**
     * Returns true when the row's data type is empty, that is, the target is a dimension rather
     * than an extension field, since extension field rows get a data type in
     * closedCallBankExtFiled.
     */
    private boolean isOlapDim(DynamicObject  rowObj) {
        if (StringUtils.isNotEmpty(rowObj.getString("datatype"))) {
            return Boolean.FALSE;
        }else {
            return Boolean.TRUE;
        }
    }


    /**
     * Looks in bcm_extmodelfield for the field under the scheme's extension model with the
     * uniquecheck condition, joined with an or on isnecessary as QFBuilder composes it; any match
     * keeps a system row from being deleted.
     */
    private Boolean isUniqueEXTFiled(Long extField) {
        Long schemeId = ((DynamicObject)this.getModel().getValue("scheme")).getLong("id");
        Long extModelId = getExtendsModelId(schemeId);

        QFBuilder qfBuilder = new QFBuilder("extmodelid", "=", extModelId).add("extfield", "=", extField).add("uniquecheck", "=", "1").or("isnecessary","=","1");
        return QueryServiceHelper.exists("bcm_extmodelfield", qfBuilder.toArray());
    }

    private void setDeleteBtnEnable() {
        this.getView().setEnable(Boolean.TRUE, new String[]{"delete"});
    }

    private void setDeleteBtnDisable() {
        this.getView().setEnable(Boolean.FALSE, new String[]{"delete"});
    }

    /**
     * Recomputes which priority cells are editable after rows change. The order matters: every
     * cell is disabled first, then rows whose target is shared with another row and that have no
     * default values are enabled, then a target used by a single row has its priority reset to 0.
     * Example: target ids 101, 101, 102 enable both 101 rows and zero the 102 row.
     */
    private void setPriorityState () {
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        Map<String, Integer> tagDimCountMap = getTagDimMap(entryEntity);
        Set<String> isSameTagDim = getSameTagDim(tagDimCountMap);
        Set<String> onlyOneTagDim = getOneTagDim(tagDimCountMap);
        setAllPriorityDisable(entryEntity);
        setPriorityEnable(isSameTagDim,entryEntity);
        emptyPriorityState(onlyOneTagDim,entryEntity);
    }


    /**
     * Counts rows per target id, leaving out target-default and special rows so they neither need
     * nor block a priority; rows without a target id are counted under whatever key getString
     * returns for them.
     */
    private Map<String, Integer> getTagDimMap(DynamicObjectCollection entryEntity) {
        Map<String, Integer> tagDimCountMap = new HashMap<>(entryEntity.size());
        for(DynamicObject d : entryEntity){
            if(!DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(d.getString(MAPPED_TYPE)) && !DimMappTypeEnum.SPECIAL.getCode().equals(d.getString(MAPPED_TYPE)) ){
                tagDimCountMap.put(d.getString("tagdimids"),tagDimCountMap.getOrDefault(d.getString("tagdimids"),0) + 1);
            }
        }
        return tagDimCountMap;
    }

    /**
     * Targets used by exactly one counted row; a priority means nothing for them, so
     * emptyPriorityState resets it.
     */
    private Set<String> getOneTagDim(Map<String, Integer> tagDimCountMap) {
        Set<String> onlyOneTagDim = new HashSet<>(8);
        Set<Map.Entry<String, Integer>> set = tagDimCountMap.entrySet();
        for (Map.Entry<String, Integer> integerEntry : set) {
            if(integerEntry.getValue() == 1){
                onlyOneTagDim.add(integerEntry.getKey());
            }
        }
        return onlyOneTagDim;
    }

    /**
     * Targets used by more than one counted row; empty keys are dropped so unfilled rows never
     * demand a priority.
     */
    private Set<String> getSameTagDim(Map<String, Integer> tagDimCountMap) {
        Set<String> isSameTagDim = new HashSet<>(8);
        Set<Map.Entry<String, Integer>> set = tagDimCountMap.entrySet();
        for (Map.Entry<String, Integer> integerEntry : set) {
            if(integerEntry.getValue() > 1 && StringUtils.isNotEmpty(integerEntry.getKey())){
                isSameTagDim.add(integerEntry.getKey());
            }
        }
        return isSameTagDim;
    }

    /**
     * Disables by row index, so the index must follow the entry collection's order.
     */
    private void setAllPriorityDisable(DynamicObjectCollection entryEntity) {
        for(int k = 0; k < entryEntity.size(); k++) {
            this.getView().setEnable(Boolean.FALSE,k,new String[]{PRIORITY});
        }
    }

    /**
     * j tracks the row index alongside the loop because setValue needs it; only rows holding a
     * non-zero priority are written.
     */
    private void emptyPriorityState(Set<String> onlyOneTagDim, DynamicObjectCollection entryEntity) {
        for (String s : onlyOneTagDim) {
            int j = 0;
            for (DynamicObject d : entryEntity) {
                if(s.equals(d.getString("tagdimids")) && d.getLong(PRIORITY) != 0) {
                    this.getModel().setValue(PRIORITY,0,j);
                }
                j++;
            }
        }
    }

    /**
     * Rows with default values stay disabled, matching checkSameTagDimPriority, which does not
     * demand a priority from them.
     */
    private void setPriorityEnable(Set<String> isSameTagDim, DynamicObjectCollection entryEntity) {
        if(isSameTagDim.size() > 0 ) {
            for (String s : isSameTagDim) {
                int j = 0;
                for (DynamicObject d : entryEntity) {
                    if (s.equals(d.getString("tagdimids")) && StringUtils.isEmpty(d.getString("tagdimdefvalueids"))) {
                        this.getView().setEnable(Boolean.TRUE, j, new String[]{PRIORITY});
                    }
                    j++;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        Object type = e.getSource();
        // A freshly added row starts with a read-only priority until a target choice makes it
        // shared.
        if (type instanceof NewEntry) {
            int index = this.getModel().getEntryCurrentRowIndex("entryentity");
            this.getView().setEnable(Boolean.FALSE, index, new String[]{PRIORITY});
        }

        // After a row is deleted, both the priority cells and the delete button state of the row
        // that becomes current must be recomputed.
        if (type instanceof DeleteEntry) {
            setPriorityState();
            rowClick();
        }
    }

    /**
     * On page creation the entry is reset; if the scheme field already holds a scheme with a
     * non-zero id, its mappings are loaded and its version number shown, while an empty scheme
     * blanks the version. A scheme with id 0 leaves the version untouched.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshBillByUserSelect(Collections.emptyList(),false);
        getPageCache().put("showall","true");
        DynamicObject scheme = (DynamicObject)getModel().getValue(SCHEME);
        if (scheme != null) {
            Long schemeId = scheme.getLong("id");
            if (schemeId != 0L) {
                schemeChanged(schemeId);
                getModel().setValue("version", scheme.getString("versionnumber"));
            }
        }else {
            getModel().setValue("version", "");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Every toolbar item except btn_exit needs a model and a scheme; validate shows the tip
        // itself, so this only stops.
        if (!validate() && !"btn_exit".equals(itemKey)) {
            return;
        }
        if ("btn_refresh".equals(itemKey)) {
            refreshEntity();
        }
        // Save runs in this order: validate rows, classify them, collect deletions, then either
        // save directly or ask first. The prompt result and the route flag both use the same page
        // and stored dimension sets built by checkDataModify and completed with removed rows.
        if ("btn_save".equals(itemKey)) {
            String errorMsg = checkEntryEntity();
            if (errorMsg != null) {
                this.getView().showErrorNotification(errorMsg);
                return;
            }
            // The DTOs are a snapshot of the grid rows; dimmappingid is 0 for rows never saved.
            List<DIMappingDTO> diMappingDTOs = getDIMappingDTOs();
            Set<Long> checkIds = new HashSet<>(8);
            Set<String> allPageDims = new HashSet<>(diMappingDTOs.size() * 2);
            Set<String> allDBDims = new HashSet<>(diMappingDTOs.size() * 2);
            // Writes each DTO's save type and member-map flag, fills checkIds with rows whose
            // structure changed, and fills both dimension id sets.
            checkDataModify(diMappingDTOs, checkIds,allPageDims,allDBDims);
            // Stored ids no longer on the page join checkIds because their member mappings go with
            // them, and their dimensions join allDBDims so that removing a row counts as a
            // dimension change.
            Set<Long> deleteIds = getNeedDeleteDimMapIds(diMappingDTOs);
            checkIds.addAll(deleteIds);
            for (Long deleteId : deleteIds) {
                DynamicObject deleted = BusinessDataServiceHelper.loadSingle(deleteId, "bcm_isdimmap", DIM_MAP_FIELDS);
                if (deleted != null) {
                    getDBDimData(deleted, Boolean.FALSE, allDBDims);
                }
            }
            DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
            Long schemeId = scheme.getLong("id");
            // An empty prompt means neither member mappings nor table route data would be lost,
            // which sends the save straight to doSave.
            String prompt = showConfirm(checkIds,allPageDims,allDBDims,schemeId);
            String needClearTableRoute = needClearTableRoute(allPageDims,allDBDims,schemeId) ? "1" : "0";
            if(StringUtils.isNotEmpty(prompt)){
                Map<Integer, String> nameMap = new HashMap<>(2);
                nameMap.put(7, ResManager.loadKDString("生成新版本", "ISDimMappingAddPlugin_13", "fi-bcm-formplugin", new Object[0]));
                // The callback id "change" routes the answer to confirmCallBack; the name map
                // gives one of the buttons a custom caption for generating a new version.
                this.getView().showConfirm(prompt, "", MessageBoxOptions.YesNoCancel, ConfirmTypes.Save, new ConfirmCallBackListener("change", this), nameMap);
                // The DTOs are cached after checkDataModify set their save types, so the confirmed
                // save reuses this classification instead of recomputing it.
                getPageCache().put(DI_MAPPING_DTOS, ObjectSerialUtil.toByteSerialized(diMappingDTOs));
                getPageCache().put(NEED_CLEAR_TABLE_ROUTE,needClearTableRoute);
                return;
            }
            doSave(diMappingDTOs,deleteIds);
        }

    }

    /**
     * Picks one of three messages from two facts: whether any changed or deleted mapping has
     * member mappings (needConfirm) and whether table route data must be cleared. When neither
     * holds it returns "", and only then is no confirmation shown.
     */
    private String showConfirm(Set<Long>checkIds,Set<String> allPageDims,Set<String> allDBDims,Long schemeId) {
        String prompt = "";
        Boolean needClearTableRoute = needClearTableRoute(allPageDims,allDBDims,schemeId);
        Boolean needConfirmFlag = Boolean.FALSE;
        Boolean checkIdsFlag = checkIds.size()>0;
        if(checkIdsFlag){
            needConfirmFlag = needConfirm(checkIds);
        }
        if(needConfirmFlag && !needClearTableRoute){
            prompt = ResManager.loadKDString("修改当前维度映射将会清除已存在的成员映射配置，请确认下一步操作", "ISDimMappingAddPlugin_6", "fi-bcm-formplugin", new Object[0]);
        }
        if(needConfirmFlag && needClearTableRoute){
            prompt = ResManager.loadKDString("修改当前维度映射将会清除已存在的集成方案历史数据及成员映射配置，请确认下一步操作", "ISDimMappingAddPlugin_9", "fi-bcm-formplugin", new Object[0]);
        }
        if(!needConfirmFlag && needClearTableRoute){
            prompt = ResManager.loadKDString("修改当前维度映射将会清除集成方案历史数据，请确认下一步操作", "ISDimMappingAddPlugin_10", "fi-bcm-formplugin", new Object[0]);
        }
        return prompt;
    }

    /**
     * Clearing is needed only when the scheme already has table route data and the set of
     * dimension ids on the page differs from the stored set. Example: page {101, 201} against
     * stored {101, 202} differs, while reordering rows alone leaves the sets equal.
     */
    private Boolean needClearTableRoute(Set<String> allPageDims, Set<String> allDBDims, Long schemeId) {
        if(DIIntegrationUtil.existTableRouteData(schemeId)){
            return allPageDims != null && !allPageDims.equals(allDBDims);
        }else {
            return Boolean.FALSE;
        }

    }

    /**
     * Deletes first, then saves, inside a new transaction; any failure marks it for rollback and
     * surfaces one generic message while the cause is logged. The grid is reloaded from storage
     * only after the transaction block closes, so it shows the committed rows.
     */
    private void doSave(List<DIMappingDTO> diMappingDTOs,Set<Long> deleteIds) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                deleteDimMapById(deleteIds);
                saveDimMappings(diMappingDTOs);
            } catch (Exception e) {
                tx.markRollback();
                this.log.error("doSave failed,information:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30), e);
                throw new KDBizException(ResManager.loadKDString("维度映射保存失败。", "DIDimMapListPlugin_7", "fi-bcm-formplugin", new Object[0]));
            }
        }
        refreshEntity();
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DISchemeEditPlugin_17", "fi-bcm-formplugin", new Object[0]), 5000);
    }

    /**
     * A non-null result means at least one bcm_isgroupmap record references one of the given
     * mapping ids, so member mappings would be lost.
     */
    private Boolean needConfirm(Set<Long> modifyMappingIds) {
        DynamicObject groupDys = BusinessDataServiceHelper.loadSingle("bcm_isgroupmap", "data",
                new QFilter[]{new QFilter("dimmapid", "in", modifyMappingIds)});
        if(groupDys != null){
            return Boolean.TRUE;
        }else {
            return Boolean.FALSE;
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "change":
                // Yes clears what the prompt announced, inside a new transaction: table route data
                // when the cached flag is "1", then member mappings of rows whose structure
                // changed and of stored rows to delete, and finally doSave. Delete ids are
                // recomputed from storage here rather than cached.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    try (TXHandle tx = TX.requiresNew()) {
                        try {
                            List<DIMappingDTO> diMappingDTOs = (List<DIMappingDTO>) ObjectSerialUtil.deSerializedBytes(getPageCache().get(DI_MAPPING_DTOS));
                            String needClearTableRoute = getPageCache().get(NEED_CLEAR_TABLE_ROUTE);
                            if("1".equals(needClearTableRoute)){
                                DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
                                Long schemeId = scheme.getLong("id");
                                DIIntegrationUtil.clearTableRoute(schemeId);
                            }
                            Set<Long> deleteIds = getNeedDeleteDimMapIds(diMappingDTOs);
                            // Only MODIFY rows flagged by checkDataModify lose member mappings, so
                            // a row whose priority or inheritance scheme alone changed keeps them.
                            Set<Long> checkIds = diMappingDTOs.stream().
                                    filter(dto -> SAVE_TYPE_MODIFY.equals(dto.getDataSaveType()) && dto.getDataDeleteMemberMap()).
                                    map(DIMappingDTO::getMappingid).collect(Collectors.toSet());
                            if(deleteIds.size()>0) {
                                checkIds.addAll(deleteIds);
                            }
                            DISchemeUtil.deleteMemberMap(checkIds);
                            doSave(diMappingDTOs,deleteIds);
                        } catch (Exception e) {
                            tx.markRollback();
                            this.log.error("confirmCallBack change failed,information:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30), e);
                            throw new KDBizException(ResManager.loadKDString("维度映射保存失败。", "DIDimMapListPlugin_7", "fi-bcm-formplugin", new Object[0]));
                        }

                    }
                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                    // No keeps the edits unsaved and opens the new-version form for this scheme
                    // instead.
                    DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
                    Long schemeId = scheme.getLong("id");
                    String number = scheme.getString("number");
                    doNewVersion(number,schemeId);
                }else {
                    // Cancel drops the cached DTOs and clears the model's changed flag.
                    getPageCache().remove(DI_MAPPING_DTOS);
                    getModel().setDataChanged(false);
                }
            default:
        }
    }

    /**
     * Passes the scheme's highest version number to the new-version form: schemes of the current
     * model sharing this number are sorted by version descending and the first is taken. The
     * form's result comes back through closedCallBack under "newversion".
     */
    private void doNewVersion(String number,Object schemeId){
        DynamicObject modelDyn = (DynamicObject)getModel().getValue(MODEL);
        QFBuilder qf = new QFBuilder(MODEL, "=", modelDyn.getLong("id"));
        qf.add("number", "=", number);
        DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "id, versionnumber", qf.toArray(), "versionnumber desc");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_isschemenewversion");
        formShowParameter.setCaption(ResManager.loadKDString("版本新增", "ISSchemeListPlugin_18", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("newversion", schemeId);
        formShowParameter.setCustomParam("maxVersionNumber", schemes.get(0).getBigDecimal("versionnumber"));
        formShowParameter.setCustomParam("modelId", modelDyn.getLong("id"));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "newversion"));
        getView().showForm(formShowParameter);
    }

    /**
     * Checks the model before the scheme and shows a tip for the first one missing; callers treat
     * false as "do nothing".
     */
    private boolean validate() {
        if(getModel().getValue(MODEL) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择“体系”。", "DISBaseEntQueryListPlugin_2", "fi-bcm-formplugin", new Object[0]));
            return false;
        }else if(getModel().getValue(SCHEME) == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择方案。", "DISBaseEntQueryListPlugin_4", "fi-bcm-formplugin", new Object[0]));
            return false;
        }else {
            return true;
        }

    }

    /**
     * An empty set is a no-op; default mappings are removed through DISchemeUtil before the
     * mapping rows themselves, and any failure is logged and rethrown as a business exception.
     */
    private void deleteDimMapById(Set<Long> ids) {
        try {
            if (ids.size() == 0) {
                return;
            }
            DISchemeUtil.deleteDefMapping(ids);
            DeleteServiceHelper.delete("bcm_isdimmap", new QFilter("id", "in", ids).toArray());
        } catch (Exception e) {
            this.log.error("deleteDimMapById failed,information:"+ ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30), e);
            throw new KDBizException(ResManager.loadKDString("维度映射分录删除失败。", "DIDimMapListPlugin_5", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Stored ids minus those on the page; stored {11, 12, 13} with page {11, 13} gives {12}.
     */
    private Set<Long> getNeedDeleteDimMapIds(List<DIMappingDTO> diMappingDTOs) {
        Set<Long> pageIds = getPageDimMapIds(diMappingDTOs);
        DynamicObject scheme = (DynamicObject)getModel().getValue(SCHEME);
        Long schemeId = scheme.getLong("id");
        Set<Long> DBIds = getDBDimMapIds(schemeId);
        DBIds.removeAll(pageIds);
        return DBIds;
    }

    /**
     * Uses the same filter as queryDimMapping, so special mappings left out of the grid when the
     * special status is off are not taken as removed and deleted.
     */
    private Set<Long> getDBDimMapIds(Long schemeId) {
        QFBuilder filter = new QFBuilder("scheme", "=",schemeId);
        if(!DIIntegrationUtil.getSpecialMappingStatus(schemeId)) {
            filter.add("mappedtype", "!=", DimMappTypeEnum.SPECIAL.getCode());
        }
        return QueryServiceHelper.query("bcm_isdimmap","id",filter.toArray())
                .stream().map(t-> t.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * New rows (null or 0 id) are skipped since they have no stored record to keep.
     */
    private Set<Long> getPageDimMapIds(List<DIMappingDTO> diMappingDTOs){
        Set<Long> pageIds = new HashSet<>(diMappingDTOs.size());
        for(DIMappingDTO mappingDTO :diMappingDTOs){
            if(null !=mappingDTO.getMappingid() && mappingDTO.getMappingid() != 0L){
                pageIds.add(mappingDTO.getMappingid());
            }

        }
        return pageIds;
    }

    /**
     * Updates changed rows and creates new ones, then calls DISchemeUtil.enableScheme for the
     * scheme. New rows continue the scheme's sequence: with a current maximum of 7, two added rows
     * get 8 and 9, and an empty scheme starts at 1. SAME rows are not written.
     */
    private void saveDimMappings(List<DIMappingDTO> mappingDTOs) {
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
        Long schemeId = scheme.getLong("id");
        Long modelId = getSchemeModelId(scheme.getLong("id"));
        List<DynamicObject> dimMappingsModify = new ArrayList<>(mappingDTOs.size());
        List<DynamicObject> dimMappingsAdd = new ArrayList<>(mappingDTOs.size());
        QFilter filter = new QFilter("scheme", "=", schemeId);
        DynamicObjectCollection maxSeq = QueryServiceHelper.query("bcm_isdimmap", "sequence", filter.toArray(), "sequence desc", 1);
        int seq = maxSeq.size() > 0 ? maxSeq.get(0).getInt("sequence") + 1 : 1;
        for(DIMappingDTO mappingDTO :mappingDTOs){
            if(SAVE_TYPE_MODIFY.equals(mappingDTO.getDataSaveType())){
                dimMappingsModify.add(saveModifyDimMapping(mappingDTO,currUserId,date));
            }else if(SAVE_TYPE_ADD.equals(mappingDTO.getDataSaveType())){
                DynamicObject dynamicObject = saveAddDimMapping(mappingDTO,currUserId,date,modelId,schemeId);
                dynamicObject.set("sequence",seq);
                seq ++;
                dimMappingsAdd.add(dynamicObject);
            }
        }
        SaveServiceHelper.save(dimMappingsModify.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(dimMappingsAdd.toArray(new DynamicObject[0]));
        DISchemeUtil.enableScheme(schemeId);
    }

    /**
     * Builds a new record by mapping type: target-default rows go to saveAddTagDimMapping, combo
     * and simple rows to saveAddCobmoDimMapping, and for any other type the bare DynamicObject
     * created first is returned.
     */
    private DynamicObject saveAddDimMapping(DIMappingDTO mappingDTO, Long currUserId, Date date,Long modelId,Long schemeId) {
        DynamicObject dynamicObject = new DynamicObject();
        if(mappingDTO.getMappingType().equals(DimMappTypeEnum.TARGET_DEFAULT.getCode())) {
            dynamicObject =  saveAddTagDimMapping(mappingDTO,currUserId,date,modelId,schemeId);
        }else if(mappingDTO.getMappingType().equals(DimMappTypeEnum.COMBO.getCode()) || mappingDTO.getMappingType().equals(DimMappTypeEnum.SIMPLE.getCode())){
            dynamicObject =  saveAddCobmoDimMapping(mappingDTO, currUserId, date,schemeId);
        }
        return dynamicObject;

    }

    /**
     * A target-default mapping gets one target entry, reading the whole tagDimIds string as one
     * dimension id, and one default value child per comma-separated member id, each looked up in
     * that dimension's member model for its name and number. The mapping's number and name are the
     * dimension's own.
     */
    private DynamicObject saveAddTagDimMapping(DIMappingDTO mappingDTO, Long currUserId, Date date,Long modelId,Long schemeId) {

        DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
        dimMapping.set("scheme", schemeId);
        dimMapping.set("creator", currUserId);
        dimMapping.set("createtime", date);
        dimMapping.set("mappedtype",mappingDTO.getMappingType());
        dimMapping.set(PRIORITY,mappingDTO.getPriority());
        dimMapping.set("number", MemberReader.getDimensionNumById(LongUtil.toLong(mappingDTO.getTagDimIds())));
        dimMapping.set("name", MemberReader.getDimensionNameById(LongUtil.toLong(mappingDTO.getTagDimIds())));
        DynamicObjectCollection tagCollections = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
        DynamicObject dimMappingtag = tagCollections.addNew();
        dimMappingtag.set("tagbyfrom", "1");
        dimMappingtag.set("tagdimtype", "bcm_dimension");
        dimMappingtag.set("tagdimension",mappingDTO.getTagDimIds());
        dimMappingtag.set("seq",1);
        List<String> tagDimDefValueIds =  Arrays.asList(mappingDTO.getTagDimDefValueIds().split(","));
        int index = 1;
        String memberModel = MemberReader.getDimensionDynById(LongUtil.toLong(mappingDTO.getTagDimIds())).getString("membermodel");
        for(String memberId :tagDimDefValueIds) {
            DynamicObjectCollection tagDefaultCollections = dimMappingtag.getDynamicObjectCollection("isdimmaptargdefval");
            DynamicObject dimMappingDefaultTag = tagDefaultCollections.addNew();
            IDNumberTreeNode member = MemberReader.findMemberById(modelId, memberModel, LongUtil.toLong(memberId));
            dimMappingDefaultTag.set("tagmemname",member.getName());
            dimMappingDefaultTag.set("tagmemb",memberId);
            dimMappingDefaultTag.set("targetmemnum", member.getNumber());
            dimMappingDefaultTag.set("seq",index);
            index ++;
        }
        return dimMapping;
    }

    /**
     * Builds one target entry per target id and one source entry per source id, each with a
     * 1-based seq. A non-empty data type marks targets as extension fields (bcm_structofextend)
     * and stores the data type on the mapping. Number and name join the parts with commas and one
     * dash: targets A, B and source X give "A,B-X".
     */
    private DynamicObject saveAddCobmoDimMapping(DIMappingDTO mappingDTO, Long currUserId, Date date,Long schemeId) {
        DynamicObject dimMapping = BusinessDataServiceHelper.newDynamicObject("bcm_isdimmap");
        dimMapping.set("scheme", schemeId);
        dimMapping.set("creator", currUserId);
        dimMapping.set("createtime", date);
        dimMapping.set("mappedtype", mappingDTO.getMappingType());
        dimMapping.set(PRIORITY, mappingDTO.getPriority());
        dimMapping.set(INHERITANCE_SCHEME, mappingDTO.getInheritanceScheme());
        DynamicObjectCollection tagCollections = dimMapping.getDynamicObjectCollection("isdimmaptargentry");
        List<String> tagDimIds = Arrays.asList(mappingDTO.getTagDimIds().split(","));
        int indexTag = 1;
        StringBuilder tagNumber = new StringBuilder();
        StringBuilder tagName = new StringBuilder();
        for (String tagDimId : tagDimIds) {
            DynamicObject dimMappingtarg = tagCollections.addNew();
            dimMappingtarg.set("tagbyfrom", "1");
            if(StringUtils.isEmpty(mappingDTO.getDataType())) {
                dimMappingtarg.set("tagdimtype", "bcm_dimension");
                tagNumber.append(MemberReader.getDimensionNumById(LongUtil.toLong(tagDimId))).append(",");
                tagName.append(MemberReader.getDimensionNameById(LongUtil.toLong(tagDimId))).append(",");
            }else {
                dimMapping.set(DATATYPE,mappingDTO.getDataType());
                dimMappingtarg.set("tagdimtype", "bcm_structofextend");
                DynamicObject extDny =  DISchemeUtil.getStructOfExtendById(LongUtil.toLong(tagDimId));
                tagNumber.append(extDny.getString("number")).append(",");
                tagName.append(extDny.getString("name")).append(",");
            }
            dimMappingtarg.set("tagdimension", tagDimId);
            dimMappingtarg.set("seq", indexTag);
            indexTag++;
        }
        DynamicObjectCollection srcCollections = dimMapping.getDynamicObjectCollection("isdimmapsrcentry");
        List<String> srcDimIds = Arrays.asList(mappingDTO.getSrcDimIds().split(","));
        int indexSrc = 1;
        StringBuilder srcNumber = new StringBuilder();
        StringBuilder srcName = new StringBuilder();
        for (String srcDimId : srcDimIds) {
            DynamicObject dimMappingsrc = srcCollections.addNew();
            dimMappingsrc.set("srcbyfrom", "2");
            dimMappingsrc.set("srcdimtype", "bcm_isbaseentlist");
            dimMappingsrc.set("srcdimension", srcDimId);
            // Each source id costs two single-row queries on bcm_isbaseentlist, one for the number
            // and one for the name.
            srcNumber.append(getBaseEntNumberById(LongUtil.toLong(srcDimId))).append(",");
            srcName.append(getBaseEntNameById(LongUtil.toLong(srcDimId))).append(",");
            dimMappingsrc.set("seq", indexSrc);
            indexSrc++;
        }
        // substring drops the trailing comma each loop leaves behind.
        dimMapping.set("number", tagNumber.substring(0,tagNumber.length() - 1) + "-" + srcNumber.substring(0,srcNumber.length() - 1));
        dimMapping.set("name", tagName.substring(0,tagName.length() - 1) + "-" + srcName.substring(0,srcName.length() - 1));
        return dimMapping;
    }

    /**
     * The queryOne result is dereferenced at once, so a missing id raises an exception.
     */
    private String getBaseEntNameById(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("bcm_isbaseentlist", "name", filter.toArray()).getString("name");
    }

    private String getBaseEntNumberById(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("bcm_isbaseentlist", "number", filter.toArray()).getString("number");
    }

    /**
     * Reloads the stored mapping and rebuilds its target and source entries from the DTO. Default
     * values are written only when there is exactly one target id and are cleared when sources are
     * set without defaults; their member ids are resolved in the dimension's member model under
     * the page's model id. Number and name are recomputed by getMappingNumber so they follow the
     * id order.
     */
    private DynamicObject saveModifyDimMapping(DIMappingDTO mappingDTO, Long currUserId, Date date) {
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(mappingDTO.getMappingid(), "bcm_isdimmap");
        List<String> tagIdsList = Arrays.asList(mappingDTO.getTagDimIds().split(","));
        DynamicObjectCollection tagDyn = dyn.getDynamicObjectCollection("isdimmaptargentry");
        // Clearing the target entries also drops their default value children, which the loop
        // rebuilds for the single-target case.
        tagDyn.clear();
        Long modelId = (Long)this.getModel().getValue("model_id");
        for(int i= 0;i < tagIdsList.size();i++) {
            DynamicObject dimtarg = tagDyn.addNew();
            dimtarg.set("tagbyfrom", "1");
            if(StringUtils.isEmpty(mappingDTO.getDataType())) {
                dimtarg.set("tagdimtype", "bcm_dimension");
            }else {
                dimtarg.set("tagdimtype", "bcm_structofextend");
                dyn.set(DATATYPE,mappingDTO.getDataType());
            }
            dimtarg.set("tagdimension",tagIdsList.get(i));
            dimtarg.set("seq",i + 1);
            DynamicObjectCollection tagDefaultCollections = dimtarg.getDynamicObjectCollection("isdimmaptargdefval");
            if(StringUtils.isNotEmpty(mappingDTO.getTagDimDefValueIds()) && tagIdsList.size() == 1) {
                List<String> tagDimDefValueIdsList = Arrays.asList(mappingDTO.getTagDimDefValueIds().split(","));
                String memberModel = MemberReader.getDimensionDynById(LongUtil.toLong(tagIdsList.get(i))).getString("membermodel");
                int index = 1;
                for(String memberId :tagDimDefValueIdsList) {
                    DynamicObject dimMappingDefaultTag = tagDefaultCollections.addNew();
                    IDNumberTreeNode member = MemberReader.findMemberById(modelId, memberModel, LongUtil.toLong(memberId));
                    dimMappingDefaultTag.set("tagmemname", member.getName());
                    dimMappingDefaultTag.set("tagmemb", member.getId());
                    dimMappingDefaultTag.set("targetmemnum", member.getNumber());
                    dimMappingDefaultTag.set("seq", index);
                    index ++;
                }
            }
            if(StringUtils.isNotEmpty(mappingDTO.getSrcDimIds()) && StringUtils.isEmpty(mappingDTO.getTagDimDefValueIds())) {
                tagDefaultCollections.clear();
            }
        }
        DynamicObjectCollection srcDyn = dyn.getDynamicObjectCollection("isdimmapsrcentry");
        srcDyn.clear();
        if(StringUtils.isNotEmpty(mappingDTO.getSrcDimIds())){
            List<String> srcIdsList = Arrays.asList(mappingDTO.getSrcDimIds().split(","));
            for(int i= 0;i < srcIdsList.size();i++) {
                DynamicObject dimsrc = srcDyn.addNew();
                dimsrc.set("srcbyfrom", "2");
                dimsrc.set("srcdimension", srcIdsList.get(i));
                dimsrc.set("srcdimtype", "bcm_isbaseentlist");
                dimsrc.set("seq",i + 1);
            }
        }
        dyn.set("mappedtype",mappingDTO.getMappingType());
        dyn.set("modifier", currUserId);
        dyn.set("modifytime", date);
        dyn.set(PRIORITY, mappingDTO.getPriority());
        dyn.set(INHERITANCE_SCHEME, mappingDTO.getInheritanceScheme());
        dyn.set("number",getMappingNumber(mappingDTO.getTagDimIds(),mappingDTO.getDataType(),mappingDTO.getSrcDimIds()).get("number"));
        dyn.set("name",getMappingNumber(mappingDTO.getTagDimIds(),mappingDTO.getDataType(),mappingDTO.getSrcDimIds()).get("name"));
        return dyn;
    }


    /**
     * Reorders query rows to follow the given id list, since an "in" query returns rows in no set
     * order. Example: ids [30, 10] with query rows 10, 30 yield 30, 10.
     */
    private DynamicObjectCollection afterSortDimData(List<Long> ids,DynamicObjectCollection collection){

        Map<Long,DynamicObject> map = collection.stream().collect(Collectors.toMap(t-> t.getLong("id"),
                Function.identity()));
        DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
        for(Long id : ids){
            dynamicObjects.add(map.get(id));
        }
        return dynamicObjects;
    }


    /**
     * Builds a mapping's display number and name: target names or numbers in id order joined by
     * commas, then a dash and the source ones when sources exist. Targets come from bcm_dimension,
     * or from bcm_structofextend when a data type is given. Example: targets 101, 102 with numbers
     * A, B and source 201 with number X give the number "A,B-X".
     */
    private Map<String,String> getMappingNumber(String tagDimIds,String dateType,String srcDimIds) {
        Map<String,String> nameNumberMap = new HashMap<>(2);
        StringBuilder tagName = new StringBuilder();
        StringBuilder tagNumber = new StringBuilder();
        if(StringUtils.isNotEmpty(tagDimIds)) {
            List<String> tagIdsList = Arrays.asList(tagDimIds.split(","));
            List<Long> tagIdsLong = tagIdsList.stream().mapToLong(t->Long.parseLong(t.trim())).boxed().collect(Collectors.toList());
            QFBuilder tagqf = new QFBuilder("id", "in", tagIdsLong);
            DynamicObjectCollection tagcollection;
            if(StringUtils.isEmpty(dateType)) {
                tagcollection = QueryServiceHelper.query("bcm_dimension", "id,name,number", tagqf.toArray());
            }else {
                tagcollection = QueryServiceHelper.query("bcm_structofextend", "id,name,number", tagqf.toArray());
            }
            DynamicObjectCollection sortCollection = afterSortDimData(tagIdsLong,tagcollection);
            for (DynamicObject dynamicObject : sortCollection) {
                tagName.append(dynamicObject.getString("name")).append(",");
                tagNumber.append(dynamicObject.getString("number")).append(",");
            }
        }
        if(StringUtils.isNotEmpty(srcDimIds)) {
            List<String> srcIdsList = Arrays.asList(srcDimIds.split(","));
            List<Long> srcIdsLong = srcIdsList.stream().mapToLong(t->Long.parseLong(t.trim())).boxed().collect(Collectors.toList());
            QFBuilder srcqf = new QFBuilder("id", "in", srcIdsLong);
            DynamicObjectCollection srcCollection = QueryServiceHelper.query("bcm_isbaseentlist", "id,name,number", srcqf.toArray());
            StringBuilder srcName = new StringBuilder();
            StringBuilder srcNumber = new StringBuilder();
            DynamicObjectCollection sortCollection = afterSortDimData(srcIdsLong,srcCollection);
            for (DynamicObject dynamicObject : sortCollection) {
                srcName.append(dynamicObject.getString("name")).append(",");
                srcNumber.append(dynamicObject.getString("number")).append(",");
            }
            nameNumberMap.put("name",tagName.substring(0,tagName.length() - 1) + "-" + srcName.substring(0,srcName.length() - 1));
            nameNumberMap.put("number",tagNumber.substring(0,tagNumber.length() - 1) + "-" + srcNumber.substring(0,srcNumber.length() - 1));
        }else {
            nameNumberMap.put("name",tagName.substring(0,tagName.length() - 1));
            nameNumberMap.put("number",tagNumber.substring(0,tagNumber.length() - 1));
        }
        return nameNumberMap;
    }

    /**
     * Classifies each page row by comparing string signatures with its stored record. The
     * signature without priority joins mapping type, target ids, default ids and source ids by
     * dashes, e.g. "T-101-5,6"; a difference marks the row for member-mapping deletion. The
     * signature with inheritance scheme and priority appended decides SAME or MODIFY, and rows
     * with id 0 are ADD. Every row's dimension ids go into allPageDims.
     */
    private void checkDataModify(List<DIMappingDTO> diMappingDTOs, Set<Long> modifyIds, Set<String> allPageDims, Set<String> allDBDims){
        for(DIMappingDTO diMappingDTO : diMappingDTOs) {
            if(diMappingDTO.getMappingid() != 0L) {
                DynamicObject dyn = BusinessDataServiceHelper.loadSingle(diMappingDTO.getMappingid(), "bcm_isdimmap", DIM_MAP_FIELDS);
                // A non-zero id without a stored record leaves that DTO without a save type, so
                // saveDimMappings writes nothing for it.
                if(dyn != null) {
                    StringBuilder pageMapping = new StringBuilder();
                    pageMapping.append(StringUtils.isNotEmpty(diMappingDTO.getMappingType()) ? diMappingDTO.getMappingType() : "");
                    pageMapping.append(StringUtils.isNotEmpty(diMappingDTO.getTagDimIds()) ? "-" + diMappingDTO.getTagDimIds() : "");
                    pageMapping.append(StringUtils.isNotEmpty(diMappingDTO.getTagDimDefValueIds()) ? "-" + diMappingDTO.getTagDimDefValueIds() : "");
                    pageMapping.append(StringUtils.isNotEmpty(diMappingDTO.getSrcDimIds()) ? "-" + diMappingDTO.getSrcDimIds() : "");
                    String withoutPriorityData = pageMapping.toString();
                    pageMapping.append(diMappingDTO.getInheritanceScheme() != 0L ? "-" + diMappingDTO.getInheritanceScheme()  : "");
                    // getDBDimData also records stored dimension ids; the second call below adds
                    // the same ids again, which the set absorbs.
                    String DBMappingWithoutPriority = getDBDimData(dyn, Boolean.FALSE,allDBDims);
                    if(withoutPriorityData.equals(DBMappingWithoutPriority)) {
                        diMappingDTO.setDataDeleteMemberMap(Boolean.FALSE);
                    }else {
                        modifyIds.add(diMappingDTO.getMappingid());
                        diMappingDTO.setDataDeleteMemberMap(Boolean.TRUE);
                    }
                    String DBMappingWithPriority = getDBDimData(dyn, Boolean.TRUE,allDBDims);
                    pageMapping.append("-").append(diMappingDTO.getPriority());
                    if(pageMapping.toString().equals(DBMappingWithPriority)) {
                        diMappingDTO.setDataSaveType(SAVE_TYPE_SAME);
                    }else {
                        diMappingDTO.setDataSaveType(SAVE_TYPE_MODIFY);
                    }
                }
            }else {
                diMappingDTO.setDataSaveType(SAVE_TYPE_ADD);
                diMappingDTO.setDataDeleteMemberMap(Boolean.FALSE);
            }
            allPageDims.addAll(getDimList(diMappingDTO.getTagDimIds()));
            allPageDims.addAll(getDimList(diMappingDTO.getSrcDimIds()));
        }
    }

    /**
     * Splits a comma-separated id list; null or empty gives an empty list.
     */
    private List<String> getDimList(String dim) {
        if(StringUtils.isNotEmpty(dim)) {
            return Arrays.asList(dim.split(","));
        }else {
            return Collections.emptyList();
        }
    }

    /**
     * Rebuilds the stored signature in the layout the page side uses: mapped type, then a dash and
     * target ids (with a dash and default member ids), then a dash and source ids, and with
     * withPriority the inheritance scheme and priority. Each target and source id found is also
     * added to allDBDims.
     */
    private String getDBDimData(DynamicObject dyn,Boolean withPriority, Set<String> allDBDims) {
        StringBuilder mappingFromDB = new StringBuilder();
        DynamicObjectCollection tagDyns = dyn.getDynamicObjectCollection("isdimmaptargentry");
        DynamicObjectCollection srcDyns = dyn.getDynamicObjectCollection("isdimmapsrcentry");
        if(dyn.getString("mappedtype") != null ){
            mappingFromDB.append(dyn.getString("mappedtype"));
        }

        if(tagDyns != null && tagDyns.size() > 0){
            String tagMappingIds = getTagMappingIds(tagDyns,allDBDims);
            if(StringUtils.isNotEmpty(tagMappingIds)) {
                mappingFromDB.append("-").append(tagMappingIds);
            }
        }
        if(srcDyns != null && srcDyns.size() > 0){
            String srcMappingIds = getSrcMappingIds(srcDyns,allDBDims);
            if(StringUtils.isNotEmpty(srcMappingIds)) {
                mappingFromDB.append("-").append(srcMappingIds);
            }
        }
        if(withPriority) {
            if(dyn.getString(INHERITANCE_SCHEME) != null) {
                mappingFromDB.append("-").append(dyn.getString(INHERITANCE_SCHEME));
            }
            mappingFromDB.append("-").append(dyn.getString(PRIORITY));
        }
        return mappingFromDB.toString();
    }

    /**
     * Returns stored source ids joined by commas, or null when none has an id, in which case
     * getDBDimData appends nothing.
     */
    private String getSrcMappingIds(DynamicObjectCollection srcDyns, Set<String> allDBDims) {
        StringBuilder srcIds = new StringBuilder();
        for(DynamicObject srsDyn :srcDyns){
            String srcId = srsDyn.getDynamicObject("srcdimension").getString("id");
            if(StringUtils.isNotEmpty(srcId)){
                allDBDims.add(srcId);
                srcIds.append(srcId).append(",");
            }
        }
        if(srcIds.length() > 0) {
            return srcIds.substring(0, srcIds.length() - 1);
        }else {
            return null;
        }
    }

    /**
     * Returns target ids, followed by a dash and the default member ids of all targets when any
     * exist; target 101 with defaults 5 and 6 gives "101-5,6". Null when no target has an id.
     */
    private String getTagMappingIds(DynamicObjectCollection tagDyns, Set<String> allDBDims) {
        StringBuilder tagIds = new StringBuilder();
        StringBuilder tagMembIds = new StringBuilder();
        for(DynamicObject tagDyn :tagDyns) {
            String tagId = tagDyn.getDynamicObject("tagdimension").getString("id");
            if(StringUtils.isNotEmpty(tagId)){
                allDBDims.add(tagId);
                tagIds.append(tagId).append(",");
            }
            DynamicObjectCollection tagDynDefCollection = tagDyn.getDynamicObjectCollection("isdimmaptargdefval");
            for(DynamicObject tagDyndef :tagDynDefCollection) {
                if(StringUtils.isNotEmpty(tagDyndef.getString("tagmemb"))){
                    tagMembIds.append(tagDyndef.getString("tagmemb")).append(",");
                }
            }
        }
        if(tagIds.length() > 0) {
            if(tagMembIds.length() != 0) {
                return tagIds.substring(0, tagIds.length() - 1) + "-" + tagMembIds.substring(0, tagMembIds.length() - 1);
            }else {
                return tagIds.substring(0, tagIds.length() - 1);
            }
        }else {
            return null;
        }
    }

    /**
     * A scheme whose targtype is "2" counts as extended product: its target cell opens the
     * extension field form, duplicate extension fields are refused, and source dimensions are
     * restricted.
     */
    private Boolean isExtendProduct(Long schemeId) {
        QFilter filter = new QFilter("id", "=", schemeId);
        filter.and("targtype", "=", "2");
        return QueryServiceHelper.exists("bcm_isscheme",filter.toArray());
    }

    /**
     * Returns the first error message, or null when the rows may be saved. Checks run in this
     * order: scheme status, special-mapping state against the rows, duplicate extension fields,
     * required values per row, at most one combo row, metric position, missing priorities, then
     * equal priorities.
     */
    private String checkEntryEntity() {
        Long schemeId = ((DynamicObject)this.getModel().getValue(SCHEME)).getLong("id");
        // A scheme with status "1" may not have its mappings changed.
        if(checkSchemeEnable(schemeId)){
            return ResManager.loadKDString("当前集成方案已启用，不可执行该操作。", "ISDimMappingV2Plugin_0", "fi-bcm-formplugin", new Object[0]);
        }

        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        // The grid must hold a special row exactly when special mappings are switched on; a
        // mismatch means the setting changed since the grid was loaded, so a refresh is asked for.
        if(DIIntegrationUtil.getSpecialMappingStatus(schemeId)) {
            if( entryEntity.stream().
                    noneMatch(mappedData -> DimMappTypeEnum.SPECIAL.getCode().equals(mappedData.getString(MAPPED_TYPE)))){
                return ResManager.loadKDString("当前集成方案配置已更改，请刷新后保存。", "DIDimMapListPlugin_10",
                        "fi-bcm-formplugin", new Object[0]);
            }
        }else {
            if(entryEntity.stream().
                    anyMatch(mappedData -> DimMappTypeEnum.SPECIAL.getCode().equals(mappedData.getString(MAPPED_TYPE)))) {
                return ResManager.loadKDString("当前集成方案配置已更改，请刷新后保存。", "DIDimMapListPlugin_10",
                        "fi-bcm-formplugin", new Object[0]);
            }
        }


        // combinationIndex counts combo rows seen so far; i is the 1-based row number used in
        // messages.
        int combinationIndex = 0;
        int i = 1;
        if(isExtendProduct(schemeId)) {
            Set<Object> duplicateProperties = duplicateProperties(entryEntity);
            if (!duplicateProperties.isEmpty()) {
                return String.format(ResManager.loadKDString("目标系统维度拓展字段%s重复，请修改后重试。", "DIDimMapListPlugin_11", "fi-bcm-formplugin", new Object[0]), duplicateProperties);
            }
        }
        String id = getMerId(schemeId);
        for(DynamicObject dynamicObject : entryEntity) {
            String nullError = checkNotNull(dynamicObject,i);
            if(StringUtils.isNotEmpty(nullError)){
                return nullError;
            }
            i++;
            if(dynamicObject.getString(MAPPED_TYPE).equals(DimMappTypeEnum.COMBO.getCode())){
                combinationIndex ++;
            }
            if(combinationIndex >1){
                return ResManager.loadKDString("维度映射中只能存在一个组合映射，请修改后保存。", "DISetDimPlugin_3", "fi-bcm-formplugin", new Object[0]);
            }
            if(!checkMer(id,dynamicObject)){
                return ResManager.loadKDString("度量值只能放到组合映射或特殊映射的源系统维度的最后一个位置。", "DISetDimPlugin_15", "fi-bcm-formplugin", new Object[0]);
            }

        }

        Map<String, Integer> tagDimCountMap = getTagDimMap(entryEntity);
        Set<String> isSameTagDim = getSameTagDim(tagDimCountMap);
        List<String> dimNameList = new ArrayList<>(1);
        if(isSameTagDim.size() > 0) {
            if(checkSameTagDimPriority(isSameTagDim,entryEntity,dimNameList)){
                return String.format(ResManager.loadKDString("目标系统维度%s存在多个，需要维护优先级。", "DISetDimPlugin_7", "fi-bcm-formplugin", new Object[0]), dimNameList.get(0));
            }
        }

        List<String> samePriorityList = new ArrayList<>(1);
        if(isSameTagDim.size() > 0) {
            if(checkSameTagDimPriorityValue(isSameTagDim,entryEntity,samePriorityList)){
                return String.format(ResManager.loadKDString("目标系统维度%s存在相同的优先级，请修改。", "DISetDimPlugin_12", "fi-bcm-formplugin", new Object[0]), samePriorityList.get(0));
            }
        }

        return null;

    }

    /**
     * Checks the metric source member's place in a row's source id string: a simple row may not
     * contain it, other rows only at the end. With metric id 55, "12,55" passes and "55,12" fails.
     * A null id, a scheme without a metric entry, accepts every row.
     */
    private boolean checkMer(String id,DynamicObject dynamicObject){
        if(id == null){
            return true;
        }
        String dimids = dynamicObject.getString("srcdimids");
        if(dynamicObject.getString(MAPPED_TYPE).equals(DimMappTypeEnum.SIMPLE.getCode())){
            if(dimids.contains(id)){
                return false;
            }
        }else {
            if(dimids.contains(id) && !dimids.endsWith(id)){
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the id of the scheme's base entry numbered "$metric$", or null when there is none.
     */
    private String getMerId(Long schemeId) {
        String id = null;
        List<DynamicObject> baseEntLists =  DIIntegrationUtil.getBaseEntListBySchemeId(schemeId, true);
        for(DynamicObject oj:baseEntLists){
            if("$metric$".equals(oj.getString("number"))){
                return oj.getString("id")+"";
            }
        }
        return id;
    }

    /**
     * Groups rows carrying a data type (extension field rows) by their target display value and
     * returns the values seen more than once; the message lists them.
     */
    private Set<Object> duplicateProperties(DynamicObjectCollection entryEntity) {
        Set<Object> duplicateProperties =  entryEntity.stream().
                filter(obj -> StringUtils.isNotEmpty(obj.getString(DATATYPE))).
                map((obj) -> obj.get(TAG_DIM)).
                collect(Collectors.groupingBy(Function.identity(), Collectors.counting())).
                entrySet().stream().
                filter((entry) ->entry.getValue() > 1).
                map(Map.Entry::getKey).
                collect(Collectors.toSet());
        return duplicateProperties;
    }

    /**
     * Fails on the first row whose target is shared, whose priority is 0 and which has no default
     * values; that row's target name is passed back through dimName for the message.
     */
    private Boolean checkSameTagDimPriority(Set<String> isSameTagDim,  DynamicObjectCollection entryEntity,List<String> dimName) {
        for(String s : isSameTagDim){
            for(DynamicObject dyn : entryEntity){
                if(s.equals(dyn.getString("tagdimids")) && dyn.getInt("priority") == 0 && StringUtils.isEmpty(dyn.getString("tagdimdefvalueids"))) {
                    dimName.add(dyn.getString("tagdim"));
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Counts rows per "targetId-priority" key among shared targets, target-default rows excluded.
     * Two rows with target 101 and priority 2 both give "101-2", a count of 2, so the name of
     * target 101 is reported; the id is read back from the text before the first dash.
     */
    private Boolean checkSameTagDimPriorityValue(Set<String> isSameTagDim,  DynamicObjectCollection entryEntity,List<String> samePriorityList) {
        Map<String,Integer> sameTagDimPriorityValue = new HashMap<>(2);
        for(String s : isSameTagDim){
            for(DynamicObject dyn : entryEntity){
                if(s.equals(dyn.getString("tagdimids")) && !DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(dyn.getString(MAPPED_TYPE))) {
                    String key = dyn.getString("tagdimids")+"-"+dyn.getString("priority");
                    sameTagDimPriorityValue.put(key,sameTagDimPriorityValue.getOrDefault(key,0)+1);
                }
            }
        }

        Set<Map.Entry<String, Integer>> set = sameTagDimPriorityValue.entrySet();
        for (Map.Entry<String, Integer> entry : set) {
            if(entry != null && entry.getValue() > 1) {
                String id = entry.getKey().split("-")[0];
                samePriorityList.add(getTagNameById(entryEntity,id));
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * The first row carrying that target id gives the display name; null when no row has it.
     */
    private String getTagNameById(DynamicObjectCollection entryEntity,String id){
        for(DynamicObject tag : entryEntity){
            if(id.equals(tag.getString("tagdimids"))) {
                return tag.getString("tagdim");
            }
        }
        return null;
    }

    private Boolean checkSchemeEnable(Long schemeId){
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("id", "=", schemeId);
        qfBuilder.add("status", "=", "1");
        return QueryServiceHelper.exists("bcm_isscheme",qfBuilder.toArray());
    }

    /**
     * Required values per row, reported with the 1-based row number i: a target id, then sources
     * or default values, then a mapping type.
     */
    private String checkNotNull(DynamicObject dynamicObject,int i){
        if(StringUtils.isEmpty(dynamicObject.getString("tagdimids"))){
            return String.format(ResManager.loadKDString("第%s行存在未录入的维度或维度缺省成员，请修改后重试。", "DISetDimPlugin_14",
                    "fi-bcm-formplugin", new Object[0]), i);
        }else if(StringUtils.isEmpty(dynamicObject.getString("srcdimids")) && StringUtils.isEmpty(dynamicObject.getString(TAG_DIM_DEF_VALUE_IDS))){
            return String.format(ResManager.loadKDString("请设置第%s行的目标缺省值或源系统维度，两者不能同时为空。", "DISetDimPlugin_5",
                    "fi-bcm-formplugin", new Object[0]), i);
        }else if(StringUtils.isEmpty(dynamicObject.getString("mappedtype"))){
            return String.format(ResManager.loadKDString("第%s行映射类型为空，请修改后保存。", "DISetDimPlugin_13",
                    "fi-bcm-formplugin", new Object[0]), i);
        }
        return null;
    }

    /**
     * Narrows two pickers. The scheme picker needs a model, then lists that model's schemes whose
     * source product number starts with "DI", minus those the current user has no permission for.
     * The inheritance picker lists the schemes returned by getSchemeIds; without a scheme it only
     * shows a tip.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if(SCHEME.equals(key)) {
            if(getModel().getValue(MODEL) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DISBaseEntQueryListPlugin_1", "fi-bcm-formplugin", new Object[0]), 3000);
                beforeF7SelectEvent.setCancel(true);
                return;
            }

            QFilter qf = new QFilter(MODEL, "=", getModelId());
            qf.and("issrc.number","like","DI%");
            qf.and("id","not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qf));
        }

        if(INHERITANCE_SCHEME.equals(key)) {
            if(getModel().getValue(SCHEME) == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择方案。", "DISBaseEntQueryListPlugin_4", "fi-bcm-formplugin", new Object[0]), 3000);
                return;
            }
            Long schemeId = (Long)getModel().getValue("scheme_id");
            QFilter qf = new QFilter("id", "in", getSchemeIds(getModelId(),schemeId));
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(qf));
        }

    }

    /**
     * Other schemes of the model whose source product is one of the DI products.
     */
    private List<Long> findSchemeIds(Long modelId, Long schemeId) {
        QFilter filter = new QFilter("model", "in", modelId).and("id", "!=",schemeId)
                .and("issrc","in",getDIProductId());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_isscheme","id", filter.toArray());
        List<Long> schemeIds = dynamicObjects.stream().map((dyn) ->
                dyn.getLong("id")).collect(Collectors.toList());
        return schemeIds;
    }

    /**
     * Product ids whose number starts with "DI".
     */
    private Set<Long> getDIProductId() {
        DynamicObjectCollection productSrc = QueryServiceHelper.query("bcm_isproduct", "id",
                new QFilter[]{new QFilter("number", "like", "DI%")});
        return productSrc.stream().map(dyn->
                dyn.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Finds schemes holding a mapping like the selected row. For each selected row with a target,
     * its display number is built from the page values and matched against other DI schemes of the
     * model; each such row replaces the list, so the last one decides. Schemes the user lacks
     * permission for are then removed.
     */
    private List<Long> getSchemeIds(Long modelId, Long schemeId) {
        List<Long> schemeIds = new ArrayList<>(8);

        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        if(selectRows != null && selectRows.length > 0 ){
            for(int selectRow : selectRows){
                Long dimMapId = (Long) entity.get(selectRow).get("dimmappingid");
                String mappedType=(String)entity.get(selectRow).get("mappedtype");
                String tagDimIds=(String)entity.get(selectRow).get(TAG_DIM_IDS);
                String dateType=(String)entity.get(selectRow).get("datatype");
                String srcDimIds=(String)entity.get(selectRow).get("srcdimids");
                if (StringUtils.isEmpty(tagDimIds)) {
                    continue;
                }
                String dimMapNumber = getDimMapNameByPage(tagDimIds,dateType,srcDimIds);
                schemeIds = getDimMapSchemeIds(findSchemeIds(modelId, schemeId),dimMapNumber,mappedType);
            }
        }
        schemeIds.removeAll(DIIntegrationUtil.getCurrentUserNoPermDIScheme(modelId));
        return schemeIds;
    }

    private String getDimMapNameByPage(String tagDimIds,String dateType,String srcDimIds){
        return getMappingNumber(tagDimIds,dateType,srcDimIds).get("number");
    }

    private String getDimMapNumberById(Long id) {
        QFilter filter = new QFilter("id", "=", id);
        return QueryServiceHelper.queryOne("bcm_isdimmap","number", filter.toArray()).getString("number");
    }

    /**
     * Queries mappings of the given schemes whose number starts with the target part and a dash
     * and whose mapping type matches, lets DIIntegrationUtil.filterScheme compare the number
     * parts, and returns the schemes of the rows kept. A number "A,B-X" queries numbers like
     * "A,B-%".
     */
    private List<Long> getDimMapSchemeIds(List<Long> schemeIds, String dimMapNumber,String mappedType) {
        QFilter filter = new QFilter("scheme", "in", schemeIds);
        String[] split = dimMapNumber.split("-");
        QFilter filterNumber = new QFilter("number", "like", split[0] +"-%");
        QFilter filterMapType = new QFilter("mappedtype", "=", mappedType);
        DynamicObjectCollection dyn = QueryServiceHelper.query("bcm_isdimmap", "number, scheme", new QFilter[]{filter, filterNumber,filterMapType});
        List<DynamicObject> res = DIIntegrationUtil.filterScheme(split,Arrays.asList(dyn.toArray(new DynamicObject[0])));
        List<Long> ids = res.stream().map((k) ->
                k.getLong("scheme")).collect(Collectors.toList());
        return ids;
    }

    /**
     * Copies each grid row into a DTO; the inheritance scheme is read through its _id column.
     */
    private List<DIMappingDTO> getDIMappingDTOs() {
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        List<DIMappingDTO> diMappingTDOList = new ArrayList<>(entryEntity.size());
        for(DynamicObject dynamicObject :entryEntity){
            DIMappingDTO dto = new DIMappingDTO();
            dto.setTagDimIds(dynamicObject.getString(TAG_DIM_IDS));
            dto.setSrcDimIds(dynamicObject.getString(SRC_DIM_IDS));
            dto.setTagDimDefValueIds(dynamicObject.getString(TAG_DIM_DEF_VALUE_IDS));
            dto.setPriority(dynamicObject.getInt(PRIORITY));
            dto.setMappingid(dynamicObject.getLong("dimmappingid"));
            dto.setDataType(dynamicObject.getString(DATATYPE));
            dto.setMappingType(dynamicObject.getString(MAPPED_TYPE));
            dto.setInheritanceScheme(dynamicObject.getLong("inheritancescheme_id"));
            diMappingTDOList.add(dto);
        }
        return diMappingTDOList;
    }


    /**
     * Target and source cells share setDim, which tells them apart by key; the default value cell
     * opens its own dialog.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String item = ((Control)evt.getSource()).getKey();
        int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        switch(item){
            case TAG_DIM:
            case SRC_DIM:
                setDim(currentRowIndex,item);
                break;
            case TAG_DIM_DEF_VALUE:
                setTargDimDefValue(currentRowIndex);
                break;
            default:
        }

    }

    /**
     * The "newversion" result is set between beginInit and endInit, so propertyChanged does not
     * reload the entry for it. The entry is reloaded directly and the cached DTOs are dropped.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent cb) {
        String actionId = cb.getActionId();
        int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
        // A dialog closed without returning data leaves the row untouched.
        if (cb.getReturnData() != null) {
            if (SET_DIM_MAP.equals(actionId)) {
                List<SelectDimDTO> selectDimDTOList = (List<SelectDimDTO>) cb.getReturnData();
                closedCallBackDimMap(selectDimDTOList,currentRowIndex);
            } else if (TAG_DIM_DEF_VALUE.equals(actionId)) {
                List<SrcDimCommonModel> selectdimList = (List<SrcDimCommonModel>) cb.getReturnData();
                closedCallBackTag(selectdimList, currentRowIndex);
            } else if (SELECT_FIELD.equals(actionId)) {
                if(cb.getReturnData() != null) {
                    // SELECT_FIELD returns a serialized string that is turned back into the chosen
                    // field record.
                    DynamicObject field = (DynamicObject) deSerializedBytes((String)cb.getReturnData());
                    closedCallBankExtFiled(field, currentRowIndex);
                }
            } else if("newversion".equals(actionId)){
                getModel().beginInit();
                getModel().setValue(SCHEME, cb.getReturnData());
                getModel().endInit();
                refreshEntity();
                this.getView().updateView();
                getPageCache().remove(DI_MAPPING_DTOS);
            }
        }
    }

    /**
     * An extension field row stores the field's name and id as its target plus its data type, and
     * its mapping type is set to simple; priority is then re-evaluated for the field id.
     */
    private void closedCallBankExtFiled(DynamicObject field, int currentRowIndex) {
        if(field != null){
            getModel().setValue(TAG_DIM,field.getString("name"),currentRowIndex);
            getModel().setValue(TAG_DIM_IDS,field.getString("id"),currentRowIndex);
            getModel().setValue(DATATYPE,field.getString(DATATYPE),currentRowIndex);
            getModel().setValue(MAPPED_TYPE,DimMappTypeEnum.SIMPLE.getCode(),currentRowIndex);
            String tagDimId = field.getString("id");
            setPriorityEnable(tagDimId,currentRowIndex);
        }
    }

    /**
     * Writes a dialog selection into the current row. Names are joined by the caesura sign for
     * display and ids by commas. For targets, a single id may unlock priority and the mapping type
     * follows the number of ids; for sources, the type is adjusted and the metric member's name is
     * removed from the display text while its id stays.
     */
    private void closedCallBackDimMap(List<SelectDimDTO> selectDimDTOList,int currentRowIndex) {
        if(selectDimDTOList.size() > 0){
            List<Map<String,String>> list = new ArrayList<>(selectDimDTOList.size());
            for(int i = 0; i<selectDimDTOList.size();i++){
                Map<String,String> map = new HashMap<>(16);
                SelectDimDTO selectDimDTO = selectDimDTOList.get(i);
                map.put(ID,selectDimDTO.getId());
                map.put(NUMBER,selectDimDTO.getNumber());
                map.put(NAME,selectDimDTO.getName());
                map.put(TYPE,selectDimDTO.getType());
                list.add(map);
            }
            List<String> numbers = list.stream().map((v)-> v.get(NAME)).collect(Collectors.toList());
            List<String> ids = list.stream().map((v)-> v.get(ID)).collect(Collectors.toList());
            // The first DTO's type decides whether the target or the source cell was edited.
            String type = selectDimDTOList.get(0).type;
            if(TAG_DIM.equals(type)){
                if(ids.size() == 1){
                    setPriorityEnable(ids.get(0),currentRowIndex);
                }
                setTargMappedType(currentRowIndex,ids);
                getModel().setValue(TAG_DIM,String.join(CAESURA_SIGN,numbers),currentRowIndex);
                getModel().setValue(TAG_DIM_IDS,String.join(",",ids),currentRowIndex);
            }else if(SRC_DIM.equals(type)) {
                // Priority is checked only when the row has exactly one target id; a comma means
                // several targets.
                if(getModel().getValue(TAG_DIM_IDS,currentRowIndex) != null) {
                    String id= getModel().getValue(TAG_DIM_IDS,currentRowIndex).toString();
                    if (StringUtils.isNotEmpty(id) && !id.contains(",")){
                        setPriorityEnable(id,currentRowIndex);
                    }
                }
                setSrcMappedType(currentRowIndex);
                getSrcDim(ids,numbers);
                getModel().setValue(SRC_DIM,String.join(CAESURA_SIGN,numbers),currentRowIndex);
                getModel().setValue(SRC_DIM_IDS,String.join(",",ids),currentRowIndex);
            }
        }
    }

    // Removes the metric member's name from the displayed source dimension names.
    private void getSrcDim(List<String> ids,List<String> numbers){
        String schemeId = getPageCache().get("schemeId");
        if(schemeId == null){
            return;
        }
        List<DynamicObject> baseEntLists =  DIIntegrationUtil.getBaseEntListBySchemeId(Long.parseLong(schemeId), true);
        for(DynamicObject oj:baseEntLists){
            if("$metric$".equals(oj.getString("number"))&& ids.contains(oj.getLong("id")+"") ){
                numbers.remove(oj.getString("name"));
            }
        }
    }

    /**
     * One target: an empty or combo type becomes simple, others stay. Several targets: anything
     * but special becomes combo. An empty id list changes nothing.
     */
    private void setTargMappedType(int currentRowIndex, List<String> ids) {
        if(ids.size() == 1){
            if(getModel().getValue(MAPPED_TYPE,currentRowIndex) == null){
                getModel().setValue(MAPPED_TYPE,DimMappTypeEnum.SIMPLE.getCode(),currentRowIndex);
            }else if (getModel().getValue(MAPPED_TYPE,currentRowIndex).toString().equals(DimMappTypeEnum.COMBO.getCode())) {
                getModel().setValue(MAPPED_TYPE,DimMappTypeEnum.SIMPLE.getCode(),currentRowIndex);
            }
        }else if (ids.size() > 1){
            if(getModel().getValue(MAPPED_TYPE,currentRowIndex) == null){
                getModel().setValue(MAPPED_TYPE,DimMappTypeEnum.COMBO.getCode(),currentRowIndex);
            }else {
                String mappedType = getModel().getValue(MAPPED_TYPE,currentRowIndex).toString();
                if(!mappedType.equals(DimMappTypeEnum.SPECIAL.getCode())){
                    getModel().setValue(MAPPED_TYPE,DimMappTypeEnum.COMBO.getCode(),currentRowIndex);
                }

            }
        }
    }

    /**
     * With no mapping type yet, the type comes from the target id value read without a row index:
     * a comma gives combo, otherwise simple, and an empty value leaves it unset. An existing type
     * other than special or combo becomes simple.
     */
    private void setSrcMappedType(int currentRowIndex) {
        if(getModel().getValue(MAPPED_TYPE, currentRowIndex) == null){
            if (getModel().getValue(TAG_DIM_IDS) != null && getModel().getValue(TAG_DIM_IDS) != "") {
                if (getModel().getValue(TAG_DIM_IDS).toString().contains(",")) {
                    getModel().setValue(MAPPED_TYPE, DimMappTypeEnum.COMBO.getCode(), currentRowIndex);
                } else {
                    getModel().setValue(MAPPED_TYPE, DimMappTypeEnum.SIMPLE.getCode(), currentRowIndex);
                }
            }
        }else{
            String mappedType = getModel().getValue(MAPPED_TYPE,currentRowIndex).toString();
            if(!mappedType.equals(DimMappTypeEnum.SPECIAL.getCode()) && !mappedType.equals(DimMappTypeEnum.COMBO.getCode())){
                getModel().setValue(MAPPED_TYPE,DimMappTypeEnum.SIMPLE.getCode(),currentRowIndex);
            }
        }
    }

    /**
     * When another row without defaults already uses this target, every non-target-default row
     * with that target and the current row get an editable priority; nothing is disabled here.
     */
    private void setPriorityEnable(String id, int currentRowIndex) {
        if(checkSameTagDim(id,currentRowIndex)) {
            DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            int i = 0;
            for(DynamicObject dynamicObject: entryEntity){
                if(id.equals(dynamicObject.getString(TAG_DIM_IDS)) && !DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(dynamicObject.getString(MAPPED_TYPE))){
                    this.getView().setEnable(Boolean.TRUE, i, new String[]{PRIORITY});
                }
                i++;
            }
            this.getView().setEnable(Boolean.TRUE, currentRowIndex, new String[]{PRIORITY});
        }
    }


    /**
     * Collects the target ids of all other rows that have no default values and reports whether
     * tagDimId is among them; the current row is left out so a row never matches itself.
     */
    private boolean checkSameTagDim(String tagDimId, int currentRowIndex) {
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        DynamicObjectCollection excludedCurrentRow = IntStream.range(0, entryEntity.size())
                .filter(index -> index != currentRowIndex)
                .mapToObj(entryEntity::get)
                .collect(DynamicObjectCollection::new, DynamicObjectCollection::add, DynamicObjectCollection::addAll);

        List<String> tagIds  = excludedCurrentRow.stream()
                .filter(dyn -> StringUtils.isEmpty(dyn.getString(TAG_DIM_DEF_VALUE_IDS)))
                .map((dyn) -> dyn.getString(TAG_DIM_IDS)).collect(Collectors.toList());
        if(tagIds.contains(tagDimId)){
            return Boolean.TRUE;
        }else {
            return Boolean.FALSE;
        }


    }


    /**
     * Joins the chosen member names and ids with commas, turns the row into a target-default
     * mapping, and forces its priority to 0 and read-only because default rows take no priority.
     */
    private void closedCallBackTag(List<SrcDimCommonModel> selectdimList,int currentRowIndex) {
        if(selectdimList != null && selectdimList.size() > 0){
            String ids = "";
            String names = "";
            int index = 0;
            for(SrcDimCommonModel selectDim :selectdimList){
                String name = selectDim.getName();
                String id = selectDim.getId();
                if(index == 0){
                    names = name;
                    ids = id;
                }else {
                    names = names + "," + name ;
                    ids = ids + "," + id;
                }
                index ++;
            }
            getModel().setValue(MAPPED_TYPE,DimMappTypeEnum.TARGET_DEFAULT.getCode(),currentRowIndex);
            getModel().setValue(TAG_DIM_DEF_VALUE,names,currentRowIndex);
            getModel().setValue(TAG_DIM_DEF_VALUE_IDS,ids,currentRowIndex);
            getModel().setValue(PRIORITY,0,currentRowIndex);
            this.getView().setEnable(Boolean.FALSE,currentRowIndex,new String[]{PRIORITY});
        }


    }

    /**
     * Opens default member selection only for a row with one plain dimension target and no
     * sources. The dimension record is put on this view's show parameter under "dimDyn" before
     * getDimDetailQFilter runs, because that method reads it from there.
     */
    private void setTargDimDefValue(int currentRowIndex){
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        Object value = this.getModel().getValue(TAG_DIM,currentRowIndex);
        if(value != null && value != "") {
            if (value.toString().contains(CAESURA_SIGN)) {
                view.showErrorNotification(ResManager.loadKDString("目标维度存在多个，不允许设置默认值。", "DIDimMapListPlugin_1", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Object datatype =this.getModel().getValue(DATATYPE,currentRowIndex);
            if(datatype != null && !"".equals(datatype)) {
                view.showErrorNotification(ResManager.loadKDString("目标系统维度为拓展字段成员，不允许设置默认值。", "DIDimMapListPlugin_4", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Object srcValue =this.getModel().getValue(SRC_DIM_IDS,currentRowIndex);
            if(srcValue != null && srcValue != "") {
                view.showErrorNotification(ResManager.loadKDString("已设置源系统维度，不允许设置默认值。", "DIDimMapListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            String dimId = (String)this.getModel().getValue(TAG_DIM_IDS,currentRowIndex);
            DynamicObject tagDim = MemberReader.getDimensionDynById(LongUtil.toLong(dimId));
            view.getFormShowParameter().setCustomParam("dimDyn", tagDim);
            DynamicObject scheme = (DynamicObject)model.getValue(SCHEME);
            Long modelId = getSchemeModelId(scheme.getLong("id"));
            QFilter filters = getDimDetailQFilter(modelId,view);
            String entityName = getDimEntityName(tagDim.getLong("id"));
            boolean isMulti = Boolean.FALSE;
            List<String> selectNumbers = getSelectNumbers(currentRowIndex,entityName);
            openMultiF7Select(filters.toArray(), entityName, isMulti, selectNumbers);
        } else {
            view.showErrorNotification(ResManager.loadKDString("请选择目标维度再进行默认值的设定。", "ISDimMappingAddPlugin_12", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Turns the row's stored default member ids into member numbers of entityName so the dialog
     * can preselect them; empty ids give an empty list.
     */
    private List<String> getSelectNumbers(int focusRow,String entityName) {
        List<String> selectNumber = new ArrayList<>();
        String tagDimDefValueIDs = (String)this.getModel().getValue(TAG_DIM_DEF_VALUE_IDS,focusRow);
        if(StringUtils.isNotEmpty(tagDimDefValueIDs)){
            List<String> tagDimDefValueIDsList = Arrays.asList(tagDimDefValueIDs.split(","));
            List<Long> tagDimDefValueIDsListLong = tagDimDefValueIDsList.stream().mapToLong(t->Long.parseLong(t.trim())).boxed().collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", tagDimDefValueIDsListLong);
            QueryServiceHelper.query(entityName, "number", qFilter.toArray()).forEach((e) -> {
                selectNumber.add(e.getString("number"));
            });
        }
        return selectNumber;
    }

    public String getDimEntityName(Long id) {
        DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_dimension", "id, membermodel", new QFilter[]{new QFilter("id", "=", id)});
        if (queryOne != null) {
            return queryOne.getString("membermodel");
        }
        return null;
    }

    /**
     * Builds the member filter for the default dialog from the "dimDyn" custom parameter. Each
     * filter keeps the model, the dimension and non-shared storage; audit trail members are
     * further limited to datasource '1', process members to four fixed numbers, and other
     * dimensions to leaf members.
     */
    public QFilter getDimDetailQFilter(Long modelId,IFormView formView){
        DynamicObject dim = (DynamicObject)formView.getFormShowParameter().getCustomParam("dimDyn");
        if(DimEntityNumEnum.AUDITTRIAL.getNumber().equalsIgnoreCase(dim.getString("number"))) {
            return QFilter.of("model = ? and dimension = ? and storagetype <> ? and (datasource = '1')",new Object[]{modelId, dim.getLong("id"), StorageTypeEnum.SHARE.index});
        }else if(DimEntityNumEnum.PROCESS.getNumber().equalsIgnoreCase(dim.getString("number"))){
            return QFilter.of("model = ? and dimension = ? and storagetype <> ? and number in ('IRpt','EIRpt','CSTE','Process')",new Object[]{modelId, dim.getLong("id"), StorageTypeEnum.SHARE.index});
        }else {
            return QFilter.of("model = ? and dimension = ? and storagetype <> ?  and isleaf = ?", new Object[]{modelId, dim.getLong("id"), StorageTypeEnum.SHARE.index,"1"});
        }
    }

    /**
     * The queryOne result is dereferenced at once, so the scheme must exist.
     */
    private Long getSchemeModelId(Long schemeId) {
        QFBuilder qfBuilder = new QFBuilder("id", "=", schemeId);
        return QueryServiceHelper.queryOne("bcm_isscheme", MODEL, qfBuilder.toArray()).getLong(MODEL);
    }

    /**
     * Filters and preselected numbers travel byte-serialized as custom parameters; the close
     * callback id TAG_DIM_DEF_VALUE routes the result to closedCallBackTag.
     */
    private void openMultiF7Select(QFilter[] filters, String entityName, boolean isMulti, List<String> selectNumber) {
        Map<String,Object> openParameter = new HashMap<>();
        openParameter.put("formId", "di_multiselect_f7");
        FormShowParameter formShowParameter = FormShowParameter.createFormShowParameter(openParameter);
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setCustomParam("ismulti", String.valueOf(isMulti));
        formShowParameter.setCustomParam("entitynumber", entityName);
        formShowParameter.setCustomParam("filters", ObjectSerialUtil.toByteSerialized(filters));
        formShowParameter.setCustomParam("selectNumber", ObjectSerialUtil.toByteSerialized(selectNumber));
        formShowParameter.setCustomParam("parentClassName", "default_class");
        formShowParameter.setParentPageId(getView().getPageId());
        formShowParameter.setCaption(ResManager.loadKDString("缺省值选择", "ISDimMappingAddPlugin_5", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this,TAG_DIM_DEF_VALUE));
        getView().showForm(formShowParameter);
    }


    /**
     * checkInherit runs first and throws when an inheriting scheme forbids the edit, so no dialog
     * opens. On extended-product schemes the target cell opens the extension field form; otherwise
     * the dimension dialog opens.
     */
    private void setDim(int rowIndex,String type) {
        Long schemeId = (Long) getModel().getValue("scheme_id");
        checkInherit(rowIndex,schemeId);
        if(type.equals(TAG_DIM) && isExtendProduct(schemeId)){
            openExtFieldForm(schemeId);
        }else {
            openDimForm(rowIndex,type,schemeId);
        }
    }

    /**
     * Blocks editing a saved mapping that another scheme inherits. The row's stored number is
     * compared with each inheriting mapping whose scheme status is not "0": the same part before
     * the dash and the same count of comma-separated parts after it raise an error naming that
     * scheme, so "A-X,Y" against "A-P,Q" is refused. Unsaved rows and numbers without a dash are
     * not checked.
     */
    private void checkInherit (int rowIndex,Long schemeId){
        QFilter filter = new QFilter("inheritancescheme", "=", schemeId);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_isdimmap",
                "id,inheritancescheme, scheme.status, scheme.number, number", filter.toArray());
        if(query.size() == 0){
            return;
        }
        long dimmappingid = getModel().getEntryEntity("entryentity").get(rowIndex).getLong("dimmappingid");
        if(dimmappingid == 0){
            return;
        }
        QFilter dimfilter = new QFilter("id", "=", dimmappingid);
        DynamicObject fatherDim = QueryServiceHelper.queryOne("bcm_isdimmap","id, number", dimfilter.toArray());
        String fatherNumber = fatherDim.getString("number");
        if (fatherNumber== null){
            return;
        }
        String[] split = fatherNumber.split("-");
        if(split.length <2){
            return;
        }
        int length = split[1].split(",").length;
        for(DynamicObject obj : query){
            String childNumber =obj.getString("number");
            if(childNumber== null || childNumber.split("-").length < 2 ){
                continue;
            }
            if("0".equals(obj.getString("scheme.status"))){
                continue;
            }
            if(split[0].equals(childNumber.split("-")[0])){
                int childLenght = childNumber.split("-")[1].split(",").length;
                if(length == childLenght){
                    throw new KDBizException(String.format(ResManager.loadKDString("该维度映射被方案%s引用，不可修改。", "DISBaseEntQueryListPlugin_20", "fi-bcm-formplugin", new Object[0]), obj.getString("scheme.number")));
                }
            }
        }

    }

    /**
     * Opens the dimension selection dialog for the target or source cell. Targets may be changed
     * only after clearing default values. Sources need a target first and no default values; on
     * extended-product schemes ismulti is false and checkMustTagDefaultMember may refuse. Current
     * ids preselect the dialog, and SET_DIM_MAP routes the result to closedCallBackDimMap.
     */
    private void openDimForm(int rowIndex,String type,Long schemeId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("di_setdimmapping");
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", getModel().getValue("model_id").toString());
        param.setCustomParam(TYPE,type);
        Boolean flag = Boolean.TRUE;
        Object tagDefaultValue =this.getModel().getValue(TAG_DIM_DEF_VALUE_IDS,rowIndex);
        Object tagDimtValue =this.getModel().getValue(TAG_DIM_IDS,rowIndex);
        if(TAG_DIM.equals(type)) {
            if (tagDefaultValue != null && tagDefaultValue != "") {
                getView().showErrorNotification(ResManager.loadKDString("修改目标系统维度，请先清空目标默认值。", "DIDimMapListPlugin_8", "fi-bcm-formplugin", new Object[0]));
                return;
            } else {
                param.setCaption(ResManager.loadKDString("设置目标系统维度", "DISetDimPlugin_8", "fi-bcm-formplugin", new Object[0]));
                param.setCustomParam(DIM_IDS,this.getModel().getValue(TAG_DIM_IDS,rowIndex));
            }
        } else if (SRC_DIM.equals(type)) {
            if(tagDimtValue == null || tagDimtValue == "") {
                getView().showErrorNotification(ResManager.loadKDString("请先设置目标系统维度，再进行源系统维度的设置。", "DIDimMapListPlugin_9", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            if(tagDefaultValue != null && tagDefaultValue != "") {
                getView().showErrorNotification(ResManager.loadKDString("已设置目标缺省值，不允许设置源系统维度。", "DIDimMapListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Boolean isExtend = isExtendProduct(schemeId);
            if(isExtend) {
                flag = Boolean.FALSE;
                String error = checkMustTagDefaultMember(rowIndex);
                if(StringUtils.isNotEmpty(error)){
                    getView().showErrorNotification(error);
                    return;
                }
            }
            param.setCaption(ResManager.loadKDString("设置源系统维度", "DISetDimPlugin_9", "fi-bcm-formplugin", new Object[0]));
            param.setCustomParam(DIM_IDS,this.getModel().getValue(SRC_DIM_IDS,rowIndex));
            param.setCustomParam(SCHEME,getModel().getValue("scheme_id").toString());
            param.setCustomParam("mappedtype",getModel().getValue(MAPPED_TYPE,rowIndex));
        }
        param.setCustomParam("ismulti", String.valueOf(flag));
        CloseCallBack closeCallBack = new CloseCallBack(this, SET_DIM_MAP);
        param.setCloseCallBack(closeCallBack);
        getView().showForm(param);
    }

    /**
     * Returns an error for a plain dimension row whose dimension number is in
     * MUST_TAG_DIM_DEF_LIST, otherwise ""; extension field rows are not refused here.
     */
    private String checkMustTagDefaultMember(int rowIndex) {

        Object dataType = getModel().getValue(DATATYPE, rowIndex);
        if(dataType == null || "".equals(dataType)){
            Long tagDim = LongUtil.toLong(getModel().getValue(TAG_DIM_IDS, rowIndex));
            DynamicObject dim = MemberReader.getDimensionDynById(tagDim);
            if(dim != null && MUST_TAG_DIM_DEF_LIST.contains(dim.getString("number"))){
                return String.format(ResManager.loadKDString("拓展维映射%s维度只能设置目标默认值。", "DISetDimPlugin_11", "fi-bcm-formplugin", new Object[0]),dim.getString("name"));
            }
        }
        return "";
    }

    /**
     * The chosen field comes back under SELECT_FIELD to closedCallBankExtFiled.
     */
    private void openExtFieldForm(Long schemeId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_exttargfieldsetting");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(SCHEME, schemeId);
        CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_FIELD);
        parameter.setCloseCallBack(closeCallBack);
        getView().showForm(parameter);
    }



    /**
     * Clears the grid first, so a page without model or scheme ends up empty; otherwise the
     * scheme's mappings are reloaded.
     */
    private void refreshEntity() {
        getModel().deleteEntryData(ENTRY_ENTITY);
        if(validate()){
            DynamicObject scheme = (DynamicObject)getModel().getValue(SCHEME);
            schemeChanged(scheme.getLong("id"));
        }

    }

    /**
     * Loads the scheme's stored mappings together with the metric id used to shorten source
     * display text.
     */
    private void fillMappingData(Long schemeId) {
        DynamicObject[] dimMappings = queryDimMapping(schemeId);
        String merStr = getMerId(schemeId);
        doFillMappingData(dimMappings,merStr);
    }

    /**
     * Special mappings are loaded only when the scheme's special mapping status is on, and rows
     * come in stored sequence order; getDBDimMapIds must keep the same filter so hidden rows are
     * not deleted on save.
     */
    public static DynamicObject[] queryDimMapping(Long schemeId) {
        QFBuilder filter = new QFBuilder("scheme", "=",schemeId);
        if(!DIIntegrationUtil.getSpecialMappingStatus(schemeId)) {
            filter.add("mappedtype", "!=", DimMappTypeEnum.SPECIAL.getCode());
        }
        return BusinessDataServiceHelper.load("bcm_isdimmap",
                "id, tagdimension, tagdimtype, tagbyfrom" +
                        ", srcdimension, srcdimtype, srcbyfrom, mappedtype, srcmemname, tagmemname, mappedtype,priority,tagmemb,issys,datatype,inheritancescheme"
                , filter.toArray(), "sequence asc");
    }


    /**
     * Rebuilds the grid: a target-default mapping gives one row per target entry and any other
     * mapping one row. Each row's priority cell is enabled or disabled from the repeated targets,
     * and its inheritance scheme is set as a record or cleared.
     */
    private void doFillMappingData(DynamicObject[] dimmappings, String merStr) {
        List<DIMappingVO> datas = new ArrayList<>();
        for(DynamicObject dimmapping : dimmappings) {
            String dimType = dimmapping.getString(MAPPED_TYPE);
            if(DimMappTypeEnum.TARGET_DEFAULT.getCode().equals(dimType)) {
                datas.addAll(generateTagVO(dimmapping));
            }else {
                datas.addAll(generateDefaultVO(dimmapping));
            }
        }
        int size = datas.size();
        List<String> tagdimIds = getRepeatTagDim(datas);
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRY_ENTITY);
        entryEntity.clear();
        for(int i = 0; i < size; i++){
            DynamicObject addNew =entryEntity.addNew();
            DIMappingVO dvo = datas.get(i);
            addNew.set(TAG_DIM,dvo.getTagDim());
            addNew.set(TAG_DIM_IDS,dvo.getTagDimIds());
            addNew.set(TAG_DIM_DEF_VALUE,dvo.getTagDimDefValue());
            addNew.set(TAG_DIM_DEF_VALUE_IDS,dvo.getTagDimDefValueIds());
            String srcDimIds =  dvo.getSrcDimIds();
            String srcDim = getSrcDim(srcDimIds,dvo.getSrcDim(),merStr);
            addNew.set(SRC_DIM_IDS,srcDimIds);
            addNew.set(SRC_DIM,srcDim);
            addNew.set("dimmappingid",dvo.getMappingid());
            addNew.set(PRIORITY,dvo.getPriority());
            addNew.set("issys",dvo.getIssys());
            addNew.set(DATATYPE,dvo.getDataType());
            addNew.set(MAPPED_TYPE,dvo.getMappedType());
            if(dvo.getInheritanceScheme() != null && dvo.getInheritanceScheme() != 0L) {
                addNew.set(INHERITANCE_SCHEME,DISchemeUtil.getSchemeById(dvo.getInheritanceScheme()));
            }else {
                addNew.set(INHERITANCE_SCHEME,null);
            }
            // Index i matches the new row because rows are appended in order to the emptied
            // collection.
            setPriorityEnable(tagdimIds,dvo,i);
        }
        this.getView().updateView(ENTRY_ENTITY);
    }

    // When the source ids end with the metric member, its name is dropped from the display text.
    private String getSrcDim(String srcDimIds,String srcDim,String merStr){
        if(StringUtil.isEmptyString(srcDimIds) || StringUtil.isEmptyString(srcDim) || StringUtil.isEmptyString(merStr)){
            return srcDim;
        }
        // Every display segment except the last is kept: "Entity、Account、Metric" becomes
        // "Entity、Account". A single segment stays whole because the loop does not run.
        if(srcDimIds.endsWith(merStr)){
            String[] split = srcDim.split(CAESURA_SIGN);
            for(int i =0; i<split.length -1;i++){
                if(i ==0){
                    srcDim = split[i];
                }else {
                    srcDim = srcDim + CAESURA_SIGN + split[i];
                }
            }
        }
        return srcDim;
    }

    /**
     * Priority stays editable only on rows whose target repeats, that have no default values and
     * that are neither special nor combo; all other rows are disabled.
     */
    private void setPriorityEnable(List<String> tagdimIds, DIMappingVO dvo, int i) {
        if (tagdimIds.contains(dvo.getTagDimIds()) && StringUtils.isEmpty(dvo.getTagDimDefValueIds()) &&
                !DimMappTypeEnum.SPECIAL.getCode().equals(dvo.getMappedType()) && !DimMappTypeEnum.COMBO.getCode().equals(dvo.getMappedType())) {
            this.getView().setEnable(Boolean.TRUE, i, new String[]{PRIORITY});
        }else {
            this.getView().setEnable(Boolean.FALSE, i, new String[]{PRIORITY});
        }
    }

    /**
     * Counts rows without default values per target id and returns the ids used more than once.
     */
    private List<String> getRepeatTagDim(List<DIMappingVO> datas) {
        List<String> tagDimIds = new ArrayList<>();
        Map<String,Integer> map= new HashMap<>();
        datas.stream().filter(dto -> StringUtils.isEmpty(dto.getTagDimDefValueIds())).forEach((dto) -> {
            Integer integer = map.put(dto.getTagDimIds(), map.getOrDefault(dto.getTagDimIds(), 0) + 1);
        });
        Set<Map.Entry<String, Integer>> entrySet = map.entrySet();
        for (Map.Entry<String, Integer> s : entrySet) {
            if(s.getValue() > 1 ){
                tagDimIds.add(s.getKey());
            }
        }
        return tagDimIds;
    }

    /**
     * Produces one grid row per target entry of a target-default mapping, with its default member
     * names and ids joined by commas and the mapping's priority, id, system flag and type.
     */
    public List<DIMappingVO> generateTagVO(DynamicObject dataEntity) {
        DynamicObjectCollection tagDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
        List<DIMappingVO> returnData = new ArrayList<>();
        for (DynamicObject tagDyn : tagDynCollection) {
            DIMappingVO dvo = new DIMappingVO();
            String tagname = tagDyn.getDynamicObject("tagdimension").getString("name");
            dvo.setTagDim(tagname);
            dvo.setTagDimIds(tagDyn.getDynamicObject("tagdimension").getString("id"));
            dvo.setPriority(dataEntity.getInt(PRIORITY));
            dvo.setMappingid(dataEntity.getLong("id"));
            dvo.setIssys(dataEntity.getBoolean("issys"));
            dvo.setMappedType(dataEntity.getString(MAPPED_TYPE));
            DynamicObjectCollection tagDynDefCollection = tagDyn.getDynamicObjectCollection("isdimmaptargdefval");
            String defaultValue = "";
            String membids = "";
            int index = 0;
            for (DynamicObject tagDyndef : tagDynDefCollection) {
                String name = tagDyndef.getString("tagmemname");
                String membid = tagDyndef.getString("tagmemb");
                if (index == 0) {
                    defaultValue = name;
                    membids = membid;
                } else {
                    defaultValue = defaultValue + "," + name;
                    membids = membids + "," + membid;
                }
                index++;
            }
            dvo.setTagDimDefValue(defaultValue);
            dvo.setTagDimDefValueIds(membids);
            returnData.add(dvo);
        }
        return returnData;
    }

    /**
     * Produces one grid row for the mapping: source and target names joined by the caesura sign
     * and ids by commas, plus priority, id, system flag, data type, mapping type and inheritance
     * scheme id.
     */
    public List<DIMappingVO> generateDefaultVO(DynamicObject dataEntity) {
        DynamicObjectCollection srcDynCollection = dataEntity.getDynamicObjectCollection("isdimmapsrcentry");
        DynamicObjectCollection tagDynCollection = dataEntity.getDynamicObjectCollection("isdimmaptargentry");
        List<DIMappingVO> returnData = new ArrayList<>();
        DIMappingVO dvo = new DIMappingVO();
        String srcname = getDimName(srcDynCollection, "srcdimension");
        String srcDimIds = getDimId(srcDynCollection, "srcdimension");
        String tagname = getDimName(tagDynCollection, "tagdimension");
        String tagDimIds = getDimId(tagDynCollection, "tagdimension");
        dvo.setSrcDim(srcname);
        dvo.setSrcDimIds(srcDimIds);
        dvo.setTagDim(tagname);
        dvo.setTagDimIds(tagDimIds);
        dvo.setPriority(dataEntity.getInt(PRIORITY));
        dvo.setMappingid(dataEntity.getLong("id"));
        dvo.setIssys(dataEntity.getBoolean("issys"));
        dvo.setDataType(dataEntity.getString(DATATYPE));
        dvo.setMappedType(dataEntity.getString(MAPPED_TYPE));
        dvo.setInheritanceScheme(dataEntity.getLong("inheritanceScheme_id"));
        returnData.add(dvo);
        return returnData;
    }

    /**
     * Joins the names of the referenced records with the caesura sign, skipping null references.
     */
    private String getDimName(DynamicObjectCollection srcDynCollection, String columnName) {
        String srcname = "";
        int size = srcDynCollection.size();
        for(int i = 0 ; i < size ; i++) {
            DynamicObject src = srcDynCollection.get(i);
            DynamicObject dynamicObject=src.getDynamicObject(columnName);
            if(dynamicObject != null) {
                String name = dynamicObject.getString("name");
                if(i == 0){
                    srcname = name;
                }else {
                    srcname = srcname +CAESURA_SIGN + name;
                }
            }
        }
        return srcname;
    }

    /**
     * Joins the ids of the referenced records with commas in entry order, skipping null
     * references.
     */
    private String getDimId(DynamicObjectCollection srcDynCollection, String columnName) {
        String srcId= "";
        int size = srcDynCollection.size();
        for(int i = 0 ; i < size ; i++) {
            DynamicObject src = srcDynCollection.get(i);
            DynamicObject dynamicObject=src.getDynamicObject(columnName);
            if(dynamicObject != null) {
                String id = Long.valueOf(dynamicObject.getLong("id")).toString();
                if(i == 0){
                    srcId = id;
                }else {
                    srcId = srcId + "," + id;
                }
            }
        }
        return srcId;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name) {
            // A scheme change reloads only when a model is set and the new scheme differs from the
            // old one; clearing the scheme does nothing here.
            case SCHEME:
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                if(getModelId() == 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DISBaseEntQueryListPlugin_1", "fi-bcm-formplugin", new Object[0]), 3000);
                }else if(newValue != null && !newValue.getPkValue().equals(oldValue == null ? null : oldValue.getPkValue())) {
                    schemeChanged(newValue.getLong("id"));
                    propertyChangedUse(SCHEME, newValue, false, false);
                    getModel().setValue("version",newValue.getString("versionnumber"));
                }
                break;

            // Choosing a different model calls propertyChangedModelUse and reloads the grid
            // through refreshEntity.
            case MODEL:
                DynamicObject newValueModel = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject oldValueModel = (DynamicObject) e.getChangeSet()[0].getOldValue();
                if(newValueModel != null && !newValueModel.getPkValue().equals(oldValueModel == null ? null : oldValueModel.getPkValue())) {
                    propertyChangedModelUse(Collections.emptyList());
                    this.refreshEntity();
                }
                break;
            default:
        }

    }

    /**
     * Stores the scheme id in the page cache for getSrcDim, loads the mappings when the id is
     * non-zero, then applies write permission; nothing happens without a model and a scheme.
     */
    protected void schemeChanged (Long schemeId) {
        if(validate()){
            if(schemeId != 0L) {
                getPageCache().put("schemeId",schemeId+"");
                fillMappingData(schemeId);
            }
            checkAndSetWritePermission();
        }
    }


    /**
     * Enables or disables the save, add and delete buttons and the grid together from
     * DIIntegrationUtil.isWriteSchemePerm.
     */
    private Boolean checkAndSetWritePermission() {
        if(!validate()) return false;
        Long modelId = getModelId();
        Long schemeId = getSchemeId();
        Boolean hasWritePermission = DIIntegrationUtil.isWriteSchemePerm(schemeId, modelId);
        getView().setEnable(hasWritePermission, new String[]{"btn_save", "addnew", "delete", ENTRY_ENTITY});
        return hasWritePermission;
    }



}
