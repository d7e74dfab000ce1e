package kd.fi.bcm.formplugin.innertrade.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.common.Pair;

/**
 * A tab of the inner trade working paper: its model and template, the template's fields and the
 * cell (row, column) where the table begins; the fields take the columns from there in order.
 */
public class IntrReportTabInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String tabKey;

    private final long modelId;

    private final long templateId;

    private final List<IntrField> fileds;

    private final Pair<Integer, Integer> startPoint;

    private final Map<String, Integer> fieldIndexMap = new LinkedHashMap<>(16);

    public IntrReportTabInfo(String tabKey, long modelId, long templateId, List<IntrField> fileds,
            Pair<Integer, Integer> startPoint) {
        this.tabKey = tabKey;
        this.modelId = modelId;
        this.templateId = templateId;
        this.fileds = new ArrayList<>(fileds);
        this.startPoint = startPoint;
        for (int i = 0; i < this.fileds.size(); i++) {
            fieldIndexMap.put(this.fileds.get(i).getNumber(), startPoint.p2 + i);
        }
    }

    public String getTabKey() {
        return tabKey;
    }

    public long getModelId() {
        return modelId;
    }

    public long getTemplateId() {
        return templateId;
    }

    public List<IntrField> getFileds() {
        return fileds;
    }

    /**
     * The row and column where the table begins.
     */
    public Pair<Integer, Integer> getStartPoint() {
        return startPoint;
    }

    /**
     * Field number to its column.
     */
    public Map<String, Integer> getFieldIndexMap() {
        return fieldIndexMap;
    }

    public int getColIndex(String fieldNumber) {
        Integer index = fieldIndexMap.get(fieldNumber);
        if (index == null) {
            throw new IllegalArgumentException("no field " + fieldNumber + " in template " + templateId);
        }
        return index;
    }
}
