// A stand-in for the app store's API server, used by the tests and by the README's start.
// It serves /api/... from the data file /apiserver/data.json (dates relative to the start day),
// plus app files (/files/), placeholder images (/images/) and small web pages (/pages/).
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

public class ApiServer {
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String[] URL_KEYS = {"picUrl", "fileUrl", "url", "downloadUrl"};
    private static byte[] png;

    private final HttpServer http;
    private final ExecutorService pool;
    private final JsonObject data;
    private final List<JsonObject> apps = new ArrayList<JsonObject>();
    private final Map<Integer, JsonObject> appById = new HashMap<Integer, JsonObject>();
    private final Map<String, Long> fileSizes = new HashMap<String, Long>();
    private final List<JsonObject> openings = new ArrayList<JsonObject>();
    private final List<String> feedback = Collections.synchronizedList(new ArrayList<String>());

    /** A failed request: the status and a short reason. */
    @SuppressWarnings("serial")
    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private ApiServer(int port) throws IOException {
        data = loadData();
        for (JsonElement e : data.getAsJsonArray("apps")) {
            JsonObject a = e.getAsJsonObject();
            a.addProperty("created", relative(a.remove("createdDaysAgo").getAsInt(), a.remove("createdAt").getAsString()));
            a.addProperty("updated", relative(a.remove("updatedDaysAgo").getAsInt(), a.remove("updatedAt").getAsString()));
            apps.add(a);
            appById.put(a.get("id").getAsInt(), a);
            fileSizes.put(a.get("fileUrl").getAsString(), a.get("fileSize").getAsLong());
        }
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("configs").entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            fileSizes.put(c.get("downloadUrl").getAsString(), c.get("fileSize").getAsLong());
        }
        for (JsonElement e : data.getAsJsonArray("openings")) {
            JsonObject o = e.getAsJsonObject();
            o.addProperty("openTime", relative(-o.get("inDays").getAsInt(), o.get("time").getAsString()));
            openings.add(o);
        }
        Collections.sort(openings, byKey("openTime"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newFixedThreadPool(6);
        http.setExecutor(pool);
        http.createContext("/", ex -> {
            try {
                route(ex);
            } catch (HttpError err) {
                JsonObject o = new JsonObject();
                o.addProperty("detail", err.getMessage());
                send(ex, err.status, JSON, o.toString().getBytes("UTF-8"));
            } catch (RuntimeException err) {
                err.printStackTrace();
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(err).getBytes("UTF-8"));
            } finally {
                ex.close();
            }
        });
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
    public List<String> getFeedback() {
        synchronized (feedback) {
            return new ArrayList<String>(feedback);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        start(port);
        System.out.println("API server running at http://127.0.0.1:" + port + "/api");
    }

    private static JsonObject loadData() throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/apiserver/data.json")) {
            if (in == null) throw new IOException("/apiserver/data.json is not on the classpath");
            return new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
        }
    }

