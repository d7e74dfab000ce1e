/*
 * Edits, for the current model, the default page layout used by each adjustment function that
 * supports layouts. When the form creates new data, the entry grid is rebuilt with one row per
 * such function, and each row is filled from the stored defaults. The layout F7 lists only the
 * model's layouts. For users who are not model managers, it also leaves out ids returned by the
 * permission-class cache for the "no permission" data type. Pressing btnok replaces every stored
 * default of the model in one transaction and clears the layout-scheme cache.
 */
package kd.fi.bcm.formplugin.adjust.layout;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.adjust.servicehelper.AdjustUserConfigHelper;
import kd.fi.bcm.business.permission.permclass.PermClassCache;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.enums.Permission.DataTypeEnum;
import kd.fi.bcm.common.enums.adjust.AdjustFunctionTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class AdjustLayoutDefaultSettingPlugin extends AbstractBaseFormPlugin{
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");

        BasedataEdit permissionClass = (BasedataEdit) this.getControl("layoutset");
        if (permissionClass != null) {
            // The filter is built once, at registration, and the same instance is added to every
            // later F7 lookup on this form.
            QFilter filter = new QFilter("model", "=", getModelId());
            if (!MemberPermHelper.isModelManager(getModelId())) {
                filter.and("id", "not in", PermClassCache.getPermClassIds(getModelId(), "bcm_adjustpagelayoutset", DataTypeEnum.NO));
            }
            permissionClass.addBeforeF7SelectListener(v ->
                    v.getCustomQFilters().add(filter)
            );
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refresh();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if("btnok".equals(key)){
            actionSave();
        }
    }


    private void actionSave(){
        DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        PlatUtil.executeWithTX((tx)->{
            // Deletes before inserting, so a function removed from the grid leaves no stale
            // default behind. Both steps, and the cache clear, run inside the same transaction.
            DeleteServiceHelper.delete("bcm_pagelayoutdefset", new QFilter[]{new QFilter("model", "=", getModelId())});
            List<DynamicObject> result = new ArrayList<>(entryentity.size());
            DynamicObject layoutDy;
            // Writes one record per grid row, including rows with no layout chosen, which are
            // saved with an empty layout.
            for(DynamicObject layout:entryentity){
                layoutDy = BusinessDataServiceHelper.newDynamicObject("bcm_pagelayoutdefset");
                layoutDy.set("model", getModelId());
                layoutDy.set("function", layout.get("function"));
                layoutDy.set("layout", layout.get("layoutset"));
                result.add(layoutDy);
            }
            SaveServiceHelper.save(result.toArray(new DynamicObject[0]));
            AdjustUserConfigHelper.clearLayoutSetSchemeCache(getModelId());
        });
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "AdjustLayoutDefaultSettingPlugin_1", "fi-bcm-formplugin", new java.lang.Object[0]));
    }

    private void refresh(){
        List<AdjustFunctionTypeEnum> adjustFunctionTypeEnums = AdjustFunctionTypeEnum.getSupportLayOutFunction();
        // Removes every existing row, from index 0 up to the current count, so repeated refreshes
        // do not pile up rows. Then it creates exactly one row per supported function.
        this.getModel().deleteEntryRows("entryentity", IntStream.range(0, this.getModel().getEntryRowCount("entryentity")).toArray());
        this.getModel().batchCreateNewEntryRow("entryentity", adjustFunctionTypeEnums.size());
        // Row values are written between beginInit and endInit, and the grid is pushed to the view
        // once, after the loop.
        this.getModel().beginInit();
        int row = 0;
        Map<String, Long> layoutDefaultSetMap = AdjustUserConfigHelper.queryLayoutDefaultSetMap(getModelId());
        for (AdjustFunctionTypeEnum lockDataInfo : adjustFunctionTypeEnums) {
            this.getModel().setValue("function", lockDataInfo.getType(), row);
            // Rows match the enum list by position. A function with no stored default gets null,
            // which leaves its layout blank.
            this.getModel().setValue("layoutset",layoutDefaultSetMap.get(lockDataInfo.getType()),row);
            row++;
        }
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }
}
