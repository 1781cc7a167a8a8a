package com.mitavio.usm.module.api.rpc;

import com.mitavio.io.httprpc.HttpRPCException;
import com.mitavio.usm.common.LoginException;

/**
 * Stand-in for the maker's interface (stubs/): a module's login, which opens its session.
 */
public interface ModuleServerLoginRPCService {

    void moduleLogin(String moduleId, String password) throws HttpRPCException, LoginException;
}
