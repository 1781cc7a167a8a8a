/*
 * Checks the error codes the singleton service raises when the static connection settings point at
 * an unusable server: an address that isn't a URL, and a local port where nothing listens.
 */
package com.mitavio.usms4kw;

import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;

import static com.mitavio.usms4kw.StandIn.assertCode;

public class ConnectionErrorsTest {

    private final USMS4KWRPCService service = USMS4KWRPCService.getInstance();

    @Test
    public void malformedAddressGives90004() {
        USMS4KWServerConnectConfig.setUsmsServerAddr("no address");
        assertCode(USMS4KWRPCServiceException.ERR_WRONG_SERVER_ADDR, () -> service.getUserByLoginName("tester@mail.example"));
    }

    @Test
    public void addressWhereNothingListensGives90001OnLogin() throws IOException {
        int port;
        // Port 0 lets the system pick a free port, and the socket is closed before the call, so
        // the connection to it is refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        USMS4KWServerConnectConfig.setUsmsServerAddr("http://127.0.0.1:" + port + "/usms-web/rpc");
        assertCode(USMS4KWRPCServiceException.ERR_USMS_SERVER_EXCEPTION, () -> service.getPermissions());
    }
}
