/*
 * Describes one warning panel of the workbench. An implementation supplies a name, a description,
 * colours, a count and a drill-down, and the default methods turn these into a tree of layout
 * controls. getFlexPanelAp calls getCount first and builds nothing when the count is not positive.
 * Otherwise it nests a row panel holding a column panel, which has a row of dot and name above the
 * description, followed by an arrow label. Every control key comes from getKey, and getControlKey
 * walks the same tree to collect the keys of clickable controls. changeUserselect saves the
 * scheme's dimensions and the chosen organization as the current user's selection.
 */
package kd.fi.bcm.formplugin.report.easyworkbench.warning;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 异常中心接口
 */
public interface IWarningCenter {

    /**
     * 获取该面板名称
     */
    default String getName() {
        // An implementation that overrides none of these text and colour methods passes empty
        // strings to the panel and its labels.
        return "";
    }

    /**
     * 获取该面板说明
     */
    default String getDescription() {
        return "";
    }

    /**
     * 获取该面板背景颜色
     */
    default String getBackColor() {
        return "";
    }

    /**
     * 获取该面板名称的前景颜色
     */
    default String getNameForeColor() {
        return "";
    }

    /**
     * 获取该面板描述的前景颜色
     */
    default String getDescriptionForeColor() {
        // Shared by the description label and the arrow label, so overriding it recolours both.
        return "#6B7280";
    }

    /**
     * 获取异常中心数量
     */
    default int getCount(DynamicObject scheme, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap, long stageId) {
        // Left at zero, getFlexPanelAp returns null and no panel is shown for the implementation.
        return 0;
    }

    /**
     * 获取名称显示的样式
     */
    default String getShowName(int count) {
        // With the name X and a count of 3 this gives X(3); the count is shown even when it is
        // zero or negative.
        return String.format("%s(%d)", getName(), count);
    }


    /**
     * 获取面板控件的唯一标识
     *
     * @param ap 该面板内控件的Ap标识
     * @return 唯一标识
     */
    default String getKey(String ap) {
        // Keys are prefixed with the lower-cased simple class name, so GJCheckNotPassed with panel
        // gives gjchecknotpassed_panel. Panels of different classes stay distinct only while their
        // simple names differ ignoring case.
        return String.format("%s_%s", this.getClass().getSimpleName().toLowerCase(), ap);
    }

    /**
     * Callers must handle a null return. The count is computed once here and handed down to the
     * name label, so getCount is not queried again while building.
     */
    default FlexPanelAp getFlexPanelAp(DynamicObject scheme, FixedItem fixedItem, Map<Long, Set<Long>> orgChildIdsMap, long stageId) {
        int count = getCount(scheme, fixedItem, orgChildIdsMap, stageId);
        if (count <= 0) {
            return null;
        }
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(getKey("panel"));
        panelAp.setBackColor(getBackColor());
        // Only this outer panel is marked clickable; the two inner panels are not set here.
        panelAp.setClickable(true);
        panelAp.setDirection("row");
        panelAp.setWrap(false);
        panelAp.setJustifyContent("space-between");
        panelAp.setAlignItems("center");

        Margin margin = new Margin();
        margin.setTop("5px");
        Padding padding = new Padding();
        padding.setTop("7px");
        padding.setBottom("7px");
        padding.setLeft("9px");
        padding.setRight("9px");
        Style style = new Style();
        style.setMargin(margin);
        style.setPadding(padding);
        panelAp.setStyle(style);

        // With space-between, the text block sits at the left edge and the arrow at the right.
        panelAp.getItems().add(getPanelAp1(count));
        panelAp.getItems().add(getGotoArrowLabelAp());
        return panelAp;
    }

    /**
     * A column, so the name row sits above the description.
     */
    default FlexPanelAp getPanelAp1(int count) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(getKey("panel1"));
        panelAp.setDirection("column");
        panelAp.setWrap(false);
        panelAp.setJustifyContent("center");
        panelAp.setAlignItems("stretch");

        Margin margin = new Margin();
        margin.setRight("5px");
        Style style = new Style();
        style.setMargin(margin);
        panelAp.setStyle(style);

