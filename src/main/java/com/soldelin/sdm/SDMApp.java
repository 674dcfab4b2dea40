package com.soldelin.sdm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.soldelin.sdm.login.LoginActivity;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.model.SDMEntityPriority;
import com.soldelin.sdm.notification.NotificationController;
import com.soldelin.sdm.player.SDMPlayer;
import com.soldelin.sdm.team.SDMTeam;
import com.soldelin.sdm.user.SDMUser;
import com.soldelin.sdm.user.UserModule;
import com.soldelin.sdm.util.FollowCallback;
import com.soldelin.sdm.util.SDMDispatcher;
import com.soldelin.sdm.util.SerializableSparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * App-wide state: the main activity and its flags, the user session and settings, the
 * notification controller, the event dispatcher, and one shared instance per team, match and
 * player. SDMMainActivity calls init before super.onCreate on every creation.
 */
public class SDMApp {

    private static final SDMDispatcher dispatcher = new SDMDispatcher();

    private static Context context;
    private static SDMMainActivity mainActivity;
    private static ViewGroup mainLayout;
    private static UserModule userModule;
    private static NotificationController notificationManager;
    private static SDMEntityPriority competitionPriority;

    private static boolean advertiseByDefault;
    private static String announcementEndpoint;
    private static boolean activityPaused;
    private static long appExitAttemptedAt;
    private static int fragmentDepth;

    private static MenuItem exitItem;
    private static FollowCallback loginCaller;

    /**
     * whether onLoadInstanceState has run in this process, and whether it lost the saved state
     */
    private static boolean stateLoaded;
    private static boolean dataLost;

    private static SerializableSparseArray<SDMTeam> teams = new SerializableSparseArray<>();
    private static SerializableSparseArray<SDMMatch> matches = new SerializableSparseArray<>();
    private static SerializableSparseArray<SDMPlayer> players = new SerializableSparseArray<>();

    /**
     * Set up the user module and the notification controller (created from the given classes,
     * through a Context or a no-argument constructor). Only the first call creates them.
     */
    public static synchronized void init(Class<? extends UserModule> userModuleClass,
                                         Class<? extends NotificationController> controllerClass,
                                         SDMMainActivity activity) {
        context = activity.getApplicationContext();
        if (userModule == null) {
            userModule = create(userModuleClass);
        }
        if (notificationManager == null) {
            notificationManager = create(controllerClass);
        }
    }

