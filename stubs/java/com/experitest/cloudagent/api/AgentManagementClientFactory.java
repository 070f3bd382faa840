/*
 * create and createIosService differ only in the service name and interface they pass to proxy,
 * which uses timeoutMs as both the connect and the read timeout.
 */
package com.experitest.cloudagent.api;

import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

/**
 * Replacement for the maker's agent client factory: Spring HTTP invoker proxies to
 * http[s]://host:port/remoting/AgentService and /remoting/IosDevicesService.
 */
public class AgentManagementClientFactory {

    public static AgentManagementService create(String host, int port, int timeoutMs, boolean secured) {
        return proxy(host, port, timeoutMs, secured, "AgentService", AgentManagementService.class);
    }

    public static IosDevicesService createIosService(String host, int port, int timeoutMs, boolean secured) {
        return proxy(host, port, timeoutMs, secured, "IosDevicesService", IosDevicesService.class);
    }

    static <T> T proxy(String host, int port, int timeoutMs, boolean secured, String service, Class<T> type) {
        SimpleHttpInvokerRequestExecutor executor = new SimpleHttpInvokerRequestExecutor();
        executor.setConnectTimeout(timeoutMs);
        executor.setReadTimeout(timeoutMs);
        HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
        factory.setServiceUrl((secured ? "https" : "http") + "://" + host + ":" + port + "/remoting/" + service);
        factory.setServiceInterface(type);
        factory.setHttpInvokerRequestExecutor(executor);
        factory.afterPropertiesSet();
        return type.cast(factory.getObject());
    }
}
