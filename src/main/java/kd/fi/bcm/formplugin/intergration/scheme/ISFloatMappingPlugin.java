/*
 * Shows and edits the float mappings of one integration scheme in an entry grid. buildEntry fills
 * the grid first with the scheme's saved float mappings, then adds proposed rows for float-flagged
 * sheet mappings that have none yet, taking each float area from the parsed template layout. save
 * updates rows that carry an id, inserts the rest, then rebuilds the grid. Refresh and a
 * successful return from the import dialog also rebuild it, discarding unsaved edits. The import
 * dialog is opened with this page's scheme id and reports back through the close callback.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.business.util.PlatUtil;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.report.export.FloatAreaInfo;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;
import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * description: 浮动映射设置界面
 */
public class ISFloatMappingPlugin extends AbstractBaseFormPlugin {

    private static final String SCHEME = "scheme";
    private static final String ENTRY_ENTITY = "entryentity";
    public static final String BTN_SAVE="btn_save";
    public static final String BTN_EXPORT="btn_export";
    public static final String BTN_IMPORT="btn_import";
    public static final String BTN_REFRESH="btn_refresh";
    public static final String BTN_EXIT="btn_exit";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildEntry();
    }

    /**
     * 配置分录数据
     */
    private void buildEntry() {
        // A zero scheme id means there is no scheme to show, so the grid is left empty.
        Long schemeId = LongUtil.toLong(getFormCustomParam(SCHEME));
        if(schemeId == 0){
            return;
        }
        DynamicObjectCollection floatMappings = QueryServiceHelper.query("bcm_isfloatmapping",
                "id,scheme,sheetmapping.id,sheetmapping.template.number,sheetmapping.template.name,sheetmapping.template.versionnumber,sheetmapping.sheetname,floatarea,floatareaflag,dbfname",
                new QFilter("scheme", "=", schemeId).toArray());
        int i = 0;
        if(!floatMappings.isEmpty()){
            // Rows are created in batches and then filled by index i: saved mappings take rows 0
            // to n-1, and proposed rows continue from n.
            getModel().batchCreateNewEntryRow(ENTRY_ENTITY, floatMappings.size());
            for(DynamicObject floatMapping : floatMappings){
                // The record id is kept on the row so that save updates that record rather than
                // inserting a new one.
                getModel().setValue("id", floatMapping.get("id"), i);
                getModel().setValue("sheetmapping", floatMapping.get("sheetmapping.id"), i);
                getModel().setValue("templatenumber", floatMapping.get("sheetmapping.template.number"), i);
                getModel().setValue("templatename", floatMapping.get("sheetmapping.template.name"), i);
                // The version is shown as V plus one decimal, e.g. 1 becomes V1.0, the same text
                // form the import dialog matches its rows on.
                getModel().setValue("templateversion", String.format("V%.1f", floatMapping.getBigDecimal("sheetmapping.template.versionnumber").floatValue()), i);
                getModel().setValue("floatarea", floatMapping.get("floatarea"), i);
                getModel().setValue("jqtemplate", floatMapping.get("sheetmapping.sheetname"), i);
                getModel().setValue("floatareaflag", floatMapping.get("floatareaflag"), i);
                getModel().setValue("dbfname", floatMapping.get("dbfname"), i);
                i ++;
            }
        }
        // 所有已建立的关系
        Set<Long> oldSheetMappingIds = floatMappings.stream().map(d -> d.getLong("sheetmapping.id")).collect(Collectors.toSet());
        // 得到未建立关系的表格映射
        DynamicObjectCollection sheetMappings = QueryServiceHelper.query("bcm_issheetmapping",
                "id,sheetname,template.id,template.number,template.name",
                new QFilter("scheme", "=", schemeId).and("isfloat", "=", "1").toArray());
        // A sheet mapping with at least one saved float mapping gets no proposed rows, even if its
        // template has more float areas than were saved.
        sheetMappings.removeIf(s -> oldSheetMappingIds.contains(s.getLong("id")));

        if(!sheetMappings.isEmpty()){

            // 解析所有模板中的浮动信息
            Set<Long> templateIds = sheetMappings.stream().map(s -> s.getLong("template.id")).collect(Collectors.toSet());
            DynamicObjectCollection templates = QueryServiceHelper.query("bcm_templateentity",
                    "id,data", new QFilter("id", "in", templateIds).toArray());
            Map<Long, List<FloatAreaInfo>> template2FloatInfoMap = getTemplateFloatInfoMap(templates);
            // This is the number of rows to create, summed over each sheet mapping's float area
            // list. It is empty only when there is no sheet mapping.
            Optional<Integer> rowCount = sheetMappings.stream().map(s -> template2FloatInfoMap.get(s.getLong("template.id"))).map(List::size).reduce(Integer::sum);
            if(rowCount.isPresent()){
                getModel().batchCreateNewEntryRow(ENTRY_ENTITY, rowCount.get());
                for (DynamicObject sheetMapping : sheetMappings) {
                    List<FloatAreaInfo> floatAreaInfos = template2FloatInfoMap.get(sheetMapping.getLong("template.id"));
                    for (int j = 0; j < floatAreaInfos.size(); j ++) {
                        FloatAreaInfo floatAreaInfo = floatAreaInfos.get(j);
                        // Proposed rows leave id unset, so save inserts them; template version is
                        // not filled on them because the sheet-mapping query does not select it.
                        getModel().setValue("sheetmapping", sheetMapping.get("id"), i);
                        getModel().setValue("templatenumber", sheetMapping.get("template.number"), i);
                        getModel().setValue("templatename", sheetMapping.get("template.name"), i);
                        getModel().setValue("floatarea", floatAreaInfo.getOrginDynRange(), i);
                        getModel().setValue("jqtemplate", sheetMapping.get("sheetname"), i);
                        // Flags are numbered within each sheet mapping in the sorted float-area
                        // order, e.g. a template with three float areas gives F_1, F_2, F_3, and
                        // the next sheet mapping starts again at F_1.
                        getModel().setValue("floatareaflag", "F_" + (j + 1), i);
                        i ++;
                    }
                }
            }
        }
    }

    private Map<Long, List<FloatAreaInfo>> getTemplateFloatInfoMap(DynamicObjectCollection templates) {
        LinkedHashMap<Long, List<FloatAreaInfo>> map = new LinkedHashMap<>(templates.size());
        for (DynamicObject template : templates) {
            // The template's data field holds the serialized spreadsheet, which is deserialized
            // here to read its area positions.
            SpreadManager spreadManager = JsonSerializerUtil.toSpreadManager(template.getString("data"));
            Set<PositionInfo> positionInfoSet = spreadManager.getAreaManager().getPostionInfoSet();
            ArrayList<FloatAreaInfo> floatAreaInfos = new ArrayList<>(10);
            int i = 0;
            // 解析所有浮动区域
            for(PositionInfo position : positionInfoSet){
                // 基准点
                for(BasePointInfo basePointInfo : position.getBasePoints()){
                    floatAreaInfos.add(new FloatAreaInfo(basePointInfo.getDynaRange(), basePointInfo.getOriginalDynaRange()));
                    i ++;
                }
                // 扩展点
                ExtendInfo extendInfo = position.getExtendInfo();
                if(extendInfo != null){
                    floatAreaInfos.add(new FloatAreaInfo(position.getAreaRange(), position.getOriginalAreaRange()));
                    i ++;
                }
            }
            // Sorting by FloatAreaInfo's own ordering fixes which area gets which F_n flag in
            // buildEntry.
            Collections.sort(floatAreaInfos);
            map.put(template.getLong("id"), floatAreaInfos);
        }
        return map;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar buttons arrive as item clicks keyed by the BTN_ constants.
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();

        switch (itemKey){
            // 保存
            case BTN_SAVE:
                save();
                break;
            // 导入
            case BTN_IMPORT:
                openImportPage();
                break;
            // 刷新
            case BTN_REFRESH:
                // Clearing before rebuilding discards any unsaved edits in the grid; without it,
                // buildEntry would append rows after the existing ones.
                getModel().deleteEntryData(ENTRY_ENTITY);
                buildEntry();
                break;
            // Other item keys, including the export and exit constants, are not handled by this
            // method.
            default:
                break;
        }
    }

    private void save() {
        DynamicObjectCollection dyns = getModel().getEntryEntity(ENTRY_ENTITY);
        // 已存在的要更新的数据
        Map<Long, DynamicObject> newUpdateDyns = dyns.stream().filter(d -> d.getLong("id") != 0).collect(Collectors.toMap(d -> d.getLong("id"), d -> d));
        // The saved records are loaded with the bcm_isfloatmapping type so that the grid values
        // are written onto persisted objects.
        DynamicObject[] existDyns = BusinessDataServiceHelper.load(newUpdateDyns.keySet().toArray(), BusinessDataServiceHelper.newDynamicObject("bcm_isfloatmapping").getDynamicObjectType());
        ArrayList<DynamicObject> newDyns = new ArrayList<>(10);
        Long schemeId = LongUtil.toLong(getFormCustomParam(SCHEME));
        // Every editable field is copied from the matching grid row, and scheme is reset to the
        // current scheme id.
        for (DynamicObject existDyn : existDyns) {
            DynamicObject dyn = newUpdateDyns.get(existDyn.getLong("id"));
            if(dyn != null){
                existDyn.set("scheme", schemeId);
                existDyn.set("sheetmapping", dyn.get("sheetmapping"));
                existDyn.set("floatarea", dyn.get("floatarea"));
                existDyn.set("floatareaflag", dyn.get("floatareaflag"));
                existDyn.set("dbfname", dyn.get("dbfname"));
            }
        }
        // Rows with id 0 are the proposed or newly added ones and become new records.
        for (DynamicObject dyn : dyns) {
            if(dyn.getLong("id") == 0){
                DynamicObject floatmapping = BusinessDataServiceHelper.newDynamicObject("bcm_isfloatmapping");
                floatmapping.set("scheme", schemeId);
                floatmapping.set("sheetmapping", dyn.get("sheetmapping"));
                floatmapping.set("floatarea", dyn.get("floatarea"));
                floatmapping.set("floatareaflag", dyn.get("floatareaflag"));
                floatmapping.set("dbfname", dyn.get("dbfname"));
                newDyns.add(floatmapping);
            }
        }
        try{
            // Updates and inserts are passed together to a single PlatUtil.executeWithTX call.
            PlatUtil.executeWithTX(txHandle -> {
                SaveServiceHelper.save(existDyns);
                SaveServiceHelper.save(newDyns.toArray(new DynamicObject[0]));
            });
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ISFloatMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }catch (Exception e){
            // On failure the error is logged and a generic error is thrown, so the grid is not
            // rebuilt and the edits stay in place.
            log.error("保存失败：", e);
            throw new KDBizException("save failed");
        }
        // Rebuilding reloads the inserted rows with their new ids; without it, a second save would
        // insert those rows again.
        getModel().deleteEntryData(ENTRY_ENTITY);
        buildEntry();
    }

    /**
     * 打开导入界面
     */
    private void openImportPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_isfloatmappingimport");
        // The import dialog reads the scheme id under the same SCHEME key.
        showParameter.setCustomParam(SCHEME, LongUtil.toLong(getFormCustomParam(SCHEME)));
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback is tagged with BTN_IMPORT, which closedCallBack checks to tell it
        // apart from other dialogs.
        showParameter.setCloseCallBack(new CloseCallBack(this, BTN_IMPORT));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // The import page returns data only when it imported a file; closed without one, it
        // leaves the message and the grid's unsaved edits alone.
        if(BTN_IMPORT.equals(actionId) && evt.getReturnData() != null){
            getView().showSuccessNotification(ResManager.loadKDString("导入成功。", "ISFloatMappingPlugin_0", "fi-bcm-formplugin", new Object[0]));
            // The grid is rebuilt from the database so that it shows the imported records.
            getModel().deleteEntryData(ENTRY_ENTITY);
            buildEntry();
        }
    }
}