    private static <T> T create(Class<T> type) {
        try {
            return type.getConstructor(Context.class).newInstance(context);
        } catch (NoSuchMethodException e) {
            try {
                return type.newInstance();
            } catch (Exception e2) {
                throw new IllegalStateException("cannot create " + type.getName(), e2);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    /**
     * Set up Universal Image Loader once; later calls do nothing. Also keeps the application
     * context.
     */
    public static synchronized void configImageLoader(Context ctx) {
        if (context == null) {
            context = ctx.getApplicationContext();
        }
        if (!ImageLoader.getInstance().isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(ctx.getApplicationContext())
                    .defaultDisplayImageOptions(options)
                    .build());
        }
    }

    public static Context getContext() {
        return context;
    }

    public static SDMDispatcher getDispatcher() {
        return dispatcher;
    }

    public static void setMainActivity(SDMMainActivity activity) {
        mainActivity = activity;
    }

    public static SDMMainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * keep the main layout (for the blurred backgrounds); null is ignored
     */
    public static void setMainLayout(ViewGroup layout) {
        if (layout != null) {
            mainLayout = layout;
        }
    }

    /**
     * Put a blurred picture of the main layout into an ImageView. Nothing happens without a laid
     * out main layout.
     */
    public static void setBlurredBackground(Context ctx, ImageView imageView) {
        ViewGroup layout = mainLayout;
        if (layout == null || imageView == null || layout.getWidth() < 8 || layout.getHeight() < 8) {
            return;
        }
        // Drawn at an eighth of the size, then smoothed, and stretched back by the ImageView.
        int scale = 8;
        Bitmap bitmap = Bitmap.createBitmap(layout.getWidth() / scale, layout.getHeight() / scale, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(1f / scale, 1f / scale);
        layout.draw(canvas);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(boxBlur(bitmap, 2));
    }

    private static Bitmap boxBlur(Bitmap bitmap, int radius) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] in = new int[w * h];
        int[] out = new int[w * h];
        bitmap.getPixels(in, 0, w, 0, 0, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -radius; dy <= radius; dy++) {
                    for (int dx = -radius; dx <= radius; dx++) {
                        int xx = x + dx, yy = y + dy;
                        if (xx >= 0 && xx < w && yy >= 0 && yy < h) {
                            int c = in[yy * w + xx];
                            a += c >>> 24;
                            r += (c >> 16) & 0xff;
                            g += (c >> 8) & 0xff;
                            b += c & 0xff;
                            n++;
                        }
                    }
                }
                out[y * w + x] = ((a / n) << 24) | ((r / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        bitmap.setPixels(out, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * keep the logout item, to update its title on login and logout (the notification view is
     * kept by the notification controller, see NotificationController.setNotificationView)
     */
    public static void initWidgets(MenuItem exit, View notification) {
        exitItem = exit;
        updateExitItem();
    }

    private static void updateExitItem() {
        final MenuItem item = exitItem;
        if (item == null || context == null) {
            return;
        }
        // Menu items belong to the UI thread; logout can come from the socket thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                item.setTitle(context.getString(isLogin() ? R.string.sdm_logout : R.string.sdm_login));
            }
        });
    }

    public static void setAdvertiseByDefault(boolean advertise) {
        advertiseByDefault = advertise;
    }

    public static boolean isAdvertiseByDefault() {
        return advertiseByDefault;
    }

    public static void setAnnouncementEndpoint(String endpoint) {
        announcementEndpoint = endpoint;
    }

    public static void setActivityPaused(boolean paused) {
        activityPaused = paused;
    }

    public static boolean isActivityPaused() {
        return activityPaused;
    }

    /**
     * @return the time of the last back press that asked to exit, in Unix seconds
     */
    public static long getAppExitAttemptedAt() {
        return appExitAttemptedAt;
    }

    public static void setAppExitAttemptedAt(long time) {
        appExitAttemptedAt = time;
    }

    public static synchronized int getFragmentDepth() {
        return fragmentDepth;
    }

    public static synchronized void increaseFragmentDepth() {
        fragmentDepth++;
    }

    /**
     * lower the depth, never below 0
     */
    public static synchronized void decreaseFragmentDepth() {
        if (fragmentDepth > 0) {
            fragmentDepth--;
        }
    }

    public static synchronized SDMEntityPriority getCompetitionPriority() {
        if (competitionPriority == null) {
            competitionPriority = new SDMEntityPriority("competition", getContext());
        }
        return competitionPriority;
    }

    /**
     * keep pending changes: competition order, notifications; and tell the notification service
     * whether the app is in the background
     */
    public static void flushChangesToResources() {
        if (competitionPriority != null) {
            competitionPriority.save();
        }
        if (notificationManager != null) {
            notificationManager.save();
            notificationManager.startService(-1);
        }
    }

    /**
     * on resume: restart the notification service, asking for what came while paused
     */
    public static void checkResources() {
        if (context != null) {
            configImageLoader(context);
        }
        if (notificationManager != null) {
            notificationManager.checkNotifications();
        }
    }

    public static UserModule getUserSettings() {
        return userModule;
    }

    public static NotificationController getNotificationManager() {
        return notificationManager;
    }

    /**
     * @return the logged-in user, or an empty user (id -1, token "") when logged out
     */
    public static SDMUser getUser() {
        UserModule module = userModule;
        return module != null ? module.getUser() : new SDMUser();
    }

    public static int getUserId() {
        return getUser().getId();
    }

    public static boolean isLogin() {
        SDMUser user = getUser();
        return user.getId() > 0 && user.getToken() != null && user.getToken().length() > 0;
    }

    /**
     * Make a user the logged-in user: keep it, dispatch it to SDMUser subscribers, reconnect the
     * notification service with its token and update the logout item.
     */
    public static void login(SDMUser user) {
        userModule.setUser(user);
        dispatcher.dispatch(user, SDMUser.class, true);
        if (notificationManager != null) {
            notificationManager.startService(-1);
        }
        updateExitItem();
    }

    /**
     * Forget the user at once, and the user's likes and follows of the kept teams and matches
     * (logged out, nothing is liked or followed); safe from any thread.
     */
    public static void logout() {
        if (userModule != null) {
            userModule.clearUser();
        }
        synchronized (SDMApp.class) {
            for (int i = 0; i < teams.size(); i++) {
                teams.valueAt(i).setLikedFrom(0);
                teams.valueAt(i).setFollowedFrom(0);
            }
            for (int i = 0; i < matches.size(); i++) {
                matches.valueAt(i).setFollowedFrom(0);
            }
        }
        if (notificationManager != null) {
            notificationManager.startService(-1);
        }
        updateExitItem();
    }

    /**
     * open the login screen; the caller is told the result through reportToLoginCaller
     *
     * @param caller told the logged-in user, or null when the login is left; may be null
     */
    public static void showLogin(FollowCallback caller) {
        loginCaller = caller;
        Context from = mainActivity != null ? mainActivity : context;
        Intent intent = new Intent(from, LoginActivity.class);
        if (!(from instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        from.startActivity(intent);
    }

    /**
     * tell the caller of showLogin the result once
     */
    public static void reportToLoginCaller(Object result) {
        FollowCallback caller = loginCaller;
        loginCaller = null;
        if (caller != null) {
            caller.onFollowChanged(result);
        }
    }

    public static void saveUserSignUpData(SDMUser user) {
        userModule.saveUserSignUpData(user);
    }

    public static SDMUser getUserSignUpData() {
        return userModule.getUserSignUpData();
    }

    public static synchronized SDMTeam getTeam(int id) {
        return teams.get(id);
    }

    public static synchronized SDMMatch getMatch(int id) {
        return matches.get(id);
    }

    public static synchronized SDMPlayer getPlayer(int id) {
        return players.get(id);
    }

    /**
     * @return the shared instance of the team, with the given one merged into it; null for null
     */
    public static synchronized SDMTeam addTeam(SDMTeam team) {
        return add(teams, team);
    }

    /**
     * @return the shared instance of the match, with the given one merged into it; null for null
     */
    public static synchronized SDMMatch addMatch(SDMMatch match) {
        return add(matches, match);
    }

    /**
     * @return the shared instance of the player, with the given one merged into it; null for null
     */
    public static synchronized SDMPlayer addPlayer(SDMPlayer player) {
        return add(players, player);
    }

    private static <T extends SDMEntity> T add(SerializableSparseArray<T> registry, T entity) {
        // An entity without an id (-1, e.g. a notification's absent match) is not shared: lookups
        // of -1 (SDMCompetition.getMatchId past the end) must find nothing.
        if (entity == null || entity.getId() < 0) {
            return entity;
        }
        T existing = registry.get(entity.getId());
        if (existing == null || existing == entity) {
            registry.put(entity.getId(), entity);
            return entity;
        }
        // A bare id (not parsed, e.g. new SDMMatch(id)) carries nothing to merge, and merging it
        // would reset values such as a match's follow time.
        if (entity.isReady()) {
            existing.attachTo(entity);
        }
        return existing;
    }

    private static File stateFile() {
        return new File(context.getCacheDir(), "sdm_state.ser");
    }

    /**
     * keep the entities and the fragment depth, in case the process is ended while paused
     */
    public static synchronized void onSaveInstanceState() {
        if (context == null) {
            return;
        }
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(stateFile()));
            out.writeObject(teams);
            out.writeObject(matches);
            out.writeObject(players);
            out.writeInt(fragmentDepth);
            out.close();
        } catch (Exception e) {
            Log.d("SDMApp", "state not saved: " + e);
            stateFile().delete();
        }
    }

    /**
     * The first call in a process restores what onSaveInstanceState kept (when the process was
     * ended); isDataLost then tells whether that failed. Later calls find the state in place.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void onLoadInstanceState() {
        if (stateLoaded || context == null) {
            dataLost = false;
            return;
        }
        stateLoaded = true;
        File file = stateFile();
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            teams = (SerializableSparseArray<SDMTeam>) in.readObject();
            matches = (SerializableSparseArray<SDMMatch>) in.readObject();
            players = (SerializableSparseArray<SDMPlayer>) in.readObject();
            fragmentDepth = in.readInt();
            in.close();
            dataLost = false;
        } catch (Exception e) {
            Log.d("SDMApp", "no state restored: " + e);
            teams = new SerializableSparseArray<>();
            matches = new SerializableSparseArray<>();
            players = new SerializableSparseArray<>();
            fragmentDepth = 0;
            dataLost = true;
        }
        file.delete();
    }

    /**
     * @return whether this process started without the state of the one before (the restored
     * screens then have no data)
     */
    public static boolean isDataLost() {
        return dataLost;
    }
}
