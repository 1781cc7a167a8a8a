/*
 * A checked exception that carries a numeric error code with its message, so callers can branch on
 * the code. The constants cover server errors, failed logins, missing permission and wrong server
 * addresses.
 */
package com.mitavio.usms4kw;

public class USMS4KWRPCServiceException extends Exception {

    /**
     * Package-private, so code in the same package can read or change it without the accessors.
     */
    int errcode ;

    public static final int ERR_USMS_SERVER_EXCEPTION = 90001;
    public static final int ERR_LOGIN_FAILED = 90002;
    public static final int ERR_NO_PERMISSION=90003;
    public static final int ERR_WRONG_SERVER_ADDR = 90004;

    public USMS4KWRPCServiceException(String msg,int errcode) {
        super(msg);
        this.errcode = errcode ;
    }

    public USMS4KWRPCServiceException(String msg,int errcode, Throwable cause) {
        super(msg, cause);
        this.errcode = errcode ;
    }

    public int getErrcode() {
        return errcode;
    }

    public void setErrcode(int errcode) {
        this.errcode = errcode;
    }
}
