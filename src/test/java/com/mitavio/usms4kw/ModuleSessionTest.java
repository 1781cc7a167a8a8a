package com.mitavio.usms4kw;

import org.junit.ClassRule;
import org.junit.Test;

import static com.mitavio.usms4kw.StandIn.assertCode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ModuleSessionTest {

    @ClassRule
    public static final StandIn STAND_IN = new StandIn("1");

    private final USMS4KWRPCService service = USMS4KWRPCService.getInstance();

    private static boolean keepAliveRunning() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getClass().getEnclosingClass() == USMS4KWRPCService.class);
    }

    @Test
    public void moduleLogsInOnFirstCallAndAgainAfterItsSessionEnds() throws Exception {
        String password = USMS4KWServerConnectConfig.getPassword();
        USMS4KWServerConnectConfig.setPassword("wrong");
        assertCode(USMS4KWRPCServiceException.ERR_LOGIN_FAILED, () -> service.getPermissions());
        assertFalse(keepAliveRunning());

        USMS4KWServerConnectConfig.setPassword(password);
        assertEquals(0, service.getPermissions().size());
        assertTrue(keepAliveRunning());

        // Sleeping 1.5 s outlasts the one-second idle time, so the session the next call carries
        // has ended.
        Thread.sleep(1500);
        assertCode(USMS4KWRPCServiceException.ERR_NO_PERMISSION, () -> service.getPermissions());
        assertEquals(0, service.getPermissions().size());

        service.stopSessionKeepAlive();
        Thread.sleep(1500);
        assertFalse(keepAliveRunning());
    }
}
