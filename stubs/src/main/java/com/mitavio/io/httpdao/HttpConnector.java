package com.mitavio.io.httpdao;

import com.mitavio.io.httprpc.HttpRPC;
import com.mitavio.io.httprpc.HttpRPCException;
import com.mitavio.io.httprpc.HttpRPCRequest;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the maker's HttpConnector (stubs/): POSTs a Java-serialized HttpRPCRequest and reads
 * back the serialized reply, the result of the call or the exception that the server threw. The
 * session token goes both ways in the SESSION_HEADER header.
 */
public class HttpConnector {

    public static final String SESSION_HEADER = "X-USMS-Session-Token";

    /** Sends the request in the session of the address's context. */
    public static Object sendHttpRequest(URL url, HttpRPCRequest req) throws Exception {
        return sendHttpRequest(url, req, HttpRPC.getClientContext(url));
    }

    /** Sends the request in the session of ctx, or in none where ctx is null. */
    public static Object sendHttpRequest(URL url, HttpRPCRequest req, HttpClientContext ctx) throws Exception {
        String token = ctx == null ? null : ctx.getSessionToken();
        HttpURLConnection conn;
        int status;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
            if (token != null) {
                conn.setRequestProperty(SESSION_HEADER, token);
            }
            try (ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream())) {
                out.writeObject(req);
            }
            status = conn.getResponseCode();
        } catch (IOException ex) {
            throw new HttpRPCException("connection to " + url + " failed: " + ex, HttpRPCException.ERR_CONNECT_FAILED, ex);
        }
        if (status != HttpURLConnection.HTTP_OK) {
            throw new HttpRPCException("HTTP status " + status + " from " + url, status);
        }
        Object reply;
        try (ObjectInputStream in = new ObjectInputStream(conn.getInputStream())) {
            reply = in.readObject();
        } catch (IOException | ClassNotFoundException ex) {
            throw new HttpRPCException("unreadable reply from " + url + ": " + ex, HttpRPCException.ERR_BAD_REPLY, ex);
        }
        String newToken = conn.getHeaderField(SESSION_HEADER);
        if (ctx != null && newToken != null) {
            ctx.setSessionToken(newToken);
        }
        if (token != null && reply instanceof HttpRPCException
                && ((HttpRPCException) reply).getCode() == HttpRPCException.ERR_SESSION_TOKEN_NOT_VALID) {
            ctx.sessionTokenNotValid(token, ((HttpRPCException) reply).getMessage(), HttpRPCException.ERR_SESSION_TOKEN_NOT_VALID);
        }
        if (reply instanceof Exception) {
            throw (Exception) reply;
        }
        return reply;
    }
}
