/*
 * Record of a user profile with string fields for contact and personal data. It has no
 * constructor, so a plain new instance has id 0 and all strings null.
 */
package com.fenmedor.popular.ringtones.classes;

public class str_user {
    /**
     * The two values used for email_verify. The field is a plain String, so compare it with
     * equals.
     */
    public static final String EMAIL_VERIFY_YES = "Yes";
    public static final String EMAIL_VERIFY_NO = "No";

    private long id;
    private String username;
    private String email;
    private String email_verify;
    private String age;
    private String gender;
    private String country;
    private String device;
    private String phone;

    public long getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getEmail_verify() {
        return email_verify;
    }

    public String getAge() {
        return age;
    }

    public String getCountry() {
        return country;
    }

    public String getDevice() {
        return device;
    }

    public String getPhone() {
        return phone;
    }

    public String getGender() {
        return gender;
    }

    /**
     * The only mutator. It does not check that the value is one of the two constants above.
     */
    public void setEmail_verify(String email_verify) {
        this.email_verify = email_verify;
    }
}
