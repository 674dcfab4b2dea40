// Stand-in for the app's real servers, for tests and local runs only: the HTTP API. Requests are
// routed by path (and query) alone; every reply is computed from the request and the Store.
package sdmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

final class Api {
    static final String NEWS = "https://www.sports-news.example";
    static final int NODE_PAGE = 10;

    /** A parsed request: path without host, query and form fields, uploaded files, token header. */
    static final class Request {
        String method = "GET", path = "/", rawQuery = "", authorization;
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> form = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();

        String p(String name) {
            String v = query.get(name);
            return v != null ? v : form.get(name);
        }

        int i(String name, int fallback) {
            String v = p(name);
            try {
                return v == null ? fallback : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        long l(String name, long fallback) {
            String v = p(name);
            try {
                return v == null ? fallback : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Reply json(int status, JsonElement e) {
            return new Reply(status, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private final Store store;

    Api(Store store) {
        this.store = store;
    }

    Reply handle(Request r) {
        String path = r.path.replaceAll("/+", "/");
        String[] seg = path.substring(1).split("/");
        synchronized (store) {
            long now = Store.now();
            Store.User user = user(r);
            switch (path) {
                case "/v1/matches": return matches(r, user, now);
                case "/v1/match": return match(r, user, now);
                case "/v1/competition": return competition(r);
                case "/v1/imcompetitions": return competitions();
                case "/v1/competition/tops": return tops(r);
                case "/v1/standing": return standing(r);
                case "/v1/team": return team(r, user);
                case "/v1/team/squads": return squads(r);
                case "/v1/player": return player(r);
                case "/v1/venue": return venue(r);
                case "/v1/user/likefollow": return likeFollow(r, user);
                case "/v2/predictions/create": return predict(r, user, now);
                case "/v2/predictions/retrieve/user/points": return userPoints(user, now);
                case "/v3/sdm_users/login": return login(r);
                case "/api/user/create": return createAccount(r);
                case "/api/mobile/verify": return verify(r);
                case "/api/user/update": return updateProfile(r, user);
                case "/api/node/list": return nodeList(r);
                case "/mobile-ads": return advert(r);
                default:
            }
            if (path.startsWith("/v2/predictions/retrieve/match/") && seg.length == 5)
                return predictMatch(toInt(seg[4]), user, now);
            if (path.startsWith("/v3/predictions/retrieve/points/") && seg.length == 6)
                return points(seg[4], toInt(seg[5]), r, user, now);
            if (seg.length == 4 && seg[0].equals("api3") && seg[1].equals("node") && seg[3].equals("rates"))
                return node(toInt(seg[2]));
            if ("GET".equals(r.method) && path.matches("(?i).*\\.(png|jpe?g|gif)")) return image(path);
            return Reply.json(404, envelope(404, 404, "no such path: " + path));
        }
    }

    // -------------------------------------------------------------------------------------------
    // shared

    /** The user of the Authorization header (with or without "Bearer "), else of a token field. */
    private Store.User user(Request r) {
        String h = r.authorization;
        if (h != null) {
            h = h.trim();
            if (h.regionMatches(true, 0, "Bearer ", 0, 7)) h = h.substring(7).trim();
            Store.User u = store.userByToken(h);
            if (u != null) return u;
        }
        // the query's token= is the app's API key placeholder on most paths; it only counts when
        // it is a user's token (the profile update sends the user token as a form field "token")
        Store.User u = store.userByToken(r.form.get("token"));
        return u != null ? u : store.userByToken(r.query.get("token"));
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    static JsonObject envelope(int code, int codeInternal, Object data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("code_internal", codeInternal);
        if (data instanceof JsonElement) o.add("data", (JsonElement) data);
        else if (data instanceof Number) o.addProperty("data", (Number) data);
        else o.addProperty("data", String.valueOf(data));
        return o;
    }

    private static Reply ok(JsonElement data) {
        return Reply.json(200, envelope(200, 0, data));
    }

    private static Reply notFound(String what) {
        return Reply.json(404, envelope(404, 404, what));
    }

    /** A reply the app reads by its body code: always HTTP 200. */
    private static Reply body(int code, int codeInternal, Object data) {
        return Reply.json(200, envelope(code, codeInternal, data));
    }

    private static Reply authError() {
        return body(401, 3, "invalid token");
    }

    private static Reply meta(int errorCode, String errorKey, JsonObject data) {
        JsonObject o = new JsonObject(), m = new JsonObject();
        m.addProperty("error_code", errorCode);
        m.addProperty("error_key", errorKey);
        o.add("meta", m);
        o.add("data", data);
        return Reply.json(200, o);
    }

    private static JsonObject obj(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(key, value);
        return o;
    }

    // -------------------------------------------------------------------------------------------
    // entity JSON

    JsonObject country(int cid) {
        JsonObject c = store.countries.get(cid), o = new JsonObject();
        o.addProperty("cid", cid);
        o.addProperty("name_en", c == null ? "" : Store.s(c, "name"));
        o.addProperty("name_fa", "");
        o.addProperty("coordinate", c == null ? "" : Store.s(c, "coordinate"));
        return o;
    }

    JsonObject competitionShort(int coid) {
        JsonObject c = store.competitions.get(coid), o = new JsonObject();
        JsonArray tops = c.getAsJsonArray("tops");
        o.addProperty("coid", coid);
        o.addProperty("cid", Store.i(c, "cid"));
        o.addProperty("name_fa", "");
        o.addProperty("name_en", Store.s(c, "name"));
        o.addProperty("category", Store.i(c, "category"));
        o.addProperty("tagid", Store.i(c, "tagid"));
        o.addProperty("has_topscorers", tops.get(0).getAsInt());
        o.addProperty("has_assists", tops.get(1).getAsInt());
        o.addProperty("has_disciplinary", tops.get(2).getAsInt());
        o.addProperty("sid", Integer.toString(Store.i(c, "sid"))); // the app reads sid only as a string
        return o;
    }

    JsonObject teamBasic(int tid) {
        Store.Team t = store.teams.get(tid);
        JsonObject o = new JsonObject();
        o.addProperty("tid", tid);
        o.addProperty("cid", t.cid);
        o.addProperty("tagid", t.tagid);
        o.addProperty("name_fa", "");
        o.addProperty("name_en", t.name);
        o.addProperty("national", 0);
        o.addProperty("phone", t.phone);
        o.addProperty("fax", t.fax);
        o.addProperty("email", t.email);
        o.addProperty("founded", t.founded);
        return o;
    }

    JsonObject teams(Iterable<Integer> tids) {
        JsonObject o = new JsonObject();
        for (int tid : tids) if (store.teams.containsKey(tid)) o.add(Integer.toString(tid), teamBasic(tid));
        return o;
    }

    JsonObject venueBasic(int vid) {
        JsonObject v = store.venues.get(vid), o = new JsonObject();
        o.addProperty("vid", vid);
        o.addProperty("cid", Store.i(v, "cid"));
        o.addProperty("name_fa", "");
        o.addProperty("name_en", Store.s(v, "name"));
        o.addProperty("address_fa", "");
        o.addProperty("address_en", Store.s(v, "address"));
        o.addProperty("capacity", Store.i(v, "capacity"));
        o.addProperty("opened", Store.s(v, "opened"));
        return o;
    }

    JsonObject playerBasic(Store.Player p) {
        JsonObject o = new JsonObject();
        o.addProperty("pid", p.pid);
        o.addProperty("nationality_cid", p.cid);
        o.addProperty("firstname_en", p.first);
        o.addProperty("firstname_fa", "");
        o.addProperty("lastname_en", p.last);
        o.addProperty("lastname_fa", "");
        o.addProperty("height", p.height);
        o.addProperty("weight", p.weight);
        o.addProperty("lefti", p.left);
        o.addProperty("position", p.pos);
        o.addProperty("birthday", p.born);
        o.addProperty("club_tid", p.club);
        o.addProperty("national_tid", 0);
        return o;
    }

    JsonObject broadcaster(int brid) {
        JsonObject b = store.broadcasters.get(brid), o = new JsonObject();
        o.addProperty("brid", brid);
        o.addProperty("name_fa", "");
        o.addProperty("name_en", Store.s(b, "name"));
        o.addProperty("url", Store.s(b, "url"));
        return o;
    }

    JsonObject matchShort(Store.Match m, long now) {
        JsonObject o = new JsonObject();
        o.addProperty("mid", m.mid);
        o.addProperty("kick_off", m.kickOff);
        o.addProperty("minute", store.minuteText(m, now));
        o.addProperty("status", m.status);
        o.addProperty("sid", m.sid);
        o.addProperty("rid", m.rid);
        o.addProperty("gid", 0);
        o.addProperty("week", m.week);
        o.addProperty("broadcaster", m.brid);
        o.addProperty("home_tid", m.home);
        o.addProperty("away_tid", m.away);
        o.addProperty("vid", store.teams.get(m.home).vid);
        o.addProperty("home_goal_full", m.goals(true));
        o.addProperty("away_goal_full", m.goals(false));
        o.addProperty("home_goal_extra", 0);
        o.addProperty("away_goal_extra", 0);
        o.addProperty("home_goal_penalty", 0);
        o.addProperty("away_goal_penalty", 0);
        o.addProperty("referee_pid", m.officials[0]);
        o.addProperty("assistance1_pid", m.officials[1]);
        o.addProperty("assistance2_pid", m.officials[2]);
        o.addProperty("fourth_pid", m.officials[3]);
        return o;
    }

    JsonObject predictionJson(Store.Prediction p, int count, int point) {
        JsonObject o = new JsonObject();
        o.addProperty("mid", p.mid);
        o.addProperty("home_goal", p.home);
        o.addProperty("away_goal", p.away);
        o.addProperty("updated", p.updated);
        o.addProperty("count", count);
        o.addProperty("point", point);
        return o;
    }

    /** Prediction info of a match: 1 open, 2 closed (started), 5 final (scored). */
    JsonObject predictionInfo(Store.Match m, long now) {
        List<Store.Prediction> ps = store.predictionsOf(m.mid);
        int home = 0, away = 0, draw = 0, correct = 0;
        long updated = 0;
        for (Store.Prediction p : ps) {
            if (p.home > p.away) home++; else if (p.home < p.away) away++; else draw++;
            if (Store.point(p, m) > 0) correct++;
            updated = Math.max(updated, p.updated);
        }
        int status;
        long changed;
        if (m.status == 0 && m.kickOff > now) { status = 1; changed = m.kickOff - 3 * 86400L; }
        else if (m.status == 2) { status = 5; changed = m.endedAt; }
        else if (m.status == 0 || m.status == 1) { status = 2; changed = m.kickOff; }
        else { status = 10; changed = m.kickOff; }
        JsonObject o = new JsonObject();
        o.addProperty("id", m.mid);
        o.addProperty("type", 1);
        o.addProperty("participants", ps.size());
        o.addProperty("vote_home", home);
        o.addProperty("vote_away", away);
        o.addProperty("vote_draw", draw);
        o.addProperty("chance", m.status == 2 && !ps.isEmpty() ? (float) correct / ps.size() : 0f);
        o.addProperty("status", status);
        o.addProperty("status_changed", changed);
        o.addProperty("statistics_updated", Math.max(updated, Math.min(changed, now)));
        return o;
    }

    JsonObject userPublic(Store.User u, boolean self) {
        JsonObject o = new JsonObject();
        String name = (u.first + " " + u.last).trim();
        o.addProperty("uid", u.uid);
        o.addProperty("username", self ? u.username : "");
        o.addProperty("mail", self ? u.mail : "");
        o.addProperty("firstname", u.first);
        o.addProperty("lastname", u.last);
        o.addProperty("publicname", name.isEmpty() ? "User " + u.uid : name);
        o.addProperty("picture", u.picture);
        o.addProperty("token", self && u.token != null ? u.token : "");
        o.addProperty("created", u.created);
        o.addProperty("subscribed", u.subscribed);
        return o;
    }

    // -------------------------------------------------------------------------------------------
    // matches

    private Reply matches(Request r, Store.User user, long now) {
        int team = r.i("team_id", -1), team2 = r.i("team2_id", -1), coid = r.i("competition_id", -1);
        int sid = r.i("season_id", -1), count = r.i("count", -1), status = r.i("status", -1);
        long start = r.l("start", Long.MIN_VALUE), end = r.l("end", Long.MAX_VALUE);
        Predicate<Store.Match> f = m -> (team <= 0 || m.home == team || m.away == team)
                && (team2 <= 0 || m.home == team2 || m.away == team2)
                && (coid <= 0 || m.coid == coid) && (sid <= 0 || m.sid == sid)
                && m.kickOff >= start && m.kickOff < end
                && (status < 0 || m.status == status);
        List<Store.Match> list = store.sortedMatches(f);
        if (status == 2) {
            list.sort(Comparator.comparingLong((Store.Match m) -> -m.kickOff)); // newest first
        } else if (count > 0 && !r.query.containsKey("start") && !r.query.containsKey("end")) {
            list.sort(Comparator.comparingLong((Store.Match m) -> Math.abs(m.kickOff - now))); // nearest to now
        }
        if (count > 0 && list.size() > count) list = new ArrayList<>(list.subList(0, count));
        list.sort(Comparator.comparingLong((Store.Match m) -> m.kickOff).thenComparingInt(m -> m.mid));

        JsonObject data = new JsonObject(), ms = new JsonObject(), comps = new JsonObject(), rid2coid = new JsonObject(),
                rid2name = new JsonObject(), infos = new JsonObject(), brs = new JsonObject(),
                preds = new JsonObject(), follows = new JsonObject();
        List<Integer> tids = new ArrayList<>();
        for (Store.Match m : list) {
            String key = Integer.toString(m.mid);
            ms.add(key, matchShort(m, now));
            comps.add(Integer.toString(m.coid), competitionShort(m.coid));
            rid2coid.addProperty(Integer.toString(m.rid), Integer.toString(m.coid));
            rid2name.addProperty(Integer.toString(m.rid), Store.s(store.rounds.get(m.rid), "name"));
            infos.add(key, predictionInfo(m, now));
            if (m.brid > 0) brs.add(Integer.toString(m.brid), broadcaster(m.brid));
            if (!tids.contains(m.home)) tids.add(m.home);
            if (!tids.contains(m.away)) tids.add(m.away);
            if (user != null) {
                Store.Prediction p = store.prediction(user.uid, m.mid);
                if (p != null) preds.add(key, predictionJson(p, 0, Store.point(p, m)));
                long since = store.connexion(user.uid, 1, "match", m.mid);
                if (since > 0) {
                    JsonObject c = new JsonObject();
                    c.addProperty("eid", m.mid);
                    c.addProperty("created", since);
                    follows.add(key, c);
                }
            }
        }
        data.add("matches", ms);
        data.add("competitions", comps);
        data.add("teams", teams(tids));
        data.add("rid2coid", rid2coid);
        data.add("rid2name", rid2name);
        data.add("predictions_info", infos);
        data.add("broadcasters", brs);
        JsonObject u = new JsonObject();
        u.add("predictions", preds);
        u.add("follows", follows);
        data.add("user", u);
        return ok(data);
    }

    JsonArray events(Store.Match m) {
        List<Store.Event> evs = new ArrayList<>(m.events);
        evs.sort(Comparator.comparingInt((Store.Event e) -> e.minute).thenComparingLong(e -> e.created));
        JsonArray a = new JsonArray();
        for (Store.Event e : evs) {
            JsonObject o = new JsonObject();
            o.addProperty("mid", m.mid);
            o.addProperty("tid", e.tid);
            o.addProperty("pid", e.pid);
            o.addProperty("minute", Integer.toString(e.minute));
            o.addProperty("type", e.type);
            a.add(o);
        }
        return a;
    }

    private Reply match(Request r, Store.User user, long now) {
        Store.Match m = store.matches.get(r.i("match_id", -1));
        if (m == null) return notFound("no such match");
        boolean full = r.i("full", 1) != 0;
        JsonObject data = new JsonObject();
        data.add("match", matchShort(m, now));
        data.add("match_events", events(m));
        JsonArray squads = new JsonArray();
        JsonObject players = new JsonObject();
        if (full && m.status != 0) {
            // line-ups are known once the match has started
            for (int tid : new int[]{m.home, m.away}) {
                for (Store.Player p : store.teams.get(tid).players) {
                    JsonObject row = new JsonObject();
                    row.addProperty("mid", m.mid);
                    row.addProperty("pid", p.pid);
                    row.addProperty("tid", tid);
                    row.addProperty("pitch_position", p.pitch);
                    row.addProperty("snumber", p.no);
                    squads.add(row);
                    players.add(Integer.toString(p.pid), playerBasic(p));
                }
            }
        }
        data.add("match_squads", squads);
        if (m.stats != null) {
            JsonObject st = new JsonObject();
            st.addProperty("mid", m.mid);
            for (Map.Entry<String, JsonElement> e : m.stats.entrySet()) {
                st.add("home_" + e.getKey(), e.getValue().getAsJsonArray().get(0));
                st.add("away_" + e.getKey(), e.getValue().getAsJsonArray().get(1));
            }
            data.add("match_stats", st);
        }
        if (full && m.brid > 0) data.add("broadcaster", broadcaster(m.brid));
        if (full) data.add("competition", competitionShort(m.coid));
        data.add("venue", venueBasic(store.teams.get(m.home).vid));
        if (full) {
            JsonObject refs = new JsonObject();
            for (int pid : m.officials)
                if (store.referees.containsKey(pid)) refs.add(Integer.toString(pid), playerBasic(store.referees.get(pid)));
            data.add("referees", refs);
        }
        List<Integer> tids = new ArrayList<>();
        tids.add(m.home);
        tids.add(m.away);
        data.add("teams", teams(tids));
        if (full) data.add("players", players);
        data.add("prediction_info", predictionInfo(m, now));
        JsonObject u = new JsonObject();
        u.addProperty("follow", user == null ? 0 : store.connexion(user.uid, 1, "match", m.mid));
        Store.Prediction p = user == null ? null : store.prediction(user.uid, m.mid);
        if (p != null) u.add("prediction", predictionJson(p, 0, Store.point(p, m)));
        data.add("user", u);
        return ok(data);
    }

    // -------------------------------------------------------------------------------------------
    // competitions

    private int seasonOf(Request r) {
        int sid = r.i("season_id", -1);
        if (store.seasonToCompetition.containsKey(sid)) return sid;
        JsonObject c = store.competitions.get(r.i("competition_id", -1));
        return c == null ? -1 : Store.i(c, "sid");
    }

    JsonArray standingRows(int sid) {
        JsonArray a = new JsonArray();
        for (Store.Row row : store.standing(sid)) {
            JsonObject o = new JsonObject();
            o.addProperty("sid", sid);
            o.addProperty("tid", row.tid);
            o.addProperty("gid", 0);
            o.addProperty("rank", row.rank);
            o.addProperty("pre_rank", row.preRank);
            o.addProperty("won", row.won);
            o.addProperty("draw", row.draw);
            o.addProperty("lost", row.lost);
            o.addProperty("points", row.points());
            o.addProperty("mp", row.mp());
            o.addProperty("gf", row.gf);
            o.addProperty("ga", row.ga);
            o.addProperty("gd", row.gf - row.ga);
            a.add(o);
        }
        return a;
    }

    private boolean isLeague(int sid) {
        return Store.i(store.competitions.get(store.seasonToCompetition.get(sid)), "category") == 1;
    }

    private List<Integer> seasonTeams(int sid) {
        List<Integer> tids = new ArrayList<>();
        for (Store.Match m : store.sortedMatches(m -> m.sid == sid)) {
            if (!tids.contains(m.home)) tids.add(m.home);
            if (!tids.contains(m.away)) tids.add(m.away);
        }
        return tids;
    }

    private Reply competition(Request r) {
        int coid = r.i("competition_id", -1);
        if (!store.competitions.containsKey(coid)) return notFound("no such competition");
        JsonObject data = competitionShort(coid);
        int sid = Store.i(store.competitions.get(coid), "sid");
        data.add("country", country(Store.i(store.competitions.get(coid), "cid")));
        data.add("teams", teams(seasonTeams(sid)));
        data.add("standings", isLeague(sid) ? standingRows(sid) : new JsonArray()); // a cup has no table
        return ok(data);
    }

    private Reply competitions() {
        JsonObject comps = new JsonObject(), countries = new JsonObject();
        for (int coid : store.competitions.keySet()) {
            comps.add(Integer.toString(coid), competitionShort(coid));
            int cid = Store.i(store.competitions.get(coid), "cid");
            countries.add(Integer.toString(cid), country(cid));
        }
        JsonObject data = new JsonObject();
        data.add("competitions", comps);
        data.add("countries", countries);
        return ok(data);
    }

    private Reply standing(Request r) {
        int sid = seasonOf(r);
        if (sid < 0) return notFound("no such season");
        JsonObject data = new JsonObject();
        data.add("standing", isLeague(sid) ? standingRows(sid) : new JsonArray());
        data.add("teams", teams(seasonTeams(sid)));
        return ok(data);
    }

    private Reply tops(Request r) {
        int sid = seasonOf(r);
        if (sid < 0) return notFound("no such season");
        int count = r.i("count", 15);
        Map<Integer, Store.Top> tops = store.tops(sid);
        JsonObject data = new JsonObject(), players = new JsonObject();
        data.add("topscorers", topList(sid, tops, t -> t.goal > 0,
                Comparator.comparingInt((Store.Top t) -> -t.goal).thenComparingInt(t -> t.penalty)
                        .thenComparingInt(t -> -t.assist), t -> t.goal * 1000 - t.penalty, count, players));
        data.add("assists", topList(sid, tops, t -> t.assist > 0,
                Comparator.comparingInt((Store.Top t) -> -t.assist).thenComparingInt(t -> -t.goal),
                t -> t.assist, count, players));
        data.add("disciplinary", topList(sid, tops, t -> t.yellow + t.red > 0,
                Comparator.comparingInt((Store.Top t) -> -t.red).thenComparingInt(t -> -t.yellow),
                t -> t.red * 1000 + t.yellow, count, players));
        data.add("players", players);
        return ok(data);
    }

    private JsonArray topList(int sid, Map<Integer, Store.Top> tops, Predicate<Store.Top> in, Comparator<Store.Top> order,
                              java.util.function.ToIntFunction<Store.Top> score, int count, JsonObject players) {
        List<Store.Top> list = new ArrayList<>();
        for (Store.Top t : tops.values()) if (in.test(t)) list.add(t);
        list.sort(order.thenComparingInt(t -> t.pid));
        JsonArray a = new JsonArray();
        for (int k = 0; k < list.size() && k < count; k++) {
            Store.Top t = list.get(k);
            // equal scores share a rank: 1, 2, 2, 4
            t.rank = k > 0 && score.applyAsInt(list.get(k - 1)) == score.applyAsInt(t) ? list.get(k - 1).rank : k + 1;
            JsonObject o = new JsonObject();
            o.addProperty("sid", sid);
            o.addProperty("rank", t.rank);
            o.addProperty("pid", t.pid);
            o.addProperty("goal", t.goal);
            o.addProperty("penalty", t.penalty);
            o.addProperty("assist", t.assist);
            o.addProperty("firstgoal", t.firstgoal);
            o.addProperty("yellow", t.yellow);
            o.addProperty("red", t.red);
            a.add(o);
            players.add(Integer.toString(t.pid), playerBasic(store.players.get(t.pid)));
        }
        return a;
    }

    // -------------------------------------------------------------------------------------------
    // teams, players, venues

    private Reply team(Request r, Store.User user) {
        int tid = r.i("team_id", -1);
        Store.Team t = store.teams.get(tid);
        if (t == null) return notFound("no such team");
        JsonObject data = teamBasic(tid), u = new JsonObject();
        data.add("country", country(t.cid));
        data.add("venue", venueBasic(t.vid));
        u.addProperty("like", user == null ? 0 : store.connexion(user.uid, 2, "team", tid));
        u.addProperty("follow", user == null ? 0 : store.connexion(user.uid, 1, "team", tid));
        data.add("user", u);
        return ok(data);
    }

    private Reply squads(Request r) {
        Store.Team t = store.teams.get(r.i("team_id", -1));
        if (t == null) return notFound("no such team");
        JsonObject players = new JsonObject();
        for (Store.Player p : t.players) players.add(Integer.toString(p.pid), playerBasic(p));
        return ok(obj("players", players));
    }

    private Reply player(Request r) {
        int pid = r.i("player_id", -1);
        Store.Player p = store.players.containsKey(pid) ? store.players.get(pid) : store.referees.get(pid);
        if (p == null) return notFound("no such player");
        JsonObject data = playerBasic(p);
        data.add("country", country(p.cid));
        if (p.club > 0) data.add("last_club_team", teamBasic(p.club));
        return ok(data);
    }

    private Reply venue(Request r) {
        int vid = r.i("venue_id", -1);
        if (!store.venues.containsKey(vid)) return notFound("no such venue");
        JsonObject data = venueBasic(vid);
        data.add("country", country(Store.i(store.venues.get(vid), "cid")));
        List<Integer> tids = new ArrayList<>();
        for (Store.Team t : store.teams.values()) if (t.vid == vid) tids.add(t.tid);
        data.add("teams", teams(tids));
        return ok(data);
    }

    // -------------------------------------------------------------------------------------------
    // like and follow: /v1/user/likefollow?method=create|delete&kind=1|2&entity_type=team|match&entity_id=N

    private Reply likeFollow(Request r, Store.User user) {
        if (user == null) return authError();
        String method = r.p("method"), type = r.p("entity_type");
        int kind = r.i("kind", -1), id = r.i("entity_id", -1);
        if (!("create".equals(method) || "delete".equals(method)) || (kind != 1 && kind != 2)
                || !("team".equals(type) || "match".equals(type)))
            return body(400, 400, "bad request");
        if ("team".equals(type) ? !store.teams.containsKey(id) : !store.matches.containsKey(id))
            return body(404, 404, "no such " + type);
        Map<String, Long> mine = store.connexions.computeIfAbsent(user.uid, k -> new LinkedHashMap<>());
        String key = kind + ":" + type + ":" + id;
        if ("delete".equals(method)) {
            mine.remove(key);
            return body(200, 22, 0);
        }
        Long since = mine.get(key);
        if (since == null) {
            int max = "team".equals(type) ? Store.MAX_FOLLOWED_TEAMS : Store.MAX_FOLLOWED_MATCHES;
            if (store.countConnexions(user.uid, kind, type) >= max) return body(403, 14, "max " + max + " " + type);
            since = Store.now();
            mine.put(key, since);
        }
        return body(200, kind == 2 ? 20 : 21, since);
    }

    // -------------------------------------------------------------------------------------------
    // predictions

    private Reply predict(Request r, Store.User user, long now) {
        if (user == null) return authError();
        Store.Match m = store.matches.get(r.i("mid", -1));
        int h = r.i("home_goal", -1), a = r.i("away_goal", -1);
        if (m == null || h < 0 || a < 0 || h > 50 || a > 50) return body(400, 205, "bad prediction");
        if (m.status != 0 || m.kickOff <= now) return body(403, 203, "prediction closed: the match has started");
        Map<Integer, Store.Prediction> mine = store.predictions.computeIfAbsent(user.uid, k -> new HashMap<>());
        Store.Prediction p = mine.get(m.mid);
        boolean update = p != null;
        if (p == null) {
            p = new Store.Prediction();
            p.uid = user.uid;
            p.mid = m.mid;
            mine.put(m.mid, p);
        }
        p.home = h;
        p.away = a;
        p.updated = now;
        return body(200, update ? 251 : 250, predictionJson(p, 0, -1));
    }

    private Reply predictMatch(int mid, Store.User user, long now) {
        Store.Match m = store.matches.get(mid);
        if (m == null) return body(404, 404, "no such match");
        JsonObject data = new JsonObject(), match = new JsonObject();
        match.add("match", matchShort(m, now)); // a "match" key makes the app parse it in full form
        match.add("match_events", events(m));
        data.add("match", match);
        data.add("prediction_info", predictionInfo(m, now));
        // the most frequent scores, most frequent first
        Map<String, int[]> counts = new TreeMap<>();
        Map<String, Long> updated = new HashMap<>();
        for (Store.Prediction p : store.predictionsOf(mid)) {
            String k = p.home + ":" + p.away;
            counts.computeIfAbsent(k, x -> new int[]{p.home, p.away, 0})[2]++;
            updated.merge(k, p.updated, Math::max);
        }
        List<Map.Entry<String, int[]>> freq = new ArrayList<>(counts.entrySet());
        freq.sort(Comparator.comparingInt((Map.Entry<String, int[]> e) -> -e.getValue()[2]));
        JsonArray frequents = new JsonArray();
        for (int k = 0; k < freq.size() && k < 5; k++) {
            int[] v = freq.get(k).getValue();
            Store.Prediction p = new Store.Prediction();
            p.mid = mid; p.home = v[0]; p.away = v[1]; p.updated = updated.get(freq.get(k).getKey());
            frequents.add(predictionJson(p, v[2], Store.point(p, m)));
        }
        data.add("prediction_frequents", frequents);
        List<Integer> tids = new ArrayList<>();
        tids.add(m.home);
        tids.add(m.away);
        data.add("teams", teams(tids));
        JsonObject u = new JsonObject();
        Store.Prediction p = user == null ? null : store.prediction(user.uid, mid);
        if (p != null) {
            int point = Store.point(p, m);
            u.add("prediction", predictionJson(p, 0, point));
            JsonObject pp = new JsonObject();
            pp.addProperty("point", point);
            u.add("prediction_point", pp);
        }
        data.add("user", u);
        return body(200, 0, data);
    }

    private JsonObject pointJson(int uid, int type, int id, Store.Rank row) {
        JsonObject o = new JsonObject();
        o.addProperty("uid", uid);
        o.addProperty("type", type);
        o.addProperty("id", id);
        o.addProperty("point", row == null ? 0 : row.point);
        o.addProperty("rank", row == null ? 0 : row.rank);
        o.addProperty("predictions", row == null ? 0 : row.predictions);
        o.addProperty("predictions_correct", row == null ? 0 : row.correct);
        o.addProperty("updated", row == null ? 0 : row.updated);
        return o;
    }

    private Predicate<Store.Match> scope(int type, int id) {
        if (type == 2) return m -> m.sid == id;
        if (type == 3) return m -> Store.year(m.kickOff) == id;
        return m -> Store.halfYear(m.kickOff) == id;
    }

    /** Ranking of one scope: competition (by coid or sid), season (sid), year or halfyear (-1 = now). */
    private Reply points(String typeName, int id, Request r, Store.User user, long now) {
        int type, scopeId;
        switch (typeName) {
            case "competition":
            case "season":
                type = 2;
                if (store.competitions.containsKey(id)) scopeId = Store.i(store.competitions.get(id), "sid");
                else if (store.seasonToCompetition.containsKey(id)) scopeId = id;
                else return body(404, 404, "no such " + typeName);
                break;
            case "year":
                type = 3;
                scopeId = id > 0 ? id : Store.year(now);
                break;
            case "halfyear":
                type = 4;
                scopeId = id > 0 ? id : Store.halfYear(now);
                break;
            default:
                return body(404, 404, "no such ranking type");
        }
        Predicate<Store.Match> in = scope(type, scopeId);
        List<Store.Rank> ranking = store.ranking(in);
        int offset = Math.max(0, r.i("rank_offset", 0)), count = r.i("count", 15);
        if (count <= 0) count = 15;
        boolean open = false;
        long updated = 0;
        for (Store.Match m : store.matches.values()) if (in.test(m) && m.status != 2) open = true;
        for (Store.Rank row : ranking) updated = Math.max(updated, row.updated);
        JsonObject info = new JsonObject();
        info.addProperty("id", scopeId);
        info.addProperty("type", type);
        info.addProperty("participants", ranking.size());
        info.addProperty("vote_home", 0);
        info.addProperty("vote_away", 0);
        info.addProperty("vote_draw", 0);
        info.addProperty("chance", 0f);
        info.addProperty("status", open ? 1 : 5);
        info.addProperty("status_changed", store.start);
        info.addProperty("statistics_updated", updated);
        JsonObject data = new JsonObject(), users = new JsonObject(), points = new JsonObject(), u = new JsonObject();
        data.add("prediction_info", info);
        for (int k = offset; k < ranking.size() && k < offset + count; k++) {
            Store.Rank row = ranking.get(k);
            points.add(Integer.toString(row.uid), pointJson(row.uid, type, scopeId, row));
            Store.User other = store.users.get(row.uid);
            if (other != null) users.add(Integer.toString(row.uid), userPublic(other, user != null && other.uid == user.uid));
        }
        if (user != null) {
            Store.Rank mine = null;
            for (Store.Rank row : ranking) if (row.uid == user.uid) mine = row;
            u.add("prediction_point", pointJson(user.uid, type, scopeId, mine));
            users.add(Integer.toString(user.uid), userPublic(user, true));
        }
        data.add("users", users);
        data.add("user", u);
        data.add("prediction_points", points);
        return body(200, 0, data);
    }

    private Reply userPoints(Store.User user, long now) {
        if (user == null) return authError();
        JsonArray list = new JsonArray();
        JsonObject comps = new JsonObject();
        List<Integer> seasons = new ArrayList<>();
        Map<Integer, Store.Prediction> mine = store.predictions.get(user.uid);
        if (mine != null)
            for (Store.Prediction p : mine.values()) {
                int sid = store.matches.get(p.mid).sid;
                if (!seasons.contains(sid)) seasons.add(sid);
            }
        seasons.sort(null);
        int[][] scopes = new int[seasons.size() + 2][];
        for (int k = 0; k < seasons.size(); k++) scopes[k] = new int[]{2, seasons.get(k)};
        scopes[seasons.size()] = new int[]{3, Store.year(now)};
        scopes[seasons.size() + 1] = new int[]{4, Store.halfYear(now)};
        for (int[] sc : scopes) {
            for (Store.Rank row : store.ranking(scope(sc[0], sc[1]))) {
                if (row.uid != user.uid) continue;
                list.add(pointJson(user.uid, sc[0], sc[1], row));
                if (sc[0] == 2) {
                    int coid = store.seasonToCompetition.get(sc[1]);
                    comps.add(Integer.toString(coid), competitionShort(coid));
                }
            }
        }
        JsonObject data = new JsonObject();
        data.add("points", list);
        data.add("competitions", comps);
        return body(200, 0, data);
    }

    // -------------------------------------------------------------------------------------------
    // accounts

    private Reply login(Request r) {
        Store.User u = store.userByName(String.valueOf(r.p("username")).trim());
        if (u == null || u.password == null || !u.password.equals(r.p("password")))
            return body(401, 3, "wrong username or password");
        if (!u.verified) {
            if (u.code == null) u.code = store.newCode();
            JsonObject d = new JsonObject();
            d.addProperty("uid", u.uid);
            return body(103, 103, d);
        }
        store.tokenFor(u);
        return body(200, 0, userPublic(u, true));
    }

    private Reply createAccount(Request r) {
        String number = String.valueOf(r.p("number")).trim(), password = r.p("password");
        if (!number.matches("\\d{11}")) return meta(400, "invalid_number", new JsonObject());
        if (password == null || password.length() < 6 || password.length() > 32)
            return meta(400, "invalid_password", new JsonObject());
        Store.User u = store.userByName(number);
        if (u != null && u.verified) return meta(409, "number_taken", new JsonObject());
        if (u == null) u = store.createUser(number, password);
        u.password = password;
        u.code = store.newCode(); // "sent by text message": read it with StandInServer.verificationCode
        JsonObject account = new JsonObject();
        account.addProperty("uid", u.uid);
        return meta(0, "", obj("account", account));
    }

    private Reply verify(Request r) {
        Store.User u = store.users.get(r.i("uid", -1));
        if (u == null) return meta(404, "no_account", new JsonObject());
        if (!u.verified) {
            String code = r.p("verification_code");
            if (u.code == null || code == null || !u.code.equals(code.trim())) return meta(403, "wrong_code", new JsonObject());
            u.verified = true;
            u.code = null;
        }
        JsonObject mobile = new JsonObject();
        mobile.addProperty("uid", u.uid);
        return meta(0, "", obj("mobile", mobile));
    }

    private Reply updateProfile(Request r, Store.User user) {
        if (user == null || !user.verified) return meta(401, "auth_failed", new JsonObject());
        if (r.form.containsKey("firstname")) user.first = r.form.get("firstname").trim();
        if (r.form.containsKey("lastname")) user.last = r.form.get("lastname").trim();
        byte[] picture = r.files.get("picture");
        if (picture != null && picture.length > 0) {
            String name = String.valueOf(r.fileNames.get("picture")).toLowerCase();
            String ext = name.endsWith(".jpg") || name.endsWith(".jpeg") ? ".jpg" : ".png";
            user.picture = "u" + user.uid + "-" + (store.pictures.size() + 1) + ext;
            store.pictures.put(user.picture, picture);
        }
        return meta(0, "", obj("account", userPublic(user, true)));
    }

    // -------------------------------------------------------------------------------------------
    // news and adverts

    private JsonObject nodeBasic(JsonObject n, String style) {
        int nid = Store.i(n, "nid");
        JsonObject o = new JsonObject();
        o.addProperty("nid", nid);
        o.addProperty("uid", Store.i(n, "uid"));
        o.addProperty("title", Store.s(n, "title"));
        o.addProperty("type", Store.s(n, "type"));
        o.addProperty("created", n.get("created").getAsLong());
        o.addProperty("url", NEWS + "/node/" + nid);
        o.addProperty("image", NEWS + "/sites/default/files/styles/" + style + "/public/n" + nid + ".jpg");
        o.addProperty("premium", Store.i(n, "premium"));
        return o;
    }

    /** Newest first, created_from <= created < created_to, all of tids_and, one of types, hot=1. */
    private Reply nodeList(Request r) {
        List<String> types = new ArrayList<>();
        for (String t : String.valueOf(r.p("types")).split(",")) if (!t.trim().isEmpty() && !t.equals("null")) types.add(t.trim());
        List<Integer> tags = new ArrayList<>();
        for (String t : String.valueOf(r.p("tids_and")).split(",")) if (toInt(t.trim()) > 0) tags.add(toInt(t.trim()));
        boolean hot = r.i("hot", 0) == 1;
        long from = r.l("created_from", 0), to = r.l("created_to", Integer.MAX_VALUE);
        String style = r.p("image_style") == null ? "thumbnail" : r.p("image_style");
        JsonArray out = new JsonArray();
        for (JsonObject n : store.nodes) {
            long created = n.get("created").getAsLong();
            if (created < from || created >= to) continue;
            // The news type holds the videos too (server-contract E19): types=news lists every node.
            if (!types.isEmpty() && !types.contains(Store.s(n, "type")) && !types.contains("news")) continue;
            if (hot && Store.i(n, "hot") != 1) continue;
            List<Integer> nodeTags = new ArrayList<>();
            for (JsonElement t : n.getAsJsonArray("tags")) nodeTags.add(t.getAsInt());
            if (!nodeTags.containsAll(tags)) continue;
            out.add(nodeBasic(n, style));
            if (out.size() == NODE_PAGE) break;
        }
        return Reply.json(200, out);
    }

    private Reply node(int nid) {
        JsonObject n = null;
        for (JsonObject x : store.nodes) if (Store.i(x, "nid") == nid) n = x;
        if (n == null) return Reply.json(200, new JsonObject());
        JsonObject o = nodeBasic(n, "thumbnail"), body = new JsonObject(), teaser = new JsonObject(),
                thumb = new JsonObject(), video = new JsonObject();
        body.addProperty("value", Store.s(n, "body"));
        teaser.addProperty("value", Store.s(n, "teaser"));
        thumb.addProperty("uri", NEWS + "/sites/default/files/n" + nid + ".jpg");
        thumb.addProperty("filesize", Png.of("/sites/default/files/n" + nid + ".jpg").length);
        JsonArray links = new JsonArray();
        JsonObject v = n.getAsJsonObject("video");
        video.addProperty("uri", v == null ? "" : NEWS + "/sites/default/files/v" + nid + ".mp4");
        video.addProperty("filesize", v == null ? 0 : Store.i(v, "size"));
        if (v != null)
            for (JsonElement q : v.getAsJsonArray("links")) {
                JsonObject l = new JsonObject();
                l.addProperty("title", q.getAsString());
                l.addProperty("url", NEWS + "/sites/default/files/v" + nid + "-" + q.getAsString() + ".mp4");
                links.add(l);
            }
        o.add("body", body);
        o.add("field_teaser", teaser);
        o.add("field_thumbnail", thumb);
        o.add("field_video", video);
        o.add("field_links", links);
        return Reply.json(200, o);
    }

    /** The query is the app's cache buster (milliseconds): the advert shown changes each second. */
    private Reply advert(Request r) {
        long n;
        try {
            n = Long.parseLong(r.rawQuery.trim()) / 1000;
        } catch (NumberFormatException e) {
            n = 0;
        }
        return Reply.json(200, store.adverts.get((int) Math.floorMod(n, (long) store.adverts.size())));
    }

    private Reply image(String path) {
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] uploaded = path.contains("/avatar/") ? store.pictures.get(name) : null;
        if (uploaded != null)
            return new Reply(200, name.endsWith(".jpg") ? "image/jpeg" : "image/png", uploaded);
        return new Reply(200, "image/png", Png.of(path));
    }
}
