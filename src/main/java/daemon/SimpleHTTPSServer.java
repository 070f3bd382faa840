/*
 * Runs an HTTP or HTTPS server on the loopback address and hands every request path to
 * RemoteDebuggingHttpCommandsHandler on a cached thread pool. With tls, the SSL context is built
 * from a JKS key store read from the class path. start logs any failure and does not throw it, so
 * callers learn of a failed start only from the log. stop closes the server only if start got as
 * far as creating one.
 */
package daemon;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.log4j.Logger;

/**
 * Serves the daemon's commands on a local port, over HTTP or, with tls, over HTTPS with the key
 * store found on the class path.
 */
public class SimpleHTTPSServer {

    private static final Logger log = Logger.getLogger(SimpleHTTPSServer.class);

    private HttpServer server;

    public void start(boolean tls, int port, String keystorePassword, String keystoreFile) {
        try {
            // InetAddress.getByName(null) gives the loopback address, so only clients on this
            // machine can connect.
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(null), port);
            if (tls) {
                // A backlog of 0 leaves the queue length to the system default.
                HttpsServer httpsServer = HttpsServer.create(address, 0);
                httpsServer.setHttpsConfigurator(new HttpsConfigurator(createSslContext(keystorePassword, keystoreFile)));
                server = httpsServer;
            } else {
                server = HttpServer.create(address, 0);
            }
            // The root context matches every request path, and the handler is told whether it runs
            // under TLS.
            server.createContext("/", new RemoteDebuggingHttpCommandsHandler(tls));
            // Without an executor, every exchange would run on the server's single dispatch
            // thread; the cached pool lets slow requests run side by side.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
            log.info("Listening on " + (tls ? "https" : "http") + " port " + port);
        } catch (Exception e) {
            log.error("Failed to start " + (tls ? "https" : "http") + " server on port " + port, e);
        }
    }

    public void stop() {
        if (server != null) {
            // A delay of 0 closes the server at once, without waiting for exchanges that are still
            // in progress.
            server.stop(0);
        }
    }

    private static SSLContext createSslContext(String password, String keystoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        // The key store is a class-path resource, and the same password opens both the store and
        // its key.
        try (InputStream in = SimpleHTTPSServer.class.getClassLoader().getResourceAsStream(keystoreFile)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // No trust managers or random source are given, so the defaults are used; the server only
        // presents its own key.
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
