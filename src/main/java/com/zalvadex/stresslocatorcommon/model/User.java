/*
 * Plain holder of one user's values, with defaults that mark an unset user: empty name, email and
 * sl9, age -1, gender "other" and GUID "-". The five-argument constructor leaves the GUID at "-";
 * only setGuid changes it.
 */
package com.zalvadex.stresslocatorcommon.model;

/**
 * One user of the app as MultiUsersManager keeps it in the preferences slots
 * ("Name<i>", "Email<i>", "Age<i>", "GUID<i>", "sl9<i>", "Gender<i>").
 */
public class User {
    private String name = "";
    private int age = -1;
    private String email = "";
    private String gender = "other";
    private String sl9 = "";
    private String guid = "-";

    public User() {
    }

    public User(String name, int age, String email, String gender, String sl9) {
        this.name = name;
        this.age = age;
        this.email = email;
        this.gender = gender;
        this.sl9 = sl9;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getSl9() {
        return sl9;
    }

    public void setSl9(String sl9) {
        this.sl9 = sl9;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    /**
     * The name is what the user lists show.
     */
    @Override
    public String toString() {
        return name;
    }
}
