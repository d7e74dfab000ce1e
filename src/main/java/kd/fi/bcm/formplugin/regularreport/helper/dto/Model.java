/*
 * Plain bean of one consolidation model for the regular-report client's model list: its id,
 * numbers, name and admin flag, with no logic beyond getters and setters.
 */
package kd.fi.bcm.formplugin.regularreport.helper.dto;

/**
 * A consolidation model as the regular-report (JQ) desktop client lists it, with whether the user administers it.
 */
public class Model {

    private long id;

    private String number;

    private String showNumber;

    private String name;

    /**
     * The accessors are getIsAdmin and setIsAdmin rather than isAdmin, so bean introspection sees
     * a property named isAdmin.
     */
    private boolean isAdmin;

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

    public String getShowNumber() {
        return showNumber;
    }

    public void setShowNumber(String showNumber) {
        this.showNumber = showNumber;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }
}
