/*
 * Matches are read once from the file and dated relative to the current day in the New York zone,
 * with live ones set to about fifty minutes ago. The data is served over plain HTTP on the
 * loopback address, while the feed it stands in for is served over HTTPS.
 */
package standin.sports;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the sports feed (another party's HTTPS service: scoreboards, teams, schedules, summaries,
 * standings, rankings and the cricket header, in its JSON shapes). Serves them on 127.0.0.1 from the small
 * data set in feed.tsv. Live matches move on: every scoreboard or summary read of a live match scores a goal
 * (home and away in turn; cricket: four runs), so the app's alerts fire. Standings and form are computed from
 * the finished matches. Over [limitPerMinute] requests in a minute it answers 429, as the real service does.
 *
 * Run on its own: java -cp target/classes standin.sports.SportsFeedServer PORT [stubs/standin/sports/feed.tsv]
 */
public final class SportsFeedServer {
    private static final ZoneId ZONE = ZoneId.of("America/New_York");

    private final HttpServer server;
    private final int limitPerMinute;
    private final ArrayDeque<Long> recent = new ArrayDeque<>();
    private final Map<String, String[]> leagues = new LinkedHashMap<>();
    private final Map<String, String[]> teams = new LinkedHashMap<>();
    private final List<Game> games = new ArrayList<>();
    private final List<String[]> players = new ArrayList<>();
    private final List<String[]> ranks = new ArrayList<>();

    private static final class Game {
        String league, id, home, away, state, homeScore, awayScore, channel;
        ZonedDateTime start;
        final List<String> goals = new ArrayList<>(); // "teamId\tminute\tplayer"
    }

