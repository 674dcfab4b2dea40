package com.soldelin.sdm;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import sdmserver.StandInServer;

/**
 * Starts the app the way the launcher does, for tests: the stand-in server (once per test JVM),
 * sdm.server pointed at it, and SDMMainActivity built by Robolectric. Use as
 * {@code @Rule public AppRule app = new AppRule();} in a RobolectricTestRunner test.
 */
public class AppRule extends ExternalResource {

    private static StandInServer server;
    private ActivityController<SDMMainActivity> controller;

    /** The stand-in server, started on a free port on first use. */
    public static synchronized StandInServer server() {
        if (server == null) {
            server = StandInServer.start(0);
        }
        return server;
    }

    @Override
    protected void before() throws Throwable {
        System.setProperty("sdm.server", server().baseUrl());
        // Robolectric keeps the app's static state from one test to the next: start each test
        // from a fresh SDMApp.
        resetStatics(SDMApp.class);
    }

    /** Builds SDMMainActivity (created, started, resumed, visible) and idles until its loads end. */
    public SDMMainActivity start() {
        controller = Robolectric.buildActivity(SDMMainActivity.class).setup();
        idle();
        return controller.get();
    }

    public SDMMainActivity activity() {
        return controller.get();
    }

    /** The activity's controller, to drive its lifecycle (pause, resume, destroy). */
    public ActivityController<SDMMainActivity> controller() {
        return controller;
    }

    /** Runs the main looper until no background load is running and nothing is due (up to 20 s). */
    public void idle() {
        idleUntil(() -> false);
    }

    /**
     * Runs the main looper until done is true, or no background load is running and nothing is due
     * (up to 20 s). Returns done's last value.
     */
    public boolean idleUntil(BooleanSupplier done) {
        return idleUntil(done, true);
    }

    /**
     * Runs the main looper until done is true (up to 20 s), whatever runs in the background: for a
     * picture, which the image loader fetches on threads of its own. Returns done's last value.
     */
    public boolean waitFor(BooleanSupplier done) {
        return idleUntil(done, false);
    }

    private boolean idleUntil(BooleanSupplier done, boolean stopWhenQuiet) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
            // Quiet twice in a row: a finished task may still be posting its result.
            quiet = busy ? 0 : quiet + 1;
            if (stopWhenQuiet && quiet >= 3) {
                break;
            }
            sleep(30);
        }
        return done.getAsBoolean();
    }

    /** Moves the clock on (delayed reloads run), then idles. */
    public void advance(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        idle();
    }

    /**
     * The alpha of the first-use hint's overlay (the view of the fragment in overall_frame, drawn
     * alone; draw with GraphicsMode NATIVE) at x, y of target's top left: 0 in its hole.
     */
    public static int hintAlpha(SDMMainActivity activity, View target, int x, int y) {
        View hint = activity.getSupportFragmentManager().findFragmentById(R.id.overall_frame).getView();
        Bitmap bitmap = Bitmap.createBitmap(hint.getWidth(), hint.getHeight(), Bitmap.Config.ARGB_8888);
        hint.draw(new Canvas(bitmap));
        int[] at = new int[2], origin = new int[2];
        target.getLocationInWindow(at);
        hint.getLocationInWindow(origin);
        return Color.alpha(bitmap.getPixel(at[0] - origin[0] + x, at[1] - origin[1] + y));
    }

    /** The texts of the visible TextViews under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Static fields back to their first values: primitives 0/false, collections new and empty,
     * other objects null; a final field's collections are emptied.
     */
    private static void resetStatics(Class<?> type) throws Exception {
        for (Field field : type.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(null);
            if (Modifier.isFinal(field.getModifiers())) {
                if (value != null && value.getClass().getName().startsWith("com.soldelin.")) {
                    clearCollections(value);
                }
            } else if (field.getType() == boolean.class) {
                field.setBoolean(null, false);
            } else if (field.getType().isPrimitive()) {
                field.set(null, 0);
            } else if (value instanceof Collection || value instanceof Map
                    || value instanceof android.util.SparseArray) {
                field.set(null, value.getClass().newInstance());
            } else {
                field.set(null, null);
            }
        }
    }

    private static void clearCollections(Object owner) throws Exception {
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            field.setAccessible(true);
            Object value = field.get(owner);
            if (value instanceof Collection) {
                ((Collection<?>) value).clear();
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            }
        }
    }
}
