/*
 * Drives the language-selection dialog. On creation it fills the "language" combo with the
 * configured languages and preselects the current request language, or a "language" value passed
 * by the caller when that value is non-empty. It hides the three radio fields when the model's
 * template-translation config flag is false. Pressing btn_ok returns the chosen language and the
 * export type to the parent view and closes the dialog.
 */
package kd.fi.bcm.formplugin.template.language;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.login.model.Language;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.LanguageUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

/**
 * @description 导出多语言模板
 */
public class LanguageSelectPlugin extends AbstractBaseFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Language> languages = LanguageUtil.getLanguageSetting();
        ComboEdit comboEdit = (ComboEdit) this.getView().getControl("language");
        List<ComboItem> comboItems = new ArrayList<>(16);
        for (Language language : languages) {
            // Each option shows the language name and stores the language number as its value.
            ComboItem comboItem = new ComboItem(new LocaleString(language.getName()), language.getNumber());
            comboItems.add(comboItem);
        }
        comboEdit.setComboItems(comboItems);
        // The request language is set first as a default and is then replaced by the caller's
        // value, but only when that value is non-empty.
        getModel().setValue("language", RequestContext.get().getLang().name());
        String langeValue = (String) this.getView().getFormShowParameter().getCustomParam("language");
        if (StringUtils.isNotEmpty(langeValue)) {
            getModel().setValue("language", langeValue);
        }

        // 校验 控制改单据 是否显示切换语言参数
        if (!ConfigServiceHelper.getIsSupportTemplateTransConfig(getModelId()).p1) {
            getView().setVisible(false, "radiofield", "radiofield1", "radiofield2");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        if ("btn_ok".equals(opkey)) {
            Map<String, String> paras = new HashMap<>();
            paras.put("language", getModel().getValue("language").toString());
            // 导出方式
            paras.put("type", getModel().getValue("radiogroupfield").toString());
            // The parent receives a map with the keys "language" and "type", the type coming from
            // radiogroupfield.
            this.getView().returnDataToParent(paras);
            this.getView().close();

        }
    }
}
