// The stand-in servers' HTTPS set-up: a server on this machine, with the test certificate
// (test.p12, for sales.example and vendor.example) that javax.net.ssl.keyStore names.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

public final class Https {

    private Https() {}

    public static HttpsServer server(int port) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        return server;
    }
}
