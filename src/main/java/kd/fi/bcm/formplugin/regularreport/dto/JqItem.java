package kd.fi.bcm.formplugin.regularreport.dto;

/**
 * One item (scheme, organisation, report or period) listed by the regular-report (JQ) service:
 * its number and display name.
 */
public class JqItem {

    private String number;

    private String name;

    public JqItem() {
    }

    public JqItem(String number, String name) {
        this.number = number;
        this.name = name;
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
