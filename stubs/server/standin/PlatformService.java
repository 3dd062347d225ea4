package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/**
 * Stand-in for the platform service's upgrade check (UrlConfig.getPlatformUrl() +
 * api/v1/upgrade/apk): answers the version that the "platform" part of data.json offers for the
 * package when it is newer than the caller's apkVC, else no data.
 */
public class PlatformService implements StandInServer.Service {

    private final JsonObject offers = StandInServer.data().getAsJsonObject("platform");

    @Override
    public void handle(HttpExchange exchange, String path, byte[] body) throws Exception {
        if (!path.equals("/api/v1/upgrade/apk")) {
            StandInServer.reply(exchange, 404, "{}");
            return;
        }
        Map<String, String> query = StandInServer.params(exchange.getRequestURI().getRawQuery());
        String pkg = query.get("pkg");
        JsonObject offer = offers.has(pkg) ? offers.getAsJsonObject(pkg).deepCopy() : null;
        JsonObject protocol = new JsonObject();
        protocol.addProperty("code", 0);
        protocol.addProperty("msg", "ok");
        if (offer != null && offer.get("versionCode").getAsInt() > Integer.parseInt(query.get("apkVC"))) {
            offer.addProperty("packageName", pkg);
            protocol.add("data", offer);
        }
        StandInServer.reply(exchange, 200, protocol.toString());
    }
}
