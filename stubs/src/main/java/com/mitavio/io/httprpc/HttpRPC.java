package com.mitavio.io.httprpc;

import com.mitavio.io.httpdao.HttpClientContext;
import com.mitavio.io.httpdao.HttpConnector;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's HttpRPC (stubs/): makes the client of an RPC interface at an address,
 * each call of which is sent by HttpConnector.
 */
public class HttpRPC {

    private static final Map<String, HttpClientContext> contexts = new HashMap<>();

    /** A client that keeps the session of the address's context. */
    public static <T> T getService(Class<T> service, URL url) {
        return getService(service, url, false);
    }

    /** With noSession, the client sends no session token and keeps none. */
    public static <T> T getService(Class<T> service, URL url, boolean noSession) {
        HttpClientContext ctx = noSession ? null : getClientContext(url);
        return service.cast(Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                (proxy, method, args) -> HttpConnector.sendHttpRequest(url,
                        new HttpRPCRequest(service.getName(), method.getName(), method.getParameterTypes(), args), ctx)));
    }

    /** The one context of an address. */
    public static synchronized HttpClientContext getClientContext(URL url) {
        return contexts.computeIfAbsent(url.toString(), key -> new HttpClientContext());
    }
}
