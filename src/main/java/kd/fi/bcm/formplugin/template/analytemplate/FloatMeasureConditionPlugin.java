/*
 * Form plugin for a dialog that lists measures as entry rows and lets the user set each measure's
 * condition, float flag, display position and display sequence. afterCreateNewData fills the rows
 * from two serialized custom parameters and copies the condition map into the page cache under
 * "measureconditions". propertyChanged keeps the dependent columns and that cached map in step
 * with edits. In click, the "condition" button opens a condition form for the current row. Any
 * other click validates the float settings, turns every row into a field object, builds a
 * pipe-separated summary string, returns it with the map to the parent, and closes.
 */
package kd.fi.bcm.formplugin.template.analytemplate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.view.builder.analymodel.AbstractField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.ColumnField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.CommonField;
import kd.fi.bcm.spread.domain.view.builder.analymodel.RowField;

import org.apache.commons.lang.StringUtils;

/**
 * 浮动度量条件设置插件
 *
 */
public class FloatMeasureConditionPlugin extends MeasureConditionPlugin {

    @Override
    public void click(EventObject evt) {

        String key = ((Control) evt.getSource()).getKey();
        if ("condition".equals(key)) {
            int currentRow = getModel().getEntryCurrentRowIndex("entryentity");
            DynamicObject selectRow = getModel().getEntryRowEntity("entryentity", currentRow);

            // The map is read back from the page cache, so it reflects conditions removed in
            // propertyChanged.
            Map<String, AbstractField> measureConditons = this.getMeasureConditons();
            String number = selectRow.getString("number");
            AbstractField field = measureConditons.get(number);
            String condition = "";
            // instanceof is false for null, so a measure with no stored field opens the condition
            // form with an empty string.
            if (field instanceof AbstractField) {
                condition = toByteSerialized(field);
            }
            openConditionForm((String) getFormCustomParam("clickcontrol"), number, selectRow.getString("name"), condition, "bcm_rptcondition_measure");
        } else {
            // Every other control click is treated as confirmation: validate first, then build and
            // return the result.
            Map<String, AbstractField> measureConditons = this.getMeasureConditons();

            List<Integer> seqIndex = new ArrayList<>(16);

            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

            List<String> floatPos = this.getFlaotPos();
            int floatPoses = floatPos.size();
            Map<String, String> number2name = this.collectMeasureNumber2name();

            // 浮动度量数量
            int floatMemSize = 0;
            // 已填写显示位置的浮动度量数量
            int floatPosSize = 0;
            // size is the last row index, so both loops below use an inclusive bound.
            int size = entryEntity.size() - 1;
            // Collects the distinct non-blank positions of float rows; a second distinct value
            // throws, so pos never holds more than one entry.
            HashSet<String> pos = new HashSet<>();
            for (int i = 0; i <= size; i++) {
                DynamicObject dataEntity = entryEntity.get(i);
                boolean isFloat = dataEntity.getBoolean("isfloat");
                String showPos = dataEntity.getString("showpos");
                if (isFloat) {
                    if (!StringUtil.isEmptyString(showPos)) {
                        pos.add(showPos);
                        if (pos.size() > 1) {
                            // 多度量浮动显示位置需一致，请检查后重新维护。
                            throw new KDBizException(ResManager.loadKDString("多度量浮动显示位置需一致，请检查后重新维护。", "MulMemberF7AnalyTemPlugin_15", "fi-bcm-formplugin", new Object[0]));
                        }
                        floatPosSize++;
                    }
                }
                int showSeq = dataEntity.getInt("showseq");
                if (isFloat) {
                    // The first float row may have a zero sequence; from the second float row on,
                    // a zero throws. For sequences 0,1,2 nothing throws here, but seqIndex ends as
                    // [1,2], whose size 2 differs from 3, so the check at the next sequence block
                    // rejects it.
                    if (++floatMemSize > 1) {
                        if (0 == showSeq) {
                            // 显示顺序编码不允许为空、不允许重复、须从“1”开始且连续，请检查后重新维护。
                            throw new KDBizException(ResManager.loadKDString("显示顺序编码不允许为空、不允许重复、须从“1”开始且连续，请检查后重新维护。", "MulMemberF7AnalyTemPlugin_12", "fi-bcm-formplugin", new Object[0]));
                        }
                    }
                    if (showSeq != 0) {
                        seqIndex.add(showSeq);
                    }
                }
            }
            // 请勾选“设为浮动”设置。
            if (0 == floatMemSize) {
                throw new KDBizException(ResManager.loadKDString("请勾选“设为浮动”设置。", "MulMemberF7AnalyTemPlugin_13", "fi-bcm-formplugin", new Object[0]));
            }

            // With two or more float rows, every float row must have a display position.
            if (!(floatMemSize <= 1)) {
                // 非单浮动,即多浮动时，需检查所有行度量（非浮动度量不需展示浮动位置）；
                if (floatPosSize != floatMemSize) {
                    // 请完整填写显示位置。
                    throw new KDBizException(ResManager.loadKDString("请完整填写显示位置。", "MulMemberF7AnalyTemPlugin_1", "fi-bcm-formplugin", new Object[0]));
                }
            }

            // 不允许有不连续的情形
            if (!seqIndex.isEmpty()) {
                // With several float rows, each must have contributed a non-zero sequence.
                if (floatMemSize > 1 && floatMemSize != seqIndex.size()) {
                    // 显示顺序编码不允许为空、不允许重复、须从“1”开始且连续，请检查后重新维护。
                    throw new KDBizException(ResManager.loadKDString("显示顺序编码不允许为空、不允许重复、须从“1”开始且连续，请检查后重新维护。", "MulMemberF7AnalyTemPlugin_12", "fi-bcm-formplugin", new Object[0]));
                } else {
                    // A single float row accepts any sequence value.
                    if (floatMemSize != 1) {
                        Set<Integer> seqs = IntStream.rangeClosed(1, seqIndex.size()).boxed().collect(Collectors.toSet());
                        // The sequences must be exactly 1..n. For example, 2,3 gives {2,3}, which
                        // is not {1,2}, so it throws; duplicates 1,1 give {1}, which is not {1,2},
                        // so it also throws.
                        if (!seqs.equals(new HashSet<>(seqIndex))) {
                            // 显示顺序编码不允许为空、不允许重复、须从“1”开始且连续，请检查后重新维护。
                            throw new KDBizException(ResManager.loadKDString("显示顺序编码不允许为空、不允许重复、须从“1”开始且连续，请检查后重新维护。", "MulMemberF7AnalyTemPlugin_12", "fi-bcm-formplugin", new Object[0]));

                        }
                    }
                }
            }

            StringBuilder returnRowCol = new StringBuilder();
            StringBuilder returnMeasure = new StringBuilder();
            StringBuilder showSeqStr = new StringBuilder();
            StringBuilder showCondition = new StringBuilder();
            for (int i = 0; i <= size; i++) {
                DynamicObject dataEntity = entryEntity.get(i);
                String number = dataEntity.getString("number");
                AbstractField newField;

                // The clickcontrol suffix picks the field subtype, but only for a measure that is
                // not yet in the map.
                String ctrlKey = (String) getFormCustomParam("clickcontrol");
                if (ctrlKey.endsWith("commonpanel")) {
                    newField = new CommonField(number);
                } else if (ctrlKey.endsWith("rowpanel")) {
                    newField = new RowField(number);
                } else {
                    newField = new ColumnField(number);
                }
                // An existing field keeps its stored conditions; newField is used only when the
                // number is absent.
                AbstractField abstractField = measureConditons.computeIfAbsent(number, e -> newField);
                boolean isFloat = dataEntity.getBoolean("isfloat");
                abstractField.setFloat(isFloat);
                abstractField.setShowField(isFloat);
                String showPos = dataEntity.getString("showpos");

                int showSeq = dataEntity.getInt("showseq");
                // A blank position becomes offset -1, the same value afterCreateNewData treats as
                // "no position". A non-numeric value would throw NumberFormatException.
                int showPosIndex = showPos == null || StringUtil.isEmptyString(showPos) ? -1 : Integer.parseInt(showPos);
                abstractField.setOffset(showPosIndex);
                measureConditons.put(number, abstractField);
                if (isFloat) {
                    // With no positions filled the sequence is forced to 0, and with exactly one
                    // filled it is forced to 1. Validation makes floatPosSize equal the float
                    // count once there are several float rows, so the entered sequence survives
                    // only in that case.
                    if (floatPosSize == 0) {
                        showSeq = 0;
                    } else if (floatPosSize == 1) {
                        showSeq = 1;
                    }

                    abstractField.setSeq(showSeq);
                    returnMeasure.append(number2name.get(number)).append(",");
                    showSeqStr.append(showSeq).append(",");
                }
                // Every row, floating or not, adds name{conditions} to the condition segment.
                showCondition.append(number2name.get(number)).append("{").append(abstractField.getShowConditons()).append("}").append(",");
            }
            String conditionStr;
            // With a position the result is "rowcol|@A,B|1,2|{A{..},B{..}}"; without one it is
            // "A,B|A{..},B{..}". Validation guarantees at least one float row, so the measure part
            // is never empty.
            if (floatPosSize > 0) {
                // The argument to deleteCharAt is evaluated after insert has run, so the length
                // already includes "@" and the trailing comma is the character removed.
                returnMeasure = returnMeasure.length() > 0 ? returnMeasure.insert(0, "@").deleteCharAt(returnMeasure.length() - 1) : new StringBuilder();
                // pos holds exactly one position here; it is parsed as an index into the float
                // position list.
                for (String p : pos) {
                    returnRowCol.append(comboShowName(floatPos.get((Integer.parseInt(p)))));
                }
                showSeqStr = showSeqStr.length() > 0 ? showSeqStr.deleteCharAt(showSeqStr.length() - 1) : new StringBuilder();
                showCondition = showCondition.length() > 0 ? showCondition.deleteCharAt(showCondition.length() - 1).insert(0, "{").append("}") : new StringBuilder();
                conditionStr = returnRowCol.append("|").append(returnMeasure).append("|").append(showSeqStr).append("|").append(showCondition).toString();
            } else {
                returnMeasure = returnMeasure.length() > 0 ? returnMeasure.deleteCharAt(returnMeasure.length() - 1) : new StringBuilder();
                returnMeasure.append('|').append(showCondition.length() > 0 ? showCondition.deleteCharAt(showCondition.length() - 1) : new StringBuilder());
                conditionStr = returnMeasure.toString();
            }
            // The same pair is set as return data and also pushed to the parent.
            getView().setReturnData(Pair.onePair(conditionStr, measureConditons));
            getView().returnDataToParent(Pair.onePair(conditionStr, measureConditons));
            getView().getPageCache().put("save", "save");
            getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The superclass runs first, and any property change then sets the "ischange" flag.
        super.propertyChanged(e);
        this.getView().getPageCache().put("ischange", "true");
        String key = e.getProperty().getName();
        // The isfloat and showpos branches assume the changed row is the current entry row.
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");


        if ("condition".equals(key)) {
            int currentRow = this.getModel().getEntryCurrentRowIndex("entryentity");
            // Only the first entry of the change set is examined.
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Clearing a condition drops that measure from the cached map. On confirm,
            // computeIfAbsent then recreates it as a fresh field without conditions.
            if (newValue == null || StringUtil.isEmptyString(newValue.toString())) {
                DynamicObject selectRow = this.getModel().getEntryRowEntity("entryentity", currentRow);
                Map<String, AbstractField> measureConditons = this.getMeasureConditons();
                measureConditons.remove(selectRow.getString("number"));
                this.cacheMeasureInfos(measureConditons);
            }
        } else if ("isfloat".equals(key)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue instanceof Boolean) {
                // Unchecking float clears and disables the position and sequence cells, so no
                // stale values reach validation in click.
                if (((Boolean) newValue)) {
                    getView().setEnable(Boolean.TRUE, index, "showpos", "showseq");
                } else {
                    getModel().setValue("showpos", null, index);
                    getModel().setValue("showseq", null, index);
                    getView().setEnable(Boolean.FALSE, index, "showpos", "showseq");
                }
            }
        } else if ("showpos".equals(key)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // showname follows showpos: it is cleared with the position, or copied from the row's
            // name when a position is set.
            if (newValue == null || StringUtil.isEmptyString(newValue.toString())) {
                getModel().setValue("showname", null, index);
            } else {
                getModel().setValue("showname", getModel().getEntryRowEntity("entryentity", index).getString("name"), index);
            }
        }
    }


