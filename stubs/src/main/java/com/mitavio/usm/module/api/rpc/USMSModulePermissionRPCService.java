package com.mitavio.usm.module.api.rpc;

import com.mitavio.io.httprpc.HttpRPCException;
import com.mitavio.usm.model.USMSPermission;
import com.mitavio.usm.model.USMSPermissionGroup;

import java.util.List;

/**
 * Stand-in for the maker's interface (stubs/): the module's permissions and their groups.
 */
public interface USMSModulePermissionRPCService {

    USMSPermission addPermission(USMSPermission permission) throws HttpRPCException;

    USMSPermission updatePermission(USMSPermission permission) throws HttpRPCException;

    USMSPermission getPermissionByPId(String pid) throws HttpRPCException;

    List<USMSPermission> getPermissions() throws HttpRPCException;

    List<USMSPermissionGroup> getPermissionGroups() throws HttpRPCException;

    void deletePermission(List<USMSPermission> permissions) throws HttpRPCException;
}
