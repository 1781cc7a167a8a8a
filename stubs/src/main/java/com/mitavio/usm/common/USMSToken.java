package com.mitavio.usm.common;

import java.io.Serializable;

/**
 * Stand-in for the maker's USMSToken (stubs/): the token a user's login is given.
 */
public class USMSToken implements Serializable {

    private String tokenId;
    private String loginName;

    public String getTokenId() {
        return tokenId;
    }

    public void setTokenId(String tokenId) {
        this.tokenId = tokenId;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }
}
