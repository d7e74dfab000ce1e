/*
 * Dialog where the user picks a target scenario and fiscal year, with a check that they differ
 * from the source, and whose choice goes back to the opening form. initialize registers "year" and
 * "scenario" as single-member pickers of type LEAF. afterCreateNewData prefills "model" and
 * "scenario" from the caller's custom parameters. When btn_ok is clicked, the choice is validated
 * against the source "scenario" and "year" custom parameters, and the chosen IDs are returned as
 * strings before the dialog closes.
 */
package kd.fi.bcm.formplugin.carry;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseBasicPlugIn;

/**
 * 结转引入/复制弹出的空页面
 * 
 *
 */
public class BeginYearCarryCopyPlugin extends AbstractBaseBasicPlugIn {

    /**
     * Field keys passed to the single-member picker setup; both get the same LEAF type.
     */
    private static final List<String> dimKeys = Arrays.asList("year","scenario");

    @Override
    public void initialize() {
        super.initialize();

        Map<String,SingleF7TypeEnum> map=new HashMap<>();
        asMapF7toType(dimKeys,SingleF7TypeEnum.LEAF,map);
        initSingleMemberF7(map);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter params = this.getView().getFormShowParameter();

        IDataModel dataModel=this.getModel();
        // The target scenario starts as the source scenario, so the user usually only changes the
        // year; the year stays empty until picked.
        dataModel.setValue("model", params.getCustomParam("model"));
        dataModel.setValue("scenario", params.getCustomParam("scenario"));

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {

            IDataModel model = this.getModel();
            DynamicObject scenarioDyn = (DynamicObject) model.getValue("scenario");
            DynamicObject yearDyn = (DynamicObject) model.getValue("year");
            // Either picker left empty stops the confirm with a tip, and the dialog stays open.
            if (scenarioDyn == null || yearDyn == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“情景”和“财年”。", "BeginYearCarryCopyPlugin_2", "fi-bcm-formplugin"));
                return;
            }

            // The custom parameters hold the source pair. The check rejects only when both
            // scenario and year IDs match; changing either one alone is accepted.
            FormShowParameter params = this.getView().getFormShowParameter();

            //校验，目标“情景”、“财年”不能与源“情景”、“财年”一致
            if (scenarioDyn.getLong("id") == (Long) params.getCustomParam("scenario")
                    && yearDyn.getLong("id") == (Long) params.getCustomParam("year")) {
                this.getView().showTipNotification(ResManager.loadKDString("目标“情景”、“财年”不能与源“情景”、“财年”一致。", "BeginYearCarryCopyPlugin_1", "fi-bcm-formplugin"));
                return;
            }

            Map<String,Object> returnData = new HashMap<>();
            // IDs go back as strings under "scenarioId" and "yearId", not as longs or objects.
            returnData.put("scenarioId", scenarioDyn.getString("id"));
            returnData.put("yearId", yearDyn.getString("id"));
            // 返回值
            this.getView().returnDataToParent(returnData);
            this.getView().setReturnData(returnData);
            this.getView().close();
        }
    }


}
