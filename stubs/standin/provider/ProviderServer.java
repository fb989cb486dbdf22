// Stand-in for an IPTV provider's server (another party's): serves, from the data folder beside it
// (account.properties, catalog.tsv), an M3U playlist, the Xtream Codes player_api.php actions, a
// Stalker portal (with its guide), an XMLTV guide over two days around now and stream bytes (HLS playlists with TS segments
// of silent MPEG-2 Layer II audio, AES-128 encrypted ones for a live playlist asked with ?aes=1, a live DASH manifest for a channel asked as {id}.mpd
// whose tracks are fragmented MP4 boxes with no media in them (DRM-marked with ?drm=1, a timeline with ?timeline=1),
// VOD files with Range: a movie or episode is ten minutes of silent 8 kHz PCM in a WAV, so a player really plays it)
// and the logos and posters its lists name (a one-colour PNG each). Every answer is computed from the request: credentials, tokens and MACs are checked,
// lists are filtered and paged, ranges honoured, connections counted against the account's limit.
// Start: java stubs/standin/provider/ProviderServer.java PORT [DATA_DIR]   (binds 127.0.0.1; PORT 0 picks one)
package standin.provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

public final class ProviderServer {
    /** One line of catalog.tsv. */
    public record Item(String kind, String id, String parent, String name, String[] extra) {
        String extra(int i) { return i < extra.length ? extra[i] : ""; }
    }

    private static final int TS_PACKET = 188;
    private static final int VOD_PACKETS = 2000;
    /** What a movie or episode file holds: ten minutes of silent 8 kHz mono 16-bit PCM, as a WAV. */
    private static final byte[] VOD_WAV = wav(600);

    private final HttpServer server;
    private final Properties account = new Properties();
    private final List<Item> items = new ArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Set<String> aesTokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger openStreams = new AtomicInteger();
    private final AtomicInteger portalInFlight = new AtomicInteger();

