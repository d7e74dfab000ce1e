/*
 * Builds a last-year-end or last-period-end formula for inner trade that points at one
 * extended-model field, then returns it to the parent form. The "formulaType" parameter picks the
 * variant, where "lpv" means last period and anything else means last year. On open, an existing
 * formula is parsed to pre-fill the choice. Clicking the text field opens a picker whose return
 * data closedCallBack writes back, and confirm builds the formula text and a display name from the
 * chosen model and field.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.formula.express.ExpressParser;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.formula.model.IFormula;
import kd.fi.bcm.business.formula.param.ParamItem;
import kd.fi.bcm.business.formula.param.ParamList;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.formula.EncoderService;

/**
 * 内部交易-取上年期末数/上期期末数
 */
public class LyvFunctionSettingPlugin extends AbstractBaseFormPlugin implements IFunctionSettingPlugin {

    public static final String KEY_MODEL = "extendmodel";
    public static final String KEY_FILED = "fieldid";
    public static final String BTN_CONFIRM = "confirm";
    public static final String KEY_TEXT = "modeltext";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The text field is clickable, so it serves as the button that opens the picker.
        this.addClickListeners(BTN_CONFIRM, KEY_TEXT);

        BasedataEdit extendModelF7 = (BasedataEdit) this.getControl(KEY_MODEL);
        extendModelF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        if (getFormCustomParam("formula") != null){
            // 设置默认值
            String formula = (String) this.getFormCustomParam("formula");
            ExpressParser parser = new ExpressParser();
            EncoderService encoder = new EncoderService();
            try {
                Pair<String, List<IFormula>> pair = parser.parse(formula, encoder);
                ParamList paramList = pair.p2.get(0).getParamList();
                // The formula's first argument has the form "modelNumber@fieldNumber", so
                // params[0] is the extended model number and params[1] the field number.
                String[] params = ((ParamItem)paramList.get(0)).toString().split("@");
                QFilter filter = new QFilter("model","=",this.getModelId());
                // The extended model is looked up by number within the current model.
                DynamicObject modelDyn = QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number,name", new QFilter[]{filter, new QFilter("number", "=", params[0])});
                IntrField field = ExtDimHelper.getTmpFieldByNum(modelDyn.getLong("id"),params[1]);
                this.getModel().setValue(KEY_MODEL, modelDyn.getLong("id"));
                if(field!=null) {
                    this.getModel().setValue(KEY_FILED, field.getId());
                    this.getModel().setValue(KEY_TEXT, modelDyn.getString("name")+"@"+field.getName());
                }
            }catch (Exception ex){
                log.error("error",ex);
            }
        }

        // The model and field edits stay hidden; the user sees only the text field, and the picker
        // fills all three.
        this.getView().setVisible(false, KEY_MODEL, KEY_FILED);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if(Objects.equals(BTN_CONFIRM, key) && validate()){
            String modelNumber = ((DynamicObject) this.getValue(KEY_MODEL)).getString("number");
            String modelName = ((DynamicObject) this.getValue(KEY_MODEL)).getString("name");
            String fieldNumber = "";
            String fieldName = "";
            // When no field is found, the field number and name stay empty strings.
            Long fieldId = (Long) this.getValue(KEY_FILED);
            IntrField field = ExtDimHelper.getTmpFieldById(fieldId);
            if(field!=null){
                fieldNumber = field.getNumber();
                fieldName = field.getName();
            }
            // With model number M1 and field number F1, the result is the Lpv or Lyv code followed
            // by ("M1@F1"). The name follows the same pattern as text(modelName@fieldName).
            String formula = (isLpvFormula() ? FormulaEnum.Lpv.getCode() : FormulaEnum.Lyv.getCode()) + "(\"" + modelNumber + "@" + fieldNumber+"\")";
            Map<String, String> map = Maps.newHashMap();
            map.put("formula", formula);
            map.put("name", String.format("%s(%s@%s)", isLpvFormula() ? FormulaEnum.Lpv.getText() : FormulaEnum.Lyv.getText(), modelName, fieldName));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }else if(Objects.equals(KEY_TEXT, key)){
            FormShowParameter formShowParameter = new FormShowParameter();
            // 过滤 合并节点上添加的分录
            formShowParameter.setCustomParam("filterModelId", this.getFormCustomParam("mergenode"));
            // 根据原始分录过滤数据类型
            Long fieldId = (Long) this.getFormCustomParam("fieldId");
            Set<String> fieldDataType = getFieldDataType(fieldId);
            if(!CollectionUtils.isEmpty(fieldDataType))
                formShowParameter.setCustomParam("filterDatatype", String.join(",", fieldDataType));
            String caption = isLpvFormula() ? ResManager.loadKDString("上期期末数设置", "LyvFunctionSettingPlugin_4", "fi-bcm-formplugin", new Object[0]) :
                    ResManager.loadKDString("上年期末数设置", "LyvFunctionSettingPlugin_1", "fi-bcm-formplugin", new Object[0]);
            // The model, field and text keys go to setFormShowParameter with the caption, and
            // KEY_MODEL is passed as well.
            this.setFormShowParameter(getModel(), formShowParameter, KEY_MODEL, caption, KEY_MODEL, KEY_FILED, KEY_TEXT);
            this.getView().showForm(formShowParameter);
        }
    }

    private boolean isLpvFormula() {
        return "lpv".equals(this.getFormCustomParam("formulaType"));
    }

    private Set<String> getFieldDataType(Long fieldId) {
        DynamicObject filed = QueryServiceHelper.queryOne("bcm_extmodelfield", "id,extfield.name,extfield.id, extfield.datatype", new QFilter[]{new QFilter("id", "=", fieldId)});
        // A numeric source field limits the choice to numeric data types. Any other type, or no
        // field found, limits it to text types.
        if(filed!=null && IntrConstant.DB_DIGITAL_DATA_TYPE.contains(filed.getString("extfield.datatype")))
            return IntrConstant.DB_DIGITAL_DATA_TYPE;
        return IntrConstant.DB_TEXT_DATA_TYPE;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The picker's action id and return data go to setExtendValue, which applies the chosen
        // model and field to this form.
        setExtendValue(getModel(), actionId, e.getReturnData());
    }

    private boolean validate(){
        // Only the display text is checked, because the picker sets it together with the model and
        // field.
        if(StringUtils.isEmpty((String)this.getValue(KEY_TEXT))){
            String msg = isLpvFormula() ?
                    ResManager.loadKDString("请设置“上期期末数”。", "LyvFunctionSettingPlugin_3", "fi-bcm-formplugin", new Object[0]) :
                    ResManager.loadKDString("请设置“上年期末数”。", "LyvFunctionSettingPlugin_2", "fi-bcm-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
            return false;
        }
        return true;
    }

}
