/*
 * Edits a filter condition and a returned flag for each measure in the "entryentity" grid, then
 * sends the result to the parent form. afterCreateNewData builds the rows from the serialized
 * "measure" parameter and copies the serialized "measureconditions" parameter into the page cache.
 * From then on, the page cache holds a map from measure number to AbstractField.
 * getMeasureConditons reads it, and cacheMeasureInfos writes it back after each change. Clicking
 * "condition" opens a modal child form, and closedCallBack stores the field that form returns. Any
 * other click builds a summary string and returns it, with the map, as a Pair.
 */
package kd.fi.bcm.formplugin.template.analytemplate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AbstractField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.ColumnField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CommonField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RowField;

import org.apache.commons.lang.StringUtils;

public class MeasureConditionPlugin extends AbstractConditonPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "condition" is registered here; the other controls that reach click come through
        // the parent's registration.
        addClickListeners("condition");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("condition".equals(key)) {
            // The child form edits the grid's current row, and closedCallBack later reads the
            // current row again to decide where the result goes.
            int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject selectRow = this.getModel().getEntryRowEntity("entryentity", currentRow);
            Map<String, AbstractField> measureConditons = this.getMeasureConditons();
            String number = selectRow.getString("number");
            AbstractField field = measureConditons.get(number);
            String condition = StringUtils.EMPTY;
            // A measure with no condition yet has no map entry, so field is null and the child
            // form opens with an empty string.
            if (field instanceof AbstractField) {
                condition = this.toByteSerialized(field);
            }
            // The form id is also the close callback's action id, and closedCallBack matches on
            // that value.
            this.openConditionForm((String) getFormCustomParam("clickcontrol"), number, selectRow.getString("name"), condition, "bcm_rptcondition_measure"); //$NON-NLS-1$
        } else {
            // Each click that is not on "condition" confirms the dialog.
            Map<String, AbstractField> measureConditons = this.getMeasureConditons();
            List<Integer> isReturnIndex = new ArrayList<>(16);
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            Map<String, String> number2name = collectMeasureNumber2name();
            // size is the last row index, so only the last row gets no trailing comma; an empty
            // grid skips the loop and ends at the tip below.
            int size = entryEntity.size() - 1;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= size; i++) {
                DynamicObject dataEntity = entryEntity.get(i);
                String number = dataEntity.getString("number");
                String ctrlKey = (String) this.getFormCustomParam("clickcontrol");
                Object newField;
                // The field type follows the suffix of the control that opened this form, but
                // computeIfAbsent applies it only to measures without an existing entry.
                if (ctrlKey.endsWith("commonpanel")) {
                    newField = new CommonField(number);
                } else if (ctrlKey.endsWith("rowpanel")) {
                    newField = new RowField(number);
                } else {
                    newField = new ColumnField(number);
                }
                AbstractField abstractField = measureConditons.computeIfAbsent(number, e -> (AbstractField) newField);
                abstractField.setShowField(dataEntity.getBoolean("isreturn"));
                measureConditons.put(number, abstractField);
                if (dataEntity.getBoolean("isreturn")) {
                    isReturnIndex.add(i);
                }
                String name = number2name.get(number);
                // Returned names are inserted at the front with a '|' separator. For rows A
                // (returned, condition c1) and B (condition c2), the string becomes "A|", then
                // "A|A{c1},", then "A|A{c1},B{c2}".
                if (abstractField.isShowField()) {
                    sb.insert(0, name + '|');
                }
                if (i == size) {
                    sb.append(name).append("{").append(abstractField.getShowConditons()).append("}"); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    sb.append(name).append("{").append(abstractField.getShowConditons()).append("}").append(","); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
            // With no returned measure, the form stays open, and the fields created in this loop
            // are not cached.
            if (isReturnIndex.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请指定要返回的度量字段。", "MeasureConditionPlugin_1",
                                "fi-bcm-formplugin", new Object[0])); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }
            // Both calls hand the parent the same Pair, with the summary string in p1 and the full
            // number-to-field map in p2.
            this.getView().setReturnData(Pair.onePair(sb.toString(), measureConditons));
            this.getView().returnDataToParent(Pair.onePair(sb.toString(), measureConditons));
            this.getView().getPageCache().put("save", "save");//$NON-NLS-1$ //$NON-NLS-2$
            this.getView().close();
        }
    }

    /**
     * Passes the serialized current field, the measure number, the fixed "ismeasure" flag and the
     * opening control's key to the child form, and uses the measure name in the caption.
     */
    protected void openConditionForm(String opkey, String number, String name, String condition, String formId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("condition", condition); //$NON-NLS-1$
        fsp.setCustomParam("number", number); //$NON-NLS-1$
        fsp.setCustomParam("ismeasure", true); //$NON-NLS-1$
        fsp.setCustomParam("clickcontrol", opkey); //$NON-NLS-1$
        fsp.setCaption(
                String.format(ResManager.loadKDString("%s条件设置", "VDataFormulaPlugin_13", "fi-bcm-formplugin", new Object[0]),
                        name));
        fsp.setCloseCallBack(new CloseCallBack(this, formId));
        this.getView().showForm(fsp);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any property change marks the page as changed.
        this.getView().getPageCache().put("ischange", "true"); //$NON-NLS-1$ //$NON-NLS-2$
        String key = e.getProperty().getName();
        // Only a cleared condition is handled here: it removes the measure's entry and re-caches
        // the map. Non-empty conditions are stored by closedCallBack.
        if ("condition".equals(key)) {
            int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null || StringUtil.isEmptyString(newValue.toString())) {
                DynamicObject selectRow = this.getModel().getEntryRowEntity("entryentity", currentRow);
                Map<String, AbstractField> measureConditons = this.getMeasureConditons();
                measureConditons.remove(selectRow.getString("number"));
                this.cacheMeasureInfos(measureConditons);
            }
        } else if ("isreturn".equals(key)) { //$NON-NLS-1$
            List<Integer> isReturnIndex = this.collectIsReturnIndex();
            int index = e.getChangeSet()[0].getRowIndex();
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Turning one row's flag on turns off every other row's flag, so at most one measure
            // is returned. Turning a flag off triggers no further changes.
            if (newValue instanceof Boolean && (Boolean) newValue) {
                if (!isReturnIndex.isEmpty()) {
                    for (Integer returnIndex : isReturnIndex) {
                        // Skips the row that was just turned on, so its new value stays.
                        if (returnIndex == index) {
                            continue;
                        }
                        this.getModel().setValue("isreturn", false, returnIndex); //$NON-NLS-1$
                    }
                }
            }
        }
    }

    /**
     * Row indexes, in grid order, whose "isreturn" checkbox is ticked.
     */
    private List<Integer> collectIsReturnIndex() {
        DynamicObjectCollection datas = this.getModel().getEntryEntity("entryentity");
        List<Integer> isReturnIndex = new ArrayList<>(16);
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i).getBoolean("isreturn")) {
                isReturnIndex.add(i);
            }
        }
        return isReturnIndex;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String measure = (String) this.getFormCustomParam("measure");
        List<Pair<String, Map>> measureInfos = new ArrayList<>(16);
        // A missing or empty "measure" parameter, or an empty list, leaves the grid empty and the
        // page cache unseeded, so getMeasureConditons then returns an empty map.
        if (StringUtils.isNotEmpty(measure)) {
            measureInfos = (List<Pair<String, Map>>) this.deSerializedBytes(measure);
        }
        if (measureInfos.isEmpty()) {
            return;
        }
        Map<String, AbstractField> measureConditons = this.getMeasureConditonsFromCustomParam();
        String allvalueStr = (String) getFormCustomParam("measureconditions");
        // Seeds the page cache with the parent's serialized conditions, so later reads start from
        // what the parent sent.
        getPageCache().put("measureconditions", allvalueStr);
        // All rows are created first and then filled by index, so row i holds measureInfos[i].
        this.getModel().batchCreateNewEntryRow("entryentity", measureInfos.size());
        for (int i = 0; i < measureInfos.size(); i++) {
            Pair<String, Map> measureInfo = measureInfos.get(i);
            // Measures without a stored field keep an empty condition and an unticked flag.
            if (measureConditons.get(measureInfo.p1) instanceof AbstractField) {
                this.getModel().setValue("condition", measureConditons.get(measureInfo.p1).getShowConditons(), i); //$NON-NLS-1$
                this.getModel().setValue("isreturn", measureConditons.get(measureInfo.p1).isShowField(), i); //$NON-NLS-1$
            }
            this.getModel().setValue("name", measureInfo.p2, i); //$NON-NLS-1$
            this.getModel().setValue("number", measureInfo.p1, i); //$NON-NLS-1$
        }
    }

    /**
     * Each call deserializes a fresh map, so changes to the map are lost unless cacheMeasureInfos
     * writes it back.
     */
    private Map<String, AbstractField> getMeasureConditons() {
        String allvalueStr = this.getPageCache().get("measureconditions");
        Map<String, AbstractField> measureConditons = new HashMap<>(16);
        if (StringUtils.isNotEmpty(allvalueStr)) {
            measureConditons = (Map<String, AbstractField>) this.deSerializedBytes(allvalueStr);
        }
        return measureConditons;
    }

    /**
     * Reads the conditions the parent passed in; it is used only when the rows are first built.
     */
    private Map<String, AbstractField> getMeasureConditonsFromCustomParam() {
        String allvalueStr = (String) getFormCustomParam("measureconditions");
        Map<String, AbstractField> measureConditons = new HashMap<>(16);
        if (StringUtils.isNotEmpty(allvalueStr)) {
            measureConditons = (Map<String, AbstractField>) this.deSerializedBytes(allvalueStr);
        }
        return measureConditons;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if ("bcm_rptcondition_measure".equals(key)) {
            // The map is read before setValue below. The cacheMeasureInfos call at the end is the
            // last write, so its map decides what stays cached, even if the setValue change also
            // rewrote the cache.
            Map<String, AbstractField> measureConditons = this.getMeasureConditons();
            Object data = closedCallBackEvent.getReturnData();
            if (data instanceof Pair) {
                // The child form returns a Pair whose p2 is the edited field; its display text
                // becomes the row's condition.
                String condition = ((AbstractField) ((Pair) data).p2).getShowConditons();
                int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject selectRow = this.getModel().getEntryRowEntity("entryentity", currentRow);
                String number = selectRow.getString("number");
                this.getModel().setValue("condition", condition, currentRow);
                // An empty condition drops the measure from the map instead of storing a field
                // with no condition.
                if (StringUtils.isEmpty(condition)) {
                    measureConditons.remove(number);
                } else {
                    measureConditons.put(number, (AbstractField) ((Pair) data).p2);
                }
                cacheMeasureInfos(measureConditons);
            }
        }
    }

    private void cacheMeasureInfos(Map<String, AbstractField> measureConditons) {
        // The whole map is serialized into one string that replaces the cached value.
        String cacheStr = this.toByteSerialized(measureConditons);
        this.getView().getPageCache().put("measureconditions", cacheStr); //$NON-NLS-1$
    }

    /**
     * Returns the part of s that follows the prefix qcp; throws when no value follows it.
     */
    private String getValueWithOutCondition(String s, String qcp) {
        if (s.length() <= qcp.length()) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("“%s”条件请设置具体值。", "FormulaConditionPlugin_0", "fi-bcm-formplugin", new Object[0]),
                            s));
        }
        // For example, s "ab12" with qcp "ab" gives "12", while s "ab" throws.
        return s.substring(qcp.length());
    }

    /**
     * Maps each measure number from the "measure" parameter to its name. If a number appears
     * twice, the first name is kept, and a missing parameter gives an empty map.
     */
    protected Map<String, String> collectMeasureNumber2name() {
        String measure = (String) this.getFormCustomParam("measure");
        List<Pair<String, String>> measureInfos = new ArrayList<>(16);
        if (StringUtils.isNotEmpty(measure)) {
            measureInfos = (List<Pair<String, String>>) this.deSerializedBytes(measure);
        }
        Map<String, String> number2name = measureInfos.stream()
                .collect(Collectors.toMap(e -> e.p1, e -> e.p2, (e1, e2) -> e1));
        return number2name;
    }
}
