// Stand-in for the shops' web sites, not the shops: serves the pages under a site folder over HTTPS
// on 127.0.0.1:443, so the programs can run on a machine that can't reach the shops.
// Run as: java stubs/SiteServer.java <key store> <site folder>
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SiteServer {
    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(managers.getKeyManagers(), null, null);
        Path sites = Path.of(args[1]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // https://<host><path>?<query> is the file <site folder>/<host><path>?<query>; a path ending in / gets index.html
        server.createContext("/", exchange -> {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            String name = path + (path.endsWith("/") ? "index.html" : "") + (query == null ? "" : "?" + query);
            Path file = sites.resolve(host + name).normalize();
            byte[] body = file.startsWith(sites) && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            String type = path.endsWith(".xml") ? "text/xml" : path.endsWith(".json") ? "application/json" : "text/html; charset=UTF-8";
            exchange.getResponseHeaders().set("Content-Type", type);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        System.out.println("Serving " + sites + " on https://127.0.0.1:443");
    }
}
