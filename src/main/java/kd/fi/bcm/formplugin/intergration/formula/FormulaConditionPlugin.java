/*
 * Edits a comma-separated formula condition string as rows of operator and value pairs. When the
 * form is created, the string passed in as the custom parameter "condition" is split, each part's
 * leading operator is moved into its own row, and all parts without an operator are merged into
 * one "in" row. Clicking OK rebuilds a string from the rows, returns it to the parent view and
 * closes. Parsing and rebuilding mirror each other, so operator spellings must stay in step in
 * both methods.
 */
package kd.fi.bcm.formplugin.intergration.formula;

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
 * description: 公式条件表单
 */
public class FormulaConditionPlugin extends AbstractBaseFormPlugin {

    private static final String CONDITION_FIELD = "condition";
    private static final String COMBO_FIELD = "combofield";
    private static final String TEXT_FIELD = "textfield";
    private static final String BTN_OK = "btnok";
    protected static final String ENTRYENTITY = "entryentity";
    protected static final String NUMBER = "number";
    protected static final String NAME = "name";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BTN_OK);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        EntryGrid entryEntity = this.getControl(ENTRYENTITY);
        StringBuilder sb = new StringBuilder();
        // Rows with a blank operator or blank value are skipped and drop out of the result. For
        // example, rows (>=, 5) and (in, "a,b") give ">=5,a,b,", because an "in" value is emitted
        // as typed.
        for (DynamicObject dataEntity : entryEntity.getEntryData().getDataEntitys()) {
            String condition = dataEntity.getString(COMBO_FIELD);
            String value = dataEntity.getString(TEXT_FIELD);
            if (!StringUtils.isBlank(condition) && !StringUtils.isBlank(value)) {
                if (Objects.equals(condition, "like")) {
                    sb.append("%").append(value).append(",");
                } else if (Objects.equals(condition, "in")) {
                    sb.append(value).append(",");
                } else {
                    sb.append(condition).append(value).append(",");
                }
            }
        }

        String returStr = "";
        // Removes the trailing comma; with no usable rows the parent receives an empty string.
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

    /**
     * 根据条件和条件值创建分录行
     */
    private void createEntryEntity(List<Pair<String, String>> listFromCondition) {
        if (CollectionUtils.isEmpty(listFromCondition)) {
            return;
        }
        // All rows are created in one batch first, so setValue can address each row by its index
        // i.
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, listFromCondition.size());
        for (int i = 0; i < listFromCondition.size(); i++) {
            Pair<String, String> pair = listFromCondition.get(i);
            this.getModel().setValue(COMBO_FIELD, pair.p1, i);
            this.getModel().setValue(TEXT_FIELD, pair.p2, i);
        }
    }

    /**
     * 获取条件和条件值映射，无条件符号的值合并为 in 条件
     */
    private List<Pair<String, String>> getListFromCondition(String condition) {
        if (StringUtils.isBlank(condition)) {
            return Collections.emptyList();
        }
        // String.split drops trailing empty parts, while an empty middle part, as in "a,,b", falls
        // into the "in" group as an empty value.
        String[] split = condition.split(",");
        StringBuilder sb = new StringBuilder();
        List<Pair<String, String>> list = new ArrayList<>(10);
        for (String s : split) {
            // Order matters: ">=" and "<=" must be tested before ">" and "<", or ">=5" would be
            // read as ">" with value "=5". Testing "=" first is harmless, since neither
            // two-character operator starts with it.
            if (s.startsWith("=")) {
                String value = getValueWithOutCondition(s, "=");
                list.add(new Pair<>("=", value));
            } else if (s.startsWith(">=")) {
                String value = getValueWithOutCondition(s, ">=");
                list.add(new Pair<>(">=", value));
            } else if (s.startsWith("<=")) {
                String value = getValueWithOutCondition(s, "<=");
                list.add(new Pair<>("<=", value));
            } else if (s.startsWith(">")) {
                String value = getValueWithOutCondition(s, ">");
                list.add(new Pair<>(">", value));
            } else if (s.startsWith("<")) {
                String value = getValueWithOutCondition(s, "<");
                list.add(new Pair<>("<", value));
            } else if (s.startsWith("%")) {
                String value = getValueWithOutCondition(s, "%");
                list.add(new Pair<>("like", value));
            } else {
                // Parts with no recognised prefix are collected together; "a,>3,b" yields (>, 3)
                // and then (in, "a,b"), so the "in" row is always last.
                sb.append(s).append(",");
            }
        }

        if (sb.length() > 0) {
            list.add(new Pair<>("in", sb.substring(0, sb.length() - 1)));
        }
        return list;
    }

    /**
     * 移除条件符号
     */
    private String getValueWithOutCondition(String s, String qcp) {
        // A part that is only an operator, such as ">=", has no value, so the whole form load
        // fails with a localized business exception instead of creating an empty row.
        if (s.length() <= qcp.length()) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”条件请设置具体值。", "FormulaConditionPlugin_0", "fi-bcm-formplugin", new Object[0]), s));
        }
        return s.substring(qcp.length());
    }
}
