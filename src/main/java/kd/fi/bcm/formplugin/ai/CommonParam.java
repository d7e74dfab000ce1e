/*
 * Carries the model, scene, year, period and organization numbers shared by action parameters.
 * They sit in plain mutable fields that are set one by one, with no checks on the values. toString
 * prints each value in quotes.
 */
package kd.fi.bcm.formplugin.ai;

public class CommonParam {

    private String modelSNum; // 模型
    private String sceneNum; // 场景
    private String yearNum; // 年
    private String periodNum; // 期间
    private String orgNum; // 组织

    @Override
    public String toString() {
        // Unset fields print inside quotes as the text null, e.g. orgNum='null'.
        return "CommonParam{" +
                "modelSNum='" + modelSNum + '\'' +
                ", sceneNum='" + sceneNum + '\'' +
                ", yearNum='" + yearNum + '\'' +
                ", periodNum='" + periodNum + '\'' +
                ", orgNum='" + orgNum + '\'' +
                '}';
    }

    public String getModelSNum() {
        return modelSNum;
    }

    public void setModelSNum(String modelSNum) {
        this.modelSNum = modelSNum;
    }

    public String getSceneNum() {
        return sceneNum;
    }

    public void setSceneNum(String sceneNum) {
        this.sceneNum = sceneNum;
    }

    public String getYearNum() {
        return yearNum;
    }

    public void setYearNum(String yearNum) {
        this.yearNum = yearNum;
    }

    public String getPeriodNum() {
        return periodNum;
    }

    public void setPeriodNum(String periodNum) {
        this.periodNum = periodNum;
    }

    public String getOrgNum() {
        return orgNum;
    }

    public void setOrgNum(String orgNum) {
        this.orgNum = orgNum;
    }
}
