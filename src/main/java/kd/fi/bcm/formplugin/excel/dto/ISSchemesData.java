package kd.fi.bcm.formplugin.excel.dto;

/**
 * DTO of the Excel add-in API: an integration scheme (bcm_isscheme) the user may run.
 */
public class ISSchemesData {

    private long id;

    private String number;

    private String name;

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
}
