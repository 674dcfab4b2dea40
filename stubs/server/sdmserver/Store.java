// Stand-in for the app's real servers, for tests and local runs only: the data loaded from
// data.json and the state kept in memory (accounts, predictions, follows, live changes).
package sdmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Predicate;

/** All reads and writes go through this object's monitor. */
final class Store {
    static final int EXACT_POINTS = 10, OUTCOME_POINTS = 5;
    static final int MAX_FOLLOWED_TEAMS = 5, MAX_FOLLOWED_MATCHES = 10;

    static final class Player {
        int pid, cid, pos, no, height, weight, left, club;
        String first, last, born, pitch;
    }

    static final class Team {
        int tid, cid, tagid, vid;
        String name, founded, phone, fax, email;
        final List<Player> players = new ArrayList<>();
    }

    static final class Event {
        int minute, type, pid, tid, assist;
        long created;
    }

    static final class Match {
        int mid, rid, week, home, away, brid, sid, coid, status;
        int[] officials;
        long kickOff, endedAt;
        JsonObject stats;
        final List<Event> events = new ArrayList<>();

        int goals(boolean homeSide) {
            int side = homeSide ? home : away, other = homeSide ? away : home, n = 0;
            for (Event e : events) {
                if ((e.type == 1 || e.type == 7) && e.tid == side) n++;
                if (e.type == 9 && e.tid == other) n++;
            }
            return n;
        }
    }

    static final class User {
        int uid, subscribed;
        String username, password, mail, first, last, picture, token, code;
        long created;
        boolean verified;
    }

    static final class Prediction {
        int uid, mid, home, away;
        long updated;
    }

    /** One row of a points ranking. */
    static final class Rank {
        int uid, point, predictions, correct, rank;
        long updated;
    }

    /** A change record as the notification service reads it. */
    static final class Change {
        int chid, ctype, eid, pid;
        String field, oldValue, newValue;
        long created;
    }

