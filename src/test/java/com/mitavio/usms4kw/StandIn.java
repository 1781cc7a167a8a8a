/*
 * Works as a JUnit class rule: before the class's tests, the static address, module id and module
 * password are set, so every service call there reaches this server. The server is stopped once
 * those tests are over, though the settings keep pointing at it. assertCode and printed are the
 * helpers the test classes share.
 */
package com.mitavio.usms4kw;

import com.mitavio.usm.standin.USMSStandInServer;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

/** Runs the USMS stand-in server of stubs/ in-process, on a free port, with the settings pointed at it. */
class StandIn extends ExternalResource {

    private final String idleSeconds;
    private USMSStandInServer server;

    /** idleSeconds: the session idle time in place of the data file's, where it isn't null. */
    StandIn(String idleSeconds) {
        this.idleSeconds = idleSeconds;
    }

    @Override
    protected void before() throws IOException {
        Properties data = new Properties();
        // The path is relative to the working directory, so the tests must run from the folder
        // that holds stubs/.
        try (Reader in = new FileReader("stubs/usms-standin.properties")) {
            data.load(in);
        }
        if (idleSeconds != null) {
            data.setProperty("session.idle.seconds", idleSeconds);
        }
        server = new USMSStandInServer(0, data);
        USMS4KWServerConnectConfig.setUsmsServerAddr("http://127.0.0.1:" + server.getPort() + USMSStandInServer.PATH);
        USMS4KWServerConnectConfig.setModuleId("kw-module");
        USMS4KWServerConnectConfig.setPassword(data.getProperty("module.kw-module"));
    }

    @Override
    protected void after() {
        server.stop();
    }

    static void assertCode(int code, ThrowingRunnable call) {
        // assertThrows fails the test when nothing is thrown or a different exception type is
        // thrown; only after that is the code compared.
        assertEquals(code, assertThrows(USMS4KWRPCServiceException.class, call).getErrcode());
    }

    /** What the call prints on standard output. */
    static String printed(ThrowingRunnable call) throws Throwable {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 on both ends keep the captured text whole, non-ASCII included. The
        // finally restores System.out even when the call throws, and trim drops the trailing line
        // break.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            call.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8).trim();
    }
}
