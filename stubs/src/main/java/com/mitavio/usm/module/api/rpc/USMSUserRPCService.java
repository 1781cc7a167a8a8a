package com.mitavio.usm.module.api.rpc;

import com.mitavio.io.httprpc.HttpRPCException;
import com.mitavio.usm.model.USMSPermission;
import com.mitavio.usm.model.USMSRole;
import com.mitavio.usm.model.USMSUser;

import java.util.List;

/**
 * Stand-in for the maker's interface (stubs/): users and their passwords.
 */
public interface USMSUserRPCService {

    USMSUser getUserByLoginName(String loginName) throws HttpRPCException;

    void changePassword(String loginName, String oldPassword, String newPassword) throws HttpRPCException;

    USMSUser verifyUsmsToken(String tokenId) throws HttpRPCException;

    void initUserPassword(String loginName) throws HttpRPCException;

    void addUserAndSendPwdEmail(USMSUser user, boolean useLoginNameAsEmail) throws HttpRPCException;

    void updateUser(USMSUser user) throws HttpRPCException;

    void deleteUser(USMSUser user) throws HttpRPCException;

    void authUser(USMSUser user, List<USMSPermission> permissions, List<USMSRole> roles) throws HttpRPCException;

    void resetPassword(String loginName, String newPassword, boolean generate, boolean sendMail,
                       boolean useLoginNameAsEmail) throws HttpRPCException;
}
