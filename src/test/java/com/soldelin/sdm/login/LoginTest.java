/*
 * Drives the sign-up, verification, sign-in, profile, logout and like/follow flows end to end
 * under Robolectric, with AppRule starting SDMMainActivity and AppRule.server() holding accounts
 * and codes. Each test starts the main activity, builds LoginActivity from the intent the main
 * activity started, and then walks its steps. At each step it checks which fragment sits in the
 * login frame, fills SDMEditText fields and clicks buttons. The app is idled after each click so
 * replies land before the next assertion. Tests that change an account make a new number with
 * newNumber and newAccount, while the shared account from server().ids() is only signed into and
 * read. The helpers at the end hold the repeated steps, and all of them need the main field set by
 * app.start first.
 */
package com.soldelin.sdm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soldelin.sdm.AppRule;
import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.SDMMainActivity;
import com.soldelin.sdm.match.SDMMatchFragment;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.team.SDMTeam;
import com.soldelin.sdm.team.SDMTeamFragment;
import com.soldelin.sdm.user.SDMUser;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.view.SDMEditText;
import com.soldelin.sdm.util.view.SDMFourStateButton;
import com.soldelin.sdm.util.view.SDMLikeFollowWidget;
import com.soldelin.sdm.view.SDMEntityFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import sdmserver.StandInServer;

