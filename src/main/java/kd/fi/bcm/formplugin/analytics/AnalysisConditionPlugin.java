/*
 * Edits a filter condition as a grid of operator/value rows and turns it back into one
 * comma-separated string. When new data is created, the plugin splits the string from the form's
 * custom parameter on commas. It fills one row per comparison plus a single "in" row holding all
 * plain values. On the OK click, it joins the rows back into that format, returns the string to
 * the parent form and closes. The two conversions mirror each other: ">5,%ab,x,y" becomes rows
 * (>,5), (like,ab) and (in,"x,y"), and those rows turn back into ">5,%ab,x,y".
 */
package kd.fi.bcm.formplugin.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 *@description 分析-透视表-筛选添加条件插件
 */
public class AnalysisConditionPlugin extends AbstractBaseFormPlugin {

    /**
     * 成员字段值
     */
    private static final String CONDITION_FIELD = "condition";
    /**
     * condition条件字段
     */
    private static final String COMBO_FIELD = "combofield";
    /**
     * 值字段
     */
    private static final String TEXT_FIELD = "textfield";
    /**
     * 确定按钮
     */
    private static final String BTN_OK = "btnok";
    protected static final String ENTRYENTITY = "entryentity";
    protected static final String NUMBER = "number";
    protected static final String NAME = "name";

    /**
     * Only the OK button is registered, so click treats every click as OK and does not check the
     * source.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        EntryGrid entryEntity = getControl("entryentity");
        // Rows with a blank operator or value are skipped. "like" is written as a % prefix and
        // "in" as the bare value, which may itself contain commas. Any other operator is written
        // in front of its value, and every entry is followed by a comma.
        StringBuilder sb = new StringBuilder();
        for (DynamicObject dataEntity : entryEntity.getEntryData().getDataEntitys()) {
            String condition = dataEntity.getString(COMBO_FIELD);
            String value = dataEntity.getString(TEXT_FIELD);
            if (StringUtils.isBlank(condition)|| StringUtils.isBlank(value)) {
                continue;
            }
            if (Objects.equals(condition, "like")) {
                sb.append("%").append(value).append(",");
            } else if (Objects.equals(condition, "in")) {
                sb.append(value).append(",");
            } else {
                sb.append(condition).append(value).append(",");
            }
        }
        // The trailing comma is cut off. With no usable rows, an empty string is returned.
        String returStr  = "";
        if (sb.length() > 0) {
            returStr = sb.substring(0, sb.length() - 1);
        }
        this.getView().setReturnData(returStr);
        this.getView().returnDataToParent(returStr);
        this.getView().close();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String condition = (String) this.getFormCustomParam(CONDITION_FIELD);
        List<Pair<String, String>> listFromCondition = getListFromCondition(condition);
        createEntryEntity(listFromCondition);
    }

    private void createEntryEntity(List<Pair<String, String>> listFromCondition) {
        if (CollectionUtils.isEmpty(listFromCondition)) {
            return;
        }
        // All rows are created in one batch and then filled by index, so row i holds list element
        // i.
        getModel().batchCreateNewEntryRow(ENTRYENTITY, listFromCondition.size());
        for (int i = 0; i < listFromCondition.size(); i++) {
            Pair<String, String> pair = listFromCondition.get(i);
            getModel().setValue(COMBO_FIELD, pair.p1, i);
            getModel().setValue(TEXT_FIELD, pair.p2, i);

        }
    }

    /**
     * A blank condition gives an empty list, so createEntryEntity adds no rows.
     */
    private List<Pair<String, String>> getListFromCondition(String condition) {
        if (StringUtils.isBlank(condition)) {
            return Collections.emptyList();
        }
        // Values cannot contain commas, because the string is split on them. For example, "=a,b"
        // gives one "=" row with value a, and b goes into the "in" row.
        String[] split = condition.split(",");
        StringBuilder sb = new StringBuilder();
        List<Pair<String, String>> list = new ArrayList<>(10);
        for (String s : split) {
            // The checks run in this order so that ">=" and "<=" match before ">" and "<". Testing
            // ">" first would turn ">=5" into operator ">" with value "=5".
            if (s.startsWith("=")) {
                String value = getValueWithOutCondition(s, "=");
                list.add(new Pair("=", value));
            } else if(s.startsWith(">=")) {
                String value = getValueWithOutCondition(s, ">=");
                list.add(new Pair(">=", value));
            }else if(s.startsWith("<=")) {
                String value = getValueWithOutCondition(s, "<=");
                list.add(new Pair("<=", value));
            }else if(s.startsWith(">")) {
                String value = getValueWithOutCondition(s, ">");
                list.add(new Pair(">", value));
            }else if(s.startsWith("<")) {
                String value = getValueWithOutCondition(s, "<");
                list.add(new Pair("<", value));
            }else if (s.startsWith("%")) {
                String value = getValueWithOutCondition(s, "%");
                list.add(new Pair("like", value));
            } else {
                // Tokens without an operator prefix, including empty ones between adjacent commas,
                // are gathered into one value.
                sb.append(s).append(",");
            }
        }
        // The single "in" row is always placed last, after all comparison rows, wherever its
        // tokens appeared in the input.
        if (sb.length() > 0) {
            list.add(new Pair("in", sb.substring(0, sb.length() - 1)));
        }
        return list;
    }
    private String getValueWithOutCondition(String s, String qcp) {
        // A token that is only the operator, such as ">=", has no value after it. It raises a
        // KDBizException whose message names that token.
        if (s.length() <= qcp.length()) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”条件请设置具体值。", "ExtDimDesignerControlPlugin_7", "fi-bcm-formplugin", new Object[0]), s));
        }
        return s.substring(qcp.length());
    }
}
