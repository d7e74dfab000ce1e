/*
 * Carries the signed-in user's details to the regular-report client as a plain bean with one
 * getter and setter per field and no other logic.
 */
package kd.fi.bcm.formplugin.regularreport.helper.dto;

/**
 * The signed-in user as the regular-report (JQ) desktop client shows it: id, number, name, user name, language, data centre and avatar URL.
 */
public class JqUserInfo {

    /**
     * A primitive long, so an id that was never set reads as 0 rather than null.
     */
    private long id;

    private String number;

    private String name;

    private String userName;

    private String language;

    /**
     * Kept as text, unlike the numeric user id.
     */
    private String dataCenterId;

    private String avatarUrl;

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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDataCenterId() {
        return dataCenterId;
    }

    public void setDataCenterId(String dataCenterId) {
        this.dataCenterId = dataCenterId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
