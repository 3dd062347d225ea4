package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the push SDK's service: the config address answers the Firebase project that
 * holds the asked package (projects from the "push" part of data.json), or 404; the register
 * address keeps each registration that has a token and an app id and answers code "200"; the log
 * address un-gzips and keeps each log.
 */
public class PushServer implements StandInServer.Service {

    /** Each registration received, oldest first. */
    public final List<JsonObject> registrations = new CopyOnWriteArrayList<>();
    /** Each log received, as its text, oldest first. */
    public final List<String> logs = new CopyOnWriteArrayList<>();

    private final JsonArray projects;

    PushServer() {
        projects = StandInServer.data().getAsJsonObject("push").getAsJsonArray("projects");
    }

    @Override
    public void handle(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (path.equals("/api/config")) {
            String query = exchange.getRequestURI().getQuery();
            JsonObject project = project(query == null ? "" : query.replaceFirst("^.*packageName=([^&]*).*$", "$1"));
            if (project == null) {
                StandInServer.reply(exchange, 404, "{\"code\":\"404\"}");
            } else {
                JsonObject answer = new JsonObject();
                answer.addProperty("code", "200");
                answer.add("data", project);
                StandInServer.reply(exchange, 200, answer.toString());
            }
        } else if (path.equals("/api/register")) {
            JsonObject registration = JsonParser.parseString(StandInServer.text(exchange, body)).getAsJsonObject();
            if (!registration.has("token") || !registration.has("appId")) {
                StandInServer.reply(exchange, 400, "{\"code\":\"400\"}");
            } else {
                registrations.add(registration);
                StandInServer.reply(exchange, 200, "{\"code\":\"200\"}");
            }
        } else if (path.equals("/api/log")) {
            logs.add(StandInServer.text(exchange, body));
            StandInServer.reply(exchange, 200, "{\"code\":\"200\"}");
        } else {
            StandInServer.reply(exchange, 404, "{}");
        }
    }

    /** The project with a client of that package (ignoring case), or null. */
    private JsonObject project(String packageName) {
        for (JsonElement project : projects) {
            for (JsonElement client : project.getAsJsonObject().getAsJsonArray("client")) {
                String name = client.getAsJsonObject().getAsJsonObject("client_info")
                        .getAsJsonObject("android_client_info").get("package_name").getAsString();
                if (name.equalsIgnoreCase(packageName)) {
                    return project.getAsJsonObject();
                }
            }
        }
        return null;
    }
}
