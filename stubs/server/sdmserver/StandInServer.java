// Stand-in for the app's real servers, for tests and local runs only. One netty-socketio server on
// a loopback port serves the socket.io notifications under /socket.io and, on the same port, the
// app's HTTP API (every other path), routed by path and query alone.
//
// Test account: username (mobile number) 09120000001, password secret123.
package sdmserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.Attribute;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.FileUpload;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.util.concurrent.Future;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public final class StandInServer {
    private static final String HOST = "127.0.0.1";
    private static final String SOCKET_PATH = "/socket.io";
    /** At most this many changes in one past_notifications reply (the app keeps 100). */
    private static final int PAST_LIMIT = 50;

    /** Ids in the data that tests need, and the verified test account. */
    public static final class Ids {
        public final int liveMatch, upcomingMatch, endedMatch, team, player, venue, competition, season, cupCompetition;
        public final String username, password;

        Ids(Store s) {
            long now = Store.now();
            int live = -1, upcoming = -1, ended = -1;
            long upcomingAt = Long.MAX_VALUE, endedAt = Long.MIN_VALUE;
            for (Store.Match m : s.matches.values()) {
                if (m.status == 1 && live < 0) live = m.mid;
                if (m.status == 0 && m.kickOff > now && m.kickOff < upcomingAt) { upcoming = m.mid; upcomingAt = m.kickOff; }
                if (m.status == 2 && m.kickOff > endedAt) { ended = m.mid; endedAt = m.kickOff; }
            }
            liveMatch = live;
            upcomingMatch = upcoming;
            endedMatch = ended;
            Store.Team t = s.teams.values().iterator().next();
            team = t.tid;
            int forward = t.players.get(0).pid;
            for (Store.Player p : t.players) if (p.pos == 3) { forward = p.pid; break; }
            player = forward;
            venue = t.vid;
            competition = s.competitions.keySet().iterator().next();
            season = Store.i(s.competitions.get(competition), "sid");
            int cup = -1;
            for (Map.Entry<Integer, JsonObject> c : s.competitions.entrySet())
                if (Store.i(c.getValue(), "category") == 2) { cup = c.getKey(); break; }
            cupCompetition = cup;
            Store.User u = s.users.values().iterator().next();
            username = u.username;
            password = u.password;
        }
    }

    private final Store store = new Store();
    private final Api api = new Api(store);
    private final Ids ids = new Ids(store);
    /** socket.io session -> uid, once its token was accepted */
    private final Map<UUID, Integer> sessions = new ConcurrentHashMap<>();
    private SocketIOServer socketServer;
    private int port;

    private StandInServer() {
    }

    /** Starts on 127.0.0.1:port (0 picks a free port). */
    public static StandInServer start(int port) {
        StandInServer s = new StandInServer();
        RuntimeException last = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            int p = port != 0 ? port : freePort();
            try {
                s.open(p);
                return s;
            } catch (Exception e) { // netty throws a BindException unchecked when a port is taken
                last = e instanceof RuntimeException ? (RuntimeException) e : new IllegalStateException(e);
                if (port != 0) break;
            }
        }
        throw last;
    }

    public String baseUrl() {
        return "http://" + HOST + ":" + port;
    }

    public void stop() {
        if (socketServer != null) socketServer.stop();
        socketServer = null;
        sessions.clear();
    }

    public static void main(String[] args) throws InterruptedException {
        StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8586);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("Stand-in server at " + s.baseUrl() + " (socket.io at the same address)");
        System.out.println("Test account: " + s.ids.username + " / " + s.ids.password);
        Thread.currentThread().join();
    }

    // -------------------------------------------------------------------------------------------
    // test hooks

    public Ids ids() {
        return ids;
    }

    /** The 6-digit code kept for an account that is not verified yet, or null. */
    public String verificationCode(String mobile) {
        synchronized (store) {
            Store.User u = store.userByName(mobile);
            return u == null ? null : u.code;
        }
    }

    /** The token the login endpoint would give for these credentials, or null. */
    public String login(String username, String password) {
        synchronized (store) {
            Store.User u = store.userByName(username);
            if (u == null || !u.verified || u.password == null || !u.password.equals(password)) return null;
            return store.tokenFor(u);
        }
    }

    /**
     * Sets the score of a live match. Each goal added is a goal event (by the team's first forward,
     * at the current minute) with its changes, pushed to the connected users who follow the match
     * or one of its teams; a lower score removes that side's latest goals.
     */
    public void setLiveScore(int mid, int home, int away) {
        List<Store.Change> fresh;
        Store.Match m;
        synchronized (store) {
            m = store.matches.get(mid);
            if (m == null || m.status != 1) throw new IllegalArgumentException("not a live match: " + mid);
            long now = Store.now();
            Set<String> before = keys(store.changes(m, now));
            for (boolean side : new boolean[]{true, false}) {
                int target = side ? home : away, tid = side ? m.home : m.away;
                while (m.goals(side) > target) removeLastGoal(m, side);
                while (m.goals(side) < target) {
                    Store.Event e = new Store.Event();
                    e.type = 1;
                    e.tid = tid;
                    e.pid = starter(tid, 3);
                    e.assist = starter(tid, 2);
                    e.minute = Math.max(1, store.minuteNumber(m, now));
                    e.created = now;
                    m.events.add(e);
                }
            }
            fresh = freshChanges(m, before, now);
        }
        push(m, fresh);
    }

    /** Sets a match's status (0 to come, 1 live, 2 ended), pushing the status and prediction changes. */
    public void setMatchStatus(int mid, int status) {
        List<Store.Change> fresh;
        Store.Match m;
        synchronized (store) {
            m = store.matches.get(mid);
            if (m == null) throw new IllegalArgumentException("no such match: " + mid);
            long now = Store.now();
            Set<String> before = keys(store.changes(m, now));
            if (status == 1 && m.kickOff > now) m.kickOff = now / 60 * 60;
            if (status == 2) m.endedAt = now;
            m.status = status;
            fresh = freshChanges(m, before, now);
        }
        push(m, fresh);
    }

    private int starter(int tid, int pos) {
        for (Store.Player p : store.teams.get(tid).players)
            if (p.pos == pos && !p.pitch.equals("sub")) return p.pid;
        return store.teams.get(tid).players.get(0).pid;
    }

    private static void removeLastGoal(Store.Match m, boolean homeSide) {
        int side = homeSide ? m.home : m.away, other = homeSide ? m.away : m.home;
        for (int k = m.events.size() - 1; k >= 0; k--) {
            Store.Event e = m.events.get(k);
            if (((e.type == 1 || e.type == 7) && e.tid == side) || (e.type == 9 && e.tid == other)) {
                m.events.remove(k);
                return;
            }
        }
    }

    private static Set<String> keys(List<Store.Change> changes) {
        Set<String> keys = new HashSet<>();
        for (Store.Change c : changes) keys.add(c.chid + "@" + c.created + "@" + c.newValue);
        return keys;
    }

    private List<Store.Change> freshChanges(Store.Match m, Set<String> before, long now) {
        List<Store.Change> fresh = new ArrayList<>();
        for (Store.Change c : store.changes(m, now))
            if (!before.contains(c.chid + "@" + c.created + "@" + c.newValue)) fresh.add(c);
        return fresh;
    }

    // -------------------------------------------------------------------------------------------
    // socket.io

    private void open(int p) {
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(p);
        config.setContext(SOCKET_PATH);
        config.setMaxHttpContentLength(16 * 1024 * 1024); // the profile picture upload
        config.setHttpCompression(false);
        config.setWebsocketCompression(false);
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer server = new SocketIOServer(config) {
            @Override
            protected void initGroups() {
                // netty-socketio stops its groups with netty's default 2 s quiet period each; these
                // stop at once, so stop() takes milliseconds (the fields are private: set by name)
                try {
                    for (String name : new String[]{"bossGroup", "workerGroup"}) {
                        Field f = SocketIOServer.class.getDeclaredField(name);
                        f.setAccessible(true);
                        // The boss group gets one thread and the worker group four, whereas
                        // netty-socketio sizes its groups from the configuration's boss and worker
                        // thread counts, where zero, the default, leaves netty to choose twice the
                        // processor count.
                        f.set(this, new NioEventLoopGroup(name.startsWith("boss") ? 1 : 4) {
                            @Override
                            public Future<?> shutdownGracefully() {
                                // Zero quiet period with at most 2 s to finish, where netty's
                                // no-argument shutdownGracefully uses a 2 s quiet period and a 15
                                // s timeout.
                                return shutdownGracefully(0, 2, TimeUnit.SECONDS);
                            }
                        });
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    // If the private fields cannot be found or set, the library's own groups are
                    // built instead, and stop() then waits netty's usual quiet period.
                    super.initGroups();
                }
            }
        };
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                // after the request decoder, aggregator and response encoder, ahead of socket.io
                pipeline.addAfter(SocketIOChannelInitializer.HTTP_ENCODER, "standInHttp", new HttpHandler());
            }
        });
        server.addEventListener("submit_token", Object.class, (client, data, ack) -> submitToken(client, data));
        server.addEventListener("past_notifications", Object.class, (client, data, ack) -> sendPast(client, 0));
        server.addEventListener("check_notifications", Object.class, (client, data, ack) -> {
            long since = data instanceof Number ? ((Number) data).longValue() : parseLong(String.valueOf(data));
            sendPast(client, since > 100000000000L ? since / 1000 : since); // milliseconds or seconds
        });
        server.addDisconnectListener(client -> sessions.remove(client.getSessionId()));
        try {
            server.start();
        } catch (Exception e) {
            server.stop();
            throw e;
        }
        socketServer = server;
        port = p;
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void submitToken(SocketIOClient client, Object data) {
        Store.User u;
        synchronized (store) {
            u = data instanceof String ? store.userByToken((String) data) : null;
        }
        JsonObject report;
        if (u != null && u.verified) {
            sessions.put(client.getSessionId(), u.uid);
            report = Api.envelope(200, 0, "");
        } else {
            sessions.remove(client.getSessionId());
            report = Api.envelope(401, 3, "invalid token");
        }
        report.addProperty("event", "submit_token");
        client.sendEvent("sdm_report", plain(report));
    }

    /** Replies on "past_notifications" with the changes created after `since` of what the user follows. */
    private void sendPast(SocketIOClient client, long since) {
        Integer uid = sessions.get(client.getSessionId());
        if (uid == null) {
            JsonObject report = Api.envelope(401, 3, "submit a token first");
            report.addProperty("event", "past_notifications");
            client.sendEvent("sdm_report", plain(report));
            return;
        }
        JsonArray items = new JsonArray();
        synchronized (store) {
            long now = Store.now();
            List<Store.Change> changes = store.changesFor(uid, since, now);
            for (Store.Change c : changes.subList(Math.max(0, changes.size() - PAST_LIMIT), changes.size()))
                items.add(notification(c, store.matches.get(c.eid), now));
        }
        client.sendEvent("past_notifications", plain(payload("past_notifications", items)));
    }

    /** Sends fresh changes of a match on "notifications" to the connected users who follow it. */
    private void push(Store.Match m, List<Store.Change> fresh) {
        if (fresh.isEmpty() || socketServer == null) return;
        JsonArray items = new JsonArray();
        Map<UUID, Integer> targets = new LinkedHashMap<>();
        synchronized (store) {
            long now = Store.now();
            for (Store.Change c : fresh) items.add(notification(c, m, now));
            for (Map.Entry<UUID, Integer> s : sessions.entrySet())
                if (store.follows(s.getValue(), m)) targets.put(s.getKey(), s.getValue());
        }
        Object payload = plain(payload("notifications", items));
        for (UUID id : targets.keySet()) {
            SocketIOClient client = socketServer.getClient(id);
            if (client != null) client.sendEvent("notifications", payload);
        }
    }

    private static JsonObject payload(String event, JsonArray items) {
        JsonObject o = Api.envelope(200, 0, items);
        o.addProperty("event", event);
        return o;
    }

    /** {change, match (short), teams (both, keyed by tid), player (when the change has one)} */
    private JsonObject notification(Store.Change c, Store.Match m, long now) {
        JsonObject change = new JsonObject(), o = new JsonObject(), teams = new JsonObject();
        change.addProperty("chid", c.chid);
        change.addProperty("ctype", c.ctype);
        change.addProperty("eid", c.eid);
        change.addProperty("field", c.field);
        change.addProperty("old", c.oldValue);
        change.addProperty("new", c.newValue);
        change.addProperty("created", c.created);
        o.add("change", change);
        o.add("match", api.matchShort(m, now));
        teams.add(Integer.toString(m.home), api.teamBasic(m.home));
        teams.add(Integer.toString(m.away), api.teamBasic(m.away));
        o.add("teams", teams);
        if (c.pid > 0 && store.players.containsKey(c.pid)) o.add("player", api.playerBasic(store.players.get(c.pid)));
        return o;
    }

    /** gson tree to maps, lists and numbers, which netty-socketio's JSON writer sends as they are. */
    static Object plain(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) m.put(x.getKey(), plain(x.getValue()));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) l.add(plain(x));
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            String s = p.getAsNumber().toString();
            return s.matches("-?\\d+") ? (Object) Long.parseLong(s) : (Object) p.getAsDouble();
        }
        return p.getAsString();
    }

    // -------------------------------------------------------------------------------------------
    // HTTP on the same port

    /** Answers every request whose path is not under /socket.io; passes the others on. */
    private final class HttpHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest)) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            QueryStringDecoder qs = new QueryStringDecoder(req.uri());
            if (qs.path().startsWith(SOCKET_PATH)) {
                ctx.fireChannelRead(msg);
                return;
            }
            Api.Reply reply;
            try {
                reply = api.handle(parse(req, qs));
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply = Api.Reply.json(500, Api.envelope(500, 205, String.valueOf(e)));
            } finally {
                req.release();
            }
            FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                    HttpResponseStatus.valueOf(reply.status), Unpooled.wrappedBuffer(reply.body));
            res.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.contentType);
            res.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, reply.body.length);
            if (HttpUtil.isKeepAlive(req)) {
                res.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
                ctx.writeAndFlush(res);
            } else {
                ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
            }
        }

        private Api.Request parse(FullHttpRequest req, QueryStringDecoder qs) {
            Api.Request r = new Api.Request();
            r.method = req.method().name();
            r.path = qs.path();
            int q = req.uri().indexOf('?');
            r.rawQuery = q < 0 ? "" : req.uri().substring(q + 1);
            for (Map.Entry<String, List<String>> e : qs.parameters().entrySet())
                if (!e.getValue().isEmpty()) r.query.put(e.getKey(), e.getValue().get(0));
            r.authorization = req.headers().get(HttpHeaderNames.AUTHORIZATION);
            if (req.method().equals(HttpMethod.POST) && req.content().isReadable()) {
                String type = String.valueOf(req.headers().get(HttpHeaderNames.CONTENT_TYPE)).toLowerCase();
                if (type.startsWith("multipart/form-data") || type.startsWith("application/x-www-form-urlencoded")) {
                    HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), req);
                    try {
                        for (InterfaceHttpData d : decoder.getBodyHttpDatas()) {
                            if (d instanceof FileUpload) {
                                FileUpload f = (FileUpload) d;
                                r.files.put(f.getName(), f.get());
                                r.fileNames.put(f.getName(), f.getFilename());
                            } else if (d instanceof Attribute) {
                                r.form.put(d.getName(), ((Attribute) d).getValue());
                            }
                        }
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    } finally {
                        decoder.destroy();
                    }
                } else {
                    // a body without a form content type: read it as url-encoded fields
                    QueryStringDecoder body = new QueryStringDecoder("?" + req.content().toString(StandardCharsets.UTF_8));
                    for (Map.Entry<String, List<String>> e : body.parameters().entrySet())
                        if (!e.getValue().isEmpty()) r.form.put(e.getKey(), e.getValue().get(0));
                }
            }
            return r;
        }
    }
}
