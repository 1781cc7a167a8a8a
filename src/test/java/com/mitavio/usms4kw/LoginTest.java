package com.mitavio.usms4kw;

import com.mitavio.usm.standin.USMSStandInServer;
import org.junit.ClassRule;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static com.mitavio.usms4kw.StandIn.assertCode;
import static org.junit.Assert.assertEquals;

public class LoginTest {

    @ClassRule
    public static final StandIn STAND_IN = new StandIn(null);
    private final USMS4KWRPCService service = USMS4KWRPCService.getInstance();

    @Test
    public void newClassPrintsTheTokenOfTheTester() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            NewClass.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String token = printed.toString("UTF-8").split("：")[1].trim();
        assertEquals("tester@mail.example", service.verifyUsmsToken(token).getLoginName());
    }

    @Test
    public void wrongPasswordAndUnknownTokenAreRefused() {
        assertCode(USMSStandInServer.ERR_LOGIN_FAILED, () -> service.loginForTestOnly("tester@mail.example", "wrong"));
        assertCode(USMS4KWRPCServiceException.ERR_NO_PERMISSION, () -> service.verifyUsmsToken("made-up"));
    }
}
