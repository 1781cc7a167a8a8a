package com.mitavio.usm.standin;

import com.mitavio.io.httprpc.HttpRPCException;
import com.mitavio.usm.common.LoginException;
import com.mitavio.usm.common.LoginResult;
import com.mitavio.usm.common.USMSOrganizationViewWrapper;
import com.mitavio.usm.common.USMSToken;
import com.mitavio.usm.common.VerifyUSMSTokenException;
import com.mitavio.usm.model.USMSOrgMutiPView;
import com.mitavio.usm.model.USMSOrgMutiPViewNode;
import com.mitavio.usm.model.USMSPermission;
import com.mitavio.usm.model.USMSPermissionGroup;
import com.mitavio.usm.model.USMSRole;
import com.mitavio.usm.model.USMSUser;
import com.mitavio.usm.module.api.rpc.ModuleServerLoginRPCService;
import com.mitavio.usm.module.api.rpc.USMSModulePermissionRPCService;
import com.mitavio.usm.module.api.rpc.USMSMutiPViewRPCService;
import com.mitavio.usm.module.api.rpc.USMSUserQuerierRPCService;
import com.mitavio.usm.module.api.rpc.USMSUserRPCService;
import com.mitavio.usm.service.rpc.LoginRPCService;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * The services of the USMS stand-in server (stubs/), not the real USMS: everything is kept in
 * memory, and a mail is a line on standard output. Sessions are the server's.
 */
