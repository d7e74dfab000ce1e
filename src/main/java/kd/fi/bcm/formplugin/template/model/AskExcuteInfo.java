package kd.fi.bcm.formplugin.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.spread.SpreadPostDataInfo;
import kd.fi.bcm.common.enums.RowColExcuteEnum;
import kd.fi.bcm.spread.domain.view.event.EventConstant;

/**
 * A row or column insert or delete the user asked for on a spreadsheet: which one, at which
 * positions (single positions, or batches of a position and a count), and how it is applied.
 */
public class AskExcuteInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final RowColExcuteEnum method;

    private final List<Integer> operationdata = new ArrayList<>(8);

    private BatchOperationList batchOperationData = new BatchOperationList();

    private boolean undo;

    /** the copied cells an insert of copied cells takes (their source range: fromRow, fromCol, ...), as posted */
    private final Map<String, Object> operationDataMap = new LinkedHashMap<>(8);

    /** positions form one run, sent to the client as one range */
    private boolean con;

    /** insert after (to the right of / below) the position instead of before it */
    private boolean rev;

    private boolean check;

    @SuppressWarnings("unchecked")
    public AskExcuteInfo(SpreadPostDataInfo data) {
        Map<String, Object> params = data.getInvokeParams();
        String methodName = String.valueOf(params.get("method"));
        RowColExcuteEnum found = null;
        for (RowColExcuteEnum value : RowColExcuteEnum.values()) {
            if (value.getMethod().equals(methodName)) {
                found = value;
            }
        }
        this.method = found;
        Object positions = params.get("data");
        if (positions instanceof List) {
            for (Object position : (List<Object>) positions) {
                operationdata.add(Integer.valueOf(String.valueOf(position)));
            }
        }
        this.undo = Boolean.TRUE.equals(params.get("isUndo"));
        Object copied = params.get("operationDataMap");
        if (copied instanceof Map) {
            operationDataMap.putAll((Map<String, Object>) copied);
        }
    }

    public Map<String, Object> getOperationDataMap() {
        return operationDataMap;
    }

    public void setUndo(boolean undo) {
        this.undo = undo;
    }

    /**
     * An operation made by the server itself; operation 0 rows, 1 columns (the method tells it too).
     */
    public AskExcuteInfo(int operation, RowColExcuteEnum method, List<Integer> operationdata) {
        this.method = method;
        this.operationdata.addAll(operationdata);
        this.undo = false;
    }

    public RowColExcuteEnum getMethod() {
        return method;
    }

    /**
     * 0 for a row operation, 1 for a column operation.
     */
    public int getOperation() {
        return method == RowColExcuteEnum.INSERTCOL || method == RowColExcuteEnum.DELETECOL ? 1 : 0;
    }

    /**
     * The sheet event the operation raises.
     */
    public EventConstant.ActionName getActionname() {
        if (method == RowColExcuteEnum.INSERTROW) {
            return EventConstant.ActionName.ADD_ROW;
        }
        if (method == RowColExcuteEnum.DELETEROW) {
            return EventConstant.ActionName.REMOVE_ROW;
        }
        if (method == RowColExcuteEnum.INSERTCOL) {
            return EventConstant.ActionName.ADD_COL;
        }
        return method == RowColExcuteEnum.DELETECOL ? EventConstant.ActionName.REMOVE_COL : null;
    }

    public List<Integer> getOperationdata() {
        return operationdata;
    }

    public BatchOperationList getBatchOperationData() {
        return batchOperationData;
    }

    public void setBatchOperateData(BatchOperationList batchOperationData) {
        this.batchOperationData = batchOperationData;
    }

    public boolean isUndo() {
        return undo;
    }

    public boolean isCon() {
        return con;
    }

    public void setCon(boolean con) {
        this.con = con;
    }

    public boolean isRev() {
        return rev;
    }

    public void setRev(boolean rev) {
        this.rev = rev;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    /**
     * Rows or columns inserted or deleted together at one position.
     */
    public static class BatchOperateInfo implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int oprtPosition;

        private final int size;

        public BatchOperateInfo(int oprtPosition, int size) {
            this.oprtPosition = oprtPosition;
            this.size = size;
        }

        public int getOprtPosition() {
            return oprtPosition;
        }

        public int getSize() {
            return size;
        }
    }

    public static class BatchOperationList extends ArrayList<BatchOperateInfo> {

        private static final long serialVersionUID = 1L;

        public void addBatchOperationInfo(int oprtPosition, int size) {
            add(new BatchOperateInfo(oprtPosition, size));
        }
    }
}
