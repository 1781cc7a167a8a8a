package com.mitavio.io.httprpc;

import java.io.Serializable;

/**
 * Stand-in for the maker's HttpRPCRequest (stubs/): one call of an interface's method, or, with
 * request type 300 and nothing else, a keep-alive of the session.
 */
public class HttpRPCRequest implements Serializable {

    private int requestType;
    private String serviceName;
    private String methodName;
    private Class<?>[] parameterTypes;
    private Object[] args;

    public HttpRPCRequest() {
    }

    public HttpRPCRequest(String serviceName, String methodName, Class<?>[] parameterTypes, Object[] args) {
        this.serviceName = serviceName;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.args = args;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public Object[] getArgs() {
        return args;
    }
}
