/*
 * Plain mutable holder of one user's profile for the add-in: twelve fields, each with a getter and
 * setter that store and return the value unchanged, with no checks.
 */
package kd.fi.bcm.formplugin.excel.dto;

import java.util.Date;

/**
 * DTO of the Excel add-in API.
 */
public class UserInfo {

    private boolean isXkEpm;
    /**
     * Primitive long, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String number;
    private boolean isAdmin;
    private String name;
    private String username;
    private String gender;
    private String phone;
    private String email;
    private String avatar;
    private String avatarUrl;
    private Date birthday;

    /**
     * Named getIsXkEpm rather than isXkEpm, so JavaBeans introspection sees a property called
     * isXkEpm, the same as the field; an is-prefixed getter would expose it as xkEpm instead.
     */
    public boolean getIsXkEpm() {
        return isXkEpm;
    }

    public void setIsXkEpm(boolean isXkEpm) {
        this.isXkEpm = isXkEpm;
    }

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

    /**
     * Same naming as getIsXkEpm, so the property reads as isAdmin.
     */
    public boolean getIsAdmin() {
        return isAdmin;
    }

    public void setIsAdmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public Date getBirthday() {
        return birthday;
    }

    /**
     * Keeps the given Date object itself, so later changes to that object show through
     * getBirthday.
     */
    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }
}
