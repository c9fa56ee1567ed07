/*
 * Carries a title, a message, OK and cancel button labels, cancel visibility, a url and a version
 * code. It has no constructor or setters, so a plain new instance has null strings, false
 * visibility and version code 0.
 */
package com.fenmedor.popular.ringtones.classes;

public class str_version {
    private String title;
    private String message;
    private boolean btnCANCELvisible;
    private String btnOKtext;
    private String btnCANCELtext;
    private String url;
    private int versionCode;


    public String getBtnCANCELtext() {
        return btnCANCELtext;
    }

    public String getBtnOKtext() {
        return btnOKtext;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isBtnCANCELvisible() {
        return btnCANCELvisible;
    }

}
