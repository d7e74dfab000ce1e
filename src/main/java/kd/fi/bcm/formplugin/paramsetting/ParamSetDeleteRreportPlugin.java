/*
 * Shows one row per DeleteReportSetEnum value with an on/off flag, and stores the flags as an
 * "entryentity" list of controlrange/controlparam pairs. setParams reads the stored pairs into a
 * map and builds the grid from the enum, so the rows' order, names and descriptions come from the
 * enum and only the flags come from storage. getCustomParams writes the flags back through
 * customParam.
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
import kd.fi.bcm.common.enums.DeleteReportSetEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;

public class ParamSetDeleteRreportPlugin extends ParamSetEditOperation {

    private static final String ENTRYENTITY = "entryentity";

    public static final String CONTROLRANGE = "controlrange";

    public static final String CONTROLRANGENAME = "controlrangename";

    public static final String CONTROLPARAM = "controlparam";

    public static final String DES = "des";

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ParamSetSheetCellLimitPlugin.class);

    @Override
    protected void setParams() {
        ParamSettingModel paramSettingModel = this.getParamSettingModel();
        // Stored flags are keyed by control-range number; any failure while reading, such as a
        // missing setting, is logged and leaves the map empty.
        Map<String, Boolean> paramsSet = new HashMap<>(16);
        try{
            JSONObject params = (JSONObject) paramSettingModel.getParamsWithDateType();
            if (params.getJSONArray(ENTRYENTITY) != null) {
                for (Object row : params.getJSONArray(ENTRYENTITY)) {
                    JSONObject jo = (JSONObject) row;
                    // getBooleanValue reads a missing or null flag as false; a later entry with
                    // the same range replaces an earlier one.
                    paramsSet.put(jo.getString(CONTROLRANGE),jo.getBooleanValue(CONTROLPARAM));
                }
            }
        }catch(Exception e){
            log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
        }


        IDataModel model = this.getModel();
        for (DeleteReportSetEnum value : DeleteReportSetEnum.values()) {
            int index = model.createNewEntryRow(ENTRYENTITY);
            getModel().setValue(CONTROLRANGE,  value.getNumber(),index);
            getModel().setValue(CONTROLRANGENAME,  value.getName(),index);
            // A range with no stored entry defaults to true; stored ranges that match no enum
            // value are dropped.
            getModel().setValue(CONTROLPARAM,paramsSet.getOrDefault(value.getNumber(),true),index);
            getModel().setValue(DES,  value.getdescription(),index);
        }
    }

    @Override
    protected PsResultModel getCustomParams() {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

        // With an empty grid the base result is returned as is, without an "entryentity" list.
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

    /**
     * Only the range number and flag are saved per row; names and descriptions are rebuilt from
     * the enum on the next load.
     */
    private void customParam(Map<String, Object> params) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Map<String,Object>> list = new ArrayList<>(16);
        entryEntity.forEach(dy -> {
            Map<String,Object> config = new HashMap<>(16);
            config.put(CONTROLRANGE,dy.getString(CONTROLRANGE));
            config.put(CONTROLPARAM,dy.getBoolean(CONTROLPARAM));
            list.add(config);
        });
        params.put(ENTRYENTITY,list);
    }
}
