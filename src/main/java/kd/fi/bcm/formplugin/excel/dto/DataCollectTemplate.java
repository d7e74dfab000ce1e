package kd.fi.bcm.formplugin.excel.dto;

/**
 * DTO of the Excel add-in API: a template the add-in may run the formula data collection on, with
 * its catalog and the collection status of the org's report (a DataCollectRecordEnum code, 0 when
 * never run).
 */
public class DataCollectTemplate {

    private long id;

    private String number;

    private String name;

    private String catalogName;

    private int status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCatalogName() {
        return catalogName;
    }

    public void setCatalogName(String catalogName) {
        this.catalogName = catalogName;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
