/*
 * Exercises the core classes directly under Robolectric, with AppRule giving a fresh SDMApp and
 * the server address. The load test calls each loader's computeInput on the test thread and checks
 * that the registry in SDMApp keeps a single match instance that becomes full. The JSON tests feed
 * literal documents to JsonHelper and pin its fallbacks: -1 for missing or non-numeric numbers, ""
 * for missing or null strings, null for missing values and unparsable text. The dispatcher tests
 * use a Subscriber with two annotated methods to pin type matching, repeated registration and
 * changes made during a dispatch. The last test pins SDMConcurrent's waits with threads and short
 * joins.
 */
package com.soldelin.sdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.match.model.SDMMatches;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.SDMConcurrent;
import com.soldelin.sdm.util.SDMDispatcher;
import com.soldelin.sdm.util.SDMSubscribe;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The core: loading through HttpClient from the stand-in server, the JsonHelper readers,
 * Response.parseMessage, the dispatcher's delivery rules and SDMConcurrent.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * AppRule resets SDMApp statics and sets sdm.server so the loaders reach the test server.
     */
    @Rule
    public AppRule app = new AppRule();

    @Test
    public void loadsMatchListAndMatchFromServer() {
        SDMApp.configImageLoader(RuntimeEnvironment.getApplication());
        int live = AppRule.server().ids().liveMatch;
        long now = JsonHelper.nowSeconds();

        // The window runs from seven days before now to seven days after, in seconds: 7 * 86400 =
        // 604800 either side.
        SDMMatches list = new SDMMatches(new long[]{now - 7 * 86400, now + 7 * 86400});
        list.setFull(true);
        // computeInput runs the load on this thread and returns the Response, so no looper idling
        // is needed.
        Response listResponse = list.createLoader(list).computeInput();
        assertEquals(200, listResponse.getCode());
        SDMMatches loaded = (SDMMatches) listResponse.getObject();
        assertTrue(loaded.countAllMatches() > 0);
        // Loading the list registers its matches in SDMApp, which is how getMatch finds the live
        // one.
        SDMMatch listed = SDMApp.getMatch(live);
        assertTrue(listed.isLive() && listed.getHomeTid() > 0 && listed.getCompetition() != null);

        SDMMatch match = new SDMMatch(live);
        match.setFull(true);
        Response matchResponse = match.createLoader(match).computeInput();
        assertEquals(200, matchResponse.getCode());
        // the registry's one instance, now full
        assertSame(listed, matchResponse.getObject());
        assertTrue(listed.isFull());
        // Loading the full match also registers its home team.
        assertTrue(SDMApp.getTeam(listed.getHomeTid()) != null);
    }

    @Test
    public void jsonReadersGiveMissingValuesAndReadNumericStrings() {
        Object o = new JsonHelper().parse("{\"n\":\"12\",\"f\":\"0.5\",\"d\":3.7,\"t\":5,\"s\":null,\"w\":\"x1\"}");
        assertEquals(12, JsonHelper.getInt(o, "n"));
        // getInt reads numeric strings and truncates a double: "12" gives 12 and 3.7 gives 3.
        assertEquals(3, JsonHelper.getInt(o, "d"));
        assertEquals(0.5f, JsonHelper.getFloat(o, "f"), 0);
        assertEquals("5", JsonHelper.getString(o, "t"));
        // -1 stands for a missing key, a non-numeric string such as "x1" and a null object.
        assertEquals(-1, JsonHelper.getInt(o, "missing"));
        assertEquals(-1, JsonHelper.getInt(o, "w"));
        assertEquals(-1, JsonHelper.getLong(null, "n"));
        // getString gives "" both for a missing key and for a JSON null.
        assertEquals("", JsonHelper.getString(o, "missing"));
        assertEquals("", JsonHelper.getString(o, "s"));
        assertNull(JsonHelper.getValue(o, "missing"));
        assertNull(JsonHelper.getArray(o, "missing"));
        assertNull(JsonHelper.getKeys("text"));
        // parse returns null for null input and for broken text instead of throwing.
        assertNull(new JsonHelper().parse(null));
        assertNull(new JsonHelper().parse("{broken"));
        assertEquals("12", new JsonHelper().parseField("{\"data\":\"12\"}", "data"));
        // extractInt takes the digits out of text, 0 when there are none.
        assertEquals(123, JsonHelper.extractInt("follow 123"));
        assertEquals(0, JsonHelper.extractInt("week"));
        // The leading zero drops: "09121234567" gives 9121234567; any letter gives -1.
        assertEquals(9121234567L, JsonHelper.toLong("09121234567"));
        assertEquals(-1, JsonHelper.toLong("12a"));
    }

    @Test
    public void jsonReadersConvertOrgJsonAndUnwrapDrupalFields() throws Exception {
        org.json.JSONObject j = new org.json.JSONObject(
                "{\"code\":200,\"teams\":{\"1\":{\"tid\":1}},\"list\":[1,2],\"none\":null}");
        assertEquals(200, JsonHelper.getInt(j, "code"));
        // getValue turns org.json objects and arrays into json-simple ones and JSONObject.NULL
        // into null.
        assertTrue(JsonHelper.getValue(j, "teams") instanceof JSONObject);
        assertEquals(1, JsonHelper.getInt(JsonHelper.getValue(JsonHelper.getValue(j, "teams"), "1"), "tid"));
        assertTrue(JsonHelper.getValue(j, "list") instanceof JSONArray);
        assertNull(JsonHelper.getValue(j, "none"));
        assertEquals("", JsonHelper.getString(j, "none"));

        Object node = new JsonHelper().parse("{\"body\":{\"und\":[{\"value\":\"text\"}]},\"plain\":{\"value\":\"p\"},"
                + "\"empty\":{\"und\":[]},\"links\":{\"und\":[{\"url\":\"a\"},{\"url\":\"b\"}]},\"list\":[1]}");
        // getField unwraps the "und" list to its first item, takes a plain object as it is, and
        // gives null for an empty list.
        assertEquals("text", JsonHelper.getString(JsonHelper.getField(node, "body"), "value"));
        assertEquals("p", JsonHelper.getString(JsonHelper.getField(node, "plain"), "value"));
        assertNull(JsonHelper.getField(node, "empty"));
        // getArray unwraps the "und" list too, so index 1 is the second link; on a plain array it
        // gives its items.
        assertEquals("b", JsonHelper.getString(JsonHelper.getArray(node, "links")[1], "url"));
        assertEquals(1, JsonHelper.getArray(node, "list").length);
    }

    @Test
    public void parseMessageReadsOnlyA200Body() {
        // With HTTP 200 the body's code, code_internal and data replace the response's own: 201,
        // 21 and "1700" here.
        Response ok = new Response(200, "{\"code\":201,\"code_internal\":21,\"data\":\"1700\"}").parseMessage();
        assertEquals(201, ok.getCode());
        assertEquals(21, ok.getCodeInternal());
        assertEquals("1700", ok.getObject());

        // A non-200 keeps its HTTP code, sets code_internal to 404 and the object to "", without
        // reading the body.
        Response failed = new Response(500, "{\"code\":200}").parseMessage();
        assertEquals(500, failed.getCode());
        assertEquals(404, failed.getCodeInternal());
        assertEquals("", failed.getObject());

        // An unparsable 200 body gives code -1 and a null object.
        Response broken = new Response(200, "not json").parseMessage();
        assertEquals(-1, broken.getCode());
        assertNull(broken.getObject());
    }

    /**
     * Records what it receives; onEvent lets a test act from inside a delivery.
     */
    public static class Subscriber {
        final List<Object> got = new ArrayList<>();
        Runnable onEvent;

        /**
         * Receives events dispatched as Number, or as a subtype of it when supertypes are allowed.
         */
        @SDMSubscribe(type = Number.class)
        public void onNumber(Object number) {
            got.add(number);
            if (onEvent != null) {
                onEvent.run();
            }
        }

        /**
         * Without a type the parameter's type, String, applies; the throw after recording shows
         * that a failing subscriber does not end the dispatch.
         */
        @SDMSubscribe
        public void onText(String text) {
            got.add(text);
            throw new IllegalStateException("logged, not passed on");
        }
    }

    @Test
    public void dispatcherDeliversByAnnotationTypeAndSupertypeFlag() {
        SDMDispatcher dispatcher = new SDMDispatcher();
        Subscriber s = new Subscriber();
        // Registered twice to show that it is still delivered to once.
        dispatcher.register(s);
        dispatcher.register(s);

        dispatcher.dispatch(1, Integer.class, false); // exact type only: not Number
        assertTrue(s.got.isEmpty());
        dispatcher.dispatch(2, Integer.class, true); // Number is a supertype
        dispatcher.dispatch(3L, Number.class, false);
        dispatcher.dispatch("x", String.class, false); // default type: the parameter's
        dispatcher.dispatch("y", CharSequence.class, true); // String is no supertype of it
        // The three are 2, 3L and "x"; "y" went out as CharSequence, which String does not cover.
        assertEquals(3, s.got.size()); // registered twice, delivered once
        assertEquals("x", s.got.get(2));

        dispatcher.unregister(s);
        // A second unregister is harmless, and after it nothing arrives.
        dispatcher.unregister(s);
        dispatcher.dispatch(4, Number.class, false);
        assertEquals(3, s.got.size());
    }

    @Test
    public void dispatcherAllowsUnregisterAndRegisterDuringDispatch() {
        final SDMDispatcher dispatcher = new SDMDispatcher();
        final Subscriber a = new Subscriber();
        final Subscriber b = new Subscriber();
        final Subscriber c = new Subscriber();
        final Subscriber d = new Subscriber();
        // a and b each unregister the other, and c registers d, all from inside a delivery.
        a.onEvent = () -> dispatcher.unregister(b);
        b.onEvent = () -> dispatcher.unregister(a);
        c.onEvent = () -> dispatcher.register(d);
        dispatcher.register(a);
        dispatcher.register(b);
        dispatcher.register(c);

        dispatcher.dispatch(1, Number.class, false);
        // whichever ran first took the other out before its turn
        assertEquals(1, a.got.size() + b.got.size());
        assertEquals(1, c.got.size());
        // registered during the dispatch: only the next one reaches it
        assertTrue(d.got.isEmpty());
        dispatcher.dispatch(2, Number.class, false);
        assertEquals(1, d.got.size());
    }

    @Test
    public void concurrentExclusiveLockWaitsForWritersAndWritersForIt() throws Exception {
        final SDMConcurrent lock = new SDMConcurrent();
        lock.lockWrite();
        // The exclusive lock must wait until both writers are out.
        lock.lockWrite(); // writers do not wait for each other
        final boolean[] interrupted = new boolean[1];
        Thread exclusive = new Thread(() -> {
            lock.lockExclusive();
            interrupted[0] = Thread.currentThread().isInterrupted();
        });
        exclusive.start();
        // A 200 ms join that leaves the thread alive shows it is blocked.
        exclusive.join(200);
        assertTrue(exclusive.isAlive());
        lock.unlockWrite();
        exclusive.join(200);
        assertTrue("one writer is still in", exclusive.isAlive());
        // An interrupt does not end the wait; the lock comes with the interrupt kept.
        exclusive.interrupt();
        exclusive.join(200);
        assertTrue(exclusive.isAlive());
        // Releasing the last writer lets the exclusive lock in.
        lock.unlockWrite();
        exclusive.join(2000);
        assertFalse(exclusive.isAlive());
        // The thread saw its interrupt flag still set once it held the lock.
        assertTrue(interrupted[0]);

        // While the exclusive hold stays, a new writer waits, and an interrupt does not free it
        // either.
        Thread writer = new Thread(lock::lockWrite);
        writer.start();
        writer.join(200);
        assertTrue(writer.isAlive());
        writer.interrupt();
        writer.join(200);
        assertTrue(writer.isAlive());
        // unlockAll ends the exclusive hold, so the waiting writer gets in.
        lock.unlockAll();
        writer.join(2000);
        assertFalse(writer.isAlive());
    }
}
