/*
 * Result of a request: a success flag, an integer code, an optional user and error text.
 */
package com.fenmedor.popular.ringtones.classes;

// Объект отправки ответ
public class str_response {

    /**
     * Special code value, distinct from any HTTP status code.
     */
    public static final int CODE_ERROR_INTERNET = -1;
    private boolean response;
    private int code;
    private str_user user;
    private String error;

    /**
     * Sets only response and code, so user and error stay null.
     */
    public str_response(boolean response, int code) {
        this.response = response;
        this.code = code;
    }

    public boolean isResponse() {
        return response;
    }

    public int getCode() {
        return code;
    }

    public str_user getUser() {
        return user;
    }

    public String getError() {
        return error;
    }
	
}