    /** The date daysAgo days before today at the time of day "HH:mm", formatted. */
    private static String relative(int daysAgo, String time) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        String[] hm = time.split(":");
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
        c.set(Calendar.SECOND, 0);
        return format(c.getTime());
    }

    private static String format(Date d) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(d);
    }

    // ---- routing ----

    private void route(HttpExchange ex) throws IOException, HttpError {
        String path = ex.getRequestURI().getPath();
        boolean get = ex.getRequestMethod().matches("GET|HEAD");
        if (get && path.startsWith("/files/")) serveFile(ex, path.substring("/files/".length()));
        else if (get && path.startsWith("/images/")) send(ex, 200, "image/png", placeholderPng());
        else if (get && path.startsWith("/pages/")) servePage(ex, path);
        else if (path.startsWith("/api/")) send(ex, 200, JSON, new Gson().toJson(api(ex, path, get)).getBytes("UTF-8"));
        else throw new HttpError(404, "Not found.");
    }

    private JsonElement api(HttpExchange ex, String path, boolean get) throws IOException, HttpError {
        Map<String, String> q = parseForm(ex.getRequestURI().getRawQuery());
        String p = path.substring(4).replaceAll("/+$", "");
        String host = host(ex);
        Matcher m;
        if (ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = parseForm(readBody(ex));
            if (p.equals("/search/count")) {
                JsonObject app = appById.get(intParam(form, "app_id", -1));
                if (app == null) throw new HttpError(404, "No such app.");
                synchronized (this) {
                    app.addProperty("searchs", app.get("searchs").getAsInt() + 1);
                }
                return new JsonObject();
            } else if (p.equals("/feedback")) {
                String content = form.get("content");
                if (content == null || content.trim().isEmpty()) throw new HttpError(400, "content is required.");
                feedback.add(content);
                return new JsonObject();
            }
            throw new HttpError(404, "Not found.");
        } else if (!get) {
            throw new HttpError(405, "Method not allowed.");
        } else if (p.equals("/apps")) {
            List<JsonObject> list = sorted(filterApps(q), q.containsKey("ordering") ? q.get("ordering") : "id");
            List<JsonObject> page = page(list, q);
            JsonObject o = new JsonObject();
            o.add("results", appArray(page, host));
            o.addProperty("isEnd", page.isEmpty() || page.get(page.size() - 1) == list.get(list.size() - 1));
            return o;
        } else if ((m = Pattern.compile("/apps/(\\d+)").matcher(p)).matches()) {
            JsonObject app = appById.get(Integer.parseInt(m.group(1)));
            if (app == null) throw new HttpError(404, "No such app.");
            return appJson(app, host);
        } else if (p.equals("/ads")) {
            return array(objects("ads").stream().filter(ad -> !q.containsKey("position")
                    || ad.get("position").getAsString().equals(q.get("position"))), ad -> withAbsoluteUrls(ad, host));
        } else if (p.equals("/specials")) {
            return array(page(objects("specials"), q).stream(), s -> {
                JsonObject o = withAbsoluteUrls(s, host);
                o.add("apps", appArray(first(specialApps(s), 4), host));
                return o;
            });
        } else if ((m = Pattern.compile("/specials/(\\d+)/apps").matcher(p)).matches()) {
            String id = m.group(1);
            JsonObject special = objects("specials").stream().filter(s -> s.get("id").getAsString().equals(id))
                    .findFirst().orElseThrow(() -> new HttpError(404, "No such special."));
            return appArray(specialApps(special), host);
        } else if (p.equals("/opentimes/today") || p.equals("/opentimes/future")) {
            String today = format(new Date()).substring(0, 10);
            List<JsonObject> list = openings.stream().filter(o -> {
                int cmp = o.get("openTime").getAsString().substring(0, 10).compareTo(today);
                return p.endsWith("today") ? cmp == 0 : cmp > 0;
            }).collect(Collectors.toList());
            return array(page(list, q).stream(), o -> {
                JsonObject g = new JsonObject();
                g.add("app", appJson(appById.get(o.get("app").getAsInt()), host));
                g.add("name", o.get("name"));
                g.add("openTime", o.get("openTime"));
                return g;
            });
        } else if (p.equals("/rank")) {
            return appArray(sorted(filterApps(q), "-downloads"), host);
        } else if (p.equals("/catalogs")) {
            return array(objects("catalogs").stream().filter(c -> flag(q, "is_game", c, "isGame")),
                    c -> withAbsoluteUrls(c, host));
        } else if (p.equals("/search/ranks")) {
            return appArray(first(sorted(apps, "-searchs"), 20), host);
        } else if (p.equals("/search/suggest")) {
            return appArray(first(sorted(matching(q.get("text"), "name"), "-searchs"), 5), host);
        } else if (p.equals("/search")) {
            return appArray(sorted(matching(q.get("keyword"), "name", "shortDesc", "desc"), "id"), host);
        } else if (p.equals("/search/keywords")) {
            return data.get("keywords");
        } else if (p.equals("/welcome")) {
            JsonObject o = new JsonObject();
            String pkg = q.get("package_name");
            JsonObject configs = data.getAsJsonObject("configs");
            if (pkg != null && configs.has(pkg)) {
                JsonObject c = withAbsoluteUrls(configs.getAsJsonObject(pkg), host);
                c.remove("fileSize");
                o.add("config", c);
            }
            return o;
        }
        throw new HttpError(404, "Not found.");
    }

    // ---- apps: filtering, ordering, output ----

    private List<JsonObject> filterApps(Map<String, String> q) {
        String weekAgo = format(new Date(System.currentTimeMillis() - 7L * 24 * 3600 * 1000));
        return apps.stream().filter(a -> flag(q, "is_game", a, "isGame") && flag(q, "single", a, "single")
                && flag(q, "required", a, "required")
                && (!"1".equals(q.get("update_in_week")) || a.get("created").getAsString().compareTo(weekAgo) >= 0)
                && (!q.containsKey("catalog") || a.get("catalog").getAsString().equals(q.get("catalog"))))
                .collect(Collectors.toList());
    }

    /** True when the 1/0 parameter is absent or equals the boolean key of the object. */
    private static boolean flag(Map<String, String> q, String param, JsonObject o, String key) {
        return !q.containsKey(param) || o.get(key).getAsBoolean() == q.get(param).equals("1");
    }

    /** A sorted copy; ordering is a comma list of fields, "-" for descending; ties go by id. */
    private List<JsonObject> sorted(List<JsonObject> in, String ordering) {
        Comparator<JsonObject> chain = (a, b) -> 0;
        for (String f : (ordering + ",id").split(",")) {
            f = f.trim();
            String key = f.startsWith("-") ? f.substring(1) : f;
            if (!key.matches("id|downloads|searchs|name|created|updated")) continue;
            Comparator<JsonObject> c = byKey(key);
            chain = chain.thenComparing(f.startsWith("-") ? c.reversed() : c);
        }
        List<JsonObject> out = new ArrayList<JsonObject>(in);
        synchronized (this) {
            Collections.sort(out, chain);
        }
        return out;
    }

    private static Comparator<JsonObject> byKey(String key) {
        if (key.matches("name|created|updated|openTime")) return Comparator.comparing(o -> o.get(key).getAsString());
        return Comparator.comparingLong(o -> o.get(key).getAsLong());
    }

    /** Apps whose given fields hold the text, case-insensitive; none for an empty text. */
    private List<JsonObject> matching(String text, String... keys) {
        String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        return apps.stream().filter(a -> !t.isEmpty() && Arrays.stream(keys)
                .anyMatch(k -> a.get(k).getAsString().toLowerCase(Locale.ROOT).contains(t)))
                .collect(Collectors.toList());
    }

    private List<JsonObject> specialApps(JsonObject special) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement id : special.getAsJsonArray("apps")) list.add(appById.get(id.getAsInt()));
        return list;
    }

    private List<JsonObject> objects(String name) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement e : data.getAsJsonArray(name)) list.add(e.getAsJsonObject());
        return list;
    }

    private static JsonArray array(Stream<JsonObject> items, Function<JsonObject, JsonElement> f) {
        JsonArray arr = new JsonArray();
        items.forEach(o -> arr.add(f.apply(o)));
        return arr;
    }

    private JsonArray appArray(List<JsonObject> list, String host) {
        return array(list.stream(), a -> appJson(a, host));
    }

    private JsonObject appJson(JsonObject app, String host) {
        synchronized (this) {
            return withAbsoluteUrls(app, host);
        }
    }

    /** A shallow copy with the URL paths made absolute against the request's host. */
    private static JsonObject withAbsoluteUrls(JsonObject in, String host) {
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : in.entrySet()) o.add(e.getKey(), e.getValue());
        for (String k : URL_KEYS) {
            if (o.has(k) && o.get(k).getAsString().startsWith("/"))
                o.addProperty(k, "http://" + host + o.get(k).getAsString());
        }
        return o;
    }

    private static <T> List<T> first(List<T> list, int n) {
        return list.subList(0, Math.min(n, list.size()));
    }

    private static <T> List<T> page(List<T> list, Map<String, String> q) throws HttpError {
        int page = Math.max(1, intParam(q, "page", 1)), size = Math.max(1, intParam(q, "page_size", 10));
        int from = Math.min(list.size(), (page - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    // ---- files, images, pages ----

    private void serveFile(HttpExchange ex, String name) throws IOException, HttpError {
        Long size = fileSizes.get("/files/" + name);
        if (size == null) throw new HttpError(404, "No such file.");
        long start = 0, end = size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
        boolean partial = m != null && m.matches();
        if (partial) {
            start = Long.parseLong(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Long.parseLong(m.group(2)));
            if (start >= size || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                throw new HttpError(416, "Range not satisfiable.");
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        long length = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(partial ? 206 : 200, -1);
            return;
        }
        ex.sendResponseHeaders(partial ? 206 : 200, length);
        OutputStream out = ex.getResponseBody();
        int seed = name.hashCode();
        byte[] buf = new byte[8192];
        for (long pos = start; pos <= end; ) {
            int n = (int) Math.min(buf.length, end - pos + 1);
            for (int i = 0; i < n; i++, pos++) buf[i] = (byte) (seed + pos * 31 + (pos >> 9));
            out.write(buf, 0, n);
        }
        out.close();
    }

    private void servePage(HttpExchange ex, String path) throws IOException, HttpError {
        for (JsonObject ad : objects("ads")) {
            if (ad.has("url") && ad.get("url").getAsString().equals(path)) {
                String title = ad.get("title").getAsString();
                String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                        + "</title></head><body><h1>" + title + "</h1><p>活动详情敬请期待。</p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", html.getBytes("UTF-8"));
                return;
            }
        }
        throw new HttpError(404, "No such page.");
    }

    /** One solid-colour 64x64 PNG, made once. */
    private static synchronized byte[] placeholderPng() throws IOException {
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

    // ---- HTTP helpers ----

    private static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host != null && !host.isEmpty() ? host : "127.0.0.1:" + ex.getLocalAddress().getPort();
    }

    private static String readBody(HttpExchange ex) {
        Scanner in = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
        return in.hasNext() ? in.next() : "";
    }

    /** Parses "a=1&b=%E4%B8%AD" (query strings and form bodies), decoding UTF-8. */
    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (s == null) return map;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static int intParam(Map<String, String> q, String key, int def) throws HttpError {
        String v = q.get(key);
        if (v == null || v.isEmpty()) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            throw new HttpError(400, "Bad " + key + ": " + v);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
