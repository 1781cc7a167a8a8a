package com.mitavio.usm.common;

/**
 * Stand-in for the maker's LoginException (stubs/): a login that USMS refused, with its code.
 */
public class LoginException extends Exception {

    private final int code;

    public LoginException(String msg, int code) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
