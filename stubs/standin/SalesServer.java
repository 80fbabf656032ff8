// Stand-in for the sales server's quick-log endpoint: POST /ipss/api/quick-log/<hid> with
// {qt, act, text?} records the action for that center and answers {"msg": …}; a body without qt or
// act, or with an act the app never sends, gets 400 with {"error": …}.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SalesServer implements AutoCloseable {

    private static final String PATH = "/ipss/api/quick-log/";
    private static final Set<String> ACTS = Set.of("done", "snooze1", "snooze3", "snooze7", "note");

    private final HttpsServer server;
    /** Per center (hid), the bodies it recorded, in order. */
    public final Map<String, List<String>> records = new ConcurrentHashMap<>();

    public SalesServer() throws Exception {
        // The app's https://sales.example names no port.
        server = Https.server(443);
        server.createContext(PATH, this::quickLog);
        server.start();
    }

    private void quickLog(HttpExchange exchange) throws IOException {
        String hid = exchange.getRequestURI().getPath().substring(PATH.length());
        int code = 400;
        JSONObject answer = new JSONObject();
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String act = body.optString("act", null);
            if (body.optString("qt", null) == null || act == null) {
                answer.put("error", "qt and act are required");
            } else if (!ACTS.contains(act)) {
                answer.put("error", "unknown act: " + act);
            } else {
                List<String> mine = records.computeIfAbsent(hid, h -> new CopyOnWriteArrayList<>());
                mine.add(body.toString());
                code = 200;
                answer.put("msg", act + " recorded for center " + hid + " (" + mine.size() + " in all)");
            }
        } catch (JSONException e) {
            try { answer.put("error", "body is not JSON"); } catch (JSONException ignored) {}
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
