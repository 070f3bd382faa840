package daemon;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.config.SocketConfig;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.springframework.remoting.httpinvoker.HttpComponentsHttpInvokerRequestExecutor;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;

public interface ForwarderHandler {

    void start(String remoteHost, String into, int port, String agentPath, boolean secured);

    void stop();

    static <T> T createServiceExporter(String remoteHost, int remotePort, String agentPath, int soTimeout, boolean secured, String serviceName, Class<T> interfaceClass) {
        HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();

        String scheme = secured ? "https" : "http";

        if (agentPath != null && !agentPath.startsWith("/")) {
            agentPath = "/" + agentPath;
        } else if (agentPath == null) {
            agentPath = "";
        }

        String forwarding = scheme + "://" + remoteHost + ":" + remotePort + agentPath + "/remoting/" + serviceName;

        factory.setServiceUrl(forwarding);
        factory.setServiceInterface(interfaceClass);
        configureService(soTimeout, factory);
        return (T) factory.getObject();
    }

    /**
     * Returns the same client it installs in the factory's executor.
     */
    static CloseableHttpClient configureTimeout(int soTimeout, HttpInvokerProxyFactoryBean factory) {
        CloseableHttpClient defaultHttpClient = createDefaultHttpClient(30 * 1000, soTimeout);
        HttpComponentsHttpInvokerRequestExecutor httpInvokerRequestExecutor = new HttpComponentsHttpInvokerRequestExecutor(defaultHttpClient);

        factory.setHttpInvokerRequestExecutor(httpInvokerRequestExecutor);
        return defaultHttpClient;
    }

    static void configureService(int soTimeout, HttpInvokerProxyFactoryBean factory) {
        configureTimeout(soTimeout, factory);

        // The proxy is built here from the URL, interface and executor set before it, so this call
        // has to come last.
        factory.afterPropertiesSet();
    }

    static CloseableHttpClient createDefaultHttpClient(int connectionTimeout, int soTimeout) {

        // https uses the JVM's default SSL socket factory, and therefore its default trust
        // settings, with the library's default hostname check.
        HostnameVerifier hostnameVerifier = SSLConnectionSocketFactory.getDefaultHostnameVerifier();
        SSLSocketFactory sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

        Registry<ConnectionSocketFactory> schemeRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new SSLConnectionSocketFactory(sslSocketFactory, hostnameVerifier)).build();

        // soTimeout is the read timeout in milliseconds on each pooled socket; for Java sockets, 0
        // means wait forever.
        SocketConfig sc = SocketConfig.custom().setSoTimeout(soTimeout).build();
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(schemeRegistry);
        // The pool allows 100 connections in total and 15 per route.
        connectionManager.setMaxTotal(100);
        connectionManager.setDefaultMaxPerRoute(15);
        connectionManager.setDefaultSocketConfig(sc);
        RequestConfig rc = RequestConfig.custom().setConnectTimeout(connectionTimeout).build();

        // useSystemProperties lets JVM settings such as proxies apply, while the explicit
        // connection manager and request config set here take precedence.
        return HttpClientBuilder.create().useSystemProperties().setConnectionManager(connectionManager).setDefaultRequestConfig(rc).build();
    }

}
