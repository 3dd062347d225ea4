package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the statistics collector (both upload addresses of each of its two hosts): un-gzips
 * and keeps each upload and answers with the size it received, gzip-compressed when the request
 * accepts gzip.
 */
public class StatsCollector implements StandInServer.Service {

    /** Each upload received, as its JSON payload, oldest first. */
    public final List<JsonObject> uploads = new CopyOnWriteArrayList<>();
    /** While false the collector answers 503, as an unreachable collector would fail. */
    public volatile boolean available = true;

    @Override
    public void handle(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (!path.matches("/api/(test/)?log|/api/stats(-test)?/log")) {
            reply(exchange, 404, "{}");
        } else if (!available) {
            reply(exchange, 503, "{}");
        } else {
            uploads.add(JsonParser.parseString(StandInServer.text(exchange, body)).getAsJsonObject());
            reply(exchange, 200, "{\"msg\":\"OK\",\"body_size\":" + body.length + "}");
        }
    }

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        String accepted = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (accepted == null || !accepted.contains("gzip")) {
            StandInServer.reply(exchange, code, json);
            return;
        }
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        try (OutputStream gzip = new GZIPOutputStream(gzipped)) {
            gzip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        exchange.sendResponseHeaders(code, gzipped.size());
        try (OutputStream out = exchange.getResponseBody()) {
            gzipped.writeTo(out);
        }
    }
}
