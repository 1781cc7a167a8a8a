package com.mitavio.usms4kw;

import com.mitavio.usm.standin.USMSStandInServer;
import org.junit.ClassRule;
import org.junit.Test;

import static com.mitavio.usms4kw.StandIn.assertCode;
import static org.junit.Assert.assertEquals;

public class LoginTest {

    @ClassRule
    public static final StandIn STAND_IN = new StandIn(null);
    private final USMS4KWRPCService service = USMS4KWRPCService.getInstance();

    @Test
    public void newClassPrintsTheTokenOfTheTester() throws Throwable {
        // The output is split at the full-width colon and the part after it is taken as the token;
        // output with no such colon makes index 1 throw.
        String token = StandIn.printed(() -> NewClass.main(new String[0])).split("：")[1];
        assertEquals("tester@mail.example", service.verifyUsmsToken(token).getLoginName());
    }

    @Test
    public void wrongPasswordAndUnknownTokenAreRefused() {
        assertCode(USMSStandInServer.ERR_LOGIN_FAILED, () -> service.loginForTestOnly("tester@mail.example", "wrong"));
        assertCode(USMS4KWRPCServiceException.ERR_NO_PERMISSION, () -> service.verifyUsmsToken("made-up"));
    }
}
