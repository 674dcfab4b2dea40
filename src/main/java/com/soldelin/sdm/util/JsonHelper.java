package com.soldelin.sdm.util;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.Patterns;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.node.NodeListsFragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * Reads the API's JSON (json-simple, and the notification service's org.json objects, which are
 * converted to json-simple on the way out), and holds the app's number, time, text and intent
 * helpers. An instance holds a parser, which is not thread-safe, so callers make one each time.
 * Times are Unix seconds throughout.
 */
public class JsonHelper {

    /**
     * how many content fragments may be stacked before new ones replace the top one
     */
    private static final int MAX_FRAGMENT_DEPTH = 8;

    /**
     * extra that tells SDMMainActivity which entity an OS notification opens
     */
    private static final String NOTIFICATION_CALLER_ID = "NotificationCallerId";

    private static final String NOTIFICATION_CHANNEL = "sdm_notifications";

    private static final Pattern INTEGER = Pattern.compile("-?\\d+");

    private final JSONParser parser = new JSONParser();

    /**
     * parse a JSON text
     *
     * @param text JSON text, may be null
     * @return the JSONObject or JSONArray (json-simple), or null for null or invalid text
     */
    public Object parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return parser.parse(text);
        } catch (Exception e) {
            Log.d("JsonHelper", "invalid JSON: " + e.getMessage());
            return null;
        }
    }

    /**
     * parse a JSON text and take one of its top-level keys
     *
     * @return the value of the key, or null
     */
    public Object parseField(String text, String key) {
        return getValue(parse(text), key);
    }

    /**
     * the value of a key in a json-simple or org.json object; org.json values come back as
     * json-simple, and JSON null as null
     *
     * @return the value, or null when json is not an object or the key is missing
     */
    public static Object getValue(Object json, String key) {
        if (json instanceof Map) {
            return ((Map<?, ?>) json).get(key);
        }
        if (json instanceof org.json.JSONObject) {
            Object value = ((org.json.JSONObject) json).opt(key);
            if (value == null || value == org.json.JSONObject.NULL) {
                return null;
            }
            if (value instanceof org.json.JSONObject || value instanceof org.json.JSONArray) {
                return JSONValue.parse(value.toString());
            }
            return value;
        }
        return null;
    }

    /**
     * the value of a key, unwrapped from a Drupal field ({"und":[{...}]} gives its first item)
     *
     * @return the value, or null when missing
     */
    public static Object getField(Object json, String key) {
        Object value = getValue(json, key);
        if (value instanceof Map && ((Map<?, ?>) value).containsKey("und")) {
            Object items = ((Map<?, ?>) value).get("und");
            return items instanceof List && !((List<?>) items).isEmpty() ? ((List<?>) items).get(0) : null;
        }
        return value;
    }

    /**
     * the items of an array value, unwrapped from a Drupal field ({"und":[...]})
     *
     * @return the items, or null when the value is missing or not an array
     */
    public static Object[] getArray(Object json, String key) {
        Object value = getValue(json, key);
        if (value instanceof Map) {
            value = ((Map<?, ?>) value).get("und");
        }
        return value instanceof List ? ((List<?>) value).toArray() : null;
    }

    /**
     * @return the value as int (numbers and numeric strings), -1 when missing or not a number
     */
    public static int getInt(Object json, String key) {
        return (int) getLong(json, key);
    }

    /**
     * @return the value as long (numbers and numeric strings), -1 when missing or not a number
     */
    public static long getLong(Object json, String key) {
        Object value = getValue(json, key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String text = ((String) value).trim();
            try {
                return Long.parseLong(text);
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(text);
                } catch (NumberFormatException e2) {
                    return -1;
                }
            }
        }
        return -1;
    }

    /**
     * @return the value as float (numbers and numeric strings), -1 when missing or not a number
     */
    public static float getFloat(Object json, String key) {
        Object value = getValue(json, key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value instanceof String) {
            try {
                return Float.parseFloat(((String) value).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * @return the value as text (other values as their JSON text), "" when missing or null
     */
    public static String getString(Object json, String key) {
        Object value = getValue(json, key);
        return value == null ? "" : value.toString();
    }

    /**
     * @return the keys of a json-simple or org.json object, or null when json is not an object
     */
    @SuppressWarnings("unchecked")
    public static Iterator<String> getKeys(Object json) {
        if (json instanceof Map) {
            List<String> keys = new ArrayList<>();
            for (Object key : ((Map<Object, Object>) json).keySet()) {
                keys.add(String.valueOf(key));
            }
            return keys.iterator();
        }
        if (json instanceof org.json.JSONObject) {
            return ((org.json.JSONObject) json).keys();
        }
        return null;
    }

    /**
     * the whole text (or number) as a long
     *
     * @return the number, or -1 when it is not a whole number
     */
    public static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value == null) {
            return -1;
        }
        try {
            return Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * the first whole number in a text, e.g. 12 in "week 12" or "follow 12"
     *
     * @return the number, or 0 when the text holds none
     */
    public static int extractInt(String text) {
        if (text != null) {
            Matcher matcher = INTEGER.matcher(text);
            if (matcher.find()) {
                try {
                    return Integer.parseInt(matcher.group());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /**
     * @return the current time in Unix seconds
     */
    public static long nowSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * @return seconds since a Unix time
     */
    public static long getTimeSince(long timestamp) {
        return nowSeconds() - timestamp;
    }

    /**
     * a "yyyy-MM-dd" date in Unix seconds (local midnight)
     *
     * @return the time, or -1 when the text is not such a date
     */
    public static long toTimestamp(String date) {
        Date parsed = parseDate(date);
        return parsed == null ? -1 : parsed.getTime() / 1000;
    }

    private static Date parseDate(String date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setLenient(false);
        try {
            return format.parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * whole years since a "yyyy-MM-dd" date, e.g. an age
     *
     * @return the years, or Integer.MAX_VALUE when the text is not such a date
     */
    public static int getAge(String date) {
        Date parsed = parseDate(date);
        if (parsed == null) {
            return Integer.MAX_VALUE;
        }
        Calendar then = Calendar.getInstance();
        then.setTime(parsed);
        Calendar now = Calendar.getInstance();
        int years = now.get(Calendar.YEAR) - then.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < then.get(Calendar.MONTH) ||
                (now.get(Calendar.MONTH) == then.get(Calendar.MONTH) &&
                        now.get(Calendar.DAY_OF_MONTH) < then.get(Calendar.DAY_OF_MONTH))) {
            years--;
        }
        return years;
    }

    /**
     * @return seconds since a "yyyy-MM-dd" date, Long.MAX_VALUE when the text is not such a date
     */
    public static long secondsSince(String date) {
        Date parsed = parseDate(date);
        return parsed == null ? Long.MAX_VALUE : getTimeSince(parsed.getTime() / 1000);
    }

    /**
     * @return the calendar year of a Unix time
     */
    public static int getYear(long timestamp, Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp * 1000);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * @return days since the start of the week (Saturday) for a Unix time, 0..6
     */
    public static int getDayOfWeek(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp * 1000);
        return (calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SATURDAY + 7) % 7;
    }

    /**
     * a duration as text, e.g. "3 days" (or "3d" in the short form)
     *
     * @param seconds the duration
     * @param shortForm whether to use the short unit names
     */
    public static String formatDuration(long seconds, boolean shortForm, Context context) {
        long[] units = {31536000, 2592000, 604800, 86400, 3600, 60, 1};
        int[] names = shortForm ?
                new int[]{R.string.sdm_duration_years_short, R.string.sdm_duration_months_short,
                        R.string.sdm_duration_weeks_short, R.string.sdm_duration_days_short,
                        R.string.sdm_duration_hours_short, R.string.sdm_duration_minutes_short,
                        R.string.sdm_duration_seconds_short} :
                new int[]{R.string.sdm_duration_years, R.string.sdm_duration_months,
                        R.string.sdm_duration_weeks, R.string.sdm_duration_days,
                        R.string.sdm_duration_hours, R.string.sdm_duration_minutes,
                        R.string.sdm_duration_seconds};
        int i = 0;
        while (i < units.length - 1 && seconds < units[i]) {
            i++;
        }
        return context.getString(names[i], Math.max(0, seconds / units[i]));
    }

    /**
     * a date as text
     *
     * @param timestamp Unix time
     * @param shortForm numbers only, e.g. "12/3"
     * @param withDayName prefix the day of the week (long form only)
     * @param withYear add the year
     */
    public static String formatDate(long timestamp, boolean shortForm, boolean withDayName, boolean withYear, Context context) {
        String pattern = shortForm ? (withYear ? "d/M/yyyy" : "d/M") :
                (withDayName ? "EEEE d MMMM" : "d MMMM") + (withYear ? " yyyy" : "");
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(timestamp * 1000));
    }

    /**
     * @return the clock time of a Unix time, "HH:mm"
     */
    public static String formatTime(long timestamp) {
        return new SimpleDateFormat("HH:mm", Locale.US).format(new Date(timestamp * 1000));
    }

    /**
     * @return the number with grouped thousands
     */
    public static String formatNumber(int number) {
        return String.format(Locale.US, "%,d", number);
    }

    /**
     * @return whether an internal response code is the authentication error
     */
    public static boolean isAuthError(int codeInternal) {
        return codeInternal == 3;
    }

    public static boolean isEmail(String text) {
        return text != null && Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static int getMaxFragmentDepth() {
        return MAX_FRAGMENT_DEPTH;
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    /**
     * @return the colour of a resource as "#rrggbb"
     */
    public static String getColorHex(int colorRes, Context context) {
        return String.format("#%06x", ContextCompat.getColor(context, colorRes) & 0xffffff);
    }

    /**
     * base URL of the article WebView, so the stylesheet's "fonts/..." come from the assets
     */
    public static String getBaseUrl() {
        return "file:///android_asset/";
    }

    /**
     * a Drupal file URI ("public://x") as a web address
     *
     * @return the address, or "" for a null or empty URI
     */
    public static String resolveUri(String uri) {
        if (uri == null || uri.length() == 0) {
            return "";
        }
        if (uri.startsWith("public://")) {
            return "https://www.sports-news.example/sites/default/files/" + uri.substring("public://".length());
        }
        return uri;
    }

    /**
     * show a short toast; safe from any thread
     */
    public static void showToast(final int resId, final Context context) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), resId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * show a short toast with the app context; safe from any thread
     */
    public static void showToast(final String text) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SDMApp.getContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void openUrl(String url, Context context) {
        startView(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), context);
    }

    public static void openMedia(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        startView(intent, context);
    }

    /**
     * open the news lists (latest first) in the main activity; another activity that asks for
     * them, such as About, is closed so that they show
     */
    public static void openNewsApp(Context context) {
        if (context instanceof Activity && context != SDMApp.getMainActivity()) {
            ((Activity) context).finish();
        }
        NodeListsFragment fragment = new NodeListsFragment();
        fragment.setNodeType("news");
        fragment.openEntityInternal(new SDMEntity(), false, true);
    }

    /**
     * open this app's store page
     */
    public static void openRatePage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }
        startView(intent, context);
    }

    /**
     * open an e-mail to the app's feedback address
     */
    public static void sendFeedback(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.sdm_feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.sdm_feedback_subject));
        startView(intent, context);
    }

    private static void startView(Intent intent, Context context) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d("JsonHelper", "no activity for " + intent);
        }
    }

    /**
     * show an OS notification that opens SDMMainActivity with the key as "NotificationCallerId"
     *
     * @param key entity key (type#id#tab), also the notification's tag
     * @param views custom content, may be null
     */
    public static void showNotification(Context context, String key, String title, String text, RemoteViews views) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
                    context.getString(R.string.sdm_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The main activity is named, not imported, so this helper does not depend on the screens.
        Intent intent = new Intent().setClassName(context.getPackageName(), "com.soldelin.sdm.SDMMainActivity");
        intent.putExtra(NOTIFICATION_CALLER_ID, key);
        // A fresh intent each time: SDMMainActivity reads the extra in onResume of a new instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pending = PendingIntent.getActivity(context, key.hashCode(), intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL)
                .setSmallIcon(R.drawable.sdm_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true);
        if (views != null) {
            builder.setCustomContentView(views);
        }
        manager.notify(key, 0, builder.build());
    }
}