    /**
     * Returns the indices of rows whose isreturn box is checked, in row order, or an empty list.
     */
    private List<Integer> collectIsReturnIndex() {
        DynamicObjectCollection datas = getModel().getEntryEntity("entryentity");
        List<Integer> isReturnIndex = new ArrayList<>(16);

        for (int i = 0; i < datas.size(); i++) {
            DynamicObject dataEntity = datas.get(i);
            boolean isreturn = dataEntity.getBoolean("isreturn");
            if (isreturn) {
                isReturnIndex.add(i);
            }
        }

        return isReturnIndex;
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        String measure = (String) this.getFormCustomParam("measure");

        List<Pair<String, String>> measureInfos = new ArrayList<>(16);
        // The measure parameter is a serialized list of (number, name) pairs; when it is missing
        // or empty, no rows are created and the page cache is left unset.
        if (StringUtils.isNotEmpty(measure)) {
            measureInfos = (List) deSerializedBytes(measure);
        }
        if (measureInfos.isEmpty())
            return;
        Map<String, AbstractField> measureConditons = this.getMeasureConditonsFromCustomParam();
        String allvalueStr = (String) this.getFormCustomParam("measureconditions");
        // The raw serialized string is cached as is, so getMeasureConditons later deserializes the
        // same data that was used here.
        this.getPageCache().put("measureconditions", allvalueStr);
        // All rows are created first so that values can then be set by index.
        getModel().batchCreateNewEntryRow("entryentity", measureInfos.size());
        for (int i = 0; i < measureInfos.size(); i++) {
            Pair<String, String> measureInfo = measureInfos.get(i);
            AbstractField field = measureConditons.get(measureInfo.p1);
            // Rows with no stored field, or whose field is not floating, get their position and
            // sequence cells disabled, matching the isfloat handler.
            if (field instanceof AbstractField) {
                getModel().setValue("condition", field.getShowConditons(), i);
                getModel().setValue("isfloat", field.isFloat(), i);
                if (field.isFloat()) {
                    int offset = field.getOffset();
                    // An offset of -1 means no position was saved, so the position and display
                    // name stay blank.
                    if (offset != -1) {
                        getModel().setValue("showpos", offset, i);
                        getModel().setValue("showname", measureInfo.p2, i);
                    }
                    getModel().setValue("showseq", field.getSeq(), i);
                } else {
                    getView().setEnable(Boolean.FALSE, i, "showpos", "showseq");
                }
            } else {
                getView().setEnable(Boolean.FALSE, i, "showpos", "showseq");
            }
            getModel().setValue("name", measureInfo.p2, i);
            getModel().setValue("number", measureInfo.p1, i);
        }
        if (isFloat()) {
            initShowPos();
        }
    }


