package com.mitavio.io.httprpc;

/**
 * Stand-in for the maker's HttpRPCException (stubs/): a failed RPC call with a code. An HTTP error
 * status is its own code; the other codes of the client and the protocol are below.
 */
public class HttpRPCException extends Exception {

    public static final int ERR_CONNECT_FAILED = 10001;
    public static final int ERR_BAD_REPLY = 10002;
    /** The session token that the request carried is no longer valid. */
    public static final int ERR_SESSION_TOKEN_NOT_VALID = 10003;
    public static final int ERR_NOT_IMPLEMENTED = 10004;

    private final int code;

    public HttpRPCException(String msg, int code) {
        this(msg, code, null);
    }

    public HttpRPCException(String msg, int code, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
