package com.mitavio.usm.service.rpc;

import com.mitavio.io.httprpc.HttpRPCException;
import com.mitavio.usm.common.LoginException;
import com.mitavio.usm.common.LoginResult;

/**
 * Stand-in for the maker's interface (stubs/): a user's login, which needs no module session.
 */
public interface LoginRPCService {

    LoginResult login(String loginName, String password) throws HttpRPCException, LoginException;
}
