package com.mitavio.usm.standin;

import com.mitavio.io.httpdao.HttpConnector;
import com.mitavio.io.httprpc.HttpRPCException;
import com.mitavio.io.httprpc.HttpRPCRequest;
import com.mitavio.usm.common.AuthException;
import com.mitavio.usm.module.api.rpc.ModuleServerLoginRPCService;
import com.mitavio.usm.service.rpc.LoginRPCService;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * USMS stand-in server (stubs/), not the real USMS: keeps its users, views and permissions in
 * memory, beginning with a data file, and serves them on 127.0.0.1 at PATH in the protocol of the
 * stand-in HTTP RPC client. A module's services need the session that moduleLogin opens; a call
 * renews it, and so does a keep-alive request (type 300). One thread serves all requests.
 */
public class USMSStandInServer {

    public static final String PATH = "/usms-web/rpc";

    public static final int ERR_LOGIN_FAILED = 20001;
    public static final int ERR_NO_SESSION = 20002;
    public static final int ERR_UNKNOWN = 20003;
    public static final int ERR_EXISTS = 20004;
    public static final int ERR_WRONG_PASSWORD = 20005;
    public static final int ERR_UNKNOWN_TOKEN = 20006;

    private static final int KEEP_ALIVE = 300;

    private final HttpServer server;
    private final StandInServices services;
    private final long idleMillis;
    /** Module session token to the time of its last use. */
    private final Map<String, Long> sessions = new HashMap<>();

    /** Serves data's users and module accounts on port, or on a free port where it is 0. */
    public USMSStandInServer(int port, Properties data) throws IOException {
        services = new StandInServices(data);
        idleMillis = Long.parseLong(data.getProperty("session.idle.seconds")) * 1000;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Arguments: the port and the data file. */
    public static void main(String[] args) throws IOException {
        Properties data = new Properties();
        try (Reader in = new FileReader(args[1])) {
            data.load(in);
        }
        USMSStandInServer standIn = new USMSStandInServer(Integer.parseInt(args[0]), data);
        System.out.println("USMS stand-in serving http://127.0.0.1:" + standIn.getPort() + PATH);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst(HttpConnector.SESSION_HEADER);
        Object reply;
        try (ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody())) {
            HttpRPCRequest req = (HttpRPCRequest) in.readObject();
            reply = req.getRequestType() == KEEP_ALIVE ? checkSession(token) : call(req, token, exchange.getResponseHeaders());
        } catch (IOException | ClassNotFoundException | ClassCastException ex) {
            reply = new HttpRPCException("not an RPC request: " + ex, HttpRPCException.ERR_NOT_IMPLEMENTED);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(body)) {
            out.writeObject(reply);
        }
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }

    /** The result of the call, or the exception it threw. A module login's new session goes in replyHeaders. */
    private Object call(HttpRPCRequest req, String token, Headers replyHeaders) {
        Class<?> service = null;
        for (Class<?> implemented : StandInServices.class.getInterfaces()) {
            if (implemented.getName().equals(req.getServiceName())) {
                service = implemented;
            }
        }
        if (service == null) {
            return new HttpRPCException("no service " + req.getServiceName(), HttpRPCException.ERR_NOT_IMPLEMENTED);
        }
        if (service != ModuleServerLoginRPCService.class && service != LoginRPCService.class) {
            AuthException denied = checkSession(token);
            if (denied != null) {
                return denied;
            }
        }
        try {
            Object result = service.getMethod(req.getMethodName(), req.getParameterTypes()).invoke(services, req.getArgs());
            if (service == ModuleServerLoginRPCService.class) {
                String session = UUID.randomUUID().toString();
                sessions.put(session, System.currentTimeMillis());
                replyHeaders.set(HttpConnector.SESSION_HEADER, session);
            }
            return result;
        } catch (InvocationTargetException ex) {
            return ex.getCause();
        } catch (ReflectiveOperationException ex) {
            return new HttpRPCException("no method " + req.getMethodName() + " in " + req.getServiceName(),
                    HttpRPCException.ERR_NOT_IMPLEMENTED);
        }
    }

    /** Renews the session of token, or says why it can't. */
    private AuthException checkSession(String token) {
        if (token == null) {
            return new AuthException("no module session", ERR_NO_SESSION);
        }
        Long lastUse = sessions.get(token);
        long now = System.currentTimeMillis();
        if (lastUse == null || now - lastUse > idleMillis) {
            sessions.remove(token);
            return new AuthException("module session token not valid", HttpRPCException.ERR_SESSION_TOKEN_NOT_VALID);
        }
        sessions.put(token, now);
        return null;
    }
}
