package kd.fi.bcm.task.common;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * Form plugin of an operator's execution-parameter sub page. The plan's parameter page opens the
 * sub page with the saved config under this interface's class name and, on OK, asks the first
 * plugin implementing it for the scenario and the config JSON.
 */
public interface IScheduleSubPage {

    IFormView getView();

    /**
     * The config JSON the operator reads; throws when a required parameter is missing.
     */
    String sendConfig();

    /**
     * The scenario chosen on the sub page; every operation of a plan must use the same one.
     */
    Long sendScene();

    /**
     * The saved config passed in by the parameter page, null for a new operation.
     */
    default String getConfigFromFormShowParameter() {
        Object config = getView().getFormShowParameter().getCustomParam(IScheduleSubPage.class.getName());
        return config == null ? null : config.toString();
    }

    /**
     * Appends one picked member to the display text: the bare name for the member itself, else
     * the name joined with its range. Every item ends with a comma that callers strip.
     */
    default void buildMultiF7ShowName(StringBuilder sb, String name, String number, int scope) {
        RangeEnum range = RangeEnum.getRangeByVal(scope);
        if (range == null || range == RangeEnum.VALUE_10) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("的", "TemplatePageSettingPlugin_5", "fi-bcm-formplugin", new Object[0]))
                    .append(range.getName()).append(',');
        }
    }
}