    public SportsFeedServer(int port, File data, int limitPerMinute) throws IOException {
        this.limitPerMinute = limitPerMinute;
        LocalDate today = LocalDate.now(ZONE);
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            switch (f[0]) {
                case "league" -> leagues.put(f[1] + "/" + f[2], f);
                case "team" -> teams.put(f[2], f);
                case "player" -> players.add(f);
                case "rank" -> ranks.add(f);
                case "match" -> {
                    Game g = new Game();
                    g.league = f[1]; g.id = f[2]; g.home = f[3]; g.away = f[4];
                    g.start = f[6].equals("live") ? max(ZonedDateTime.now(ZONE).minusMinutes(50), today.atStartOfDay(ZONE))
                        : today.plusDays(Integer.parseInt(f[5])).atTime(LocalTime.parse(f[6])).atZone(ZONE);
                    g.state = f[7]; g.homeScore = f[8]; g.awayScore = f[9]; g.channel = f[10];
                    games.add(g);
                }
                default -> throw new IOException("unknown line: " + line);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /** The base address the app's sports source is pointed at. */
    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        SportsFeedServer s = new SportsFeedServer(Integer.parseInt(args[0]),
            new File(args.length > 1 ? args[1] : "stubs/standin/sports/feed.tsv"), 600);
        System.out.println("sports feed stand-in on " + s.baseUrl());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        long now = System.currentTimeMillis();
        while (!recent.isEmpty() && recent.peekFirst() < now - 60_000) recent.removeFirst();
        recent.addLast(now);
        String body;
        int code = 200;
        if (recent.size() > limitPerMinute) {
            code = 429;
            body = "{\"error\":\"rate limited\"}";
        } else {
            body = route(ex.getRequestURI().getPath().split("/"), query(ex.getRequestURI().getRawQuery()));
            if (body == null) { code = 404; body = "{\"error\":\"not found\"}"; }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    // p: "", "apis", ("site", "v2" | "v2"), "sports", sport, slug, route…
    private String route(String[] p, Map<String, String> q) {
        if (p.length == 5 && p[2].equals("v2") && p[3].equals("scoreboard") && p[4].equals("header")) {
            return "cricket".equals(q.get("sport")) ? cricketHeader(q.get("dates")) : null;
        }
        boolean site = p.length > 3 && p[2].equals("site");
        int at = site ? 4 : 3;
        if (p.length < at + 4 || !p[at].equals("sports")) return null;
        String sport = p[at + 1], slug = p[at + 2], what = p[at + 3], key = sport + "/" + slug;
        if (site && what.equals("teams") && p.length == at + 6 && p[at + 5].equals("schedule")) {
            return schedule(sport, slug, p[at + 4], "true".equals(q.get("fixture")));
        }
        if (!leagues.containsKey(key) || p.length != at + 4) return null;
        if (!site) return what.equals("standings") ? standings(key) : null;
        return switch (what) {
            case "scoreboard" -> scoreboard(key, q.get("dates"));
            case "summary" -> summary(key, q.get("event"));
            case "teams" -> teamsOf(key);
            case "rankings" -> rankings(key);
            default -> null;
        };
    }

    // ----- routes -----

    private String scoreboard(String key, String dates) {
        Predicate<Game> inDay;
        if (dates == null) {
            LocalDate today = LocalDate.now(ZONE);
            inDay = g -> g.start.toLocalDate().equals(today);
        } else if (dates.length() == 6) {
            inDay = g -> g.start.format(DateTimeFormatter.ofPattern("yyyyMM")).equals(dates);
        } else {
            inDay = g -> g.start.format(DateTimeFormatter.BASIC_ISO_DATE).equals(dates);
        }
        String[] l = leagues.get(key);
        StringBuilder sb = new StringBuilder("{\"leagues\":[{\"name\":").append(q(l[3]))
            .append(",\"season\":{\"startDate\":").append(q(l[4] + "T04:00Z")).append("}}],\"events\":[");
        String sep = "";
        for (Game g : games) if (g.league.equals(key) && inDay.test(g)) {
            play(g);
            sb.append(sep).append("{\"id\":").append(q(g.id)).append(",\"name\":").append(q(title(g)))
                .append(",\"date\":").append(q(iso(g))).append(",\"competitions\":[").append(competition(g, false)).append("]}");
            sep = ",";
        }
        return sb.append("]}").toString();
    }

    private String summary(String key, String event) {
        Game g = games.stream().filter(x -> x.league.equals(key) && x.id.equals(event)).findFirst().orElse(null);
        if (g == null) return null;
        play(g);
        StringBuilder sb = new StringBuilder("{\"header\":{\"competitions\":[").append(competition(g, false))
            .append("]},\"keyEvents\":[");
        String sep = "";
        for (String goal : g.goals) {
            String[] x = goal.split("\t");
            sb.append(sep).append("{\"type\":{\"type\":\"goal\"},\"scoringPlay\":true,\"clock\":{\"displayValue\":")
                .append(q(x[1])).append("},\"team\":{\"id\":").append(q(x[0])).append("},\"participants\":[{\"athlete\":{\"displayName\":")
                .append(q(x[2])).append("}}],\"text\":").append(q("Goal! " + x[2])).append("}");
            sep = ",";
        }
        sb.append("],\"boxscore\":{\"teams\":[").append(boxTeam(g, g.home, "home")).append(",")
            .append(boxTeam(g, g.away, "away")).append("]},\"rosters\":[").append(roster(g.home)).append(",")
            .append(roster(g.away)).append("],\"lastFiveGames\":[").append(form(g.home)).append(",")
            .append(form(g.away)).append("]}");
        return sb.toString();
    }

    private String teamsOf(String key) {
        StringBuilder sb = new StringBuilder("{\"sports\":[{\"leagues\":[{\"teams\":[");
        String sep = "";
        for (String[] t : teams.values()) if (t[1].equals(key)) {
            sb.append(sep).append("{\"team\":").append(team(t[2])).append("}");
            sep = ",";
        }
        return sb.append("]}]}]}").toString();
    }

    private String schedule(String sport, String slug, String teamId, boolean fixtures) {
        if (!teams.containsKey(teamId)) return null;
        StringBuilder sb = new StringBuilder("{\"events\":[");
        String sep = "";
        for (Game g : games) {
            boolean mine = g.home.equals(teamId) || g.away.equals(teamId);
            boolean inLeague = slug.equals("all") ? g.league.startsWith(sport + "/") : g.league.equals(sport + "/" + slug);
            if (!mine || !inLeague || fixtures != g.state.equals("pre")) continue;
            String[] l = leagues.get(g.league);
            sb.append(sep).append("{\"id\":").append(q(g.id)).append(",\"name\":").append(q(title(g)))
                .append(",\"date\":").append(q(iso(g))).append(",\"league\":{\"slug\":").append(q(l[2]))
                .append(",\"name\":").append(q(l[3])).append("},\"competitions\":[").append(competition(g, true)).append("]}");
            sep = ",";
        }
        return sb.append("]}").toString();
    }

    /** The table computed from the finished matches: 3 points a win, 1 a draw. */
    private String standings(String key) {
        Map<String, int[]> rows = new LinkedHashMap<>(); // played, won, drawn, lost, for, against
        for (String[] t : teams.values()) if (t[1].equals(key)) rows.put(t[2], new int[6]);
        for (Game g : games) if (g.league.equals(key) && g.state.equals("post")) {
            int h = Integer.parseInt(g.homeScore), a = Integer.parseInt(g.awayScore);
            tally(rows.get(g.home), h, a);
            tally(rows.get(g.away), a, h);
        }
        List<Map.Entry<String, int[]>> sorted = new ArrayList<>(rows.entrySet());
        sorted.sort((x, y) -> {
            int c = Integer.compare(points(y.getValue()), points(x.getValue()));
            return c != 0 ? c : Integer.compare(y.getValue()[4] - y.getValue()[5], x.getValue()[4] - x.getValue()[5]);
        });
        StringBuilder sb = new StringBuilder("{\"children\":[{\"name\":").append(q(leagues.get(key)[3]))
            .append(",\"standings\":{\"entries\":[");
        for (int i = 0; i < sorted.size(); i++) {
            int[] r = sorted.get(i).getValue();
            int diff = r[4] - r[5];
            sb.append(i == 0 ? "" : ",").append("{\"team\":").append(team(sorted.get(i).getKey())).append(",\"stats\":[")
                .append(stat("rank", i + 1)).append(",").append(stat("gamesPlayed", r[0])).append(",")
                .append(stat("wins", r[1])).append(",").append(stat("ties", r[2])).append(",")
                .append(stat("losses", r[3])).append(",").append(stat("pointsFor", r[4])).append(",")
                .append(stat("pointsAgainst", r[5])).append(",{\"name\":\"pointDifferential\",\"value\":").append(diff)
                .append(",\"displayValue\":").append(q(diff > 0 ? "+" + diff : String.valueOf(diff))).append("},")
                .append(stat("points", points(r))).append("]}");
        }
        return sb.append("]}}]}").toString();
    }

    private String rankings(String key) {
        StringBuilder sb = new StringBuilder("{\"rankings\":[{\"ranks\":[");
        String sep = "";
        int n = 0;
        for (String[] r : ranks) if (r[1].equals(key)) {
            sb.append(sep).append("{\"current\":").append(++n).append(",\"points\":").append(r[5])
                .append(",\"athlete\":{\"id\":").append(q(r[2])).append(",\"displayName\":").append(q(r[3]))
                .append(",\"flagAltText\":").append(q(r[4])).append("}}");
            sep = ",";
        }
        return sb.append("]}]}").toString();
    }

    private String cricketHeader(String dates) {
        LocalDate day = dates == null ? LocalDate.now(ZONE) : LocalDate.parse(dates, DateTimeFormatter.BASIC_ISO_DATE);
        StringBuilder sb = new StringBuilder("{\"sports\":[{\"leagues\":[");
        String lsep = "";
        for (String[] l : leagues.values()) if (l[1].equals("cricket")) {
            sb.append(lsep).append("{\"slug\":").append(q(l[2])).append(",\"id\":").append(q(l[2]))
                .append(",\"name\":").append(q(l[3])).append(",\"events\":[");
            String sep = "";
            for (Game g : games) if (g.league.equals("cricket/" + l[2]) && g.start.toLocalDate().equals(day)) {
                play(g);
                sb.append(sep).append("{\"id\":").append(q(g.id)).append(",\"date\":").append(q(iso(g)))
                    .append(",\"name\":").append(q(title(g))).append(",\"status\":").append(q(g.state))
                    .append(",\"fullStatus\":{\"type\":{\"state\":").append(q(g.state)).append("},\"summary\":")
                    .append(q(g.state.equals("in") ? "Live" : g.state.equals("pre") ? "Scheduled" : "Result"))
                    .append(",\"period\":1},\"competitors\":[").append(cricketSide(g.home, "home", g.homeScore)).append(",")
                    .append(cricketSide(g.away, "away", g.awayScore)).append("]}");
                sep = ",";
            }
            sb.append("]}");
            lsep = ",";
        }
        return sb.append("]}]}").toString();
    }

    // ----- the match moving on -----

    /** A live match scores on every read: home and away in turn (cricket: four runs to the batting side). */
    private void play(Game g) {
        if (!g.state.equals("in")) return;
        if (g.league.startsWith("cricket/")) {
            String[] s = g.homeScore.split("/");
            g.homeScore = (Integer.parseInt(s[0]) + 4) + (s.length > 1 ? "/" + s[1] : "");
            return;
        }
        boolean home = g.goals.size() % 2 == 0;
        String team = home ? g.home : g.away;
        if (home) g.homeScore = String.valueOf(Integer.parseInt(g.homeScore) + 1);
        else g.awayScore = String.valueOf(Integer.parseInt(g.awayScore) + 1);
        String scorer = players.stream().filter(p -> p[1].equals(team) && p[5].equals("1") && !p[4].equals("G"))
            .skip(g.goals.size() / 2 % 2).map(p -> p[3]).findFirst().orElse(teams.get(team)[3]);
        g.goals.add(team + "\t" + minute(g) + "'\t" + scorer);
    }

    private static ZonedDateTime max(ZonedDateTime a, ZonedDateTime b) { return a.isAfter(b) ? a : b; }

    private static int minute(Game g) {
        return (int) Math.min(90, Math.max(1, java.time.Duration.between(g.start, ZonedDateTime.now(ZONE)).toMinutes()));
    }

    // ----- JSON pieces -----

    private String competition(Game g, boolean scoreObjects) {
        StringBuilder sb = new StringBuilder("{\"date\":").append(q(iso(g))).append(",\"status\":").append(status(g))
            .append(",\"competitors\":[").append(side(g, g.home, "home", g.homeScore, g.awayScore, scoreObjects)).append(",")
            .append(side(g, g.away, "away", g.awayScore, g.homeScore, scoreObjects))
            .append("],\"venue\":{\"fullName\":").append(q(teams.get(g.home)[3] + " Stadium"))
            .append(",\"address\":{\"city\":").append(q(teams.get(g.home)[5])).append("}}")
            .append(",\"broadcasts\":[{\"market\":\"national\",\"names\":[").append(q(g.channel)).append("]}],\"details\":[");
        String sep = "";
        for (String goal : g.goals) {
            String[] x = goal.split("\t");
            sb.append(sep).append("{\"scoringPlay\":true,\"clock\":{\"displayValue\":").append(q(x[1]))
                .append("},\"team\":{\"id\":").append(q(x[0])).append("},\"athletesInvolved\":[{\"displayName\":")
                .append(q(x[2])).append("}]}");
            sep = ",";
        }
        return sb.append("]}").toString();
    }

    private String status(Game g) {
        String name = switch (g.state) { case "in" -> "STATUS_IN_PROGRESS"; case "post" -> "STATUS_FULL_TIME"; default -> "STATUS_SCHEDULED"; };
        String detail = switch (g.state) { case "in" -> minute(g) + "'"; case "post" -> "FT"; default -> g.start.toLocalTime().toString(); };
        return "{\"displayClock\":" + q(g.state.equals("in") ? minute(g) + "'" : "0'") + ",\"period\":" + (g.state.equals("pre") ? 0 : 2)
            + ",\"type\":{\"name\":" + q(name) + ",\"state\":" + q(g.state) + ",\"shortDetail\":" + q(detail) + "}}";
    }

    private String side(Game g, String id, String homeAway, String score, String other, boolean scoreObject) {
        String s = g.state.equals("pre") ? "" : score;
        StringBuilder sb = new StringBuilder("{\"id\":").append(q(id)).append(",\"homeAway\":").append(q(homeAway))
            .append(",\"team\":").append(team(id)).append(",\"score\":")
            .append(scoreObject ? "{\"displayValue\":" + q(s) + "}" : q(s));
        if (g.state.equals("post")) sb.append(",\"winner\":").append(Integer.parseInt(score) > Integer.parseInt(other));
        return sb.append("}").toString();
    }

    private String cricketSide(String id, String homeAway, String score) {
        String[] t = teams.get(id);
        return "{\"id\":" + q(id) + ",\"displayName\":" + q(t[3]) + ",\"name\":" + q(t[3]) + ",\"abbreviation\":" + q(t[4])
            + ",\"homeAway\":" + q(homeAway) + ",\"score\":" + q(score.equals("0") ? "" : score) + "}";
    }

    private String team(String id) {
        String[] t = teams.get(id);
        return "{\"id\":" + q(id) + ",\"displayName\":" + q(t[3]) + ",\"shortDisplayName\":" + q(t[3])
            + ",\"abbreviation\":" + q(t[4]) + ",\"location\":" + q(t[5]) + "}";
    }

    /** Goals counted from the match itself; nothing else is known, so nothing else is told. */
    private String boxTeam(Game g, String id, String homeAway) {
        long goals = g.goals.stream().filter(x -> x.startsWith(id + "\t")).count();
        return "{\"homeAway\":" + q(homeAway) + ",\"team\":" + team(id) + ",\"statistics\":[{\"name\":\"totalGoals\",\"label\":\"Goals\",\"displayValue\":"
            + q(String.valueOf(goals)) + "}]}";
    }

    private String roster(String id) {
        StringBuilder sb = new StringBuilder("{\"team\":{\"id\":").append(q(id)).append("},\"formation\":\"4-3-3\",\"roster\":[");
        String sep = "";
        for (String[] p : players) if (p[1].equals(id)) {
            sb.append(sep).append("{\"athlete\":{\"displayName\":").append(q(p[3])).append("},\"jersey\":").append(q(p[2]))
                .append(",\"position\":{\"abbreviation\":").append(q(p[4])).append("},\"starter\":").append(p[5].equals("1")).append("}");
            sep = ",";
        }
        return sb.append("]}").toString();
    }

    /** The team's finished matches, newest first, at most five. */
    private String form(String id) {
        StringBuilder sb = new StringBuilder("{\"team\":{\"id\":").append(q(id)).append("},\"events\":[");
        List<Game> done = games.stream().filter(g -> g.state.equals("post") && (g.home.equals(id) || g.away.equals(id)))
            .sorted((a, b) -> b.start.compareTo(a.start)).limit(5).toList();
        String sep = "";
        for (Game g : done) {
            boolean home = g.home.equals(id);
            int mine = Integer.parseInt(home ? g.homeScore : g.awayScore), theirs = Integer.parseInt(home ? g.awayScore : g.homeScore);
            sb.append(sep).append("{\"gameResult\":").append(q(mine > theirs ? "W" : mine < theirs ? "L" : "D"))
                .append(",\"gameDate\":").append(q(iso(g))).append(",\"atVs\":").append(q(home ? "vs" : "@"))
                .append(",\"score\":").append(q(g.homeScore + "-" + g.awayScore))
                .append(",\"opponent\":{\"displayName\":").append(q(teams.get(home ? g.away : g.home)[3])).append("}}");
            sep = ",";
        }
        return sb.append("]}").toString();
    }

    private String title(Game g) { return teams.get(g.home)[3] + " v " + teams.get(g.away)[3]; }

    private static String iso(Game g) {
        return g.start.withZoneSameInstant(ZoneId.of("UTC")).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm'Z'"));
    }

    private static void tally(int[] r, int mine, int theirs) {
        r[0]++;
        r[mine > theirs ? 1 : mine == theirs ? 2 : 3]++;
        r[4] += mine;
        r[5] += theirs;
    }

    private static int points(int[] r) { return r[1] * 3 + r[2]; }

    private static String stat(String name, int value) {
        return "{\"name\":" + q(name) + ",\"value\":" + value + ",\"displayValue\":" + q(String.valueOf(value)) + "}";
    }

    private static String q(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
