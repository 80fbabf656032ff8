// Stand-in for the vendor's update host (https://vendor.example): serves the files of a folder as a
// file host does, with Content-Length, Last-Modified, "Range: bytes=N-" answered 206 with
// Content-Range, If-Range honoured, and 416 for a range past the end.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateHost implements AutoCloseable {

    private final File folder;
    private final HttpsServer server;
    /** A line a request: method, path, the Range asked for (if any) and the status answered. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    public UpdateHost(File folder) throws Exception {
        this.folder = folder;
        server = Https.server(0);
        server.createContext("/", this::serve);
        server.start();
    }

    public String url(String name) {
        return "https://vendor.example:" + server.getAddress().getPort() + "/" + name;
    }

    /** The Last-Modified value sent for a file, which a client keeps for If-Range. */
    public static String lastModified(File file) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC));
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        int code = 404;
        byte[] body = new byte[0];
        if (file.isFile()) {
            byte[] all = Files.readAllBytes(file.toPath());
            String modified = lastModified(file);
            String ifRange = exchange.getRequestHeaders().getFirst("If-Range");
            exchange.getResponseHeaders().set("Last-Modified", modified);
            code = 200;
            body = all;
            // A validator that no longer matches gets the whole file.
            if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(modified))) {
                long from = Long.parseLong(range.substring(6, range.length() - 1));
                if (from >= all.length) {
                    code = 416;
                    body = new byte[0];
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
                } else {
                    code = 206;
                    body = Arrays.copyOfRange(all, (int) from, all.length);
                    exchange.getResponseHeaders().set("Content-Range",
                            "bytes " + from + "-" + (all.length - 1) + "/" + all.length);
                }
            }
        }
        log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                + (range == null ? "" : " " + range) + " " + code);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
