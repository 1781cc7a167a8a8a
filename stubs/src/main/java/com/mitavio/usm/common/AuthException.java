package com.mitavio.usm.common;

import com.mitavio.io.httprpc.HttpRPCException;

/**
 * Stand-in for the maker's AuthException (stubs/): a module call that its session doesn't allow.
 * With the code ERR_SESSION_TOKEN_NOT_VALID, the session token it carried is no longer valid.
 */
public class AuthException extends HttpRPCException {

    public AuthException(String msg, int code) {
        super(msg, code);
    }
}
