/*
 * Edits the filter conditions of one template field as rows of operator and value. On open,
 * afterCreateNewData rebuilds the rows from the serialized field in the "condition" parameter.
 * During editing, propertyChanged marks the page changed and, for measures, rejects non-numeric
 * values. On OK, click turns the rows into RFilter objects and wraps them in a common, row or
 * column field chosen by the clicked panel key. It then adds the float position and a display
 * text, hands the pair of text and field back to the parent, sets the save flag and closes.
 */
package kd.fi.bcm.formplugin.template.analytemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.NumberUtils;
import kd.fi.bcm.common.util.SpreadAreaUtil;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AbstractField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AnalyFloatAreaInfo;
import kd.fi.bcm.spread.domain.view.builder.analymodel.ColumnField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CommonField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RFilter;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RowField;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ConditionPlugin extends AbstractConditonPlugin {

    
    /**
     * Handles the OK button registered in the base class; the list is rebuilt from every entry
     * row, and rows with a blank operator or value are skipped.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        
        EntryGrid entryEntity = (EntryGrid)this.getControl(ENTRYENTITY);
        StringBuilder sb = new StringBuilder();
        List<RFilter> filters = new ArrayList<RFilter>(16);
        // Every filter targets the same property, the "number" parameter passed in by the parent.
        String number = (String)this.getFormCustomParam(NUMBER);
        for (DynamicObject dataEntity : entryEntity.getEntryData().getDataEntitys()) {
            String condition = dataEntity.getString(COMBO_FIELD);
            String value = dataEntity.getString(TEXT_FIELD);
            RFilter rFilter = new RFilter();
            if (!StringUtils.isBlank(condition) && !StringUtils.isBlank(value)) {
                rFilter.setProp(number);
                // The filter value is the text as typed; only the display text gets a trailing %,
                // so "ab" shows as "ab%".
                if (Objects.equals(condition, "like")) {
                    rFilter.setOp("like");
                    String v = value + "%";
                    rFilter.setValue(value);
                    sb.append(v).append(",");
                    filters.add(rFilter);
                } else if (Objects.equals(condition, "in")) {
                    rFilter.setOp("in");
                    String[] values = value.split(",");
                    rFilter.setValue(Arrays.asList(values));
                    sb.append("{").append(value).append("}").append(",");
                    filters.add(rFilter);
                } else if (Objects.equals(condition, "=")) {
                    rFilter.setOp("=");
                    rFilter.setValue(value);
                    sb.append(value).append(",");
                    filters.add(rFilter);
                } else if (Objects.equals(condition, "<>")) {
                    rFilter.setOp("<>");
                    rFilter.setValue(value);
                    sb.append("<>").append(value).append(",");
                    filters.add(rFilter);
                } else if (Objects.equals(condition, ">")) {
                    rFilter.setOp(">");
                    rFilter.setValue(value);
                    sb.append(">").append(value).append(",");
                    filters.add(rFilter);
                } else if (Objects.equals(condition, "<")) {
                    rFilter.setOp("<");
                    rFilter.setValue(value);
                    sb.append("<").append(value).append(",");
                    filters.add(rFilter);
                } else if (Objects.equals(condition, ">=")) {
                    rFilter.setOp(">=");
                    rFilter.setValue(value);
                    sb.append(">=").append(value).append(",");
                    filters.add(rFilter);
                } else if (Objects.equals(condition, "<=")) {
                    rFilter.setOp("<=");
                    rFilter.setValue(value);
                    sb.append("<=").append(value).append(",");
                    filters.add(rFilter);
                } else if (Objects.equals(condition, "between")) {
                    // A range such as "[1,10)" becomes two filters: start "[" gives ">=" 1.0, end
                    // ")" gives "<" 10.0, and the text is shown unchanged. Five characters is the
                    // shortest possible form, e.g. "[1,2]".
                    int length = value.length();
                    if (length >= 5) {
                        String start = value.substring(0, 1);
                        String mid = value.substring(1, length - 1);
                        String ent = value.substring(length - 1, length);
                        if(LEFT_BRACKET.contains(start) && RIGHT_BRACKET.contains(ent)){
                            String[] split = mid.split(",");
                            if(split.length == 2){
                                String leftStr = split[0];
                                String rightStr = split[1];
                                if(!NumberUtils.isNumber(leftStr) || !NumberUtils.isNumber(rightStr)) {
                                    // A range whose bounds are not numeric drops the whole row and
                                    // moves on to the next one.
                                    continue;
                                }

                                rFilter.setOp("(".equals(start) ? ">" : ">=");
                                rFilter.setValue(Double.valueOf(leftStr));
                                RFilter rFilterRight = new RFilter();
                                rFilterRight.setOp(")".equals(ent) ? "<" : "<=");
                                rFilterRight.setProp(number);
                                rFilterRight.setValue(Double.valueOf(rightStr));
                                // The upper-bound filter is added before the lower one, so
                                // reopening lists the "<" or "<=" row first.
                                filters.add(rFilterRight);

                                sb.append(value).append(",");
                                filters.add(rFilter);
                            }
                        }
                    }
                }
            }
        }
        // Drops the trailing comma, e.g. "5,>3," becomes "5,>3"; with no valid rows the text stays
        // empty.
        String conditionStr = "";
        if(sb.length()>0) {
            conditionStr = sb.substring(0, sb.length() - 1);
        }
        // The clicked control key's suffix picks the field type; anything other than the common or
        // row panel becomes a column field.
        String ctrlKey = (String)this.getFormCustomParam("clickcontrol");
        AbstractField field = null;
        if(ctrlKey.endsWith(COMMON_PANEL)){
            field = new CommonField(number,false,filters);
        }else if(ctrlKey.endsWith(ROW_PANEL)){
            field = new RowField(number,false,filters);
        }else{
            field = new ColumnField(number,false,filters);
        }
        if (this.isFloat()) {
            boolean isfloat = "1".equals(this.getModel().getValue(ISFLOAT)) ? true : false;
            Object pos = this.getModel().getValue(SHOWPOS);
            
            // A float field without a position stops here with an error, before anything is
            // returned or the form closed.
            if (isfloat && (pos == null || StringUtil.isEmptyString(pos.toString()))) {
                throw new KDBizException(ResManager.loadKDString("请完整填写显示位置。", "MulMemberF7AnalyTemPlugin_1", "fi-bcm-formplugin", new Object[0]));
            }
            if(isfloat) {
                // The combo stores index strings, so the value parses straight into the offset
                // into the float area's rows or columns.
                field.setOffset(Integer.parseInt((String) pos));
            }
            if (field != null) {
                field.setFloat(isfloat);
            }
            
        }
        if (field != null && field.isFloat()) {
            AnalyFloatAreaInfo floatArea = getAnalyFloatArea();
            List<String> pos;
            if (isDirect_H()) {
                pos = (List) SpreadAreaUtil.getRow(floatArea.getAreaRange());
            } else {
                pos = (List) SpreadAreaUtil.getCol(floatArea.getAreaRange());
            }
            if (field != null) {
                // The display text is the position label, a bar, an @ and the conditions: with
                // rows ["5","6"], offset 1 and "=3" it is "6" plus the row word, then "|@=3".
                field.setShowConditons(new StringBuilder()
                        .append(comboShowName(pos.get(field.getOffset())))
                        .append('|')
                        .append("@").append(conditionStr).toString());
            }
            
        } else {
            if (field != null) {
                field.setShowConditons(conditionStr);
            }

        }
        // The parent receives the pair of display text and field both as return data and through
        // returnDataToParent.
        this.getView().setReturnData(Pair.onePair(field.getShowConditons(), field));
        this.getView().returnDataToParent(Pair.onePair(field.getShowConditons(), field));

        // The save flag must be set before closing so that beforeClosed does not ask about unsaved
        // changes.
        getView().getPageCache().put(SAVE, "save");
        
        this.getView().close();
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 修改过界面
        getView().getPageCache().put("ischange", "true");
        
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read.
        Object newValue = e.getChangeSet()[0].getNewValue();
        if (TEXT_FIELD.equals(key) && newValue != null && !StringUtil.isEmptyString(newValue.toString())) {
            // The numeric checks apply only when the parent passes the "ismeasure" parameter; the
            // operator chosen on the current entry row decides which check runs.
            if (this.getFormCustomParam("ismeasure") != null) {
                int index = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                DynamicObject data = this.getModel().getEntryRowEntity(ENTRYENTITY, index);
                String condition = data.getString(COMBO_FIELD);
                if("between".equals(condition)){
                    String value = newValue.toString();
                    int length = value.length();
                    // Each failing check clears the cell and shows the same format tip; the checks
                    // mirror the range parsing in click.
                    if(length < 5){
                        getModel().setValue(TEXT_FIELD, null, index);
                        getView().showTipNotification(ResManager.loadKDString("请按照[1,10]、(1,10)、[1,10)格式维护条件。","ConditionPlugin_1", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    String start = value.substring(0, 1);
                    String mid = value.substring(1, length - 1);
                    String ent = value.substring(length - 1, length);
                    if(!LEFT_BRACKET.contains(start) || !RIGHT_BRACKET.contains(ent)){
                        getModel().setValue(TEXT_FIELD, null, index);
                        getView().showTipNotification(ResManager.loadKDString("请按照[1,10]、(1,10)、[1,10)格式维护条件。","ConditionPlugin_1", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    String[] split = mid.split(",");
                    if(split.length != 2){
                        getModel().setValue(TEXT_FIELD, null, index);
                        getView().showTipNotification(ResManager.loadKDString("请按照[1,10]、(1,10)、[1,10)格式维护条件。","ConditionPlugin_1", "fi-bcm-formplugin", new Object[0]));
                        return;
                    }
                    for (String s : split) {
                        if(!NumberUtils.isNumber(s)){
                            getModel().setValue(TEXT_FIELD, null, index);
                            getView().showTipNotification(ResManager.loadKDString("请按照[1,10]、(1,10)、[1,10)格式维护条件。","ConditionPlugin_1", "fi-bcm-formplugin", new Object[0]));
                            return;
                        }
                    }
                }else{
                    // For "in" every comma-separated piece must be numeric, so "1,2,x" is
                    // rejected; every other operator needs the whole value numeric.
                    if ("in".equals(condition) ? !Arrays.stream(newValue.toString().split(",")).allMatch(s -> NumberUtils.isNumber(s)) : !NumberUtils.isNumber(newValue.toString())) {
                        getModel().setValue(TEXT_FIELD,null,index);
                        getView().showTipNotification(ResManager.loadKDString("请维护数值。","ConditionPlugin_0", "fi-bcm-formplugin", new Object[0]));
                    }
                }
            }
        }
        // Turning float off disables the position combo and stores -1, the value initShowPos
        // treats as no position.
        if (ISFLOAT.equals(key)) {
            if ("1".equals(e.getChangeSet()[0].getNewValue())) {
                this.getView().setEnable(Boolean.valueOf(true), new String[] { SHOWPOS });
                
            } 
            else {
                this.getView().setEnable(Boolean.valueOf(false), new String[] { SHOWPOS });
                this.getModel().setValue(SHOWPOS, Integer.valueOf(-1));
            }
        }
    }
    
    /**
     * The position combo is set up only for float areas, after the rows exist.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String condition = (String)this.getFormCustomParam(CONDITION_FIELD);
        
        List<Pair<String, String>> listFromCondition = getListFromCondition(condition);
        //初始化分录
        createEntryEntity(listFromCondition);
        if (isFloat()) {
            initShowPos();
        }
    }
    
    
    private void createEntryEntity(List<Pair<String, String>> listFromCondition){
        if(CollectionUtils.isEmpty(listFromCondition)){
            return;
        }
        // Creates all rows in one call, then fills operator and value by index from 0.
        getModel().batchCreateNewEntryRow(ENTRYENTITY,listFromCondition.size());
        for (int i = 0; i < listFromCondition.size(); i++) {
            Pair<String, String> pair = listFromCondition.get(i);
            getModel().setValue(COMBO_FIELD,pair.p1,i);
            getModel().setValue(TEXT_FIELD,pair.p2,i);
        }
    }
    
    
    /**
     * Returns an empty list for a blank parameter; otherwise each stored filter becomes one
     * operator-and-text pair.
     */
    private List<Pair<String, String>> getListFromCondition(String condition){
        if(StringUtils.isBlank(condition)){
            return Collections.emptyList();
        }
        AbstractField field = (AbstractField) deSerializedBytes(condition);
        List<RFilter> filters = field.getFilters();
        List<Pair<String,String>> conditonDatas = new ArrayList<>(10);
        if(filters != null){
            Pair<String, String> pair;
            for (RFilter filter : filters) {
                Object v = filter.getValue();
                if(v == null){
                    // A filter without a value still becomes a row, with empty text.
                    pair = new Pair<>(filter.getOp(),"");
                    conditonDatas.add(pair);
                    continue;
                }
                // List values of "in" filters are joined back into "a,b". Other values use
                // toString, so a saved range comes back as two rows such as "<" "10.0" and ">="
                // "1.0".
                if("in".equals(filter.getOp()) && v instanceof List){
                    pair = new Pair<>(filter.getOp(), String.join(",",(List<String>)v));
                }else{
                    pair = new Pair<>(filter.getOp(),v.toString());
                }
                conditonDatas.add(pair);
            }
        }
        return conditonDatas;
    }

    private String getValueWithOutCondition(String s,String qcp ){
        if(s.length() <= qcp.length()){
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”条件请设置具体值。", "FormulaConditionPlugin_0", "fi-bcm-formplugin", new Object[0]),s));
        }
        return s.substring(qcp.length());
    }

}
