/*
 * setTrustStore only records the path and password; nothing changes until readTrustStore runs,
 * which getTrustManagers calls on first use, wrapping any failure in IllegalStateException.
 */
package com.experitest.cloudagent.api;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Replacement for the maker's trust settings: the trust store given (or the JVM's own) becomes the
 * default for HTTPS connections.
 */
public class GlobalTrustConf {

    private static final GlobalTrustConf INSTANCE = new GlobalTrustConf();

    private String path;
    private String password;
    private TrustManager[] trustManagers;

    public static GlobalTrustConf instance() {
        return INSTANCE;
    }

    public synchronized void setTrustStore(String path, String password) {
        this.path = path;
        this.password = password;
    }

    public synchronized void readTrustStore() throws Exception {
        KeyStore keyStore = null;
        if (path != null) {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(path)) {
                keyStore.load(in, password == null ? null : password.toCharArray());
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        trustManagers = tmf.getTrustManagers();
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trustManagers, null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    public synchronized TrustManager[] getTrustManagers() {
        if (trustManagers == null) {
            try {
                readTrustStore();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read trust store", e);
            }
        }
        return trustManagers;
    }
}
