package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the statistics collector (both upload addresses of each of its two hosts): un-gzips
 * and keeps each upload and answers with the size it received.
 */
public class StatsCollector implements StandInServer.Service {

    /** Each upload received, as its JSON payload, oldest first. */
    public final List<JsonObject> uploads = new CopyOnWriteArrayList<>();
    /** While false the collector answers 503, as an unreachable collector would fail. */
    public volatile boolean available = true;

    @Override
    public void handle(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (!path.matches("/api/(test/)?log|/api/stats(-test)?/log")) {
            StandInServer.reply(exchange, 404, "{}");
        } else if (!available) {
            StandInServer.reply(exchange, 503, "{}");
        } else {
            uploads.add(JsonParser.parseString(StandInServer.text(exchange, body)).getAsJsonObject());
            StandInServer.reply(exchange, 200, "{\"msg\":\"OK\",\"body_size\":" + body.length + "}");
        }
    }
}
