package com.mitavio.io.httpdao;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the maker's HttpClientContext (stubs/): the session of one server address, that is
 * the token the server last handed back, and the listeners told when it stops being valid.
 */
public class HttpClientContext {

    private String sessionToken;
    private final List<HttpClientContextListener> listeners = new CopyOnWriteArrayList<>();

    public void addHttpContextListener(HttpClientContextListener listener) {
        listeners.add(listener);
    }

    public void removeHttpContextListener(HttpClientContextListener listener) {
        listeners.remove(listener);
    }

    synchronized String getSessionToken() {
        return sessionToken;
    }

    synchronized void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /** Drops the token and tells the listeners, unless a newer token has already taken its place. */
    void sessionTokenNotValid(String token, String msg, int code) {
        synchronized (this) {
            if (!token.equals(sessionToken)) {
                return;
            }
            sessionToken = null;
        }
        for (HttpClientContextListener listener : listeners) {
            listener.onSessionTokenNotValid(this, msg, code);
        }
    }
}
