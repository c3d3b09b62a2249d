// A stand-in for the app store's API server, run by the app's Robolectric tests and the README's start.
// It answers /api/... from /apiserver/data.json, whose dates count in days before the start day,
// and serves app files (/files/), a placeholder image (/images/) and small web pages (/pages/).
package apiserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class ApiServer {
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(6);
    private final JsonObject data;
    private final List<JsonObject> apps = new ArrayList<>(); // in id order, ids 1..45
    private final Map<String, Long> fileSizes = new HashMap<>();
    private final Map<String, String> pageTitles = new HashMap<>();
    private final List<String> feedback = new ArrayList<>();
    private byte[] png;

    private ApiServer(int port) throws IOException {
        data = new JsonParser().parse(new InputStreamReader(
                ApiServer.class.getResourceAsStream("/apiserver/data.json"), "UTF-8")).getAsJsonObject();
        // Ids 1-33 are games, 34-45 apps; package, version, URLs and times of day follow from the id.
        for (JsonElement e : data.getAsJsonArray("apps")) {
            JsonObject a = e.getAsJsonObject();
            int id = a.get("id").getAsInt(), version = 7 * id % 20 + 1;
            boolean game = id <= 33;
            a.addProperty("picUrl", String.format("/images/app%02d.png", id));
            a.addProperty("fileUrl", String.format("/files/app%02d.apk", id));
            a.addProperty("packageName", game ? String.format("com.example.game%02d", id)
                    : String.format("com.example.app%02d", id - 33));
            a.addProperty("versionCode", version);
            a.addProperty("versionName", (1 + version / 10) + "." + version % 10 + "." + id % 3);
            a.addProperty("isGame", game);
            a.addProperty("created", date(a.get("created").getAsInt(), 360 + 3 * id));
            a.addProperty("updated", date(a.get("updated").getAsInt(), 540 + 7 * id));
            apps.add(a);
            fileSizes.put(a.get("fileUrl").getAsString(), a.get("fileSize").getAsLong());
        }
        for (String kind : new String[] {"catalog", "special"}) {
            for (JsonObject o : list(kind + "s"))
                o.addProperty("picUrl", String.format("/images/%s%02d.png", kind, o.get("id").getAsInt()));
        }
        for (JsonObject ad : list("ads"))
            if (ad.has("url")) pageTitles.put(ad.get("url").getAsString(), ad.get("title").getAsString());
        for (JsonObject o : list("openings")) {
            int minutes = LocalTime.parse(o.remove("time").getAsString()).toSecondOfDay() / 60;
            o.addProperty("openTime", date(-o.remove("inDays").getAsInt(), minutes));
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("configs").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            fileSizes.put(c.get("downloadUrl").getAsString(), c.remove("fileSize").getAsLong());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on 127.0.0.1:port and returns it running. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    /** Stops at once; the port is free again when this returns. */
    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The feedback contents stored so far, oldest first. */
    public synchronized List<String> getFeedback() {
        return new ArrayList<>(feedback);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("API server running at http://127.0.0.1:" + port + "/api");
    }

    /** The day daysAgo days before today, at minutes past midnight. */
    private static String date(int daysAgo, int minutes) {
        return LocalDate.now().minusDays(daysAgo).atStartOfDay().plusMinutes(minutes).format(FORMAT);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        JsonElement answer = path.startsWith("/api/") ? api(ex, path.substring(4)) : null;
        if (answer != null) {
            send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
        } else if (fileSizes.containsKey(path)) {
            sendFile(ex, path);
        } else if (path.startsWith("/images/")) {
            send(ex, 200, "image/png", png());
        } else if (pageTitles.containsKey(path)) {
            String title = pageTitles.get(path);
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h1>" + title + "</h1><p>活动详情敬请期待。</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
        } else {
            send(ex, 404, "text/plain", "Not found.".getBytes("UTF-8"));
        }
    }

    /** The answer to an API call, or null for an unknown one. */
    private synchronized JsonElement api(HttpExchange ex, String p) throws IOException {
        Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = parse(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
            if (p.equals("/search/count")) {
                JsonObject app = apps.get(Integer.parseInt(form.get("app_id")) - 1);
                app.addProperty("searchs", app.get("searchs").getAsInt() + 1);
            } else if (p.equals("/feedback")) {
                feedback.add(form.get("content"));
            } else {
                return null;
            }
            return new JsonObject();
        }
        if (p.equals("/apps")) {
            List<JsonObject> all = sorted(filter(q), q.containsKey("ordering") ? q.get("ordering") : "id");
            List<JsonObject> page = page(all, q);
            JsonObject o = new JsonObject();
            o.add("results", array(page, host));
            o.addProperty("isEnd", page.isEmpty() || page.get(page.size() - 1) == all.get(all.size() - 1));
            return o;
        } else if (p.matches("/apps/\\d+")) {
            return absolute(apps.get(Integer.parseInt(p.substring(6)) - 1), host);
        } else if (p.equals("/ads")) {
            return array(where(list("ads"), ad -> ad.get("position").getAsString().equals(q.get("position"))), host);
        } else if (p.equals("/specials")) {
            JsonArray specials = new JsonArray();
            for (JsonObject s : page(list("specials"), q)) {
                JsonObject o = absolute(s, host);
                List<JsonObject> first = specialApps(s);
                o.add("apps", array(first.subList(0, Math.min(4, first.size())), host));
                specials.add(o);
            }
            return specials;
        } else if (p.matches("/specials/\\d+/apps")) {
            return array(specialApps(list("specials").get(Integer.parseInt(p.split("/")[2]) - 1)), host);
        } else if (p.equals("/opentimes/today") || p.equals("/opentimes/future")) {
            String today = LocalDate.now().toString();
            JsonArray result = new JsonArray();
            for (JsonObject o : page(where(list("openings"), o -> {
                int cmp = o.get("openTime").getAsString().substring(0, 10).compareTo(today);
                return p.endsWith("today") ? cmp == 0 : cmp > 0;
            }), q)) {
                JsonObject g = absolute(o, host);
                g.add("app", absolute(apps.get(o.get("app").getAsInt() - 1), host));
                result.add(g);
            }
            return result;
        } else if (p.equals("/rank")) {
            return array(sorted(filter(q), "-downloads"), host);
        } else if (p.equals("/catalogs")) {
            return array(where(list("catalogs"), c -> flag(q, "is_game", c, "isGame")), host);
        } else if (p.equals("/search/ranks")) {
            return array(sorted(apps, "-searchs").subList(0, 20), host);
        } else if (p.equals("/search/suggest")) {
            List<JsonObject> found = sorted(matching(q.get("text"), "name"), "-searchs");
            return array(found.subList(0, Math.min(5, found.size())), host);
        } else if (p.equals("/search")) {
            return array(matching(q.get("keyword"), "name", "shortDesc", "desc"), host);
        } else if (p.equals("/search/keywords")) {
            return data.get("keywords");
        } else if (p.equals("/welcome")) {
            JsonObject o = new JsonObject();
            JsonElement config = data.getAsJsonObject("configs").get(q.get("package_name"));
            if (config != null) o.add("config", absolute(config.getAsJsonObject(), host));
            return o;
        }
        return null;
    }

    private List<JsonObject> filter(Map<String, String> q) {
        String weekAgo = LocalDateTime.now().minusDays(7).format(FORMAT);
        return where(apps, a -> flag(q, "is_game", a, "isGame") && flag(q, "single", a, "single")
                && flag(q, "required", a, "required")
                && (!"1".equals(q.get("update_in_week")) || a.get("created").getAsString().compareTo(weekAgo) >= 0)
                && (!q.containsKey("catalog") || a.get("catalog").getAsString().equals(q.get("catalog"))));
    }

    /** True when the 1/0 parameter is absent or equals the boolean key of the object. */
    private static boolean flag(Map<String, String> q, String param, JsonObject o, String key) {
        return !q.containsKey(param) || o.get(key).getAsBoolean() == q.get(param).equals("1");
    }

    /** A sorted copy; ordering is a comma list of keys, "-" for descending; ties go by id. */
    private static List<JsonObject> sorted(List<JsonObject> list, String ordering) {
        Comparator<JsonObject> order = (a, b) -> 0;
        for (String field : (ordering + ",id").split(",")) {
            String key = field.replace("-", "");
            Comparator<JsonObject> c = key.matches("name|created|updated")
                    ? Comparator.comparing((JsonObject o) -> o.get(key).getAsString())
                    : Comparator.comparingLong((JsonObject o) -> o.get(key).getAsLong());
            order = order.thenComparing(field.startsWith("-") ? c.reversed() : c);
        }
        List<JsonObject> out = new ArrayList<>(list);
        out.sort(order);
        return out;
    }

    /** Apps, in id order, whose given keys hold the text; none for an empty text. */
    private List<JsonObject> matching(String text, String... keys) {
        String t = text.trim().toLowerCase();
        return where(apps, a -> !t.isEmpty()
                && Arrays.stream(keys).anyMatch(k -> a.get(k).getAsString().toLowerCase().contains(t)));
    }

    private static List<JsonObject> where(List<JsonObject> list, Predicate<JsonObject> test) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : list)
            if (test.test(o)) out.add(o);
        return out;
    }

    private List<JsonObject> specialApps(JsonObject special) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : special.getAsJsonArray("apps")) list.add(apps.get(id.getAsInt() - 1));
        return list;
    }

    private List<JsonObject> list(String name) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray(name)) list.add(e.getAsJsonObject());
        return list;
    }

    private static <T> List<T> page(List<T> list, Map<String, String> q) {
        int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
        int size = q.containsKey("page_size") ? Integer.parseInt(q.get("page_size")) : 10;
        int from = Math.min(list.size(), (page - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    private static JsonArray array(List<JsonObject> list, String host) {
        JsonArray array = new JsonArray();
        for (JsonObject o : list) array.add(absolute(o, host));
        return array;
    }

    /** A shallow copy with the URL paths made absolute against host. */
    private static JsonObject absolute(JsonObject in, String host) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            boolean url = e.getKey().matches("picUrl|fileUrl|url|downloadUrl");
            o.add(e.getKey(), url ? new JsonPrimitive(host + e.getValue().getAsString()) : e.getValue());
        }
        return o;
    }

    /** Answers a Range of "bytes=N-" with 206 and the bytes from N on. */
    private void sendFile(HttpExchange ex, String path) throws IOException {
        long size = fileSizes.get(path), start = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            start = Long.parseLong(range.replaceAll("\\D", ""));
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (size - 1) + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(range == null ? 200 : 206, size - start);
        OutputStream out = ex.getResponseBody();
        int seed = path.substring(7).hashCode();
        byte[] buf = new byte[8192];
        for (long pos = start; pos < size; ) {
            int n = (int) Math.min(buf.length, size - pos);
            for (int i = 0; i < n; i++, pos++) buf[i] = (byte) (seed + pos * 31 + (pos >> 9));
            out.write(buf, 0, n);
        }
        out.close();
    }

    /** One solid-colour 64x64 PNG, made once. */
    private synchronized byte[] png() throws IOException {
        if (png == null) {
            System.setProperty("java.awt.headless", "true");
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++) img.setRGB(x, y, 0x4CAF50);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(img, "png", bytes);
            png = bytes.toByteArray();
        }
        return png;
    }

    /** Parses "a=1&b=%E4%B8%AD", a query string or form body. */
    private static Map<String, String> parse(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (s != null) {
            for (String pair : s.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
