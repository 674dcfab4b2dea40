/*
 * Static helpers for the screens: the Shabnam fonts are loaded from assets, and styled text is
 * built as a SpannableString with a font, colour or bold range. The title builders and
 * setMenuItemTitle all get their font from getTypeface, so the font-type numbers mean the same
 * everywhere. layoutHeader shows or hides views by the current orientation and must be called
 * again after each rotation. Each of the two prompt dialogs records a user setting before it is
 * shown.
 */
package com.soldelin.sdm.util.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.soldelin.sdm.AboutActivity;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.util.JsonHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyTypefaceSpan;
import uk.co.chrisjenx.calligraphy.TypefaceUtils;

/**
 * Fonts and styled titles, header layout by orientation, units, and the intro and rate prompts.
 * Font types: 0 and 1 light, 2 regular, 3 and 4 bold, all of the Shabnam family.
 */
public class HeaderLayoutHelper {

    /**
     * Values below 0 also load the light file, and values above 4 are also bold; for type 4 the
     * regular file is loaded and Typeface.create applies a bold style to it rather than loading a
     * separate bold file.
     */
    public static Typeface getTypeface(int fontType, Context context) {
        // TypefaceUtils caches each loaded font.
        Typeface typeface = TypefaceUtils.load(context.getAssets(),
                fontType <= 1 ? "fonts/Shabnam-Light.ttf" : "fonts/Shabnam.ttf");
        return fontType >= 3 ? Typeface.create(typeface, Typeface.BOLD) : typeface;
    }

    public static void applyFont(TextView view, int fontType, Context context) {
        view.setTypeface(getTypeface(fontType, context));
    }

    /**
     * The whole text in the font of fontType.
     */
    public static SpannableString buildTitle(String text, int fontType, Context context) {
        SpannableString title = new SpannableString(text);
        // The span runs from 0 to the text's length, so every character gets the font; an empty
        // text gets a 0..0 span and renders nothing.
        title.setSpan(new CalligraphyTypefaceSpan(getTypeface(fontType, context)), 0, title.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

    /**
     * buildTitle in the colour colorRes.
     */
    public static SpannableString buildTitle(String text, int fontType, int colorRes, Context context) {
        SpannableString title = buildTitle(text, fontType, context);
        // The colour span is added on top of the font span from the other overload, so both styles
        // apply to the whole text.
        title.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorRes)), 0,
                title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

    /**
     * content with start..end in bold; start == end leaves it plain.
     */
    public static SpannableString createSpannable(String content, int start, int end) {
        SpannableString spannable = new SpannableString(content);
        // setSpan throws when end is before start, so only a real range is styled; for example,
        // content "Goal 2-1" with start 5 and end 8 bolds "2-1". An end beyond the text still
        // throws.
        if (start < end) {
            spannable.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public static void layoutHeader(Activity activity, View header, View pageIndicator) {
        // With a null ad view, only the header is switched.
        layoutHeader(activity, header, pageIndicator, null);
    }

    /**
     * A landscape screen is too short for the header and the ad above the pages: they show only in
     * portrait. Called again on every configuration change.
     */
    public static void layoutHeader(Activity activity, View header, View pageIndicator, View advertiseView) {
        if (activity == null) {
            return;
        }
        boolean portrait = isPortrait(activity);
        if (header != null) {
            header.setVisibility(portrait ? View.VISIBLE : View.GONE);
        }
        // In portrait the ad view's visibility is left as it is, so it is only ever hidden here
        // and never shown.
        if (advertiseView != null && !portrait) {
            advertiseView.setVisibility(View.GONE);
        }
    }

    public static int dpToPx(int dp, Context context) {
        // Rounds to the nearest pixel: at density 2.0, 16 dp gives 32 px; at density 1.5, 15 dp
        // gives 22.5, which rounds to 23.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static boolean isPortrait(Context context) {
        // Any orientation other than landscape, including undefined, counts as portrait.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void setMenuItemTitle(Menu menu, int itemId, int stringRes, Context context) {
        // The item must exist in the menu, because findItem returns null otherwise. Type 2 gives
        // the regular font.
        menu.findItem(itemId).setTitle(buildTitle(context.getString(stringRes), 2, context));
    }

    /**
     * Offers the app's introduction (AboutActivity) once.
     */
    public static void showIntroDialog(final Activity activity) {
        // The flag is set before the dialog appears, so a dialog dismissed with Later or the back
        // button still counts as shown.
        SDMApp.getUserSettings().setIntroShown(true);
        new AlertDialog.Builder(activity)
                .setMessage(R.string.sdm_intro_prompt)
                .setPositiveButton(R.string.sdm_app_intro, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, AboutActivity.class));
                    }
                })
                .setNegativeButton(R.string.sdm_later, null)
                .show();
    }

    /**
     * Asks once for a rating on the store page.
     */
    public static void showPromptDialog(final Activity activity) {
        // As with the intro, the prompt counts as shown whichever way the dialog is closed.
        SDMApp.getUserSettings().setPromptShown(true);
        new AlertDialog.Builder(activity)
                .setMessage(R.string.sdm_rate_prompt)
                .setPositiveButton(R.string.sdm_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        JsonHelper.openRatePage(activity);
                    }
                })
                .setNegativeButton(R.string.sdm_later, null)
                .show();
    }
}