    private ProviderServer(int port, File dataDir) throws IOException {
        try (FileReader r = new FileReader(new File(dataDir, "account.properties"), StandardCharsets.UTF_8)) {
            account.load(r);
        }
        for (String line : Files.readAllLines(new File(dataDir, "catalog.tsv").toPath())) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] p = line.split("\t", -1);
            items.add(new Item(p[0], p[1], p[2], p[3], p.length > 4 ? p[4].split(",", -1) : new String[0]));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "provider-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    public static ProviderServer start(int port, File dataDir) throws IOException {
        return new ProviderServer(port, dataDir);
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** Streams open now (each counts against max_connections). */
    public int openStreams() { return openStreams.get(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File data = new File(args.length > 1 ? args[1] : "stubs/standin/provider/data");
        ProviderServer s = start(port, data);
        String base = s.baseUrl();
        String u = s.account.getProperty("username"), p = s.account.getProperty("password");
        System.out.println("Provider stand-in on " + base);
        System.out.println("  M3U:     " + base + "/get.php?username=" + u + "&password=" + p + "&type=m3u_plus");
        System.out.println("  Xtream:  server " + base + " user " + u + " password " + p);
        System.out.println("  Stalker: portal " + base + "/stalker_portal/c/ MAC " + s.account.getProperty("mac"));
    }

    // ── routing ──────────────────────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] seg = path.substring(1).split("/");
            if (path.equals("/player_api.php")) {
                playerApi(ex, q);
            } else if (path.equals("/get.php")) {
                if (!loginOk(q.get("username"), q.get("password"))) {
                    send(ex, 401, "text/plain", "Unauthorized");
                } else {
                    send(ex, 200, "audio/x-mpegurl", playlist(q.get("username"), q.get("password")));
                }
            } else if (path.equals("/xmltv.php")) {
                if (!loginOk(q.get("username"), q.get("password"))) send(ex, 401, "text/plain", "Unauthorized");
                else send(ex, 200, "application/xml", xmltv());
            } else if (path.endsWith("portal.php") || path.endsWith("/server/load.php")) {
                portal(ex, q);
            } else if (seg.length == 4 && (seg[0].equals("live") || seg[0].equals("movie") || seg[0].equals("series"))) {
                stream(ex, seg[0], seg[1], seg[2], seg[3]);
            } else if (seg.length == 6 && seg[0].equals("timeshift")) {
                if (!loginOk(seg[1], seg[2])) send(ex, 401, "text/plain", "Unauthorized");
                else vod(ex, tsBytes(path, VOD_PACKETS), "video/mp2t");
            } else if (seg.length == 3 && seg[0].equals("hls")) {
                if (!tokens.contains(seg[1])) send(ex, 403, "text/plain", "Forbidden");
                else if (aesTokens.contains(seg[1])) sendBytes(ex, encrypt(seg[1], seg[2], segment(seg[2])));
                else sendBytes(ex, segment(seg[2]));
            } else if (seg.length == 4 && seg[0].equals("dash")) {
                sendBytes(ex, fmp4(seg[2], seg[3]));
            } else if (seg.length == 2 && seg[0].equals("hlskey") && aesTokens.contains(seg[1])) {
                sendBytes(ex, aesKey(seg[1]));
            } else if (seg.length == 2 && seg[0].equals("logo")) {
                logo(ex, seg[1].replaceFirst("\\.png$", ""));
            } else {
                send(ex, 404, "text/plain", "Not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ── M3U ──────────────────────────────────────────────────────────────────────────────────────

    private String playlist(String user, String pass) {
        String base = baseUrl();
        StringBuilder sb = new StringBuilder("#EXTM3U url-tvg=\"" + base + "/xmltv.php?username=" + user
            + "&password=" + pass + "\"\n");
        int chno = 0;
        for (Item it : of("live", null)) {
            chno++;
            int days = parseInt(it.extra(1));
            sb.append("#EXTINF:-1 tvg-id=\"").append(it.extra(0)).append("\" tvg-name=\"").append(it.name())
                .append("\" tvg-logo=\"").append(base).append("/logo/").append(it.id()).append(".png\" tvg-chno=\"")
                .append(chno).append("\" group-title=\"").append(categoryName(it.parent())).append('"');
            if (days > 0) {
                sb.append(" catchup=\"default\" catchup-days=\"").append(days).append("\" catchup-source=\"")
                    .append(base).append("/timeshift/").append(user).append('/').append(pass)
                    .append("/{duration}/{Y}-{m}-{d}:{H}-{M}/").append(it.id()).append(".ts\"");
            }
            sb.append(',').append(it.name()).append('\n');
            if (chno == 1) sb.append("#EXTVLCOPT:http-user-agent=OwnTV-Test\n");
            sb.append(base).append("/live/").append(user).append('/').append(pass).append('/').append(it.id())
                .append(".m3u8\n");
        }
        for (Item it : of("movie", null)) {
            sb.append("#EXTINF:-1 tvg-type=\"movie\" tvg-logo=\"").append(base).append("/logo/").append(it.id())
                .append(".png\" group-title=\"").append(categoryName(it.parent())).append("\",").append(it.name())
                .append(" (").append(it.extra(0)).append(")\n").append(base).append("/movie/").append(user).append('/')
                .append(pass).append('/').append(it.id()).append('.').append(it.extra(2)).append('\n');
        }
        for (Item ep : of("episode", null)) {
            Item show = find("series", ep.parent());
            sb.append("#EXTINF:-1 tvg-type=\"series\" group-title=\"").append(categoryName(show.parent())).append("\",")
                .append(show.name()).append(String.format(" S%02dE%02d ", parseInt(ep.extra(0)), parseInt(ep.extra(1))))
                .append(ep.name()).append('\n').append(base).append("/series/").append(user).append('/').append(pass)
                .append('/').append(ep.id()).append('.').append(ep.extra(2)).append('\n');
        }
        return sb.toString();
    }

    // ── Xtream Codes ─────────────────────────────────────────────────────────────────────────────

    private void playerApi(HttpExchange ex, Map<String, String> q) throws IOException {
        boolean ok = loginOk(q.get("username"), q.get("password"));
        String action = q.get("action");
        if (action == null) {
            send(ex, 200, "application/json", ok ? accountInfo() : "{\"user_info\":{\"auth\":0}}");
            return;
        }
        if (!ok) {
            send(ex, 401, "application/json", "{\"user_info\":{\"auth\":0}}");
            return;
        }
        String cat = q.get("category_id");
        String body = switch (action) {
            case "get_live_categories" -> categories("live");
            case "get_vod_categories" -> categories("vod");
            case "get_series_categories" -> categories("series");
            case "get_live_streams" -> array(of("live", cat), this::xtLive);
            case "get_vod_streams" -> array(of("movie", cat), this::xtMovie);
            case "get_series" -> array(of("series", cat), this::xtSeries);
            case "get_series_info" -> seriesInfo(q.get("series_id"));
            case "get_vod_info" -> vodInfo(q.get("vod_id"));
            case "get_short_epg", "get_simple_data_table" -> shortEpg(q.get("stream_id"), parseInt(q.get("limit")));
            default -> null;
        };
        if (body == null) send(ex, 400, "application/json", "{\"error\":\"unknown action\"}");
        else send(ex, 200, "application/json", body);
    }

    private String accountInfo() {
        long now = System.currentTimeMillis() / 1000;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone(account.getProperty("timezone")));
        return "{\"user_info\":{" + kv("username", account.getProperty("username")) + ","
            + kv("password", account.getProperty("password")) + ",\"auth\":1,"
            + kv("status", account.getProperty("status")) + "," + kv("exp_date", account.getProperty("exp_date"))
            + ",\"is_trial\":\"0\"," + kv("active_cons", String.valueOf(openStreams.get())) + ","
            + kv("max_connections", account.getProperty("max_connections"))
            + ",\"allowed_output_formats\":[\"m3u8\",\"ts\"]},\"server_info\":{\"url\":\"127.0.0.1\","
            + kv("port", String.valueOf(port())) + ",\"server_protocol\":\"http\","
            + kv("timezone", account.getProperty("timezone")) + ",\"timestamp_now\":" + now + ","
            + kv("time_now", f.format(new Date(now * 1000))) + "}}";
    }

    private String categories(String type) {
        return array(of("category", type), c -> "{" + kv("category_id", c.id()) + "," + kv("category_name", c.name())
            + ",\"parent_id\":0}");
    }

    private String xtLive(Item it) {
        int days = parseInt(it.extra(1));
        // Every live stream and movie gets the same fixed "added" value, and every series gets it
        // as "last_modified" too; a real provider gives each title its own time.
        return "{\"num\":" + it.id() + "," + kv("name", it.name()) + ",\"stream_type\":\"live\",\"stream_id\":"
            + it.id() + "," + kv("stream_icon", baseUrl() + "/logo/" + it.id() + ".png") + ","
            + kv("epg_channel_id", it.extra(0)) + ",\"added\":\"1700000000\"," + kv("category_id", it.parent())
            + ",\"tv_archive\":" + (days > 0 ? 1 : 0) + ",\"tv_archive_duration\":" + days + "}";
    }

    private String xtMovie(Item it) {
        return "{\"num\":" + it.id() + "," + kv("name", it.name()) + ",\"stream_type\":\"movie\",\"stream_id\":"
            + it.id() + "," + kv("stream_icon", baseUrl() + "/logo/" + it.id() + ".png") + ","
            + kv("rating", it.extra(1)) + ",\"added\":\"1700000000\"," + kv("category_id", it.parent()) + ","
            + kv("container_extension", it.extra(2)) + "," + kv("year", it.extra(0)) + "}";
    }

    private String xtSeries(Item it) {
        int seasons = (int) of("episode", it.id()).stream().map(e -> e.extra(0)).distinct().count();
        return "{\"num\":" + it.id() + "," + kv("name", it.name()) + ",\"series_id\":" + it.id() + ","
            + kv("cover", baseUrl() + "/logo/" + it.id() + ".png") + "," + kv("genre", categoryName(it.parent()))
            + "," + kv("releaseDate", it.extra(0) + "-01-01") + "," + kv("rating", it.extra(1))
            + ",\"last_modified\":\"1700000000\"," + kv("category_id", it.parent()) + ",\"season_count\":" + seasons + "}";
    }

    private String seriesInfo(String id) {
        Item show = find("series", id);
        if (show == null) return "[]";
        Map<String, List<Item>> bySeason = new LinkedHashMap<>();
        for (Item e : of("episode", id)) bySeason.computeIfAbsent(e.extra(0), k -> new ArrayList<>()).add(e);
        StringBuilder sb = new StringBuilder("{\"seasons\":[],\"info\":" + xtSeries(show) + ",\"episodes\":{");
        int n = 0;
        for (Map.Entry<String, List<Item>> s : bySeason.entrySet()) {
            if (n++ > 0) sb.append(',');
            // Every episode claims 2400 seconds, though the file served for any episode is the
            // 600-second WAV; a real provider reports each episode's own runtime.
            sb.append('"').append(s.getKey()).append("\":").append(array(s.getValue(), e -> "{" + kv("id", e.id())
                + ",\"episode_num\":" + e.extra(1) + "," + kv("title", e.name()) + ","
                + kv("container_extension", e.extra(2)) + ",\"season\":" + e.extra(0)
                + ",\"info\":{\"duration_secs\":2400}}"));
        }
        return sb.append("}}").toString();
    }

    private String vodInfo(String id) {
        Item m = find("movie", id);
        if (m == null) return "[]";
        return "{\"info\":{" + kv("name", m.name()) + "," + kv("releasedate", m.extra(0) + "-01-01") + ","
            + kv("rating", m.extra(1)) + ",\"duration_secs\":5400," + kv("plot", m.name() + " (stand-in)")
            + "},\"movie_data\":" + xtMovie(m) + "}";
    }

    /** Hour-long programmes from the current hour on, titles Base64 as Xtream sends them. */
    private String shortEpg(String streamId, int limit) {
        Item ch = find("live", streamId);
        if (ch == null) return "{\"epg_listings\":[]}";
        long hour = System.currentTimeMillis() / 3_600_000L * 3600L;
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < (limit > 0 ? limit : 4); i++) {
            long start = hour + i * 3600L, stop = start + 3600L;
            rows.add("{" + kv("id", streamId + "-" + start) + "," + kv("epg_id", ch.extra(0)) + ","
                + kv("title", b64(programmeTitle(ch, start))) + "," + kv("description", b64("Stand-in programme"))
                + "," + kv("start", f.format(new Date(start * 1000))) + "," + kv("end", f.format(new Date(stop * 1000)))
                + "," + kv("start_timestamp", String.valueOf(start)) + "," + kv("stop_timestamp", String.valueOf(stop))
                + "," + kv("channel_id", ch.extra(0)) + "}");
        }
        return "{\"epg_listings\":[" + String.join(",", rows) + "]}";
    }

    private String xmltv() {
        long hour = System.currentTimeMillis() / 3_600_000L * 3600L;
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss Z");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv>\n");
        List<Item> live = of("live", null);
        live.removeIf(c -> c.extra(0).isEmpty());
        for (Item c : live) {
            sb.append("<channel id=\"").append(xml(c.extra(0))).append("\"><display-name>").append(xml(c.name()))
                .append("</display-name></channel>\n");
        }
        for (Item c : live) {
            for (int i = -24; i < 24; i++) {
                long start = hour + i * 3600L;
                sb.append("<programme start=\"").append(f.format(new Date(start * 1000))).append("\" stop=\"")
                    .append(f.format(new Date((start + 3600) * 1000))).append("\" channel=\"").append(xml(c.extra(0)))
                    .append("\"><title>").append(xml(programmeTitle(c, start))).append("</title></programme>\n");
            }
        }
        return sb.append("</tv>\n").toString();
    }

