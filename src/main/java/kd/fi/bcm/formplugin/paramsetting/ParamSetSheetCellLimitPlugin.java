/*
 * Shows one row per SheetCellLimitEnum module with a cell limit, and stores the limits as an
 * "entryentity" list of number/cell_limit pairs. setParams reads the stored limits into a map and
 * builds one grid row per enum value, taking only the limit from storage. getCustomParams saves
 * through customParam, which writes each row's module number under "number" to match what
 * setParams reads.
 */
package kd.fi.bcm.formplugin.paramsetting;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.epm.epbs.business.paramsetting.model.ParamSettingModel;
import kd.epm.epbs.business.paramsetting.model.PsResultModel;
import kd.epm.epbs.formplugin.param.edit.ParamSetEditOperation;
import kd.fi.bcm.common.enums.SheetCellLimitEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;

public class ParamSetSheetCellLimitPlugin extends ParamSetEditOperation {

    private static final String ENTRYENTITY = "entryentity";

    public static final String MODULENUMBER = "modulenumber";

    public static final String CELL_LIMIT = "cell_limit";

    public static final String NUMBER = "number";

    public static final String MODULENAME = "modulename";

    public static final String DES = "des";

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ParamSetSheetCellLimitPlugin.class);

    @Override
    protected void setParams() {
        ParamSettingModel paramSettingModel = this.getParamSettingModel();
        // Stored limits are keyed by module number; a read failure is logged and leaves the map
        // empty, so every module shows the default.
        Map<String, Integer> paramsSet = new HashMap<>(16);
        try{
            JSONObject params = (JSONObject) paramSettingModel.getParamsWithDateType();
            if (params.getJSONArray(ENTRYENTITY) != null) {
                for (Object row : params.getJSONArray(ENTRYENTITY)) {
                    JSONObject jo = (JSONObject) row;
                    // getIntValue turns a missing limit into 0, so a stored module without a limit
                    // shows 0 rather than the default.
                    paramsSet.put(jo.getString(NUMBER),jo.getIntValue(CELL_LIMIT));
                }
            }
        }catch(Exception e){
            log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
        }

        IDataModel model = this.getModel();
        for (SheetCellLimitEnum value : SheetCellLimitEnum.values()) {
            int index = model.createNewEntryRow(ENTRYENTITY);
            String number = value.getNumber();
            getModel().setValue(MODULENUMBER,  number,index);
            getModel().setValue(MODULENAME,  value.getName(),index);
            // Modules with no stored entry get 500000; for example, a stored pair with number "A"
            // and cell_limit 100000 shows 100000 on module A's row and 500000 on all others.
            getModel().setValue(CELL_LIMIT,  paramsSet.getOrDefault(number,500000),index);
            getModel().setValue(DES,  value.getdescription(),index);
        }
    }

    @Override
    protected PsResultModel getCustomParams() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

        // An empty grid returns the base result without an "entryentity" list.
        if (CollectionUtils.isEmpty(entryEntity)) {
            return super.getCustomParams();
        }
        PsResultModel customParams = super.getCustomParams();
        Object params = customParams.getParams();

        if (params instanceof Map) {
            this.customParam((Map<String, Object>) params);
        }

        return customParams;
    }

    private void customParam(Map<String, Object> params) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Map<String,Object>> list = new ArrayList<>(16);
        entryEntity.forEach(dy -> {
            Map<String,Object> config = new HashMap<>(16);
            config.put(NUMBER,dy.getString(MODULENUMBER));
            // The limit is saved as the row's int value, which setParams reads back with
            // getIntValue.
            config.put(CELL_LIMIT,dy.getInt(CELL_LIMIT));
            list.add(config);
        });
        params.put(ENTRYENTITY,list);
    }
}
