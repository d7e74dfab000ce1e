/*
 * Describes one template within an organization: its ids, mapping record and cell mapping,
 * TemplateModel and SpreadManager, the jqDbfFile string, cell values, check hints and float
 * entries. The value, hint and float collections are created empty on first access, so callers can
 * fill them in place. The mapping, model and spread fields stay null until their setters run.
 * ParamOrgData.getTemplateIds reads templateId from each entry.
 */
package kd.fi.bcm.formplugin.regularreport.helper.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.formplugin.regularreport.helper.dto.JqCheckResultHint;
import kd.fi.bcm.spread.domain.view.SpreadManager;

public class ParamTemplateData {

    private long templateId;
    private String templateNumber;
    private long reportId;
    private DynamicObject templateMapped;
    /**
     * Not created lazily: getCellMapped returns null until setCellMapped is called, so readers
     * must handle null.
     */
    private Map<String, Map<String, String>> cellMapped;
    private TemplateModel templateModel;
    private SpreadManager spreadManager;
    private String jqDbfFile;
    private Map<String, Object> cellValues;
    private List<JqCheckResultHint> checkResultHints;
    /**
     * Each ParamTemplateFloatData keeps its own values, hints and cell mapping, separate from the
     * matching fields of this class.
     */
    private List<ParamTemplateFloatData> floatDatas;

    public long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(long templateId) {
        this.templateId = templateId;
    }

    public String getTemplateNumber() {
        return templateNumber;
    }

    public void setTemplateNumber(String templateNumber) {
        this.templateNumber = templateNumber;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public DynamicObject getTemplateMapped() {
        return templateMapped;
    }

    public void setTemplateMapped(DynamicObject templateMapped) {
        this.templateMapped = templateMapped;
    }

    public Map<String, Map<String, String>> getCellMapped() {
        return cellMapped;
    }

    public void setCellMapped(Map<String, Map<String, String>> cellMapped) {
        this.cellMapped = cellMapped;
    }

    public TemplateModel getTemplateModel() {
        return templateModel;
    }

    public void setTemplateModel(TemplateModel templateModel) {
        this.templateModel = templateModel;
    }

    public SpreadManager getSpreadManager() {
        return spreadManager;
    }

    public void setSpreadManager(SpreadManager spreadManager) {
        this.spreadManager = spreadManager;
    }

    public String getJqDbfFile() {
        return jqDbfFile;
    }

    public void setJqDbfFile(String jqDbfFile) {
        this.jqDbfFile = jqDbfFile;
    }

    /**
     * Creates the map empty on first call. Setting null through the setter makes the next call
     * start a new empty map, and the earlier values are lost.
     */
    public Map<String, Object> getCellValues() {
        if (cellValues == null) {
            cellValues = new HashMap<>(16);
        }
        return cellValues;
    }

    public void setCellValues(Map<String, Object> cellValues) {
        this.cellValues = cellValues;
    }

    /**
     * Follows the same lazy pattern for the hints. The returned list is the stored one, so
     * additions persist on this object.
     */
    public List<JqCheckResultHint> getCheckResultHints() {
        if (checkResultHints == null) {
            checkResultHints = new ArrayList<>(16);
        }
        return checkResultHints;
    }

    public void setCheckResultHints(List<JqCheckResultHint> checkResultHints) {
        this.checkResultHints = checkResultHints;
    }

    public List<ParamTemplateFloatData> getFloatDatas() {
        if (floatDatas == null) {
            floatDatas = new ArrayList<>(16);
        }
        return floatDatas;
    }

    public void setFloatDatas(List<ParamTemplateFloatData> floatDatas) {
        this.floatDatas = floatDatas;
    }

}
