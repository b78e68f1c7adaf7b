/*
 * An immutable code and message passed with error reports. Its simple name hides java.lang.Error
 * wherever it is imported, as the tests do.
 */
package com.jalvivik.ok.gp.utils;

/** An error reported to the app: a code and a message. */
public class Error {
    private final int code;
    private final String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
