package com.mitavio.usm.common;

import com.mitavio.io.httprpc.HttpRPCException;

/**
 * Stand-in for the maker's VerifyUSMSTokenException (stubs/): a user token that USMS doesn't know.
 */
public class VerifyUSMSTokenException extends HttpRPCException {

    public VerifyUSMSTokenException(String msg, int code) {
        super(msg, code);
    }
}