class StandInServices implements ModuleServerLoginRPCService, LoginRPCService, USMSUserRPCService,
        USMSUserQuerierRPCService, USMSMutiPViewRPCService, USMSModulePermissionRPCService {

    private final Properties data;
    private final Map<String, USMSUser> users = new LinkedHashMap<>();
    /** User token id to login name. */
    private final Map<String, String> userTokens = new HashMap<>();
    private final Map<String, USMSOrgMutiPView> views = new HashMap<>();
    private final Map<String, USMSOrgMutiPViewNode> nodes = new LinkedHashMap<>();
    private final Map<String, USMSOrganizationViewWrapper> wrappers = new LinkedHashMap<>();
    private final Map<String, USMSPermission> permissions = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int lastId;

    StandInServices(Properties data) {
        this.data = data;
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("user.")) {
                USMSUser user = new USMSUser();
                user.setLoginName(key.substring("user.".length()));
                user.setPassword(data.getProperty(key));
                users.put(user.getLoginName(), user);
            }
        }
    }

    public void moduleLogin(String moduleId, String password) throws LoginException {
        if (password == null || !password.equals(data.getProperty("module." + moduleId))) {
            throw new LoginException("module " + moduleId + ": wrong id or password", USMSStandInServer.ERR_LOGIN_FAILED);
        }
    }

    public LoginResult login(String loginName, String password) throws LoginException {
        USMSUser user = users.get(loginName);
        if (user == null || !user.getPassword().equals(password)) {
            throw new LoginException("wrong login name or password", USMSStandInServer.ERR_LOGIN_FAILED);
        }
        USMSToken token = new USMSToken();
        token.setTokenId(UUID.randomUUID().toString());
        token.setLoginName(loginName);
        userTokens.put(token.getTokenId(), loginName);
        LoginResult result = new LoginResult();
        result.setToken(token);
        return result;
    }

    // users

    public USMSUser verifyUsmsToken(String tokenId) throws HttpRPCException {
        USMSUser user = users.get(userTokens.get(tokenId));
        if (user == null) {
            throw new VerifyUSMSTokenException("unknown token " + tokenId, USMSStandInServer.ERR_UNKNOWN_TOKEN);
        }
        return copy(user, USMSUser.PropertyType.values());
    }

    public USMSUser getUserByLoginName(String loginName) {
        return getUserByLoginName(loginName, USMSUser.PropertyType.values());
    }

    public USMSUser getUserByLoginName(String loginName, USMSUser.PropertyType[] types) {
        USMSUser user = users.get(loginName);
        return user == null ? null : copy(user, types);
    }

    public List<USMSUser> getUserByOrgId(String orgId, USMSUser.PropertyType[] types) {
        List<USMSUser> found = new ArrayList<>();
        for (USMSUser user : users.values()) {
            if (orgId.equals(user.getOrgId())) {
                found.add(copy(user, types));
            }
        }
        return found;
    }

    /** The user without its password, and with its permissions and roles only where types asks. */
    private static USMSUser copy(USMSUser user, USMSUser.PropertyType[] types) {
        USMSUser copy = new USMSUser();
        copy.setLoginName(user.getLoginName());
        copy.setEmail(user.getEmail());
        copy.setOrgId(user.getOrgId());
        List<USMSUser.PropertyType> asked = Arrays.asList(types);
        if (asked.contains(USMSUser.PropertyType.PERMISSIONS)) {
            copy.setPermissions(user.getPermissions());
        }
        if (asked.contains(USMSUser.PropertyType.ROLES)) {
            copy.setRoles(user.getRoles());
        }
        return copy;
    }

    public void addUserAndSendPwdEmail(USMSUser user, boolean useLoginNameAsEmail) throws HttpRPCException {
        if (users.containsKey(user.getLoginName())) {
            throw new HttpRPCException("login name " + user.getLoginName() + " is taken", USMSStandInServer.ERR_EXISTS);
        }
        user.setPassword(newPassword());
        users.put(user.getLoginName(), user);
        mailPassword(user, useLoginNameAsEmail);
    }

    private String newPassword() {
        return Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
    }

    private static void mailPassword(USMSUser user, boolean useLoginNameAsEmail) {
        System.out.println("mail to " + (useLoginNameAsEmail ? user.getLoginName() : user.getEmail())
                + ": your USMS password is " + user.getPassword());
    }

    public void updateUser(USMSUser user) throws HttpRPCException {
        user.setPassword(known(users, user.getLoginName()).getPassword());
        users.put(user.getLoginName(), user);
    }

    public void deleteUser(USMSUser user) throws HttpRPCException {
        users.remove(known(users, user.getLoginName()).getLoginName());
    }

    public void authUser(USMSUser user, List<USMSPermission> permissions, List<USMSRole> roles) throws HttpRPCException {
        USMSUser kept = known(users, user.getLoginName());
        kept.setPermissions(permissions);
        kept.setRoles(roles);
    }

    public void changePassword(String loginName, String oldPassword, String newPassword) throws HttpRPCException {
        USMSUser user = known(users, loginName);
        if (!user.getPassword().equals(oldPassword)) {
            throw new HttpRPCException("wrong password of " + loginName, USMSStandInServer.ERR_WRONG_PASSWORD);
        }
        user.setPassword(newPassword);
    }

    public void initUserPassword(String loginName) throws HttpRPCException {
        known(users, loginName).setPassword(data.getProperty("initial.password"));
    }

    public void resetPassword(String loginName, String newPassword, boolean generate, boolean sendMail,
                              boolean useLoginNameAsEmail) throws HttpRPCException {
        USMSUser user = known(users, loginName);
        user.setPassword(generate ? newPassword() : newPassword);
        if (sendMail) {
            mailPassword(user, useLoginNameAsEmail);
        }
    }

    // views

    private String newId() {
        return Integer.toString(++lastId);
    }

    public USMSOrgMutiPView addView(USMSOrgMutiPView view) {
        if (view.getId() == null) {
            view.setId(newId());
        }
        views.put(view.getId(), view);
        return view;
    }

    public USMSOrgMutiPView getViewByMPVID(String id) {
        return views.get(id);
    }

    public USMSOrgMutiPViewNode addViewNode(USMSOrgMutiPViewNode node) {
        if (node.getId() == null) {
            node.setId(newId());
        }
        nodes.put(node.getId(), node);
        return node;
    }

    public USMSOrgMutiPViewNode getViewNodeByID(String id) {
        return nodes.get(id);
    }

    public USMSOrgMutiPViewNode updateViewNode(USMSOrgMutiPViewNode node) throws HttpRPCException {
        return replace(nodes, node.getId(), node);
    }

    /** The view's root node, with its children and theirs filled in; null where it has none. */
    public USMSOrgMutiPViewNode getViewTree(USMSOrgMutiPView view) {
        for (USMSOrgMutiPViewNode node : nodes.values()) {
            if (view.getId().equals(node.getViewId()) && node.getParentId() == null) {
                return subtree(node);
            }
        }
        return null;
    }

    private USMSOrgMutiPViewNode subtree(USMSOrgMutiPViewNode node) {
        USMSOrgMutiPViewNode copy = new USMSOrgMutiPViewNode();
        copy.setId(node.getId());
        copy.setViewId(node.getViewId());
        copy.setName(node.getName());
        copy.setParentId(node.getParentId());
        copy.setChildren(new ArrayList<>());
        for (USMSOrgMutiPViewNode child : nodes.values()) {
            if (node.getId().equals(child.getParentId())) {
                copy.getChildren().add(subtree(child));
            }
        }
        return copy;
    }

    public USMSOrganizationViewWrapper addOrgViewWrapper(USMSOrganizationViewWrapper wrapper) {
        if (wrapper.getId() == null) {
            wrapper.setId(newId());
        }
        wrappers.put(wrapper.getId(), wrapper);
        return wrapper;
    }

    public USMSOrganizationViewWrapper getOrgViewWrapperByOrgIdAndViewId(String orgId, String viewId) {
        return wrappers.values().stream().filter(w -> orgId.equals(w.getOrgId()) && viewId.equals(w.getViewId()))
                .findFirst().orElse(null);
    }

    public USMSOrganizationViewWrapper getOrgViewWrapperByOrgNumberAndViewId(String orgNumber, String viewId) {
        return wrappers.values().stream().filter(w -> orgNumber.equals(w.getOrgNumber()) && viewId.equals(w.getViewId()))
                .findFirst().orElse(null);
    }

    public USMSOrganizationViewWrapper updateOrgViewWrapper(USMSOrganizationViewWrapper wrapper) throws HttpRPCException {
        return replace(wrappers, wrapper.getId(), wrapper);
    }

    public void delOrgViewWrapper(USMSOrganizationViewWrapper wrapper) throws HttpRPCException {
        wrappers.remove(known(wrappers, wrapper.getId()).getId());
    }

    // permissions

    public USMSPermission addPermission(USMSPermission permission) {
        if (permission.getPid() == null) {
            permission.setPid(newId());
        }
        permissions.put(permission.getPid(), permission);
        return permission;
    }

    public USMSPermission updatePermission(USMSPermission permission) throws HttpRPCException {
        return replace(permissions, permission.getPid(), permission);
    }

    public USMSPermission getPermissionByPId(String pid) {
        return permissions.get(pid);
    }

    public List<USMSPermission> getPermissions() {
        return new ArrayList<>(permissions.values());
    }

    /** One group for each groupId of the kept permissions, holding them. */
    public List<USMSPermissionGroup> getPermissionGroups() {
        Map<String, USMSPermissionGroup> groups = new LinkedHashMap<>();
        for (USMSPermission permission : permissions.values()) {
            groups.computeIfAbsent(permission.getGroupId(), id -> {
                USMSPermissionGroup group = new USMSPermissionGroup();
                group.setId(id);
                group.setPermissions(new ArrayList<>());
                return group;
            }).getPermissions().add(permission);
        }
        return new ArrayList<>(groups.values());
    }

    public void deletePermission(List<USMSPermission> deleted) throws HttpRPCException {
        for (USMSPermission permission : deleted) {
            permissions.remove(known(permissions, permission.getPid()).getPid());
        }
    }

    private static <T> T known(Map<String, T> kept, String id) throws HttpRPCException {
        T item = kept.get(id);
        if (item == null) {
            throw new HttpRPCException("no such item: " + id, USMSStandInServer.ERR_UNKNOWN);
        }
        return item;
    }

    private static <T> T replace(Map<String, T> kept, String id, T item) throws HttpRPCException {
        known(kept, id);
        kept.put(id, item);
        return item;
    }
}
