/*
 * Pairs a status code with a response body; only the body has a getter.
 */
package com.fenmedor.popular.ringtones.classes;

public class str_http_response {
    private int code;
    private String body;

    public str_http_response(int code, String body) {
        this.code = code;
        this.body = body;
    }

    public String getBody() {
        return body;
    }
}