    private static String programmeTitle(Item ch, long startSec) {
        // Programme titles are made up from the channel name and the UTC hour, as "News at 14:00",
        // and every description is the same fixed text; a real guide carries the broadcaster's
        // programme names and descriptions.
        return ch.name() + " at " + (startSec / 3600 % 24) + ":00";
    }

    // ── Stalker portal ───────────────────────────────────────────────────────────────────────────

    private void portal(HttpExchange ex, Map<String, String> q) throws IOException {
        if (portalInFlight.incrementAndGet() > parseInt(account.getProperty("portal_concurrency"))) {
            portalInFlight.decrementAndGet();
            send(ex, 429, "text/plain", "Too Many Requests");
            return;
        }
        try {
            portalAction(ex, q);
        } finally {
            portalInFlight.decrementAndGet();
        }
    }

    private void portalAction(HttpExchange ex, Map<String, String> q) throws IOException {
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        String mac = null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("mac")) mac = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        if (mac == null || !mac.equalsIgnoreCase(account.getProperty("mac"))) {
            send(ex, 401, "text/plain", "Authorization failed.");
            return;
        }
        String type = q.getOrDefault("type", ""), action = q.getOrDefault("action", "");
        if (type.equals("stb") && action.equals("handshake")) {
            String token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            tokens.add(token);
            send(ex, 200, "application/json", "{\"js\":{" + kv("token", token) + "}}");
            return;
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            send(ex, 401, "text/plain", "Authorization failed.");
            return;
        }
        String token = auth.substring(7);
        String js = switch (type + "/" + action) {
            case "stb/get_profile" -> "{\"id\":1,\"status\":0," + kv("name", account.getProperty("username")) + "}";
            case "account_info/get_main_info" -> "{" + kv("mac", mac) + "," + kv("phone", "") + ","
                + kv("end_date", endDate()) + "}";
            case "itv/get_genres" -> genres("live");
            case "vod/get_categories" -> genres("vod");
            case "series/get_categories" -> genres("series");
            case "itv/get_all_channels" -> paged(of("live", null), 1, Integer.MAX_VALUE, this::stalkerChannel);
            case "itv/get_ordered_list" -> paged(of("live", star(q.get("genre"))), parseInt(q.get("p")),
                pageSize(), this::stalkerChannel);
            case "vod/get_ordered_list" -> paged(of("movie", star(q.get("category"))), parseInt(q.get("p")),
                pageSize(), this::stalkerVod);
            case "series/get_ordered_list" -> paged(of("series", star(q.get("category"))), parseInt(q.get("p")),
                pageSize(), this::stalkerVod);
            case "itv/create_link", "vod/create_link", "tv_archive/create_link" -> createLink(q.get("cmd"), token);
            case "itv/get_epg_info" -> portalEpg(parseInt(q.get("period")));
            default -> null;
        };
        if (js == null) send(ex, 200, "application/json", "{\"js\":[]}");
        else send(ex, 200, "application/json", "{\"js\":" + js + "}");
    }

    private int pageSize() { return parseInt(account.getProperty("page_size")); }

    private static String star(String cat) { return cat == null || cat.equals("*") ? null : cat; }

    private String endDate() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone(account.getProperty("timezone")));
        return f.format(new Date(Long.parseLong(account.getProperty("exp_date")) * 1000));
    }

    private String genres(String type) {
        List<Item> cats = of("category", type);
        StringBuilder sb = new StringBuilder("[{\"id\":\"*\",\"title\":\"All\"}");
        for (Item c : cats) sb.append(",{").append(kv("id", c.id())).append(',').append(kv("title", c.name())).append('}');
        return sb.append(']').toString();
    }

    /** 1-based page [page] of [all], [size] a page; a page past the end is empty. */
    private String paged(List<Item> all, int page, int size, java.util.function.Function<Item, String> row) {
        int from = (int) Math.min((long) Math.max(page, 1) * size - size, all.size());
        int to = (int) Math.min((long) from + size, all.size());
        return "{\"total_items\":" + all.size() + ",\"max_page_items\":" + (size == Integer.MAX_VALUE ? all.size() : size)
            + ",\"selected_item\":0,\"cur_page\":" + page + ",\"data\":" + array(all.subList(from, to), row) + "}";
    }

    private String stalkerChannel(Item it) {
        int days = parseInt(it.extra(1));
        return "{" + kv("id", it.id()) + "," + kv("name", it.name()) + "," + kv("number", String.valueOf(
            items.stream().filter(i -> i.kind().equals("live")).toList().indexOf(it) + 1)) + ","
            + kv("logo", baseUrl() + "/logo/" + it.id() + ".png") + "," + kv("cmd", "ffmpeg http://localhost/ch/" + it.id())
            + "," + kv("xmltv_id", it.extra(0)) + "," + kv("tv_genre_id", it.parent()) + ",\"tv_archive\":"
            + (days > 0 ? 1 : 0) + ",\"tv_archive_duration\":" + (days * 24) + "}";
    }

    /** The portal's guide: hour-long programmes per channel id from the current hour on, for [period] hours. */
    private String portalEpg(int period) {
        long hour = System.currentTimeMillis() / 3_600_000L * 3600L;
        List<String> chans = new ArrayList<>();
        for (Item c : of("live", null)) {
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < Math.max(period, 1); i++) {
                long start = hour + i * 3600L;
                rows.add("{" + kv("name", programmeTitle(c, start)) + "," + kv("descr", "Stand-in programme") + ","
                    + kv("start_timestamp", String.valueOf(start)) + "," + kv("stop_timestamp", String.valueOf(start + 3600)) + "}");
            }
            chans.add("\"" + json(c.id()) + "\":[" + String.join(",", rows) + "]");
        }
        return "{\"data\":{" + String.join(",", chans) + "}}";
    }

    private String stalkerVod(Item it) {
        String ext = it.kind().equals("movie") ? it.extra(2) : "mp4";
        return "{" + kv("id", it.id()) + "," + kv("name", it.name()) + "," + kv("category_id", it.parent()) + ","
            + kv("year", it.extra(0)) + "," + kv("rating_imdb", it.extra(1)) + ","
            + kv("screenshot_uri", baseUrl() + "/logo/" + it.id() + ".png") + ","
            + kv("cmd", "/media/" + it.kind() + "/" + it.id() + "." + ext) + "}";
    }

    /** Turns a portal cmd ("ffmpeg http://localhost/ch/101", "/media/movie/201.mp4", an archive's "/media/101.mpg?start=S&duration=M")
     *  into a playable URL; each link carries its own play token, as a portal's do. */
    private String createLink(String cmd, String token) {
        if (cmd == null) return null;
        String u = account.getProperty("username"), p = account.getProperty("password");
        String tail = cmd.substring(cmd.lastIndexOf('/') + 1);
        String url;
        if (cmd.contains("/ch/")) url = baseUrl() + "/live/" + u + "/" + p + "/" + tail + ".m3u8";
        else if (cmd.contains("/media/movie/")) url = baseUrl() + "/movie/" + u + "/" + p + "/" + tail;
        else if (cmd.contains("/media/series/")) {
            String id = tail.substring(0, tail.indexOf('.'));
            Item ep = of("episode", id).stream().findFirst().orElse(null);
            if (ep == null) return null;
            url = baseUrl() + "/series/" + u + "/" + p + "/" + ep.id() + "." + ep.extra(2);
        } else if (tail.contains("start=")) {
            Map<String, String> a = query(tail.substring(tail.indexOf('?') + 1));
            url = baseUrl() + "/timeshift/" + u + "/" + p + "/" + a.get("duration") + "/" + a.get("start") + "/" + tail.substring(0, tail.indexOf('.')) + ".ts";
        } else return null;
        return "{\"id\":\"" + tail + "\"," + kv("cmd", "ffmpeg " + url + "?play_token=" + UUID.randomUUID().toString().substring(0, 8)) + "}";
    }

    // ── streams ──────────────────────────────────────────────────────────────────────────────────

    private void stream(HttpExchange ex, String kind, String user, String pass, String file) throws IOException {
        if (!loginOk(user, pass)) {
            send(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        int dot = file.lastIndexOf('.');
        String id = dot > 0 ? file.substring(0, dot) : file, ext = dot > 0 ? file.substring(dot + 1) : "";
        Item item = find(kind.equals("series") ? "episode" : kind, id);
        if (item == null) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        if (kind.equals("live") && ext.equals("m3u8")) {
            long seq = System.currentTimeMillis() / 6000;
            String key = UUID.randomUUID().toString().replace("-", "");
            tokens.add(key);
            StringBuilder sb = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:")
                .append(seq).append('\n');
            if ("1".equals(query(ex.getRequestURI().getRawQuery()).get("aes"))) {
                aesTokens.add(key);
                sb.append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(baseUrl()).append("/hlskey/").append(key).append("\"\n");
            }
            for (long s = seq; s < seq + 3; s++) {
                sb.append("#EXTINF:6.0,\n").append(baseUrl()).append("/hls/").append(key).append('/').append(id)
                    .append('-').append(s).append(".ts\n");
            }
            send(ex, 200, "application/vnd.apple.mpegurl", sb.toString());
            return;
        }
        if (kind.equals("live") && ext.equals("mpd")) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            send(ex, 200, "application/dash+xml", dashManifest(id, "1".equals(q.get("drm")), "1".equals(q.get("timeline"))));
            return;
        }
        if (openStreams.incrementAndGet() > parseInt(account.getProperty("max_connections"))) {
            openStreams.decrementAndGet();
            send(ex, 403, "text/plain", "Maximum connections reached");
            return;
        }
        try {
            if (kind.equals("live")) liveTs(ex, id);
            else vod(ex, VOD_WAV, "audio/wav");
        } finally {
            openStreams.decrementAndGet();
        }
    }

    /** A live TS stream: packets at a steady pace for up to a minute, or until the client goes. */
    private void liveTs(HttpExchange ex, String id) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int i = 0; i < 300; i++) {
                // Only null packets are sent here, with no PAT, PMT or media, unlike the HLS
                // segments built by silentTs.
                out.write(tsBytes(id + "-" + i, 20));
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException gone) {
            // the client closed the stream
        }
    }

    private void vod(HttpExchange ex, byte[] body, String type) throws IOException {
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range == null || !range.startsWith("bytes=")) {
            sendBytes(ex, body);
            return;
        }
        String[] r = range.substring(6).split("-", -1);
        long start, end;
        if (r[0].isEmpty()) {
            start = Math.max(0, body.length - Long.parseLong(r[1]));
            end = body.length - 1;
        } else {
            start = Long.parseLong(r[0]);
            end = r[1].isEmpty() ? body.length - 1 : Math.min(Long.parseLong(r[1]), body.length - 1);
        }
        if (start >= body.length || start > end) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        ex.sendResponseHeaders(206, end - start + 1);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body, (int) start, (int) (end - start + 1));
        }
    }

    /** The AES-128 key of an encrypted playlist's token: the token's 32 hex digits. */
    private static byte[] aesKey(String token) {
        byte[] k = new byte[16];
        for (int i = 0; i < 16; i++) k[i] = (byte) Integer.parseInt(token.substring(2 * i, 2 * i + 2), 16);
        return k;
    }

    /** Segment [file] ({id}-{sequence}.ts) encrypted with AES-128-CBC under [token]'s key, its sequence as the IV. */
    private static byte[] encrypt(String token, String file, byte[] plain) {
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = java.nio.ByteBuffer.allocate(16).putLong(8, sequence(file)).array();
            c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(aesKey(token), "AES"),
                new javax.crypto.spec.IvParameterSpec(iv));
            return c.doFinal(plain);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A WAV of [seconds] of silence: 8 kHz, mono, 16-bit PCM. */
    private static byte[] wav(int seconds) {
        int data = 8000 * 2 * seconds;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        return b.array();
    }

    /**
     * A live DASH manifest: one-second numbered segments of two video qualities and one audio track, the video
     * marked as DRM-protected when [drm]; with [timeline], the segments are named by their start time and listed for
     * the last 30 seconds.
     */
    private String dashManifest(String id, boolean drm, boolean timeline) {
        long start = System.currentTimeMillis() / 1000 * 1000 - 30_000;
        String template = timeline
            ? "media=\"$RepresentationID$/t$Time$.m4s\">\n<SegmentTimeline><S t=\"" + start + "\" d=\"1000\" r=\"29\"/></SegmentTimeline>\n</SegmentTemplate>"
            : "duration=\"1000\" startNumber=\"1\" media=\"$RepresentationID$/$Number$.m4s\"/>";
        String set = """
                <AdaptationSet contentType="%s" mimeType="%s/mp4">%s
                  <SegmentTemplate timescale="1000" initialization="$RepresentationID$/init.mp4" %s
            """;
        // With drm the video set only gains a ContentProtection marker; fmp4 still serves the same
        // unencrypted fragments, whereas real cenc content has encrypted samples.
        return "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"dynamic\""
            + " availabilityStartTime=\"1970-01-01T00:00:00Z\" minimumUpdatePeriod=\"PT1S\">\n"
            + "  <BaseURL>" + baseUrl() + "/dash/" + id + "/</BaseURL>\n  <Period id=\"1\" start=\"PT0S\">\n"
            + set.formatted("video", "video", drm ? "\n      <ContentProtection schemeIdUri=\"urn:mpeg:dash:mp4protection:2011\" value=\"cenc\"/>" : "", template)
            + "      <Representation id=\"sd\" bandwidth=\"800000\" codecs=\"avc1.4d401e\"/>\n"
            + "      <Representation id=\"hd\" bandwidth=\"3000000\" codecs=\"avc1.640028\"/>\n    </AdaptationSet>\n"
            + set.formatted("audio", "audio", "", template)
            + "      <Representation id=\"en\" bandwidth=\"128000\" codecs=\"mp4a.40.2\"/>\n    </AdaptationSet>\n"
            + "  </Period>\n</MPD>\n";
    }

    /**
     * A DASH track's init segment (a movie of one track, id 1) or its fragment {number}.m4s (or t{time}.m4s), whose
     * sample holds "{track}-{number}" (or "{track}-t{time}").
     */
    private static byte[] fmp4(String track, String file) {
        if (file.equals("init.mp4")) {
            byte[] mvhd = java.nio.ByteBuffer.allocate(100).putInt(12, 1000).putInt(96, 2).array();
            byte[] tkhd = java.nio.ByteBuffer.allocate(84).putInt(12, 1).array();
            byte[] trex = java.nio.ByteBuffer.allocate(24).putInt(4, 1).putInt(8, 1).array();
            return concat(box("ftyp", "iso6\0\0\0\0iso6dash".getBytes(StandardCharsets.ISO_8859_1)),
                box("moov", concat(box("mvhd", mvhd), box("trak", box("tkhd", tkhd)), box("mvex", box("trex", trex)))));
        }
        String name = file.substring(0, file.indexOf('.'));
        byte[] mfhd = java.nio.ByteBuffer.allocate(8).putInt(4, (int) Long.parseLong(name.replace("t", ""))).array();
        byte[] tfhd = java.nio.ByteBuffer.allocate(8).putInt(0x020000).putInt(1).array();
        return concat(box("moof", concat(box("mfhd", mfhd), box("traf", box("tfhd", tfhd)))),
            box("mdat", (track + "-" + name).getBytes(StandardCharsets.ISO_8859_1)));
    }

    private static byte[] box(String type, byte[] body) {
        return java.nio.ByteBuffer.allocate(8 + body.length).putInt(8 + body.length)
            .put(type.getBytes(StandardCharsets.ISO_8859_1)).put(body).array();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    /** [packets] MPEG-TS null packets (sync byte 0x47, PID 0x1FFF) whose payload is derived from [seed]. */
    private static byte[] tsBytes(String seed, int packets) {
        byte[] b = new byte[packets * TS_PACKET];
        int h = seed.hashCode();
        for (int i = 0; i < b.length; i++) {
            int o = i % TS_PACKET;
            b[i] = switch (o) {
                case 0 -> 0x47;
                case 1 -> 0x1F;
                case 2 -> (byte) 0xFF;
                case 3 -> (byte) (0x10 | (i / TS_PACKET & 0x0F));
                default -> (byte) (h * 31 + i);
            };
        }
        return b;
    }

    /** Live segment [file] ({id}-{sequence}.ts): the six seconds that its sequence number counts, in 40 TS packets. */
    private static byte[] segment(String file) {
        return silentTs(6000 * sequence(file), 6000, 40);
    }

    private static long sequence(String file) {
        return Long.parseLong(file.substring(file.lastIndexOf('-') + 1, file.length() - 3));
    }

    /**
     * [packets] MPEG-TS packets of one programme holding [ms] of silence from [startMs] on: a PAT, a PMT, one PES of
     * MPEG-2 Layer II frames (16 kHz mono at 8 kbit/s, 72 bytes for 72 ms each: a header, then zeros, which are
     * silence) with a PCR in each of its packets, then null packets (PID 0x1FFF) up to the count.
     */
    private static byte[] silentTs(long startMs, long ms, int packets) {
        long first = (startMs + 71) / 72, frames = (startMs + ms + 71) / 72 - first, pts = first * 72 * 90 & 0x1FFFFFFFFL;
        java.nio.ByteBuffer pes = java.nio.ByteBuffer.allocate(14 + (int) frames * 72);
        pes.putInt(0x1C0).putShort((short) (pes.capacity() - 6)).putShort((short) 0x8080).put((byte) 5)
            .put((byte) (0x21 | pts >> 29 & 0x0E)).putShort((short) (pts >> 14 | 1)).putShort((short) (pts << 1 | 1));
        for (int f = 0; f < frames; f++) pes.putInt(14 + 72 * f, 0xFFF518C0);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(packets * TS_PACKET)
            .put(psi(0, 0, 0, 1, 0xF0, 0)).put(psi(0x1000, 2, 0xE1, 0, 0xF0, 0, 0x04, 0xE1, 0, 0xF0, 0));
        for (int o = 0; o < pes.capacity(); o += 176) {
            int n = Math.min(176, pes.capacity() - o), end = b.position() + TS_PACKET;
            long pcr = (first * 72 + o) * 90 & 0x1FFFFFFFFL;
            b.put((byte) 0x47).put((byte) (o == 0 ? 0x41 : 0x01)).put((byte) 0).put((byte) (0x30 | (first + o / 176) & 15))
                .put((byte) (183 - n)).put((byte) 0x10).putInt((int) (pcr >> 1)).put((byte) (pcr << 7 | 0x7E)).put((byte) 0);
            while (b.position() < end - n) b.put((byte) 0xFF);
            b.put(pes.array(), o, n);
        }
        while (b.hasRemaining()) b.put(new byte[] {0x47, 0x1F, (byte) 0xFF, 0x10}).position(b.position() + 184);
        return b.array();
    }

    /** A TS packet of [pid] holding one PSI section: table [table], number 1, version 0, then [body] and its CRC-32. */
    private static byte[] psi(int pid, int table, int... body) {
        byte[] p = new byte[TS_PACKET];
        java.util.Arrays.fill(p, (byte) 0xFF);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(p).put(new byte[] {0x47, (byte) (0x40 | pid >> 8), (byte) pid, 0x10, 0, (byte) table})
            .putShort((short) (0xB009 + body.length)).putShort((short) 1).put((byte) 0xC1).putShort((short) 0);
        for (int v : body) b.put((byte) v);
        int crc = -1;
        for (int i = 5; i < b.position(); i++) {
            crc ^= (p[i] & 0xFF) << 24;
            for (int k = 0; k < 8; k++) crc = crc << 1 ^ (crc < 0 ? 0x04C11DB7 : 0);
        }
        b.putInt(crc);
        return p;
    }

    /** The logo or poster that an item's lists name (/logo/ID.png): a small PNG of one colour worked out from the id. */
    private void logo(HttpExchange ex, String id) throws IOException {
        if (items.stream().noneMatch(it -> !it.kind().equals("category") && it.id().equals(id))) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        BufferedImage picture = new BufferedImage(32, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(Color.getHSBColor(Math.floorMod(id.hashCode() * 47, 360) / 360f, 0.5f, 0.7f));
        g.fillRect(0, 0, 32, 48);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        ex.getResponseHeaders().set("Content-Type", "image/png");
        sendBytes(ex, png.toByteArray());
    }

    // ── helpers ──────────────────────────────────────────────────────────────────────────────────

    private boolean loginOk(String user, String pass) {
        return account.getProperty("username").equals(user) && account.getProperty("password").equals(pass);
    }

    /** Items of [kind] whose parent is [parent] (any parent when null), in file order. */
    private List<Item> of(String kind, String parent) {
        Predicate<Item> p = it -> it.kind().equals(kind) && (parent == null || it.parent().equals(parent));
        return new ArrayList<>(items.stream().filter(p).toList());
    }

    private Item find(String kind, String id) {
        return items.stream().filter(it -> it.kind().equals(kind) && it.id().equals(id)).findFirst().orElse(null);
    }

    private String categoryName(String id) {
        Item c = find("category", id);
        return c == null ? "" : c.name();
    }

    private static String array(List<Item> list, java.util.function.Function<Item, String> row) {
        return "[" + String.join(",", list.stream().map(row).toList()) + "]";
    }

    private static String kv(String k, String v) { return "\"" + k + "\":\"" + json(v) + "\""; }

    private static String json(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            String[] kv = part.split("=", 2);
            m.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    private static void sendBytes(HttpExchange ex, byte[] b) throws IOException {
        if (ex.getResponseHeaders().getFirst("Content-Type") == null) ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }
}
