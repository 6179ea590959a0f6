package host.node;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * The node web service's stand-in, not SDK code: answers NodeWeb's firmware check
 * (GET /firmware/latest) with the latest firmware it was given, on loopback, and points the SDK's
 * setting (system property "com.welnemex.web") at itself. Its Chroma part is {@link ChromaWeb}.
 */
public class NodeWebStandIn {
    private final String latestFirmware;
    private final HttpServer server;
    public final ChromaWeb chroma;

    public NodeWebStandIn(String latestFirmware) throws IOException {
        this.latestFirmware = latestFirmware;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/firmware/latest", exchange -> {
            byte[] body = this.latestFirmware.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        chroma = new ChromaWeb(server);
        server.start();
        System.setProperty("com.welnemex.web", "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort());
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("com.welnemex.web");
    }
}
