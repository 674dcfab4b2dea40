/*
 * Hosts the app's screens as fragments in three stacked frames: a content frame whose fragments go
 * on the back stack, and two overlay frames (over-content and overall) that are added without
 * back-stack entries. Three fields mirror what each frame shows, and a fragment depth counter in
 * SDMApp rises with each push and falls with each pop. addFragment, showOverlay, removeFragment
 * and popAllFragments keep these fields and the counter in step with the fragment manager.
 * onBackPressed reads the fields to close the topmost layer first. The fields are saved to and
 * restored from the instance bundle under fixed keys. The options menu routes actions, and some of
 * them are gated by isAccessAllowed.
 */
package com.soldelin.sdm;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.soldelin.sdm.competition.SDMCompetitionsFragment;
import com.soldelin.sdm.competition.model.SDMCompetitions;
import com.soldelin.sdm.helper.AccessHelper;
import com.soldelin.sdm.login.LoginActivity;
import com.soldelin.sdm.match.SDMMatchFragment;
import com.soldelin.sdm.match.SDMMatchesFragment;
import com.soldelin.sdm.match.model.SDMMatch;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.node.NodeListsFragment;
import com.soldelin.sdm.notification.NotificationController;
import com.soldelin.sdm.notification.SDMNotificationService;
import com.soldelin.sdm.player.SDMPlayer;
import com.soldelin.sdm.player.SDMPlayerFragment;
import com.soldelin.sdm.predict.SDMPredictPointsAllFragment;
import com.soldelin.sdm.user.SDMUserFragment;
import com.soldelin.sdm.user.UserModule;
import com.soldelin.sdm.util.BooleanCheck;
import com.soldelin.sdm.util.JsonHelper;
import com.soldelin.sdm.util.Tracker;
import com.soldelin.sdm.util.view.HeaderLayoutHelper;
import com.soldelin.sdm.view.SDMEntityFragment;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SDMMainActivity extends AppCompatActivity {

    /**
     * Fragment most recently put in content_frame. It is saved under "mContent", drives the
     * toolbar elevation, and is set to null by popAllFragments.
     */
    private Fragment contentFragment;
    /**
     * Fragment shown in over_content_frame, or null. It is not on the back stack, so onBackPressed
     * removes it explicitly before any stack pop.
     */
    private Fragment overContentFragment;
    /**
     * Fragment shown in overall_frame, or null. It has the highest priority on a back press and is
     * removed before the over-content overlay.
     */
    private Fragment overallFragment;

    @Override
	protected void onCreate(Bundle savedInstanceState) {

        // SDMApp is configured, given this activity and asked to load its state before
        // super.onCreate runs.
        initSdm();

        SDMApp.setMainActivity(this);
        SDMApp.onLoadInstanceState();
        Log.d(getClass().getSimpleName(), "onCreate");
		super.onCreate(savedInstanceState);

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Shabnam.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        // The last active time is written only in onPause, so a value of zero or less marks a run
        // that has never been paused. The flag goes to the onFirstRun hook before the install time
        // is stored.
        boolean isFirstRun = SDMApp.getUserSettings().getLastActiveTime() <= 0;
        onFirstRun(isFirstRun);
        if(isFirstRun) {
            SDMApp.getUserSettings().setInstallTime(JsonHelper.nowSeconds());
        }

        // Sets the sdm_main layout, which holds the frames used below, so this must run before any
        // fragment transaction.
        setupToolbar();

        contentFragment = null;
        overContentFragment = null;
        overallFragment = null;

        // If a subclass denies access, no fragment is added and all three frames stay empty.
        boolean allowed = isAccessAllowed();

        if(allowed) {
            // The fragment references are read back under the same keys that onSaveInstanceState
            // writes.
            if (savedInstanceState != null) {
                FragmentManager manager = getSupportFragmentManager();
                contentFragment = manager.getFragment(savedInstanceState, "mContent");
                overContentFragment = manager.getFragment(savedInstanceState, "mOverContent");
                overallFragment = manager.getFragment(savedInstanceState, "mOverAll");

                // When SDMApp reports lost data, the restored stack and overlays are discarded.
                // popAllFragments nulls contentFragment, so the default matches screen is built
                // below.
                if(SDMApp.isDataLost()) {
                    Log.d(this.getClass().getSimpleName(), "data is lost");
                    popAllFragments();
                    clearOverlays();
                }
            }

            // The default start screen is a matches list for an empty SDMEntity.
            if (contentFragment == null) {
                SDMMatchesFragment matchesFragment = new SDMMatchesFragment();
                matchesFragment.setEntity(new SDMEntity(), false, true);
                contentFragment = matchesFragment;
            }

            // A restored fragment is usually already added, so setContentFragment only shows it
            // and adds no stack entry.
            addFragment(contentFragment, true);

            // showOverlay ignores null, so an overlay is shown again only when one was restored.
            // checkExistence is false because the fields already hold these same fragments.
            showOverlay(overContentFragment, R.id.over_content_frame, "mOverContent", false);
            showOverlay(overallFragment, R.id.overall_frame, "mOverAll", false);

            updateToolbarElevation(contentFragment);
        }
	}

    /**
     * Hook for subclasses. Returning false leaves the screen empty, and the home, competitions,
     * notification and news menu actions then show an access-denied toast.
     */
    protected boolean isAccessAllowed() { return true; }

    public void initSdm() {
        SDMApp.setAdvertiseByDefault(true);
        SDMApp.setAnnouncementEndpoint("com_soldelin_sdm_v2");
        SDMApp.init(UserModule.class, NotificationController.class, this);
    }

    public void setupToolbar() {
        setContentView(R.layout.sdm_main);
        Toolbar toolbar = (Toolbar)findViewById(R.id.sdm_toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            String appTitle = getResources().getString(R.string.app_title);
            getSupportActionBar().setTitle(
                    HeaderLayoutHelper.buildTitle(appTitle, 4, R.color.primary_text, this));
        }
    }

    /**
     * Hook for subclasses, called on every onCreate with the first-run flag.
     */
    protected void onFirstRun(boolean isFirstRun) {

    }

    /**
     * For each created view that is not null, its main_layout descendant is passed to SDMApp. Null
     * results are returned unchanged.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View v = super.onCreateView(name, context, attrs);
        if (v != null) {
            SDMApp.setMainLayout((ViewGroup)v.findViewById(R.id.main_layout));
        }
        return v;
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);

        final MenuItem exitItem = menu.findItem(R.id.action_logout);

        final MenuItem homeItem = menu.findItem(R.id.action_home);
        final MenuItem competitionsItem = menu.findItem(R.id.action_competitions);
        final MenuItem notificationItem = menu.findItem(R.id.action_notification);
        final MenuItem newsMenuItem =  menu.findItem(R.id.action_news);

        final View homeActionView = homeItem.getActionView();
        final View competitionsActionView = competitionsItem.getActionView();
        final View notificationActionView = notificationItem.getActionView();
        final View newsActionView = newsMenuItem.getActionView();


        HeaderLayoutHelper.setMenuItemTitle(menu, R.id.action_profile, R.string.sdm_user_profile, this);
        HeaderLayoutHelper.setMenuItemTitle(menu, R.id.action_rate, R.string.sdm_rate, this);
        HeaderLayoutHelper.setMenuItemTitle(menu, R.id.action_feedback, R.string.sdm_feedback, this);
        HeaderLayoutHelper.setMenuItemTitle(menu, R.id.action_intro, R.string.sdm_app_intro, this);
        HeaderLayoutHelper.setMenuItemTitle(menu, R.id.action_logout, R.string.sdm_logout, this);

        // The logout item and the notification action view are handed to SDMApp, and the same view
        // is also given to the notification manager.
        SDMApp.initWidgets(exitItem, notificationActionView);
        SDMApp.getNotificationManager().setNotificationView(notificationActionView);

        // Shared by three of the listeners. A true result means the action is blocked, and the
        // click is then ignored.
        BooleanCheck accessCheck = new BooleanCheck() {
            @Override
            public boolean check() {
                return AccessHelper.isActionBlocked(competitionsActionView,
                        notificationActionView,
                        newsActionView, SDMMainActivity.this);
            }
        };

        homeActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!accessCheck.check()) {
                    menu.performIdentifierAction(homeItem.getItemId(), 0);
                }
            }
        });

        competitionsActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!accessCheck.check()) {
                    menu.performIdentifierAction(competitionsItem.getItemId(), 0);
                }
            }
        });

        notificationActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!accessCheck.check()) {
                    menu.performIdentifierAction(notificationItem.getItemId(), 0);
                }
            }
        });

        // Calls AccessHelper with the same arguments that accessCheck uses, so it applies the same
        // rule.
        newsActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!AccessHelper.isActionBlocked(competitionsActionView, notificationActionView, newsActionView, SDMMainActivity.this)) {
                    menu.performIdentifierAction(newsMenuItem.getItemId(), 0);
                }
            }
        });

		return true;
	}

    /**
     * Runs after super so the bundle exists. Each non-null layer is stored under the key that
     * onCreate reads back. Any exception is printed, so a failed put doesn't abort the save.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            SDMApp.onSaveInstanceState();

            if (contentFragment != null) {
                Log.d("SDMMainActivity", "onSaveInstanceState.mContent");
                getSupportFragmentManager().putFragment(outState, "mContent", contentFragment);
            }

            if (overContentFragment != null) {
                Log.d("SDMMainActivity", "onSaveInstanceState.mMessage");
                getSupportFragmentManager().putFragment(outState, "mOverContent", overContentFragment);
            }

            if (overallFragment != null) {
                Log.d("SDMMainActivity", "onSaveInstanceState.mOverall");
                getSupportFragmentManager().putFragment(outState, "mOverAll", overallFragment);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        int stackCount = manager.getBackStackEntryCount();

        if(overallFragment != null){
            removeFragment(overallFragment);
        }
        else if(overContentFragment != null) {
            removeFragment(overContentFragment);
        }
        else if (stackCount > 1) {
            long before = System.currentTimeMillis();
            super.onBackPressed();
            long after = System.currentTimeMillis();
            Log.d("SDMMainActivity", "onBackPressed duration: " + (after - before) + " ms");

            // The counter is lowered to match the pop done by super.onBackPressed.
            SDMApp.decreaseFragmentDepth();

            // After the pop, the fields are read again from the frames. An overlay is kept only if
            // it is still added, so a fragment that the pop detached becomes null.
            contentFragment = manager.findFragmentById(R.id.content_frame);
            Fragment overContent = manager.findFragmentById(R.id.over_content_frame);
            Fragment overall = manager.findFragmentById(R.id.overall_frame);

            overContentFragment = overContent != null && overContent.isAdded() ? overContent : null;
            overallFragment = overall != null && overall.isAdded() ? overall : null;

            Log.d("SDMMainActivity", "mContent: " + (contentFragment == null ? "null" : contentFragment.getClass().getSimpleName()));
            Log.d("SDMMainActivity", "mOverContent: " + (overContentFragment == null ? "null" : overContentFragment.getClass().getSimpleName()));
            Log.d("SDMMainActivity", "mOverall: " + (overallFragment == null ? "null" : overallFragment.getClass().getSimpleName()));

            updateToolbarElevation(contentFragment);
        }
        else if(shouldShowIntroDialog()) {
            HeaderLayoutHelper.showIntroDialog(this);
        }
        else if(!SDMApp.getUserSettings().isPromptShown() &&
                (SDMApp.getUserSettings().getLaunchCount() % 15) == 4) {
            HeaderLayoutHelper.showPromptDialog(this);
        }
        else {
            handleExitPress(this);
        }
    }

    @Override
	public synchronized boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;

        int id = item.getItemId();
        if (id == R.id.action_feedback) {
            JsonHelper.sendFeedback(this);
        }
        else if (id == R.id.action_rate) {
            JsonHelper.openRatePage(this);
        }
        else if (id == R.id.action_intro) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.action_logout) {
            // The logout item doubles as login when no user is logged in.
            if(!SDMApp.isLogin()) {
                Intent login = new Intent(this, LoginActivity.class);
                startActivity(login);
            }
            else {
                // The username is read before logout and appended to the toast. A null name leaves
                // only the message.
                String username = SDMApp.getUser().getUsername();
                SDMApp.logout();
                JsonHelper.showToast(getString(R.string.sdm_logged_out) + " " + (username != null ? username : ""));
                Tracker.trackEvent("SDMLogin", "logout");
            }
        }
        else if(id == R.id.action_profile) {
            SDMUserFragment.showUserProfile();
        }
		else if(!isAccessAllowed()) {
            JsonHelper.showToast(R.string.sdm_error_access_denied, this);
            res = super.onOptionsItemSelected(item);
		}
        else if(id == R.id.action_home) {
            showHome();
        }
        else if(id == R.id.action_competitions) {
            showCompetitions();
        }
        else if(id == R.id.action_notification) {
            NotificationController manager = SDMApp.getNotificationManager();
            if(manager != null) {
                manager.showNotifications();
            }
        }
        else if(id == R.id.action_news) {
            JsonHelper.openNewsApp(this);
        }

        return res;
	}

    /**
     * Clears the whole back stack, then has a new SDMMatchesFragment open an empty entity.
     */
    public void showHome() {
        popAllFragments();
        (new SDMMatchesFragment()).openEntityInternal(new SDMEntity(), false, false);
    }

    /**
     * Clears the back stack, then has a new SDMCompetitionsFragment open an SDMCompetitions, with
     * the flag passed as true.
     */
    public void showCompetitions() {
        popAllFragments();
        (new SDMCompetitionsFragment()).openEntityWithLoad(new SDMCompetitions(), true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(getClass().getSimpleName(), "paused.");
        SDMApp.getUserSettings().setLastActiveTime(JsonHelper.nowSeconds());
        SDMApp.setActivityPaused(true);
        SDMApp.flushChangesToResources();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(getClass().getSimpleName(), "resumed");
        SDMApp.setActivityPaused(false);

        SDMApp.checkResources();
        // Check if redirected by notification
        Bundle extras = this.getIntent().getExtras();

        // Intents replayed from the recent-tasks list are skipped, so an old notification tap does
        // not open its screen again.
        int launchedFromHistory = getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
        if(extras != null && launchedFromHistory == 0) {
            String CallerId = "NotificationCallerId";
            if(extras.containsKey(CallerId)) {
                String caller = extras.getString(CallerId);
                // The caller key is parsed into a type, an id and a tab, with the id and tab
                // expected as integers; parseInt throws on anything else. For example, type
                // "match", id 12 and tab 2 open match 12 on tab 2. A "player" type ignores the
                // tab, and other types open nothing.
                String[] args = SDMNotificationService.parseKey(caller);
                String type = args[0];
                int id = Integer.parseInt(args[1]);
                int tabNum = Integer.parseInt(args[2]);
                if(type.equals("match")) {
                    SDMMatchFragment matchFragment = new SDMMatchFragment();
                    matchFragment.setDesiredTab(tabNum);
                    matchFragment.openEntity(SDMApp.addMatch(new SDMMatch(id)));
                }
                else if(type.equals("player")) {
                    SDMPlayerFragment playerFragment = new SDMPlayerFragment();
                    playerFragment.openEntity(SDMApp.addPlayer(new SDMPlayer(id)));
                }

                // The extra is removed after handling, so a later onResume with the same intent
                // does not open the screen again.
                getIntent().removeExtra(CallerId);
            }
        }

        // The count goes up on every resume, not only on cold starts. This is the counter that the
        // mod-15 dialog rules in onBackPressed test.
        SDMApp.getUserSettings().setLaunchCount(SDMApp.getUserSettings().getLaunchCount() + 1);
    }

    /**
     * When clearback is set and the depth has reached the limit, the new fragment replaces the top
     * entry instead of stacking, which keeps the depth bounded. An IllegalStateException, such as
     * a commit after the state was saved, is printed, and the toolbar is then left unchanged.
     */
    public synchronized void addFragment(Fragment fragment, boolean clearback) {
		try {
            Log.d(getClass().getSimpleName(), "Adding "+ fragment.getClass().getSimpleName() +" ...");
			if(clearback && SDMApp.getFragmentDepth() >= JsonHelper.getMaxFragmentDepth()) {
				// Depth limit reached: replace the content instead of stacking it
				replaceContentFragment(fragment);
			}
			else {
				setContentFragment(fragment);
			}
            updateToolbarElevation(fragment);
		}
		catch (IllegalStateException exc) {
			exc.printStackTrace();
        }
	}

    /**
     * An already-added fragment is only shown, with no stack entry and no change to the depth.
     * Otherwise it is pushed with a back-stack entry named after its class, and the depth goes up
     * by one.
     */
    private void setContentFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (fragment.isAdded()) {
            Log.d(getClass().getSimpleName(), fragment.getClass().getSimpleName() + " is already added!");
            transaction.show(fragment).commit();
        }
        else {
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.content_frame, fragment).addToBackStack(fragment.getClass().getSimpleName()).commit();
            SDMApp.increaseFragmentDepth();
        }
        contentFragment = fragment;
        logFragmentState(contentFragment);
    }

    /**
     * Pops the top entry and pushes the replacement, so both the stack size and the depth counter
     * stay the same. For example, at a limit of 5 with depth 5, the depth remains 5.
     */
    private void replaceContentFragment(Fragment fragment) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (fragment.isAdded()) {
            Log.d(getClass().getSimpleName(), fragment.getClass().getSimpleName() + " is already added!");
            transaction.show(fragment).commit();
        }
        else {
            getSupportFragmentManager().popBackStack();
            transaction.replace(R.id.content_frame, fragment).addToBackStack(fragment.getClass().getSimpleName()).commit();
        }
        contentFragment = fragment;
        logFragmentState(contentFragment);
    }

    /**
     * Removes the overall overlay first, then the over-content overlay. removeFragment accepts
     * null, so empty slots are fine.
     */
    public synchronized void clearOverlays(){
        removeFragment(overallFragment);
        removeFragment(overContentFragment);
    }

    /**
     * Passing null removes the current over-content overlay instead of showing one.
     */
    public synchronized boolean showOverContent(Fragment fragment, boolean checkExistence) {
        if(fragment == null){
            return removeFragment(overContentFragment);
        }
        else {
            return showOverlay(fragment, R.id.over_content_frame, "mOverContent", checkExistence);
        }
    }

    public synchronized boolean showOverallContent(Fragment fragment, boolean checkExistence) {
        if(fragment == null){
            return removeFragment(overallFragment);
        }
        else {
            return showOverlay(fragment, R.id.overall_frame, "mOverAll", checkExistence);
        }
    }

    /**
     * Refuses (returns false) for a null fragment, while the activity is paused, or when
     * checkExistence is set and the slot for this key is already filled. Overlays are added
     * without a back-stack entry, so only onBackPressed or removeFragment take them down.
     */
    private synchronized boolean showOverlay(Fragment fragment, int viewResId, String key, boolean checkExistence) {
        if (fragment != null) {
            if ((checkExistence && key.equals("mOverContent") && overContentFragment != null) ||
                    (checkExistence && key.equals("mOverAll") && overallFragment != null) ||
                    SDMApp.isActivityPaused()) {
                return false;
            }

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (fragment.isAdded()) {
                Log.d(getClass().getSimpleName(), fragment.getClass().getSimpleName() + " is already added!");
                transaction.show(fragment).commit();
            } else {
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.add(viewResId, fragment).commit();
            }
            // Only the two known keys update a field. Any other key still commits but is not
            // tracked for back handling.
            if (key.equals("mOverAll")) {
                overallFragment = fragment;
            }
            else if (key.equals("mOverContent")) {
                overContentFragment = fragment;
            }
            logFragmentState(fragment);
            return true;
        }
        return false;
    }

	/**
	 * Pops each entry immediately and lowers the depth once per pop. Overlays are left untouched.
	 * If an IllegalStateException interrupts the loop, false is returned, contentFragment keeps
	 * its value, and the depth reflects only the pops already done.
	 */
	protected synchronized boolean popAllFragments() {
		try {
            FragmentManager manager = getSupportFragmentManager();
            int stackCount = manager.getBackStackEntryCount();
            for (int i = 0; i < stackCount; i++) {
                manager.popBackStackImmediate();
                SDMApp.decreaseFragmentDepth();
            }

            contentFragment = null;
            return true;
        } catch (IllegalStateException exc) {
            exc.printStackTrace();
        }
        return false;
	}

    /**
     * Null counts as success with nothing to do. A successful commit clears whichever overlay
     * field held the fragment. If the commit throws, false is returned and the field stays set.
     */
    public synchronized boolean removeFragment(Fragment fragment) {
        if(fragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                if (fragment == overallFragment) {
                    overallFragment = null;
                } else if (fragment == overContentFragment) {
                    overContentFragment = null;
                }
                Log.d(getClass().getSimpleName(), fragment.getClass().getSimpleName() + " is removed.");
                return true;
            } catch (IllegalStateException exc) {
                exc.printStackTrace();
                Log.d(getClass().getSimpleName(), fragment.getClass().getSimpleName() + " removal failed.");
            }
            return false;
        }
        return true;
    }

    /**
     * Produces a line like "stackCount: 2 depth:2 (SDMMatchFragment:17)". The id is appended only
     * for entity fragments that have an entity.
     */
    private void logFragmentState(Fragment fragment) {
        String tag = "stackCount: " + getSupportFragmentManager().getBackStackEntryCount() + " depth:" + SDMApp.getFragmentDepth();
        tag += " (" + fragment.getClass().getSimpleName();
        if(fragment instanceof SDMEntityFragment && ((SDMEntityFragment)fragment).getEntity() != null) {
            tag += (":" + ((SDMEntityFragment)fragment).getEntity().getId());
        }
        tag += ")";

        Log.d(getClass().getSimpleName(), tag);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(getClass().getSimpleName(), "onConfigurationChanged");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * moveTaskToBack keeps the activity alive in the background rather than finishing it.
     */
    private void handleExitPress(Context context) {
        long now = JsonHelper.nowSeconds();
        // A second back press less than 3 apart, as measured by nowSeconds, sends the task to
        // the back. Otherwise a hint is shown and the press time is stored.
        if(now - SDMApp.getAppExitAttemptedAt() < 3) {
            moveTaskToBack(true);
        }
        else {
            JsonHelper.showToast(R.string.sdm_app_close_desc, context);
            SDMApp.setAppExitAttemptedAt(now);
        }
    }

    /**
     * The matches, predict-points and node list screens get a flat toolbar, and every other
     * fragment, including null, gets the 4dp elevation.
     */
    private void updateToolbarElevation(Fragment fragment) {
        if(fragment instanceof SDMMatchesFragment ||
                fragment instanceof SDMPredictPointsAllFragment ||
                fragment instanceof NodeListsFragment) {
            clearToolbarElevation();
        }
        else {
            applyToolbarElevation();
        }
    }

    /**
     * Protected so subclasses can change when the intro dialog appears on a back press.
     */
    protected boolean shouldShowIntroDialog() {
        return !SDMApp.getUserSettings().isIntroShown() &&
                (SDMApp.getUserSettings().getLaunchCount() % 15) == 3;
    }

    /**
     * Toolbar elevation exists only from API 21. On older devices both elevation methods do
     * nothing.
     */
    public void applyToolbarElevation() {
        if(Build.VERSION.SDK_INT >= 21) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.sdm_toolbar);
            toolbar.setElevation(HeaderLayoutHelper.dpToPx(4, this));
        }
    }

    public void clearToolbarElevation() {
        if(Build.VERSION.SDK_INT >= 21) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.sdm_toolbar);
            // Forces a redraw so the removed shadow disappears at once.
            toolbar.setElevation(0);
            toolbar.invalidate();
        }
    }
}
