package com.mitavio.usm.common;

import java.io.Serializable;

/**
 * Stand-in for the maker's LoginResult (stubs/): what a user's login gives back.
 */
public class LoginResult implements Serializable {

    private USMSToken token;

    public USMSToken getToken() {
        return token;
    }

    public void setToken(USMSToken token) {
        this.token = token;
    }
}
