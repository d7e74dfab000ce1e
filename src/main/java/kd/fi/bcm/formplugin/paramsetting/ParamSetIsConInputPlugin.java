/*
 * Shows one row per IsConInputTypeEnum value with an "isopen" switch, and stores the switches as
 * an "entryentity" list of number/isopen pairs. setParams reads the stored pairs and builds the
 * grid from the enum, taking only the switch from storage. getCustomParams, through customParam,
 * saves each row's "type" value under "number" so the next load can match it.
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
import kd.fi.bcm.common.enums.IsConInputTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

import org.apache.commons.collections.CollectionUtils;

public class ParamSetIsConInputPlugin extends ParamSetEditOperation {

    private static final String ENTRYENTITY = "entryentity";

    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, ParamSetIsConInputPlugin.class);

    @Override
    protected void setParams() {

        ParamSettingModel paramSettingModel = this.getParamSettingModel();
        // Stored switches are keyed by type number; a read failure is logged and leaves the map
        // empty, so every row starts closed.
        Map<String,Boolean> paramsSet = new HashMap<>(16);

        try{
            JSONObject params = (JSONObject) paramSettingModel.getParamsWithDateType();
            if (params.getJSONArray(ENTRYENTITY) != null) {
                for (Object row : params.getJSONArray(ENTRYENTITY)) {
                    JSONObject jo = (JSONObject) row;
                    // getBoolean keeps a missing flag as null, and getOrDefault below returns that
                    // null for a stored number; it falls back to false only when the number has no
                    // entry.
                    paramsSet.put(jo.getString("number"),jo.getBoolean("isopen"));
                }
            }
        }catch(Exception e){
            log.error(ThrowableHelper.generatekernelMessageInfo(e, 20));
        }


        IDataModel model = this.getModel();
        for (IsConInputTypeEnum value : IsConInputTypeEnum.values()) {
            int index = model.createNewEntryRow(ENTRYENTITY);
            String number = value.getNumber();
            getModel().setValue("type",number,index);
            getModel().setValue("typename", value.getName(),index);
            getModel().setValue("des", value.getdescription(),index);
            // Types that were never saved start closed, that is false, unlike the delete-report
            // flags, which default to true.
            getModel().setValue("isopen",paramsSet.getOrDefault(number,false),index);
        }


    }

    @Override
    protected PsResultModel getCustomParams() {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);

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
     * Writes the list over any "entryentity" value from the base params; an empty grid never
     * reaches here, since getCustomParams returns the base result first.
     */
    private void customParam(Map<String, Object> params) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        List<Map<String,Object>> list = new ArrayList<>(16);
        entryEntity.forEach(dy -> {
            Map<String,Object> config = new HashMap<>(16);
            config.put("number",dy.getString("type"));
            config.put("isopen",dy.getBoolean("isopen"));
            list.add(config);
        });
        params.put(ENTRYENTITY,list);
    }

}
