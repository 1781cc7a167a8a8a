package com.mitavio.io.httpdao;

/**
 * Stand-in for the maker's HttpClientContextListener (stubs/): told of the session of an address.
 * The stand-in HTTP client calls onSessionTokenNotValid alone.
 */
public interface HttpClientContextListener {

    void onSessionTokenNotValid(HttpClientContext context, String msg, int code);

    void onHttpSessionCreated(HttpClientContext context);

    void onBindingFailed(String msg, int code);

    void startRebinding();

    void onBidingSuc(HttpClientContext context);

    void onHttpSessionTimeOut(HttpClientContext context);
}
