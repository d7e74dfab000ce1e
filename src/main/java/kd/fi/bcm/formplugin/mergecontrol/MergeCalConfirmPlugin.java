/*
 * Adapts a shared merge confirmation dialog to either a calculate or a convert run, chosen by the
 * "dialogtype" custom parameter, then copies the user's choices into a MergeCondition. After
 * binding, the two button captions switch to convert wording when needed, and on new data the two
 * radio captions are set for each run type. fillConfirmData puts the rule radio value into the
 * calculate or the convert rule field, and puts the convert radio value into the check condition.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.field.FieldEdit;
import kd.fi.bcm.business.mergecontrol.MergeCondition;

/**
 * 计算、转换操作时弹框
 *
 */
public class MergeCalConfirmPlugin extends MergeConfirmBasePlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        // String.valueOf turns a missing parameter into the text "null", so the switch never sees
        // null and falls to default, which keeps the calculate captions.
        String dialogtype = String.valueOf(map.get("dialogtype"));
        // 修改域标题
        String btnCallOkCaption = ResManager.loadKDString("所选组织全部重新计算", "MergeCalConfirmPlugin_0", "fi-bcm-formplugin", new Object[0]);
        String btnCallUnOkCaption = ResManager.loadKDString("仅计算报表（默认币）为未完成的", "MergeCalConfirmPlugin_1", "fi-bcm-formplugin", new Object[0]);
        switch (dialogtype){
            case "execconvert":
                btnCallOkCaption = ResManager.loadKDString("所选组织全部重新折算", "MergeCalConfirmPlugin_2", "fi-bcm-formplugin", new Object[0]);
                btnCallUnOkCaption = ResManager.loadKDString("仅折算报表（折算币）为未完成的", "MergeCalConfirmPlugin_3", "fi-bcm-formplugin", new Object[0]);
                break;
            case "execcalculate":
            default:
                break;
        }
        ((Button) this.getControl("btn_ok")).setText(btnCallOkCaption);
        ((Button) this.getControl("btn_close")).setText(btnCallUnOkCaption);
        // Each button is refreshed after its text changes so the client shows the new caption.
        this.getView().updateView("btn_ok");
        this.getView().updateView("btn_close");
    }


    /**
     * 计算或者转换时，界面的一些单选域调整
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        String dialogtype = String.valueOf(map.get("dialogtype"));
        switch (dialogtype){
            case "execcalculate":
                ((FieldEdit)this.getControl("radmergeall")).setCaption(new LocaleString(ResManager.loadKDString("保留默认币报表结果", "MergeCalConfirmPlugin_4", "fi-bcm-formplugin", new Object[0])));
                ((FieldEdit)this.getControl("ramergeunall")).setCaption(new LocaleString(ResManager.loadKDString("重新执行默认币报表", "MergeCalConfirmPlugin_5", "fi-bcm-formplugin", new Object[0])));
                break;
            case "execconvert":
                ((FieldEdit)this.getControl("radmergeall")).setCaption(new LocaleString(ResManager.loadKDString("保留折算币报表结果", "MergeCalConfirmPlugin_6", "fi-bcm-formplugin", new Object[0])));
                ((FieldEdit)this.getControl("ramergeunall")).setCaption(new LocaleString(ResManager.loadKDString("重新执行折算币报表", "MergeCalConfirmPlugin_7", "fi-bcm-formplugin", new Object[0])));
                break;
            // Any other dialog type leaves both radio captions as designed in the form.
            default:
                break;
        }
    }

    @Override
    protected void fillConfirmData(MergeCondition condition) {

        String dialogtype =  (String) this.getView().getFormShowParameter().getCustomParam("dialogtype");

        // Objects.equals tolerates a missing parameter; if dialogtype is neither value, no rule
        // condition is set and only the check condition below is filled.
        if (Objects.equals(dialogtype, "execcalculate")) {
            condition.setEcRuleCondition(this.getModel().getDataEntity().getInt("ruleradiogroup"));
        } else if (Objects.equals(dialogtype, "execconvert")) {
            condition.setPcRuleCondition(this.getModel().getDataEntity().getInt("ruleradiogroup"));
        }
        int cvtstate = this.getModel().getDataEntity().getInt("cvtradiogroup");
        // Radio value 2 is stored as check condition 3, and every other value passes through
        // unchanged: 2 becomes 3, 0 stays 0, 1 stays 1.
        condition.setCheckCondition((cvtstate == 2 ? 3 : cvtstate));
    }
}
