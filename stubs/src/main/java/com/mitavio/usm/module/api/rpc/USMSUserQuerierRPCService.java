package com.mitavio.usm.module.api.rpc;

import com.mitavio.io.httprpc.HttpRPCException;
import com.mitavio.usm.model.USMSUser;

import java.util.List;

/**
 * Stand-in for the maker's interface (stubs/): users found with only the parts that types names.
 */
public interface USMSUserQuerierRPCService {

    USMSUser getUserByLoginName(String loginName, USMSUser.PropertyType[] types) throws HttpRPCException;

    List<USMSUser> getUserByOrgId(String orgId, USMSUser.PropertyType[] types) throws HttpRPCException;
}
