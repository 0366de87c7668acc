/*
 * Stand-in for the portal's line and update servers (stubs/, not part of the app).
 * A small HTTP server on 127.0.0.1 that serves <folder>/<host>/<path> for each request,
 * and 404 for a missing file. The app's HttpURLConnection reaches it through the JVM's
 * proxy properties, so its host names stay as they are and no outside host is reached.
 */
package portal;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class PortalServer {

    // 在本机启动，并把 http 与 https 代理指向它
    public static HttpServer start(Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host");
            String path = exchange.getRequestURI().getPath();
            Path file = null;
            if (host != null && path != null) {
                file = folder.resolve(host.replaceFirst(":\\d+$", "")).resolve(path.substring(1));
            }
            if (file == null || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        String port = String.valueOf(server.getAddress().getPort());
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", port);
        }
        return server;
    }
}
