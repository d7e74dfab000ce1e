/*
 * Extends the shared dimension numbers with a currency number, a flow operation and a list of
 * stage numbers. The two-argument constructor takes the operation first, while the three-argument
 * one takes the currency first, so callers must mind the order.
 */
package kd.fi.bcm.formplugin.ai;

import java.util.List;

public class FlowOperateParam extends CommonParam {

    private String currencyNum; // 币种

    private String operate; // 流程操作

    private List<String> stageNumbers; // 阶段

    public FlowOperateParam(){}

    /**
     * The operation comes before the currency here, the reverse of the three-argument constructor.
     */
    public FlowOperateParam(String operate, String currencyNum) {
        this.operate = operate;
        this.currencyNum = currencyNum;
    }

    public FlowOperateParam(String currencyNum, String operate,  List<String> stageNumbers) {
        this.currencyNum = currencyNum;
        this.operate = operate;
        this.stageNumbers = stageNumbers;
    }

    @Override
    public String toString() {
        // Reads the inherited values through getters because the parent fields are private, and
        // puts currencyNum between period and organization. String.valueOf prints a null stage
        // list as null.
        return "FlowOperateParam{" +
                "modelSNum='" + getModelSNum() + '\'' +
                ", sceneNum='" + getSceneNum() + '\'' +
                ", yearNum='" + getYearNum() + '\'' +
                ", periodNum='" + getPeriodNum() + '\'' +
                ", currencyNum='" + getCurrencyNum() + '\'' +
                ", orgNum='" + getOrgNum() + '\'' +
                ", operate='" + getOperate() + '\'' +
                ", stageNumbers='" + String.valueOf(getStageNumbers()) + '\'' +
                '}';
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getCurrencyNum() {
        return currencyNum;
    }

    public void setCurrencyNum(String currencyNum) {
        this.currencyNum = currencyNum;
    }

    public List<String> getStageNumbers() {
        // Returns the stored list itself, so changes the caller makes to it show up in this
        // object.
        return stageNumbers;
    }

    public void setStageNumbers(List<String> stageNumbers) {
        this.stageNumbers = stageNumbers;
    }
}
