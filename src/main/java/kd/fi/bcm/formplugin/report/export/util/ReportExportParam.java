/*
 * Request body of the report export open API; each field is annotated with its API description,
 * its required flag and an example. All fields are plain get/set pairs except definedParams, whose
 * getter never returns null. ReportExportControllerUtil.buildService reads every field to
 * configure the export.
 */
package kd.fi.bcm.formplugin.report.export.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class ReportExportParam {
    @ApiParam(value = "体系编码", required = true, example = "\"LOK_2023\"")
    protected String modelNum;

    @ApiParam(value = "情景编码", required = true, example = "\"MRpt\"")
    protected String sceneNum;

    @ApiParam(value = "财年编码", required = true, example = "\"FY2024\"")
    protected String year;

    @ApiParam(value = "期间编码", required = true, example = "\"M_M01\"")
    private String period;

    @ApiParam(value = "币种编码", required = true, example = "\"CNY\"")
    protected String currency;

    @ApiParam(value = "组织编码集合", required = true,
            example = "[\n" +
            "\t\t\t\"BCM203\",\"BCM204\"\n" +
            "\t\t]")
    protected List<String> orgs;

    /**
     * These report codes select the reports and also set their order in the export.
     */
    @ApiParam(value = "报表编码集合", required = true,
            example = "[\n" +
                    "\t\t\t\"BS\",\"PL\"\n" +
                    "\t\t]")
    private List<String> tmps;

    /**
     * Keys are dimension type numbers. buildService reads the process and audit trail entries by
     * those numbers and passes the whole map on to resolve dimension members.
     */
    @ApiParam(value = "报表数据方案", required = true,
            example = "{\n" +
            "\t\t\t\"Process\":\"EIrpt\",\n" +
            "\t\t\t\"AuditTrail\":\"EntityInput\"\n" +
            "\t\t}")
    private Map<String, String> dim2Mems;

    /**
     * Optional string overrides read by buildService: "scale", "dataunit", "stylesource" and
     * "floatdisplay"; the first two must parse as integers.
     */
    @ApiParam(value = "自定义参数", required = false)
    private Map<String, String> definedParams;

    public String getModelNum() {
        return modelNum;
    }

    public void setModelNum(String modelNum) {
        this.modelNum = modelNum;
    }

    public String getSceneNum() {
        return sceneNum;
    }

    public void setSceneNum(String sceneNum) {
        this.sceneNum = sceneNum;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    public List<String> getTmps() {
        return tmps;
    }

    public void setTmps(List<String> tmps) {
        this.tmps = tmps;
    }

    public Map<String, String> getDim2Mems() {
        return dim2Mems;
    }

    public void setDim2Mems(Map<String, String> dim2Mems) {
        this.dim2Mems = dim2Mems;
    }

    /**
     * Returns a fresh empty map when none was set, so reads need no null check, but entries put
     * into that returned map are not kept.
     */
    public Map<String, String> getDefinedParams() {
        if (definedParams == null) {
            return new HashMap<>(16);
        }
        return definedParams;
    }

    public void setDefinedParams(Map<String, String> definedParams) {
        this.definedParams = definedParams;
    }

}
