package com.soldelin.sdm.user;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user session (the logged-in user and the pending sign-up) and the user's settings, kept in
 * SharedPreferences. SDMApp creates one in init and hands it out as getUserSettings().
 */
public class UserModule {

    private final SharedPreferences preferences;

    /**
     * the logged-in user, or an empty user (id -1, token "") when logged out
     */
    private SDMUser user;

    public UserModule(Context context) {
        preferences = context.getSharedPreferences("sdm_user", Context.MODE_PRIVATE);
        user = readUser("user_");
    }

    /**
     * @return the logged-in user, never null
     */
    public synchronized SDMUser getUser() {
        return user;
    }

    /**
     * make a user the logged-in user and keep it
     */
    public synchronized void setUser(SDMUser user) {
        this.user = user;
        writeUser("user_", user);
    }

    /**
     * forget the logged-in user
     */
    public synchronized void clearUser() {
        setUser(new SDMUser());
    }

    /**
     * keep the account of a sign-up that is not yet signed in (id and number)
     */
    public synchronized void saveUserSignUpData(SDMUser user) {
        writeUser("signup_", user);
    }

    /**
     * @return the pending sign-up, never null; its id is -1 when there is none
     */
    public synchronized SDMUser getUserSignUpData() {
        return readUser("signup_");
    }

    private SDMUser readUser(String prefix) {
        SDMUser stored = new SDMUser();
        if (preferences.getInt(prefix + "id", -1) != -1) {
            stored.setId(preferences.getInt(prefix + "id", -1));
            stored.setUsername(preferences.getString(prefix + "username", ""));
            stored.setFirstName(preferences.getString(prefix + "firstname", ""));
            stored.setLastName(preferences.getString(prefix + "lastname", ""));
            stored.setPublicName(preferences.getString(prefix + "publicname", ""));
            stored.setToken(preferences.getString(prefix + "token", ""));
            stored.setCreated(preferences.getLong(prefix + "created", -1));
            stored.setImageAddress(preferences.getString(prefix + "image", null));
            stored.setSubscribed(preferences.getBoolean(prefix + "subscribed", false));
            stored.setReady(true);
            stored.setFull(true);
        }
        return stored;
    }

    private void writeUser(String prefix, SDMUser user) {
        preferences.edit()
                .putInt(prefix + "id", user.getId())
                .putString(prefix + "username", user.getUsername())
                .putString(prefix + "firstname", user.getFirstName())
                .putString(prefix + "lastname", user.getLastName())
                .putString(prefix + "publicname", user.getPublicName())
                .putString(prefix + "token", user.getToken())
                .putLong(prefix + "created", user.getCreated())
                .putString(prefix + "image", user.getImageAddress())
                .putBoolean(prefix + "subscribed", user.isSubscribed())
                .apply();
    }

    /**
     * @return when the app was last paused, in Unix seconds; 0 before the first pause
     */
    public long getLastActiveTime() {
        return preferences.getLong("last_active_time", 0);
    }

    public void setLastActiveTime(long time) {
        preferences.edit().putLong("last_active_time", time).apply();
    }

    public void setInstallTime(long time) {
        preferences.edit().putLong("install_time", time).apply();
    }

    public int getLaunchCount() {
        return preferences.getInt("launch_count", 0);
    }

    public void setLaunchCount(int count) {
        preferences.edit().putInt("launch_count", count).apply();
    }

    public boolean isIntroShown() {
        return preferences.getBoolean("intro_shown", false);
    }

    public void setIntroShown(boolean shown) {
        preferences.edit().putBoolean("intro_shown", shown).apply();
    }

    public boolean isPromptShown() {
        return preferences.getBoolean("prompt_shown", false);
    }

    public void setPromptShown(boolean shown) {
        preferences.edit().putBoolean("prompt_shown", shown).apply();
    }

    public boolean isNotificationsEnabled() {
        return preferences.getBoolean("notifications_enabled", true);
    }

    public void setNotificationsEnabled(boolean enabled) {
        preferences.edit().putBoolean("notifications_enabled", enabled).apply();
    }
}
