package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the schedule service (UrlConfig.getScheduleUrl()): horo (the day's fortunes of every
 * sign), notif (push messages for a sign), save (a device's sign and gender), valid (a device id
 * for the device's identifiers). Answers are Protocol JSON {code, msg, data}, computed from the
 * request and the "schedule" part of data.json. It also serves what those answers link to: a
 * sign's icon (icon/<id>.png, a disc in the sign's own colour) and its fortune page
 * (fortune/<id>).
 */
public class ScheduleService implements StandInServer.Service {

    private final JsonObject data = StandInServer.data().getAsJsonObject("schedule");

    /** What save received, per device id: {"star", "gender"}. */
    public final Map<String, Map<String, String>> saved = new ConcurrentHashMap<>();
    /** The paths of the icons and pages asked for. */
    public final List<String> served = new CopyOnWriteArrayList<>();
    /** While false every request answers 503. */
    public volatile boolean available = true;

    @Override
    public void handle(HttpExchange exchange, String path, byte[] body) throws Exception {
        Map<String, String> query = StandInServer.params(exchange.getRequestURI().getRawQuery());
        if (!available) {
            StandInServer.reply(exchange, 503, "{}");
            return;
        }
        switch (path) {
            case "/horo":
                ok(exchange, fortunes(query.get("date")));
                break;
            case "/notif":
                ok(exchange, messages(query.get("star"), query.get("date")));
                break;
            case "/save":
                saved.put(String.valueOf(query.get("dev")), Map.of("star", query.get("star"), "gender", query.get("gender")));
                ok(exchange, new JsonObject());
                break;
            case "/valid":
                Map<String, String> form = StandInServer.params(new String(body, StandardCharsets.UTF_8));
                JsonObject token = new JsonObject();
                token.addProperty("deviceId", md5(form.get("androidid") + "|" + form.get("imei") + "|" + form.get("pkg")).substring(0, 16));
                ok(exchange, token);
                break;
            default:
                if (path.matches("/icon/\\d+\\.png")) {
                    served.add(path);
                    send(exchange, "image/png", icon(Integer.parseInt(path.replaceAll("\\D", ""))));
                } else if (path.matches("/fortune/\\d+")) {
                    served.add(path);
                    int id = Integer.parseInt(path.substring("/fortune/".length()));
                    String sign = data.getAsJsonArray("signs").get(id - 1).getAsString();
                    send(exchange, "text/html; charset=utf-8", ("<html><body><h1>" + sign + "</h1><p>"
                            + fortunes(query.get("date")).getAsJsonArray("fortunes").get(id - 1).getAsJsonObject().get("content").getAsString()
                            + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
                } else {
                    StandInServer.reply(exchange, 404, "{}");
                }
        }
    }

    private static byte[] icon(int id) throws Exception {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor(id / 12f, 0.75f, 0.8f));
        graphics.fillOval(1, 1, 46, 46);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject fortunes(String date) {
        int day = date == null ? 0 : Integer.parseInt(date) % 97;
        JsonArray signs = data.getAsJsonArray("signs");
        JsonArray texts = data.getAsJsonArray("fortunes");
        JsonArray fortunes = new JsonArray();
        for (int id = 1; id <= signs.size(); id++) {
            JsonObject fortune = new JsonObject();
            fortune.addProperty("id", id);
            String[] ratings = {"money", "love", "career", "mood", "friendshipMatch", "loveMatch", "careerMatch"};
            for (int k = 0; k < ratings.length; k++) {
                fortune.addProperty(ratings[k], (id * 7 + day * 3 + k) % 5 + 1);
            }
            String sign = signs.get(id - 1).getAsString();
            fortune.addProperty("content", String.format(texts.get((id + day) % texts.size()).getAsString(), sign));
            fortune.addProperty("iconUrl", data.get("baseUrl").getAsString() + "icon/" + id + ".png");
            fortune.addProperty("url", data.get("baseUrl").getAsString() + "fortune/" + id + "?date=" + date);
            fortunes.add(fortune);
        }
        JsonObject result = new JsonObject();
        result.add("fortunes", fortunes);
        result.add("defaultConstellationId", data.get("defaultConstellationId"));
        return result;
    }

    private JsonObject messages(String star, String date) {
        int id = Integer.parseInt(star);
        String sign = data.getAsJsonArray("signs").get(id - 1).getAsString();
        JsonArray messages = new JsonArray();
        JsonArray templates = data.getAsJsonArray("messages");
        for (int i = 0; i < templates.size(); i++) {
            JsonObject template = templates.get(i).getAsJsonObject();
            JsonObject message = new JsonObject();
            message.addProperty("id", date + "-" + id + "-" + i);
            message.add("type", template.get("type"));
            message.addProperty("title", String.format(template.get("title").getAsString(), sign));
            message.add("message", template.get("message"));
            message.addProperty("constellation", id);
            message.addProperty("jumpUrl", data.get("baseUrl").getAsString() + "fortune/" + id + "?date=" + date);
            message.addProperty("icon", data.get("baseUrl").getAsString() + "icon/" + id + ".png");
            messages.add(message);
        }
        JsonObject result = new JsonObject();
        result.add("messages", messages);
        return result;
    }

    static void ok(HttpExchange exchange, JsonObject data) throws Exception {
        JsonObject protocol = new JsonObject();
        protocol.addProperty("code", 0);
        protocol.addProperty("msg", "ok");
        protocol.add("data", data);
        StandInServer.reply(exchange, 200, protocol.toString());
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }
}