    final long start = now();
    final Map<Integer, JsonObject> countries = new LinkedHashMap<>();
    final Map<Integer, JsonObject> competitions = new LinkedHashMap<>();
    final Map<Integer, Integer> seasonToCompetition = new HashMap<>();
    final Map<Integer, JsonObject> rounds = new LinkedHashMap<>();
    final Map<Integer, JsonObject> venues = new LinkedHashMap<>();
    final Map<Integer, JsonObject> broadcasters = new LinkedHashMap<>();
    final Map<Integer, Team> teams = new LinkedHashMap<>();
    final Map<Integer, Player> players = new LinkedHashMap<>();
    final Map<Integer, Player> referees = new LinkedHashMap<>();
    final Map<Integer, Match> matches = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    /** uid -> mid -> prediction */
    final Map<Integer, Map<Integer, Prediction>> predictions = new HashMap<>();
    /** uid -> "kind:type:id" -> created (seconds); kind 1 follow, 2 like */
    final Map<Integer, Map<String, Long>> connexions = new HashMap<>();
    final List<JsonObject> nodes = new ArrayList<>();
    final List<JsonObject> adverts = new ArrayList<>();
    final Map<String, byte[]> pictures = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextUid = 1000;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    Store() {
        JsonObject d;
        try (InputStream in = Store.class.getResourceAsStream("data.json")) {
            if (in == null) throw new IllegalStateException("sdmserver/data.json is not on the class path");
            d = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        for (JsonElement e : d.getAsJsonArray("countries")) countries.put(i(e, "cid"), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("competitions")) {
            competitions.put(i(e, "coid"), e.getAsJsonObject());
            seasonToCompetition.put(i(e, "sid"), i(e, "coid"));
        }
        for (JsonElement e : d.getAsJsonArray("rounds")) rounds.put(i(e, "rid"), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("venues")) venues.put(i(e, "vid"), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("broadcasters")) broadcasters.put(i(e, "brid"), e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("teams")) {
            JsonObject o = e.getAsJsonObject();
            Team t = new Team();
            t.tid = i(o, "tid"); t.cid = i(o, "cid"); t.tagid = i(o, "tagid"); t.vid = i(o, "vid");
            t.name = s(o, "name"); t.founded = s(o, "founded"); t.phone = s(o, "phone"); t.fax = s(o, "fax");
            t.email = s(o, "email");
            for (JsonElement pe : o.getAsJsonArray("players")) {
                Player p = player(pe.getAsJsonObject());
                p.club = t.tid;
                t.players.add(p);
                players.put(p.pid, p);
            }
            teams.put(t.tid, t);
        }
        for (JsonElement e : d.getAsJsonArray("referees")) {
            Player p = player(e.getAsJsonObject());
            referees.put(p.pid, p);
        }
        for (JsonElement e : d.getAsJsonArray("matches")) loadMatch(e.getAsJsonObject());
        for (JsonElement e : d.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.uid = i(o, "uid"); u.username = s(o, "username");
            u.password = o.has("password") ? s(o, "password") : null;
            u.mail = s(o, "mail"); u.first = s(o, "first"); u.last = s(o, "last"); u.picture = s(o, "picture");
            u.created = start + i(o, "days") * 86400L; u.subscribed = i(o, "subscribed");
            u.verified = o.get("verified").getAsBoolean();
            users.put(u.uid, u);
        }
        for (JsonElement e : d.getAsJsonArray("predictions")) {
            Match m = matches.get(i(e, "mid"));
            Prediction p = new Prediction();
            p.uid = i(e, "uid"); p.mid = m.mid; p.home = i(e, "h"); p.away = i(e, "a");
            // made some hours before kick-off, never in the future
            p.updated = Math.min(start - 60, m.kickOff - 3600L * (1 + p.uid * 3));
            predictions.computeIfAbsent(p.uid, k -> new HashMap<>()).put(p.mid, p);
        }
        for (JsonElement e : d.getAsJsonArray("follows")) {
            connexions.computeIfAbsent(i(e, "uid"), k -> new LinkedHashMap<>())
                    .put(i(e, "kind") + ":" + s(e.getAsJsonObject(), "type") + ":" + i(e, "eid"), start + i(e, "days") * 86400L);
        }
        for (JsonElement e : d.getAsJsonArray("nodes")) {
            JsonObject n = e.getAsJsonObject();
            n.addProperty("created", start + Math.round(n.get("hours").getAsDouble() * 3600));
            nodes.add(n);
        }
        nodes.sort(Comparator.comparingLong((JsonObject n) -> n.get("created").getAsLong()).reversed());
        for (JsonElement e : d.getAsJsonArray("adverts")) adverts.add(e.getAsJsonObject());
    }

    private static Player player(JsonObject o) {
        Player p = new Player();
        p.pid = i(o, "pid"); p.cid = i(o, "cid"); p.pos = i(o, "pos");
        p.no = o.has("no") ? i(o, "no") : 0;
        p.height = o.has("height") ? i(o, "height") : 0;
        p.weight = o.has("weight") ? i(o, "weight") : 0;
        p.left = o.has("left") ? i(o, "left") : 0;
        p.first = s(o, "first"); p.last = s(o, "last"); p.born = s(o, "born");
        p.pitch = o.has("pitch") ? s(o, "pitch") : "";
        return p;
    }

    private void loadMatch(JsonObject o) {
        Match m = new Match();
        m.mid = i(o, "mid"); m.rid = i(o, "rid"); m.week = i(o, "week");
        m.home = i(o, "home"); m.away = i(o, "away"); m.brid = i(o, "brid"); m.status = i(o, "status");
        m.coid = i(rounds.get(m.rid), "coid");
        m.sid = i(competitions.get(m.coid), "sid");
        JsonArray off = o.getAsJsonArray("officials");
        m.officials = new int[]{off.get(0).getAsInt(), off.get(1).getAsInt(), off.get(2).getAsInt(), off.get(3).getAsInt()};
        if (m.status == 1) {
            // the live match kicked off so long ago that it is at its minute now
            int minute = i(o, "minute");
            m.kickOff = (start - playedMinutes(minute) * 60L) / 60 * 60;
        } else {
            long t = start + Math.round(o.get("days").getAsDouble() * 86400 + o.get("hours").getAsDouble() * 3600);
            m.kickOff = t / 300 * 300;
        }
        if (m.status == 2) m.endedAt = m.kickOff + 110 * 60;
        if (o.has("stats")) m.stats = o.getAsJsonObject("stats");
        for (JsonElement ee : o.getAsJsonArray("events")) {
            Event e = new Event();
            e.minute = i(ee, "m"); e.type = i(ee, "t"); e.pid = i(ee, "p");
            e.assist = ee.getAsJsonObject().has("a") ? i(ee, "a") : 0;
            e.tid = players.get(e.pid).club;
            e.created = m.kickOff + playedMinutes(e.minute) * 60L;
            m.events.add(e);
        }
        matches.put(m.mid, m);
    }

    /** Wall-clock minutes since kick-off at match minute m (15 minutes of half time). */
    static int playedMinutes(int minute) {
        return minute <= 45 ? minute : minute + 15;
    }

    static int i(JsonElement o, String k) {
        return o.getAsJsonObject().get(k).getAsInt();
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---------------------------------------------------------------------------------------
    // matches

    String minuteText(Match m, long now) {
        if (m.status == 2) return "90";
        if (m.status != 1) return "";
        long played = Math.max(1, (now - m.kickOff) / 60);
        if (played <= 45) return Long.toString(played);
        if (played <= 60) return "HT";
        return Long.toString(Math.min(90, played - 15));
    }

    /** The match minute now, as a number (half time counts as 45). */
    int minuteNumber(Match m, long now) {
        String t = minuteText(m, now);
        return t.equals("HT") ? 45 : t.isEmpty() ? 0 : Integer.parseInt(t);
    }

    List<Match> sortedMatches(Predicate<Match> filter) {
        List<Match> out = new ArrayList<>();
        for (Match m : matches.values()) if (filter.test(m)) out.add(m);
        out.sort(Comparator.comparingLong((Match m) -> m.kickOff).thenComparingInt(m -> m.mid));
        return out;
    }

    // ---------------------------------------------------------------------------------------
    // standings and top players

    static final class Row {
        int tid, won, draw, lost, gf, ga, rank, preRank;
        int points() { return won * 3 + draw; }
        int mp() { return won + draw + lost; }
    }

    /** Table of a season from its ended matches; pre_rank is the table before the latest week. */
    List<Row> standing(int sid) {
        List<Match> ended = sortedMatches(m -> m.sid == sid && m.status == 2);
        int lastWeek = 0;
        for (Match m : ended) lastWeek = Math.max(lastWeek, m.week);
        final int lw = lastWeek;
        List<Row> now = table(sid, ended);
        List<Row> before = table(sid, sortedMatches(m -> m.sid == sid && m.status == 2 && m.week < lw));
        for (Row r : now)
            for (Row b : before) if (b.tid == r.tid) r.preRank = b.rank;
        return now;
    }

    private List<Row> table(int sid, List<Match> ended) {
        Map<Integer, Row> rows = new LinkedHashMap<>();
        for (Match m : sortedMatches(m -> m.sid == sid)) {
            rows.computeIfAbsent(m.home, k -> { Row r = new Row(); r.tid = k; return r; });
            rows.computeIfAbsent(m.away, k -> { Row r = new Row(); r.tid = k; return r; });
        }
        for (Match m : ended) {
            int h = m.goals(true), a = m.goals(false);
            Row rh = rows.get(m.home), ra = rows.get(m.away);
            rh.gf += h; rh.ga += a; ra.gf += a; ra.ga += h;
            if (h > a) { rh.won++; ra.lost++; } else if (h < a) { ra.won++; rh.lost++; } else { rh.draw++; ra.draw++; }
        }
        List<Row> list = new ArrayList<>(rows.values());
        list.sort(Comparator.comparingInt((Row r) -> -r.points()).thenComparingInt(r -> -(r.gf - r.ga))
                .thenComparingInt(r -> -r.gf).thenComparing(r -> teams.get(r.tid).name));
        for (int k = 0; k < list.size(); k++) list.get(k).rank = k + 1;
        return list;
    }

    static final class Top {
        int pid, goal, penalty, assist, firstgoal, yellow, red, rank;
    }

    /** Per-player goals, penalties, assists, first goals and cards of a season (ended and live matches). */
    Map<Integer, Top> tops(int sid) {
        Map<Integer, Top> tops = new LinkedHashMap<>();
        for (Match m : sortedMatches(x -> x.sid == sid && (x.status == 1 || x.status == 2))) {
            List<Event> evs = new ArrayList<>(m.events);
            evs.sort(Comparator.comparingInt(e -> e.minute));
            boolean first = true;
            for (Event e : evs) {
                if (e.type == 1 || e.type == 7) {
                    Top t = tops.computeIfAbsent(e.pid, Store::top);
                    t.goal++;
                    if (e.type == 7) t.penalty++;
                    if (first) t.firstgoal++;
                    if (e.assist > 0) tops.computeIfAbsent(e.assist, Store::top).assist++;
                }
                if (e.type == 1 || e.type == 7 || e.type == 9) first = false;
                if (e.type == 2) tops.computeIfAbsent(e.pid, Store::top).yellow++;
                if (e.type == 3) { Top t = tops.computeIfAbsent(e.pid, Store::top); t.yellow++; t.red++; }
                if (e.type == 4) tops.computeIfAbsent(e.pid, Store::top).red++;
            }
        }
        return tops;
    }

    private static Top top(int pid) {
        Top t = new Top();
        t.pid = pid;
        return t;
    }

    // ---------------------------------------------------------------------------------------
    // predictions and points

    /** -1 while the match has no final score, else the points the prediction earned. */
    static int point(Prediction p, Match m) {
        if (m.status != 2) return -1;
        int h = m.goals(true), a = m.goals(false);
        if (p.home == h && p.away == a) return EXACT_POINTS;
        return Integer.signum(p.home - p.away) == Integer.signum(h - a) ? OUTCOME_POINTS : 0;
    }

    List<Prediction> predictionsOf(int mid) {
        List<Prediction> out = new ArrayList<>();
        for (Map<Integer, Prediction> byMatch : predictions.values()) {
            Prediction p = byMatch.get(mid);
            if (p != null) out.add(p);
        }
        return out;
    }

    Prediction prediction(int uid, int mid) {
        Map<Integer, Prediction> byMatch = predictions.get(uid);
        return byMatch == null ? null : byMatch.get(mid);
    }

    /** Users ranked by the points of their predictions on the matches in scope. */
    List<Rank> ranking(Predicate<Match> scope) {
        Map<Integer, Rank> rows = new HashMap<>();
        for (Map.Entry<Integer, Map<Integer, Prediction>> e : predictions.entrySet()) {
            for (Prediction p : e.getValue().values()) {
                Match m = matches.get(p.mid);
                if (!scope.test(m)) continue;
                Rank r = rows.computeIfAbsent(p.uid, k -> { Rank x = new Rank(); x.uid = k; return x; });
                r.predictions++;
                int pt = point(p, m);
                if (pt > 0) { r.point += pt; r.correct++; }
                r.updated = Math.max(r.updated, p.updated);
            }
        }
        List<Rank> list = new ArrayList<>(rows.values());
        list.sort(Comparator.comparingInt((Rank r) -> -r.point).thenComparingInt(r -> -r.correct)
                .thenComparingInt(r -> r.uid));
        for (int k = 0; k < list.size(); k++) list.get(k).rank = k + 1;
        return list;
    }

    static int year(long seconds) {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(seconds * 1000);
        return c.get(Calendar.YEAR);
    }

    /** Half-year id: 2*year-1 for January to June, 2*year for July to December. */
    static int halfYear(long seconds) {
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(seconds * 1000);
        return 2 * c.get(Calendar.YEAR) - (c.get(Calendar.MONTH) < 6 ? 1 : 0);
    }

    // ---------------------------------------------------------------------------------------
    // accounts

    User userByToken(String token) {
        if (token == null || token.isEmpty()) return null;
        for (User u : users.values()) if (token.equals(u.token)) return u;
        return null;
    }

    User userByName(String username) {
        for (User u : users.values()) if (u.username.equals(username)) return u;
        return null;
    }

    User createUser(String number, String password) {
        User u = new User();
        u.uid = nextUid++;
        u.username = number; u.password = password;
        u.mail = ""; u.first = ""; u.last = ""; u.picture = "";
        u.created = now();
        users.put(u.uid, u);
        return u;
    }

    String newCode() {
        return Integer.toString(100000 + random.nextInt(900000));
    }

    String tokenFor(User u) {
        if (u.token == null) {
            StringBuilder b = new StringBuilder("t");
            for (int k = 0; k < 24; k++) b.append(Integer.toHexString(random.nextInt(16)));
            u.token = b.toString();
        }
        return u.token;
    }

    // ---------------------------------------------------------------------------------------
    // follows and likes

    long connexion(int uid, int kind, String type, int id) {
        Map<String, Long> c = connexions.get(uid);
        Long t = c == null ? null : c.get(kind + ":" + type + ":" + id);
        return t == null ? 0 : t;
    }

    int countConnexions(int uid, int kind, String type) {
        Map<String, Long> c = connexions.get(uid);
        int n = 0;
        if (c != null) for (String k : c.keySet()) if (k.startsWith(kind + ":" + type + ":")) n++;
        return n;
    }

    /** Does this user follow the match, or one of its teams? */
    boolean follows(int uid, Match m) {
        return connexion(uid, 1, "match", m.mid) > 0 || connexion(uid, 1, "team", m.home) > 0
                || connexion(uid, 1, "team", m.away) > 0;
    }

    // ---------------------------------------------------------------------------------------
    // changes, derived from the state of each match

    List<Change> changes(Match m, long now) {
        List<Change> out = new ArrayList<>();
        if (m.status == 0) {
            long opened = m.kickOff - 3 * 86400L;
            if (opened <= now) out.add(change(m.mid * 100 + 2, 40, m.mid, "prediction", "0", "1", opened, 0));
            return out;
        }
        out.add(change(m.mid * 100 + 1, 23, m.mid, "status", "0", "1", m.kickOff, 0));
        List<Event> evs = new ArrayList<>(m.events);
        evs.sort(Comparator.comparingLong((Event e) -> e.created).thenComparingInt(e -> e.minute));
        int h = 0, a = 0;
        for (int k = 0; k < evs.size() && k < 40; k++) {
            Event e = evs.get(k);
            String json = "{\"mid\":" + m.mid + ",\"tid\":" + e.tid + ",\"pid\":" + e.pid + ",\"minute\":\"" + e.minute
                    + "\",\"type\":" + e.type + "}";
            out.add(change(m.mid * 100 + 10 + 2 * k, 20, m.mid, "event", "", json, e.created, e.pid));
            boolean goal = e.type == 1 || e.type == 7 || e.type == 9;
            if (goal) {
                boolean forHome = (e.type == 9) != (e.tid == m.home);
                if (forHome) h++; else a++;
                out.add(change(m.mid * 100 + 11 + 2 * k, 1, m.mid, forHome ? "home_goal_full" : "away_goal_full",
                        Integer.toString(forHome ? h - 1 : a - 1), Integer.toString(forHome ? h : a), e.created, e.pid));
            }
        }
        if (m.status == 2 && m.endedAt <= now) {
            out.add(change(m.mid * 100 + 98, 23, m.mid, "status", "1", "2", m.endedAt, 0));
            out.add(change(m.mid * 100 + 99, 41, m.mid, "prediction", "2", "5", m.endedAt, 0));
        }
        out.removeIf(c -> c.created > now);
        return out;
    }

    private static Change change(int chid, int ctype, int eid, String field, String old, String nw, long created, int pid) {
        Change c = new Change();
        c.chid = chid; c.ctype = ctype; c.eid = eid; c.field = field; c.oldValue = old; c.newValue = nw;
        c.created = created; c.pid = pid;
        return c;
    }

    /** The changes of everything this user follows, oldest first, created after `since`. */
    List<Change> changesFor(int uid, long since, long now) {
        List<Change> out = new ArrayList<>();
        for (Match m : matches.values())
            if (follows(uid, m))
                for (Change c : changes(m, now)) if (c.created > since) out.add(c);
        out.sort(Comparator.comparingLong((Change c) -> c.created).thenComparingInt(c -> c.chid));
        return out;
    }
}