/**
 * Issue 9, from the start against the stand-in server: sign up, verify and sign in; sign-in and
 * field errors; the profile; logout; following and liking. Accounts that a test changes are made
 * fresh, since the server lives as long as the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The value is 7 characters, which lies within the 6 to 32 length rule that fieldRules checks.
     * The two-argument signIn, newAccount and stored all use it, so any account made here can be
     * signed into later.
     */
    private static final String PASSWORD = "secret1";
    /**
     * This counter is raised on each newNumber call, so two numbers made in the same millisecond
     * still differ.
     */
    private static int accounts;

    @Rule
    public AppRule app = new AppRule();

    /**
     * Each test sets this from app.start(), and menuItem, select and openedLogin read it, so
     * app.start must run before them.
     */
    private SDMMainActivity main;

    @Test
    public void signUpVerifyAndSignIn() {
        main = app.start();
        // While logged out, the action_logout item serves as the login entry and carries the "Log
        // in" title.
        assertEquals("Log in", menuItem(R.id.action_logout).getTitle().toString());
        LoginActivity login = openLogin();
        click(step(login, WelcomeFragment.class), R.id.sign_up_button);
        String number = newNumber();
        View phone = step(login, PhoneFragment.class);
        type(phone, R.id.number_field, number);
        type(phone, R.id.password_field, PASSWORD);
        type(phone, R.id.confirmation_field, PASSWORD);
        click(phone, R.id.submit_button);
        // A valid sign-up moves on to the sign-in step, not straight to verification.
        step(login, SignInFragment.class);
        // Back from sign in shows Welcome alone, and its sign in comes back.
        login.onBackPressed();
        app.idle();
        step(login, WelcomeFragment.class);
        // A count of one checks that Back removed the sign-up steps instead of leaving them
        // stacked under Welcome.
        assertEquals(1, login.getSupportFragmentManager().getFragments().size());
        click(step(login, WelcomeFragment.class), R.id.sign_in_button);

        // Sign in is prefilled with the new number; the account is not verified yet.
        View signIn = step(login, SignInFragment.class);
        assertEquals(number, field(signIn, R.id.username_field).getText().toString());
        type(signIn, R.id.password_field, PASSWORD);
        click(signIn, R.id.submit_button);
        // Because the account is still unverified, signing in leads to the code step instead of
        // finishing.
        View message = step(login, MessageFragment.class);
        // The code is read from the server for this exact number, the same way a user would read
        // it from the message.
        type(message, R.id.code_field, AppRule.server().verificationCode(number));
        click(message, R.id.submit_button);
        // Verifying returns to sign-in, so the number and PASSWORD are entered once more through
        // the helper.
        signIn(login, number);

        assertTrue(SDMApp.isLogin());
        assertEquals(number, SDMApp.getUser().getUsername());
        assertEquals("Log out", menuItem(R.id.action_logout).getTitle().toString());
        // The new account has no name yet: the name step stores one and closes the activity.
        giveName(login, "Mina", "Rahimi");
        assertTrue(login.isFinishing());
        assertEquals("Mina", SDMApp.getUser().getFirstName());
    }

    @Test
    public void wrongPasswordAndBrokenRulesShowTheirErrors() {
        main = app.start();
        LoginActivity login = openLogin();
        click(step(login, WelcomeFragment.class), R.id.sign_in_button);
        View signIn = step(login, SignInFragment.class);
        // This signs in as the shared account but with a password the server rejects.
        type(signIn, R.id.username_field, AppRule.server().ids().username);
        type(signIn, R.id.password_field, "wrong-password");
        click(signIn, R.id.submit_button);
        // The toast text is the server's reply, so this checks that a request did go out.
        assertEquals("wrong username or password", ShadowToast.getTextOfLatestToast());
        assertFalse(SDMApp.isLogin());

        // A field that breaks a rule shows its error, and no request goes out (its reply would
        // show a toast).
        ShadowToast.reset();
        // "abcde" is 5 characters, one under the minimum that fieldRules shows is accepted.
        type(signIn, R.id.password_field, "abcde");
        click(signIn, R.id.submit_button);
        assertEquals(login.getString(R.string.sdm_password_invalid_length), error(signIn, R.id.password_field));

        // The main activity is still logged out, so its logout item opens a fresh LoginActivity
        // from a new intent.
        login = openLogin();
        click(step(login, WelcomeFragment.class), R.id.sign_up_button);
        View phone = step(login, PhoneFragment.class);
        // The number has 10 digits, one short of the 11 that isMobileValid accepts.
        type(phone, R.id.number_field, "0912345678");
        type(phone, R.id.password_field, PASSWORD);
        type(phone, R.id.confirmation_field, PASSWORD);
        click(phone, R.id.submit_button);
        assertEquals(login.getString(R.string.sdm_mobile_invalid_number), error(phone, R.id.number_field));
        // The same view instance shows that the activity stayed on the phone step.
        assertTrue(step(login, PhoneFragment.class) == phone);

        // An unverified account makes signIn return the code step's view.
        String number = newAccount(false);
        login = openLogin();
        click(step(login, WelcomeFragment.class), R.id.sign_in_button);
        View message = signIn(login, number);
        // Five digits break the six-digit rule, so only the field error should show.
        type(message, R.id.code_field, "12345");
        click(message, R.id.submit_button);
        assertEquals(login.getString(R.string.sdm_code_6_digit), error(message, R.id.code_field));
        // No toast since the reset means no verify request was sent.
        assertNull(ShadowToast.getLatestToast());
        // The server still holds a code for the number, since no verification reached it.
        assertNotNull(AppRule.server().verificationCode(number));
    }

    @Test
    public void profileShowsAndEditsTheNames() {
        main = app.start();
        // Logged out, the profile action opens sign-in.
        select(R.id.action_profile);
        LoginActivity login = openedLogin();
        click(step(login, WelcomeFragment.class), R.id.sign_in_button);
        String number = newAccount(true);
        // The new verified account has no name yet, so signIn returns the RegisterFragment view,
        // which giveName fills.
        giveName(login, signIn(login, number), "Mina", "Rahimi");

        select(R.id.action_profile);
        View profile = main.findViewById(R.id.user_header);
        assertEquals("Mina Rahimi", text(profile, R.id.user_first_name));
        // Only the prefix is checked, because the rest of the text depends on when the account was
        // made.
        assertTrue(text(profile, R.id.user_duration).startsWith(main.getString(R.string.sdm_member_from)));

        profile.findViewById(R.id.btn_profile_edit).performClick();
        // The edit button opens an AlertDialog, which is the most recent dialog shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SDMEditText) dialog.findViewById(R.id.first_name_field)).setText("Sara");
        ((SDMEditText) dialog.findViewById(R.id.last_name_field)).setText("Karimi");
        // The positive button sends the names, and idling lets the reply close the dialog and
        // refresh the header.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle();
        assertFalse(dialog.isShowing());
        assertEquals("Sara Karimi", text(main.findViewById(R.id.user_header), R.id.user_first_name));
        // stored() signs in afresh, so these values come from the server and not from the app's
        // cached user.
        assertEquals("Sara", stored(number).getFirstName());
        assertEquals("Karimi", stored(number).getLastName());
    }

    @Test
    public void logoutLogsOutAndSaysSo() {
        main = app.start();
        StandInServer.Ids ids = AppRule.server().ids();
        LoginActivity login = openLogin();
        click(step(login, WelcomeFragment.class), R.id.sign_in_button);
        String username = ids.username;
        // The shared account already has a name, so sign-in finishes the activity without a name
        // step.
        signIn(login, username, ids.password);
        assertTrue(login.isFinishing());
        assertTrue(SDMApp.isLogin());
        // The test account likes and follows the team and follows the cup match to come.
        SDMLikeFollowWidget team = open(new SDMTeamFragment(), new SDMTeam(ids.team), R.id.like_follow);
        // A from-value above zero means liked or followed, and zero means not, which the logout
        // part relies on.
        assertTrue(team.getLikedFrom() > 0 && team.getFollowedFrom() > 0);
        assertTrue(open(new SDMMatchFragment(), new SDMMatch(ids.upcomingMatch), R.id.follow).getFollowedFrom() > 0);

        // While logged in, the same item logs out.
        select(R.id.action_logout);
        assertFalse(SDMApp.isLogin());
        // The toast is the logged-out string, a space, then the username that was signed in.
        assertEquals(main.getString(R.string.sdm_logged_out) + " " + username, ShadowToast.getTextOfLatestToast());
        assertEquals("Log in", menuItem(R.id.action_logout).getTitle().toString());
        // Pages opened now show the server's state for no one: nothing liked or followed.
        team = open(new SDMTeamFragment(), new SDMTeam(ids.team), R.id.like_follow);
        assertEquals(0, team.getLikedFrom());
        assertEquals(0, team.getFollowedFrom());
        assertEquals(0, open(new SDMMatchFragment(), new SDMMatch(ids.upcomingMatch), R.id.follow).getFollowedFrom());
    }

    @Test
    public void followAndLikeATeamAndAMatch() throws Exception {
        main = app.start();
        StandInServer.Ids ids = AppRule.server().ids();
        // Logged out, the tap opens sign-in and is repeated after it.
        SDMLikeFollowWidget team = open(new SDMTeamFragment(), new SDMTeam(ids.team), R.id.like_follow);
        // The tap happens while logged out, so it opens sign-in; the follow is replayed after
        // signing in, which is why no second tap comes before the check below.
        team.getFollowButton().performClick();
        app.idle();
        LoginActivity login = openedLogin();
        click(step(login, WelcomeFragment.class), R.id.sign_in_button);
        giveName(login, signIn(login, newAccount(true)), "Mina", "Rahimi");
        assertTrue(team.getFollowedFrom() > 0);

        // The like button toggles: the first tap sets liked-from and the second clears it to zero.
        team.getLikeButton().performClick();
        app.idle();
        assertTrue(team.getLikedFrom() > 0);
        team.getLikeButton().performClick();
        app.idle();
        assertEquals(0, team.getLikedFrom());

        // The server keeps them: a fresh page reads them back.
        team = open(new SDMTeamFragment(), new SDMTeam(ids.team), R.id.like_follow);
        assertTrue(team.getFollowedFrom() > 0);
        assertEquals(0, team.getLikedFrom());
        // Unfollowing first sets up the next case, a like while not following.
        team.getFollowButton().performClick();
        app.idle();
        assertEquals(0, team.getFollowedFrom());
        // A like while not following follows too: the follow stays busy until its own reply, and
        // each is tracked as what it is.
        SDMFourStateButton follow = (SDMFourStateButton) team.getFollowButton();
        team.getLikeButton().performClick();
        boolean followBusy = false;
        // task by task, to see the buttons between the like's reply and the follow's
        for (long end = System.currentTimeMillis() + 10000; team.getFollowedFrom() <= 0 && System.currentTimeMillis() < end; ) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(5);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            // The flag latches to true if, at any point between tasks, the like is done while the
            // follow still reads "busy" and cannot be clicked.
            followBusy |= team.getLikedFrom() > 0 && "busy".equals(follow.getState()) && !follow.isClickable();
        }
        assertTrue(followBusy);
        app.idle();
        assertTrue(team.getFollowedFrom() > 0);
        // The last two Tracker log messages must be the like and then the follow, each named for
        // what it is.
        List<ShadowLog.LogItem> tracked = ShadowLog.getLogsForTag("Tracker");
        assertEquals(Arrays.asList("SDMTeam: like", "SDMTeam: follow"), Arrays.asList(
                tracked.get(tracked.size() - 2).msg, tracked.get(tracked.size() - 1).msg));
        // This unfollows so the team can be followed again when the limit is checked below.
        follow.performClick();
        app.idle();

        SDMLikeFollowWidget match = open(new SDMMatchFragment(), new SDMMatch(ids.upcomingMatch), R.id.follow);
        match.getFollowButton().performClick();
        app.idle();
        assertTrue(match.getFollowedFrom() > 0);
        match.getFollowButton().performClick();
        app.idle();
        assertEquals(0, match.getFollowedFrom());

        // Past the server's limit (5 teams) the limit message shows.
        for (int tid = 101, followed = 0; followed < 5; tid++) {
            if (tid != ids.team) {
                HttpClient.request(String.format(Locale.US, "https://api.example/v1/user/likefollow?method=create&kind=1&entity_type=team&entity_id=%d", tid),
                        null, SDMApp.getUser().getToken(), 5);
                followed++;
            }
        }
        team = open(new SDMTeamFragment(), new SDMTeam(ids.team), R.id.like_follow);
        team.getFollowButton().performClick();
        String limit = main.getString(R.string.sdm_maximum_reached) + " (5 " + main.getString(R.string.sdm_team) + ")";
        // The limit reply arrives asynchronously, so the app idles until that toast text appears.
        app.idleUntil(() -> limit.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(limit, ShadowToast.getTextOfLatestToast());
        // A refused follow leaves the team not followed.
        assertEquals(0, team.getFollowedFrom());
    }

    /** The rules the steps check their fields with, at their bounds. */
    @Test
    public void fieldRules() {
        // Eleven digits are accepted, while ten digits, all zeros or a letter are rejected.
        assertTrue(LoginActivity.isMobileValid("09123456789"));
        assertFalse(LoginActivity.isMobileValid("0912345678"));
        assertFalse(LoginActivity.isMobileValid("00000000000"));
        assertFalse(LoginActivity.isMobileValid("0912345678a"));
        // Passwords are accepted from 6 to 32 characters, with both bounds checked on each side.
        assertFalse(LoginActivity.isPasswordLengthValid("abcde"));
        assertTrue(LoginActivity.isPasswordLengthValid("abcdef"));
        assertTrue(LoginActivity.isPasswordLengthValid(repeat('a', 32)));
        assertFalse(LoginActivity.isPasswordLengthValid(repeat('a', 33)));
        // An empty pair fails even though the two strings are equal, and a difference only in case
        // also fails.
        assertFalse(LoginActivity.isConfirmationMatching("", ""));
        assertFalse(LoginActivity.isConfirmationMatching("abcdef", "abcdeF"));
        // A leading zero is allowed in a code, but all zeros and any letter are not.
        assertTrue(LoginActivity.isCodeValid("012345"));
        assertFalse(LoginActivity.isCodeValid("000000"));
        assertFalse(LoginActivity.isCodeValid("12345a"));
        // Names must be 1 to 64 characters.
        assertFalse(LoginActivity.isNameLengthValid(""));
        assertTrue(LoginActivity.isNameLengthValid(repeat('n', 64)));
        assertFalse(LoginActivity.isNameLengthValid(repeat('n', 65)));
    }

    /** A token the server no longer takes logs the user out, and the tap asks for sign-in again. */
    @Test
    public void rejectedTokenLogsOutAndAsksForSignIn() {
        main = app.start();
        LoginActivity login = openLogin();
        click(step(login, WelcomeFragment.class), R.id.sign_in_button);
        giveName(login, signIn(login, newAccount(true)), "Mina", "Rahimi");
        SDMLikeFollowWidget team = open(new SDMTeamFragment(), new SDMTeam(AppRule.server().ids().team), R.id.like_follow);
        // The server refuses this token, so the next request that needs a login gets rejected.
        SDMApp.getUser().setToken("expired");
        team.getFollowButton().performClick();
        app.idle();
        assertFalse(SDMApp.isLogin());
        // openedLogin asserts that the next activity started is LoginActivity.
        assertNotNull(openedLogin());
    }

    // --- helpers ---

    private MenuItem menuItem(int id) {
        // The menu is read from the toolbar, so its titles reflect the login state the activity
        // last set.
        return ((Toolbar) main.findViewById(R.id.sdm_toolbar)).getMenu().findItem(id);
    }

    private void select(int id) {
        // This calls the activity's own handler directly, then idles so any activity start or
        // request it triggers completes.
        main.onOptionsItemSelected(menuItem(id));
        app.idle();
    }

    /** Logged out, the logout item opens sign-in. */
    private LoginActivity openLogin() {
        // The item opens sign-in only while logged out; when logged in it logs out.
        select(R.id.action_logout);
        return openedLogin();
    }

    private LoginActivity openedLogin() {
        // getNextStartedActivity takes the intent off the queue, so each start can be read only
        // once.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not launch started activities, so one is built from the captured intent
        // and set up to resumed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        app.idle();
        return login;
    }

    /** The view of the step shown, which must be of the given class. */
    private static View step(LoginActivity login, Class<? extends Fragment> type) {
        // The login frame holds the current step; a class mismatch fails the assertion.
        Fragment step = login.getSupportFragmentManager().findFragmentById(R.id.login_base_frame);
        assertEquals(type, step.getClass());
        return step.getView();
    }

    /** Signs in from the sign-in step; returns the next step's view, if the activity goes on. */
    private View signIn(LoginActivity login, String number, String password) {
        View signIn = step(login, SignInFragment.class);
        type(signIn, R.id.username_field, number);
        type(signIn, R.id.password_field, password);
        click(signIn, R.id.submit_button);
        // Whatever step now fills the frame is returned: the code step, the name step, or the same
        // sign-in step after an error.
        Fragment next = login.getSupportFragmentManager().findFragmentById(R.id.login_base_frame);
        return next.getView();
    }

    private View signIn(LoginActivity login, String number) {
        return signIn(login, number, PASSWORD);
    }

    private void giveName(LoginActivity login, String first, String last) {
        giveName(login, step(login, RegisterFragment.class), first, last);
    }

    private void giveName(LoginActivity login, View names, String first, String last) {
        // The check is by class, because the view passed in may come from signIn instead of step.
        assertEquals(RegisterFragment.class, login.getSupportFragmentManager().findFragmentById(R.id.login_base_frame).getClass());
        type(names, R.id.first_name_field, first);
        type(names, R.id.last_name_field, last);
        click(names, R.id.submit_button);
        assertTrue(login.isFinishing());
    }

    private SDMLikeFollowWidget open(SDMEntityFragment page, com.soldelin.sdm.model.SDMEntity entity, int widgetId) {
        // The page loads its entity asynchronously, so idling comes before its widget is read.
        page.openEntity(entity);
        app.idle();
        return (SDMLikeFollowWidget) page.getView().findViewById(widgetId);
    }

    private void click(View step, int id) {
        step.findViewById(id).performClick();
        app.idle();
    }

    private static SDMEditText field(View step, int id) {
        return (SDMEditText) step.findViewById(id);
    }

    private static void type(View step, int id, String text) {
        field(step, id).setText(text);
    }

    private static String error(View step, int id) {
        // The error is set on the inner EditText with id input, not on the SDMEditText wrapper.
        CharSequence error = ((EditText) field(step, id).findViewById(R.id.input)).getError();
        return error == null ? null : error.toString();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String newNumber() {
        // This gives "0935" plus 7 digits of (millis × 10 + counter) mod 10^7. For example, millis
        // ending in 1234567 with counter 3 gives 12345673 mod 10^7 = 2345673, so "09352345673", 11
        // digits that isMobileValid accepts.
        return String.format(Locale.US, "0935%07d", (System.currentTimeMillis() * 10 + accounts++) % 10000000);
    }

    /** A new account made through the app's own request, verified with the code the server kept. */
    private static String newAccount(boolean verified) {
        String number = newNumber();
        // The create reply's object is the new user id, which verify needs.
        int uid = (Integer) SDMUser.createAccount(new SignUpForm(number, PASSWORD)).computeInput().getObject();
        if (verified) {
            SDMUser user = new SDMUser();
            user.setId(uid);
            // The code the server kept for the number is parsed to an int, as setVerificationCode
            // takes one.
            user.setVerificationCode(Integer.parseInt(AppRule.server().verificationCode(number)));
            // A 200 reply means the account is verified, so the later sign-in skips the code step.
            assertEquals(200, SDMUser.verify(user).computeInput().getCode());
        }
        return number;
    }

    /** The account as the server keeps it. */
    private static SDMUser stored(String number) {
        SDMUser user = new SDMUser();
        user.setUsername(number);
        user.setPassword(PASSWORD);
        // The login reply's object is the user as the server stores it.
        return (SDMUser) SDMUser.login(user).computeInput().getObject();
    }

    private static String repeat(char c, int n) {
        // A string of n NUL characters has each one replaced with c; for n = 3 and 'a' this gives
        // "aaa".
        return new String(new char[n]).replace('\0', c);
    }
}