    /**
     * The map is deserialized from the page cache on each call, or is empty when nothing is
     * cached. Changes to the returned map are not written back unless it is passed to
     * cacheMeasureInfos.
     */
    private Map<String, AbstractField> getMeasureConditons() {
        String allvalueStr = this.getPageCache().get("measureconditions");
        Map<String, AbstractField> measureConditons = new HashMap<>(16);
        if (StringUtils.isNotEmpty(allvalueStr)) {
            measureConditons = (Map) deSerializedBytes(allvalueStr);
        }
        return measureConditons;
    }

    private Map<String, AbstractField> getMeasureConditonsFromCustomParam() {
        String allvalueStr = (String) this.getFormCustomParam("measureconditions");
        Map<String, AbstractField> measureConditons = new HashMap<>(16);
        if (StringUtils.isNotEmpty(allvalueStr)) {
            measureConditons = (Map) deSerializedBytes(allvalueStr);
        }

        return measureConditons;
    }

    /**
     * Serializes the whole map and overwrites the string under the key that getMeasureConditons
     * reads.
     */
    private void cacheMeasureInfos(Map<String, AbstractField> v) {
        String cacheStr = toByteSerialized(v);
        getView().getPageCache().put("measureconditions", cacheStr);
    }

    /**
     * Removes as many leading characters from s as qcp has; only the length of qcp is used. For s
     * "=5" and qcp "=", the result is "5"; s "=" alone throws, with s in the message.
     */
    private String getValueWithOutCondition(String s, String qcp) {
        if (s.length() <= qcp.length()) {
            throw new KDBizException(String.format(ResManager.loadKDString("“%s”条件请设置具体值。", "FormulaConditionPlugin_0", "fi-bcm-formplugin", new Object[0]), s));
        }
        return s.substring(qcp.length());
    }


}
