package kd.fi.bcm.formplugin.report;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.business.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.fi.bcm.common.enums.integration.RpaIniFileEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class ReportMultiExportPlugin extends AbstractBaseFormPlugin {

    private static final String JOIN_STR = "&";

    /**
     * Rebuilds the report entry from a multi-select return. Each row keeps its filter and
     * defined-name values when the same template number was already present. Nothing changes when
     * the dialog returns null.
     */
    public void fillBackReportEntrys(ClosedCallBackEvent e) {
        if(e.getReturnData() != null) {
            ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();
            List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
            cacheTempidList(ids);

            QFBuilder qf = new QFBuilder("id","in",ids);
            Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_templateentity", "name,templatecatalog.name" , qf.toArray());
            int newSize = ids.size();

            DynamicObjectCollection doc = getModel().getEntryEntity("reportentry");
            // Snapshot the current rows before they are deleted on the next line, so their filter
            // settings can be copied onto the rebuilt rows. Rows are keyed by template number.
            // Collectors.toMap throws IllegalStateException if two rows share a number.
            Map<String,DynamicObject> oldEntry = doc.stream().collect(Collectors.toMap(k -> k.getDynamicObject("report_number").getString("number"),v -> v));
            getModel().deleteEntryData("reportentry");
            if(newSize > 0 && id2newDys!= null && !id2newDys.isEmpty()) {
                int[] rows = getModel().batchCreateNewEntryRow("reportentry", newSize);
                int i = 0;
                for(Long id : ids) {
                    DynamicObject newdy = id2newDys.get(id);
                    // Old and new rows are matched by template number, not by id.
                    DynamicObject oldObj = newdy != null ? oldEntry.get(newdy.getString("number")) : null;
                    if(newdy != null) {
                        getModel().setValue("report_number",newdy,rows[i]);
                        if (oldObj != null) {
                            getModel().setValue("filterdim",oldObj.getString("filterdim"),rows[i]);
                            getModel().setValue("filterdimdata",oldObj.getString("filterdimdata"),rows[i]);
                            getModel().setValue("filtercommdim",oldObj.getString("filtercommdim"),rows[i]);
                            getModel().setValue("filtercommdimdata",oldObj.getString("filtercommdimdata"),rows[i]);
                            getModel().setValue("filtercommdimdata",oldObj.getString("filtercommdimdata"),rows[i]);
                            getModel().setValue("filtercommdimdata",oldObj.getString("filtercommdimdata"),rows[i]);
                            getModel().setValue("definednumber",oldObj.getString("definednumber"),rows[i]);
                            getModel().setValue("definedname",oldObj.getString("definedname"),rows[i]);
                        }
                        // i advances only for ids that were found, so found templates fill the
                        // created rows in selection order.
                        i++;
                    }
                }
                this.getView().updateView("reportentry");
            }
        }
    }

    /**
     * Merges the ids into the page-cached "templateIdList" in first-seen order without repeats.
     * When the cache is empty or absent, the new ids are stored as they are.
     */
    private void cacheTempidList(List<Long> ids) {
        List<Object> cacheTempIdList = SerializationUtils.fromJsonString(this.getPageCache().get("templateIdList"),List.class);
        if(CollectionUtils.isEmpty(cacheTempIdList)){
            this.getPageCache().put("templateIdList",SerializationUtils.toJsonString(ids));
            return;
        }
        int len = ids.size();
        for (int i = 0; i < len; i++){
            if(!cacheTempIdList.contains(ids.get(i))){
                cacheTempIdList.add(ids.get(i));
            }
        }
        this.getPageCache().put("templateIdList",SerializationUtils.toJsonString(cacheTempIdList));
    }

    public void fillBackOrgEntrys(ClosedCallBackEvent e) {
        if(e.getReturnData() != null) {
            DynamicObjectCollection newdoc = (DynamicObjectCollection) e.getReturnData();
            if(newdoc == null || newdoc.isEmpty() ) {
                return;
            }
            // The first row's pid1 decides the type of the whole batch. An empty or null pid1
            // means organisation members. Any other value means defined property values.
            Object pid1 = newdoc.get(0).get("pid1");
            boolean isOrgProp = org.apache.commons.lang3.StringUtils.isEmpty(pid1 == null ? null : pid1.toString());
            if(isOrgProp){
                fillBackOrgProp(newdoc);
            } else {
                fillBackDefinedProp(newdoc);
            }
            // Runs after either branch, because the display columns are derived from whatever the
            // entry now holds.
            initShowFiledControl();
        }
    }

    /**
     * Derives number, name, base type and currency for every org entry row. beginInit and endInit
     * bracket the writes. Property names are looked up only when the first row has a defined
     * property.
     */
    private void initShowFiledControl() {
        DynamicObjectCollection doc = this.getModel().getEntryEntity("orgentry");
        int count = this.getModel().getEntryRowCount("orgentry");
        this.getModel().beginInit();
        Map<Long,DynamicObject> id2PropDys = new HashMap<>(16);
        if(count > 0){
            Object pid1 = doc.get(0).getDynamicObject("definedprop_number");
            if(pid1 != null){
                List<Long> pids = doc.stream().filter(d -> d.getDynamicObject("definedprop_number") != null).map(d -> d.getDynamicObject("definedprop_number").getLong("propertyid_id")).collect(Collectors.toList());
                QFBuilder qfBuilder = new QFBuilder("id", "in", pids);
                DynamicObjectCollection customs = QueryServiceHelper.query("bcm_definedproperty",
                        "id,number,name",
                        qfBuilder.toArray());
                for(DynamicObject custom : customs){
                    id2PropDys.put(custom.getLong("id"), custom);
                }
            }
        }
        for (int i=0; i < count; i++){
            if(doc.get(i).get("org_number") != null){
                Object org_number = getModel().getValue("org_number", i);
                if(org_number != null){
                    getModel().setValue("number", ((DynamicObject) org_number).getString("number"), i);
                    getModel().setValue("name", ((DynamicObject) org_number).getString("name"), i);
                    // Base type "0" marks an organisation row and "1" a defined-property row. The
                    // member range stays editable only on organisation rows.
                    getModel().setValue("basetype", "0", i);
                    getModel().setValue("cynumber", ((DynamicObject) org_number).getString("currency.number"), i);
                    this.getView().setEnable(true,i,"membrange");
                }
            } else {
                Object definedprop_number = getModel().getValue("definedprop_number", i);
                if(definedprop_number != null){
                    DynamicObject definedpropDy = (DynamicObject) definedprop_number;
                    DynamicObject propertyidId = id2PropDys.get(definedpropDy.getLong("propertyid_id"));
                    String propNumber = propertyidId != null ? propertyidId.getString("number") : "";
                    String propName = propertyidId != null ? propertyidId.getString("name") : "";
                    // Example: property number "P01" and value "V1" give "P01:V1". If the property
                    // is not found, the result is ":V1".
                    getModel().setValue("number", propNumber + ":" + definedpropDy.getString("number"), i);
                    getModel().setValue("name", propName + ":" + definedpropDy.getString("name"), i);
                    getModel().setValue("basetype", "1", i);
                    // Defined properties carry no currency, so "-" is shown.
                    getModel().setValue("cynumber", "-", i);
                    this.getView().setEnable(false,i,"membrange");
                }
            }
        }
        this.getModel().endInit();
        this.getView().updateView("orgentry");
    }

    private void fillBackOrgProp(DynamicObjectCollection newdoc) {
        List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
        // Maps each selected member to its range value. Collectors.toMap throws
        // IllegalStateException if the same mid1 appears twice.
        Map<Long, String> id2Ranges = newdoc.stream().collect(Collectors.toMap(k -> k.getLong("mid1"),v -> v.getString("filltypevalue1")));

        QFBuilder qf = new QFBuilder("id","in",ids);
        Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", "number,name,isleaf,currency.number" , qf.toArray());
        int newSize = ids.size();

        getModel().deleteEntryData("orgentry");
        if(newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
            int[] rows = getModel().batchCreateNewEntryRow("orgentry", newSize);
            // Initialisation mode is entered only after the rows exist, so the value writes below
            // run with it on.
            getModel().beginInit();
            int i = 0;
            for (Long id : ids) {
                DynamicObject newdy = id2newDys.get(id);
                if (newdy != null) {
                    getModel().setValue("org_number", newdy, rows[i]);
                    getModel().setValue("org_number_id", newdy.getLong("id"), rows[i]);
                    getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
                    getModel().setValue("cynumber", newdy.getString("currency.number"), rows[i]);
                    i++;
                }
            }
            getModel().endInit();
            this.getView().updateView("orgentry");
        }
    }

    private void fillBackDefinedProp(DynamicObjectCollection newdoc) {
        List<Long> ids = DynamicObjectCollectionUtil.getPKList(newdoc, "mid1");
        // Same mid1-to-range rule as fillBackOrgProp. A repeated mid1 throws.
        Map<Long, String> id2Ranges = newdoc.stream().collect(Collectors.toMap(k -> k.getLong("mid1"),v -> v.getString("filltypevalue1")));
        QFBuilder qf = new QFBuilder("id","in",ids);
        Map<Object, DynamicObject> id2newDys = BusinessDataServiceHelper.loadFromCache("bcm_definedpropertyvalue", "id,number,name,propertyid.number,propertyid.name", qf.toArray());
        int newSize = ids.size();
        getModel().deleteEntryData("orgentry");
        if(newSize > 0 && id2newDys != null && !id2newDys.isEmpty()) {
            int[] rows = getModel().batchCreateNewEntryRow("orgentry", newSize);
            getModel().beginInit();
            int i = 0;
            for (Long id : ids) {
                DynamicObject newdy = id2newDys.get(id);
                if(newdy != null) {
                    getModel().setValue("definedprop_number", newdy, rows[i]);
                    getModel().setValue("definedprop_number_id", newdy.getLong("id"), rows[i]);
                    getModel().setValue("membrange", id2Ranges.get(id), rows[i]);
                    i++;
                }
            }
            getModel().endInit();
            this.getView().updateView("orgentry");
        }
    }

    int viewDataunit = 0;
    BigDecimal divisor = BigDecimal.ONE;
    String scaleStr = "";
    int scale = 2;

    /**
     * 设置点击的控件显示。
     */
    private void setClickLable(ClosedCallBackEvent e, String ctrlKey, String cacheKey) {
        if (e.getReturnData() == null) {
            return;
        }

        // The sheet and file pickers share one flow. The sheet picker writes "sheet"-prefixed
        // cache keys. The file picker writes the unprefixed "connectstr" and "concretecy" keys.
        if ("sheetclick".equals(ctrlKey) || "fileclick".equals(ctrlKey)) {
            Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
            String joiner = (String) returnData.get("joiner");
            List<String> ruleNumbers = (List<String>) returnData.get("ruleNumbers");
            List<String> ruleNames = (List<String>) returnData.get("ruleNames");
            String fixvalue = (String) returnData.get("txt");
            // Unboxing requires "concretecy" to be present in the returned map.
            boolean concreteCy = (Boolean) returnData.get("concretecy");

            // Numbers joined with the user's joiner go under cacheKey. Names joined the same way
            // go to the label and under ctrlKey.
            getPageCache().put(cacheKey, String.join(joiner, ruleNumbers));
            if ("sheetclick".equals(ctrlKey)) {
                getPageCache().put("sheetruleselect", toByteSerialized(ruleNumbers));
                getPageCache().put("sheetconnectstr", joiner);
                getPageCache().put("sheetconcretecy", String.valueOf(concreteCy));
            } else if ("fileclick".equals(ctrlKey)) {
                getPageCache().put("fileruleselect", toByteSerialized(ruleNumbers));
                getPageCache().put("connectstr", joiner);
                getPageCache().put("concretecy", String.valueOf(concreteCy));
            }
            getPageCache().put(cacheKey + "txt", fixvalue);

            Label label = this.getView().getControl(ctrlKey);
            label.setText(String.join(joiner, ruleNames));
            getPageCache().put(ctrlKey, String.join(joiner, ruleNames));

            // 保存文件名规则
            saveFileNameRule(cacheKey, concreteCy, joiner, ruleNumbers, fixvalue, String.join(joiner, ruleNames));
        } else if ("iniclick".equals(ctrlKey)) {
            List<String> returnData = (List<String>) e.getReturnData();
            IntegrationUtil.saveIniRule(returnData, getIsSchemeId());
            if (returnData != null) {
                // INI rules are always joined with "&". An empty result falls back to the default
                // label text.
                String ruleNames = returnData.stream().map(r -> RpaIniFileEnum.getNameByCode(r)).collect(Collectors.joining(JOIN_STR));
                String ruleNumbers = returnData.stream().collect(Collectors.joining(JOIN_STR));
                Label iniclickLabel = this.getView().getControl("iniclick");
                iniclickLabel.setText(StringUtils.isEmpty(ruleNames) ? ResManager
                        .loadKDString("INI组织编码规则", "ISDimMemberAndComSettingPlugin_29", "fi-bcm-formplugin", new Object[0]) : ruleNames);
                getPageCache().put("iniruleselect", toByteSerialized(ruleNumbers));
            }
        }
    }

    /**
     * Updates the file-name rule for the current user and plan in the page cache only. The result
     * is kept serialized under "rule_dy" and its id under "ruleId". Nothing here writes to the
     * database.
     */
    private void saveFileNameRule(String cacheKey, boolean concretecy, String joiner, List<String> ruleNumbers, String fixvalue, String clickName) {
        Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        QFilter filter = new QFilter("user.id", "=", userId);
        String planDetailId = this.getPageCache().get("planDetailId");
        String ruleId = this.getPageCache().get("ruleId");
        if (planDetailId != null) {
            filter.and(new QFilter("plan", "=", LongUtil.toLong(planDetailId)));
        } else {
            // Without a plan, the rule is looked up under plan -1.
            filter.and(new QFilter("plan", "=", -1));
        }
        DynamicObject ruleDy = null;
        // With no cached ruleId, the first rule matching user and plan is loaded. Otherwise the
        // cached id is loaded only if that record still exists.
        if (ruleId == null) {
            DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_exportfilenamerule", "id", filter.toArray());
            ruleDy = queryOne == null ? queryOne :
                    BusinessDataServiceHelper.loadSingle(queryOne.getLong("id"),
                            "bcm_exportfilenamerule");
        } else if (QueryServiceHelper.exists("bcm_exportfilenamerule", ruleId)) {
            ruleDy = BusinessDataServiceHelper.loadSingle(ruleId, "bcm_exportfilenamerule");
        }
        // A missing rule, or one bound to a different plan, is replaced. The copy already in the
        // page cache is reused before a new rule with a fresh global id is created.
        if (ruleDy == null || (planDetailId != null && ruleDy.get("plan") != null &&  !planDetailId.equals(ruleDy.getString("plan.id")))) {
            if (this.getPageCache().get("rule_dy") != null) {
                String dyCacheStr = this.getPageCache().get("rule_dy");
                ruleDy = (DynamicObject) ObjectSerialUtil.deSerializedToDynaObj("bcm_exportfilenamerule", dyCacheStr);
            } else {
                ruleDy = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
                ruleDy.set("id", GlobalIdUtil.genGlobalLongId());
                ruleDy.set("user", userId);
                ruleDy.set("plan", LongUtil.toLong(planDetailId));
            }
        }

        ruleDy.set("excelfiletype", getModel().getValue("excelfiletype"));
        // Only the side being edited is overwritten. "filerule" updates the file fields and
        // "sheetrule" updates the sheet fields. The other side keeps its previous values.
        ruleDy.set("filerule", "filerule".equals(cacheKey) ? toByteSerialized(ruleNumbers) : ruleDy.get("filerule"));
        ruleDy.set("sheetrule", "sheetrule".equals(cacheKey) ? toByteSerialized(ruleNumbers) : ruleDy.get("sheetrule"));
        ruleDy.set("filename", "filerule".equals(cacheKey) ? clickName : ruleDy.get("filename"));
        ruleDy.set("sheetname", "sheetrule".equals(cacheKey) ? clickName : ruleDy.get("sheetname"));
        ruleDy.set("fixvalue", "filerule".equals(cacheKey) ? fixvalue : ruleDy.get("fixvalue"));
        ruleDy.set("sheetfixvalue", "sheetrule".equals(cacheKey) ? fixvalue : ruleDy.get("sheetfixvalue"));
        ruleDy.set("connectstr", "filerule".equals(cacheKey) ? joiner : ruleDy.get("connectstr"));
        ruleDy.set("sheetconnectstr", "sheetrule".equals(cacheKey) ? joiner : ruleDy.get("sheetconnectstr"));
        ruleDy.set("sheetconcretecy", "sheetrule".equals(cacheKey) ? concretecy : ruleDy.getBoolean("sheetconcretecy"));
        ruleDy.set("concretecy", "filerule".equals(cacheKey) ? concretecy : ruleDy.getBoolean("concretecy"));

        String dyCacheStr = ObjectSerialUtil.toSerializedToDynaObj(ruleDy);
        this.getPageCache().put("rule_dy", dyCacheStr);
        this.getPageCache().put("ruleId", String.valueOf(ruleDy.getPkValue()));
    }

    /**
     * Returns an unsaved copy of rule with a new global id, bound to the current user and the
     * cached plan.
     */
    public DynamicObject cloneRule(DynamicObject rule) {
        DynamicObject ruleDy = BusinessDataServiceHelper.newDynamicObject("bcm_exportfilenamerule");
        String planDetailId = this.getPageCache().get("planDetailId");
        Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        ruleDy.set("id", GlobalIdUtil.genGlobalLongId());
        ruleDy.set("user", userId);
        ruleDy.set("plan", LongUtil.toLong(planDetailId));
        ruleDy.set("excelfiletype", rule.getString("excelfiletype"));
        ruleDy.set("filerule", rule.get("filerule"));
        ruleDy.set("sheetrule", rule.get("sheetrule"));
        ruleDy.set("filename", rule.get("filename"));
        ruleDy.set("sheetname", rule.get("sheetname"));
        ruleDy.set("fixvalue", rule.get("fixvalue"));
        ruleDy.set("sheetfixvalue", rule.get("sheetfixvalue"));
        ruleDy.set("connectstr", rule.get("connectstr"));
        ruleDy.set("sheetconnectstr", rule.get("sheetconnectstr"));
        ruleDy.set("sheetconcretecy", rule.getBoolean("sheetconcretecy"));
        ruleDy.set("concretecy", rule.getBoolean("concretecy"));

        return ruleDy;

    }

    /***
     * 报表和组织页签选择后，回填标识
     */
    private void setEntryGrid(ClosedCallBackEvent e, String entryGridKey, String baseDataKey,String entityForm,String entryFiled) {
        if (e.getReturnData() != null) {
            ListSelectedRowCollection lsc = (ListSelectedRowCollection) e.getReturnData();

            DynamicObjectCollection selectedDoc = getModel().getEntryEntity(entryGridKey);
            EntryGrid reportentry = this.getView().getControl(entryGridKey);

            // Ids already in the grid are dropped from the selection, so choosing them again adds
            // no duplicate rows. If nothing new remains, the method returns without change.
            Set<Object> idSet = DynamicObjectCollectionUtil.getFieldSet(selectedDoc, "orgentry".equals(entryGridKey) ? "org_number_id" : "report_number_id");
            // 筛选不包含的数据
            Predicate<ListSelectedRow> iscontain = listSelectedRow -> idSet.contains(listSelectedRow.getPrimaryKeyValue());
            lsc.removeIf(iscontain);
            int size = lsc.size();
            if (size == 0){
                return;
            }
            int[] newRowIndex = reportentry.getModel().batchCreateNewEntryRow(entryGridKey,size);
            Map<Object, DynamicObject> tempMap = getSelectedBaseData(lsc,entityForm,entryFiled);

            initEntryModel(baseDataKey, reportentry, size, tempMap, newRowIndex);

            // For organisation rows the currency column is hidden and org_ec is shown. cynumber is
            // refilled on every row from its organisation's currency, so each row needs a non-null
            // org_number with a currency.
            if(entryGridKey.equals("orgentry")){
                this.getView().setVisible(false, "cynumber");
                this.getView().setVisible(true, "org_ec");
                // 设置币种
                DynamicObjectCollection doc = getModel().getEntryEntity(entryGridKey);
                for(DynamicObject value : doc) {
                    String cyNumber = value.getDynamicObject("org_number").getDynamicObject("currency").getString("number");
                    value.set("cynumber",cyNumber);
                }
            }

        }
    }

    /**
     * Fills the new rows in the map's iteration order, not selection order. When no row indexes
     * are given, only the base data field of rows 0 to size-1 is written.
     */
    private void initEntryModel(String baseDataKey, EntryGrid reportentry, int size, Map<Object, DynamicObject> tempMap, int[] newRowIndex) {
        if(newRowIndex != null){
            int i = 0;
            for (Map.Entry<Object, DynamicObject> objectEntry : tempMap.entrySet()) {
                getModel().setValue(baseDataKey, objectEntry.getValue(), newRowIndex[i]);
                getModel().setValue("org_number".equals(baseDataKey) ? "org_number_id" : "report_number_id", objectEntry.getKey(), newRowIndex[i]);
                i++;
            }
        } else {
            int i = 0;
            for (Map.Entry<Object, DynamicObject> entrys : tempMap.entrySet()) {
                if (i < size) {
                    reportentry.getModel().setValue(baseDataKey, entrys.getValue(), i);
                    i++;
                }
            }
        }
    }

    /**
     * entryFiled is the property list passed to loadFromCache. The map is keyed by primary key.
     */
    private Map<Object, DynamicObject> getSelectedBaseData(ListSelectedRowCollection lsc, String entityForm,String entryFiled) {
        List<Long> ids = DynamicObjectCollectionUtil.getMultiF7DyIds(lsc);
        QFBuilder qf = new QFBuilder("id", "in", ids);
        return BusinessDataServiceHelper.loadFromCache(entityForm, entryFiled, qf.toArray());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }
}