        panelAp.getItems().add(getPanelAp2(count));
        panelAp.getItems().add(getDescriptionLabelAp());
        return panelAp;
    }

    default FlexPanelAp getPanelAp2(int count) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(getKey("panel2"));
        panelAp.setDirection("row");
        panelAp.setWrap(false);
        panelAp.setJustifyContent("flex-start");
        panelAp.setAlignItems("center");
        panelAp.getItems().add(getDotLabelAp());
        panelAp.getItems().add(getNameLabelAp(count));
        return panelAp;
    }

    /**
     * An empty 8px square with a 50% radius, filled with the name colour, forms a dot. Grow and
     * shrink of zero keep its size fixed inside the row.
     */
    default LabelAp getDotLabelAp() {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(getKey("dot"));
        labelAp.setName(new LocaleString(""));
        labelAp.setWidth(new LocaleString("8px"));
        labelAp.setHeight(new LocaleString("8px"));
        labelAp.setBackColor(getNameForeColor());
        labelAp.setGrow(0);
        labelAp.setShrink(0);
        labelAp.setRadius("50%");
        labelAp.setClickable(true);
        return labelAp;
    }

    default LabelAp getNameLabelAp(int count) {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(getKey("name"));
        // The label text combines the name with the count passed down from getFlexPanelAp.
        labelAp.setName(new LocaleString(getShowName(count)));
        labelAp.setFontSize(14);
        labelAp.setFontWeight("400");
        labelAp.setForeColor("#000000F0");
        labelAp.setGrow(0);
        labelAp.setClickable(true);
        Margin margin = new Margin();
        margin.setLeft("9px");
        Style style = new Style();
        style.setMargin(margin);
        labelAp.setStyle(style);
        return labelAp;
    }

    default LabelAp getDescriptionLabelAp() {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(getKey("description"));
        labelAp.setName(new LocaleString(getDescription()));
        labelAp.setForeColor(getDescriptionForeColor());
        // The description may wrap onto several lines, while its left margin indents it under the
        // name row.
        labelAp.setAutoTextWrap(true);
        labelAp.setFontSize(12);
        labelAp.setGrow(0);
        labelAp.setClickable(true);
        Margin margin = new Margin();
        margin.setTop("3px");
        margin.setLeft("18px");
        Style style = new Style();
        style.setMargin(margin);
        labelAp.setStyle(style);
        return labelAp;
    }

    /**
     * Same colour as the description, with fixed size, placed last in the outer row.
     */
    default LabelAp getGotoArrowLabelAp() {
        LabelAp labelAp = new LabelAp();
        labelAp.setKey(getKey("arrow"));
        labelAp.setName(new LocaleString("›"));
        labelAp.setForeColor(getDescriptionForeColor());
        labelAp.setGrow(0);
        labelAp.setShrink(0);
        labelAp.setClickable(true);
        return labelAp;
    }

    default Set<String> getControlKey(FlexPanelAp flexPanelAp) {
        // For the tree built by getFlexPanelAp this returns the outer panel key plus the dot,
        // name, description and arrow keys. Inner panels add their own key only if they are
        // clickable, which getPanelAp1 and getPanelAp2 never set.
        Set<String> keys = new HashSet<>(5);
        if (flexPanelAp.isClickable()) {
            keys.add(flexPanelAp.getKey());
        }
        for (ControlAp<?> item : flexPanelAp.getItems()) {
            if (item instanceof LabelAp && ((LabelAp) item).isClickable()) {
                keys.add(item.getKey());
            } else if (item instanceof FlexPanelAp) {
                // Nested panels are searched recursively, so labels at any depth are found.
                keys.addAll(getControlKey((FlexPanelAp) item));
            }
        }
        return keys;
    }

    /**
     * 跳转到明细
     *
     * @param plugin   excel表单
     * @param scheme   勾选的方案
     * @param org      勾选的组织
     * @param orgScope 组织范围 alllevel：当前组织、所有下级组织 allleaf:当前组织、所有叶子组织
     * @param stageId  批次id
     */
    default void gotoDetail(AbstractBaseFormPlugin plugin, DynamicObject scheme, DynamicObject org, String orgScope, long stageId) {
    }

    /**
     * 更新选择器
     *
     * @param plugin excel表单
     * @param scheme 勾选的方案
     * @param org    勾选的组织
     */
    default void changeUserselect(AbstractBaseFormPlugin plugin, DynamicObject scheme, DynamicObject org) {
        // scheme must be non-null here, while org may be null, in which case no organization is
        // set on the saved selection.
        ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(plugin.getView());
        UserSelectModel userModel = new UserSelectModel();
        userModel.setApplication(applicationTypeEnum);
        userModel.setModel(String.valueOf(scheme.getLong("model.id")));
        userModel.setScene(String.valueOf(scheme.getLong("scenario.id")));
        userModel.setYear(String.valueOf(scheme.getLong("year.id")));
        userModel.setPeriod(String.valueOf(scheme.getLong("period.id")));
        userModel.setCurrency(String.valueOf(scheme.getLong("currency.id")));
        if (org != null) {
            userModel.setOrg(String.valueOf(org.getLong("id")));
        }
        // The selection is saved with the current request's user ID as its modifier.
        userModel.setModifier(String.valueOf(RequestContext.getOrCreate().getCurrUserId()));
        UserSelectUtil.savetUserSelect(userModel);
    }

}
