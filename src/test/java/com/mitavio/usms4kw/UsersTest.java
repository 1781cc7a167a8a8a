package com.mitavio.usms4kw;

import com.mitavio.usm.model.USMSPermission;
import com.mitavio.usm.model.USMSRole;
import com.mitavio.usm.model.USMSUser;
import com.mitavio.usm.standin.USMSStandInServer;
import org.junit.ClassRule;
import org.junit.Test;

import java.util.List;
import java.util.stream.Collectors;

import static com.mitavio.usms4kw.StandIn.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UsersTest {

    @ClassRule
    public static final StandIn STAND_IN = new StandIn(null);
    private final USMS4KWRPCService service = USMS4KWRPCService.getInstance();

    private static USMSUser user(String loginName, String orgId) {
        USMSUser user = new USMSUser();
        user.setLoginName(loginName);
        user.setOrgId(orgId);
        return user;
    }

    /** The password in the stand-in's mail line: "mail to <recipient>: ... <password>". */
    private static String password(String mail) {
        return mail.substring(mail.lastIndexOf(' ') + 1);
    }

    @Test
    public void usersAreFoundByLoginNameAndOrganisation() throws Exception {
        service.addUserAndSendPwdEmail(user("ann@mail.example", "org-a"));
        service.addUserAndSendPwdEmail(user("bob@mail.example", "org-a"));
        service.addUserAndSendPwdEmail(user("cid@mail.example", "org-b"));
        assertEquals("org-b", service.getUserByLoginName("cid@mail.example").getOrgId());
        // An unknown login name gives null rather than an exception.
        assertNull(service.getUserByLoginName("nobody@mail.example"));
        assertTrue(service.isUserExist("bob@mail.example"));
        assertFalse(service.isUserExist("nobody@mail.example"));
        // The assertion needs org-a's users in the order they were added, with cid of org-b left
        // out.
        assertEquals(List.of("ann@mail.example", "bob@mail.example"),
                service.getUserByOrg("org-a").stream().map(USMSUser::getLoginName).collect(Collectors.toList()));
    }

    @Test
    public void usersAreAddedUpdatedAuthorisedAndDeleted() throws Throwable {
        USMSUser dan = user("dan@mail.example", "org-d");
        // Dan has no email set, so the mail line names his login name as the recipient. The line
        // is kept for the password at its end.
        String mail = StandIn.printed(() -> service.addUserAndSendPwdEmail(dan));
        assertTrue(mail.startsWith("mail to dan@mail.example"));
        // Adding the same login name a second time is refused with ERR_EXISTS.
        assertCode(USMSStandInServer.ERR_EXISTS, () -> service.addUserAndSendPwdEmail(dan));

        dan.setEmail("dan@work.example");
        service.updateUser(dan);
        assertEquals("dan@work.example", service.getUserByLoginName("dan@mail.example").getEmail());
        // Logging in with the mailed password after the update shows that the update left the
        // password as it was.
        service.loginForTestOnly("dan@mail.example", password(mail));

        USMSPermission permission = new USMSPermission();
        permission.setPid("kw.read");
        USMSRole role = new USMSRole();
        role.setId("reader");
        // Permissions and roles are given by pid and role id alone.
        service.authUser(dan, List.of(permission), List.of(role));
        USMSUser authorised = service.getUserByLoginName("dan@mail.example");
        assertEquals("kw.read", authorised.getPermissions().get(0).getPid());
        assertEquals("reader", authorised.getRoles().get(0).getId());
        // A user listed by organisation comes without permissions, unlike the same user from
        // getUserByLoginName above.
        assertNull(service.getUserByOrg("org-d").get(0).getPermissions());

        service.deleteUser(dan);
        assertFalse(service.isUserExist("dan@mail.example"));
        // After deletion, updateUser also no longer knows the user and fails with ERR_UNKNOWN.
        assertCode(USMSStandInServer.ERR_UNKNOWN, () -> service.updateUser(dan));
    }

    @Test
    public void passwordsAreChangedInitialisedAndReset() throws Throwable {
        USMSUser eve = user("eve@mail.example", "org-e");
        eve.setEmail("eve@home.example");
        service.addUserAndSendPwdEmail(eve);

        service.initUserPassword("eve@mail.example");
        service.loginForTestOnly("eve@mail.example", "Init-2026");
        // A wrong old password is refused with ERR_WRONG_PASSWORD and changes nothing, so the next
        // call still changes from the initial password.
        assertCode(USMSStandInServer.ERR_WRONG_PASSWORD, () -> service.changePassword("eve@mail.example", "wrong", "Eve-1"));
        service.changePassword("eve@mail.example", "Init-2026", "Eve-1");
        service.loginForTestOnly("eve@mail.example", "Eve-1");

        // Eve has an email set, so the reset mail goes to that address rather than to her login
        // name.
        String mail = StandIn.printed(() -> service.resetPasswordAndSendMail(eve, false));
        assertTrue(mail.startsWith("mail to eve@home.example"));
        service.loginForTestOnly("eve@mail.example", password(mail));
        // Once reset, the password set before no longer logs in.
        assertCode(USMSStandInServer.ERR_LOGIN_FAILED, () -> service.loginForTestOnly("eve@mail.example", "Eve-1"));
    }
}
