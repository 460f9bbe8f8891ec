/*
 * Stand-in for the maker's users SDK model: a user known by id, with the fields that the library
 * reads and writes.
 */
package com.quickblox.users.model;

public class QBUser {

    private Integer id;
    private String fullName;
    private String website;

    public QBUser() {
    }

    public QBUser(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    @Override
    public String toString() {
        return "QBUser{id=" + id + ", fullName=" + fullName + "}";
    }
}
