package kd.fi.bcm.formplugin.excel.dto;

/**
 * DTO of the Excel add-in API: a template of the model offered for the year-start carry, with whether the org's
 * carry is done in the period.
 */
public class YearCarryTemplate {

    private Long id;
    private String number;
    private String name;
    private boolean carried;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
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

    public boolean isCarried() {
        return carried;
    }

    public void setCarried(boolean carried) {
        this.carried = carried;
    }
}
