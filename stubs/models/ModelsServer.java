// Stand-in for https://models.example, the speech-model host, which cannot be had here: an HTTPS
// server on port 443 of this machine that serves the files of one folder. GET answers 200 with
// the whole file (also for any other form of Range), or 206 with Content-Range for
// "Range: bytes=N-"; each request is logged.
// Run: java stubs/models/ModelsServer.java <folder> <PKCS12 key store> <password>
// (build.sh makes target/models.p12 for CN models.example, password bubblefish).
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ModelsServer {
    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]).toAbsolutePath().normalize();
        char[] password = args[2].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(args[1]))) { keys.load(in, password); }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (range == null ? "" : " " + range));
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            long total = Files.size(file), from = 0;
            boolean partial = range != null && range.matches("bytes=\\d+-");
            if (partial) {
                from = Long.parseLong(range.substring(6, range.length() - 1));
                if (from >= total) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                    exchange.sendResponseHeaders(416, -1);
                    exchange.close();
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
            }
            exchange.sendResponseHeaders(partial ? 206 : 200, total - from == 0 ? -1 : total - from);
            try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
                in.skipNBytes(from);
                in.transferTo(out);
            }
        });
        server.start();
        System.out.println("models.example: serving " + root + " on 127.0.0.1:443");
    }
}
