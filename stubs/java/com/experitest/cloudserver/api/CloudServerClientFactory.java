package com.experitest.cloudserver.api;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

/**
 * Replacement for the maker's cloud client factory: a Spring HTTP invoker proxy to
 * http[s]://ip:port/remoting/CloudServerFacade. The credentials last set travel with every call,
 * as basic authentication or as a bearer access key.
 */
public class CloudServerClientFactory {

    private static volatile String authorization;

    public static CloudServerFacade create(String ip, int port, int connectTimeout, int soTimeout, boolean secured) {
        SimpleHttpInvokerRequestExecutor executor = new SimpleHttpInvokerRequestExecutor() {
            @Override
            protected void prepareConnection(HttpURLConnection connection, int contentLength) throws IOException {
                super.prepareConnection(connection, contentLength);
                if (authorization != null) {
                    connection.setRequestProperty("Authorization", authorization);
                }
            }
        };
        executor.setConnectTimeout(connectTimeout);
        executor.setReadTimeout(soTimeout);
        HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
        factory.setServiceUrl((secured ? "https" : "http") + "://" + ip + ":" + port + "/remoting/CloudServerFacade");
        factory.setServiceInterface(CloudServerFacade.class);
        factory.setHttpInvokerRequestExecutor(executor);
        factory.afterPropertiesSet();
        return (CloudServerFacade) factory.getObject();
    }

    public static void setCredentials(String accessKey) {
        authorization = "Bearer " + accessKey;
    }

    public static void setCredentials(String user, String password) {
        setCredentials(user, password, null, false);
    }

    /**
     * The project and the flag are taken as the callers give them; the replacement server has no
     * use for them.
     */
    public static void setCredentials(String user, String password, String project, boolean flag) {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }
}
