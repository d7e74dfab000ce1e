package kd.fi.bcm.formplugin.excel.dto;

/**
 * DTO of the Excel add-in API: a template as the add-in lists it, with its sheet (the template's
 * spread data as stored).
 */
public class TemplateDetail {

    private ReportTemplate template;

    private String data;

    public ReportTemplate getTemplate() {
        return template;
    }

    public void setTemplate(ReportTemplate template) {
        this.template = template;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
