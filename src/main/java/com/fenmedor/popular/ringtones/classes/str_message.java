/*
 * Wraps one text that getMessage returns, null until the field is filled.
 */
package com.fenmedor.popular.ringtones.classes;

/**
 * Filled by Gson from the server's "message" field; no constructor or setters.
 */
public class str_message {
    private String message;

    public String getMessage() {
        return message;
    }
}
