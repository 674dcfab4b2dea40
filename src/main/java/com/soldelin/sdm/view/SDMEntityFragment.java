/*
 * Shows one SDMEntity, loads it over the network and reports progress or errors in a status view,
 * optionally with an advertise beside it. onCreate registers with the app dispatcher and either
 * restores saved flags or starts a load. loadEntity asks the current entity to load with this
 * fragment as listener. onResponse then applies the result, calls updateUI (which hands drawing to
 * the subclass's updateView) and retries once after a non-OK reply. Advertise replies come through
 * onResponseDispatched, matched by getInstanceTag. The loading flags are written in
 * onSaveInstanceState and read back in onCreate, so a recreated fragment can resume an unfinished
 * load.
 */
package com.soldelin.sdm.view;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soldelin.sdm.R;
import com.soldelin.sdm.SDMApp;
import com.soldelin.sdm.advertise.SDMAdvertise;
import com.soldelin.sdm.advertise.SDMAdvertiseWidget;
import com.soldelin.sdm.model.SDMEntity;
import com.soldelin.sdm.util.HttpClient;
import com.soldelin.sdm.util.Response;
import com.soldelin.sdm.util.ResponseListener;
import com.soldelin.sdm.util.SDMEntityCheck;
import com.soldelin.sdm.util.SDMSubscribe;
import com.soldelin.sdm.util.Tracker;
import com.soldelin.sdm.util.view.FadeAnimator;
import com.soldelin.sdm.util.view.SDMTextView;

import java.io.Serializable;
import java.net.HttpURLConnection;

/**
 * Implements ResponseListener so loadEntity can pass this fragment as the callback of the entity
 * load.
 */
public abstract class SDMEntityFragment extends Fragment
        implements ResponseListener, Serializable {

    private static final long serialVersionUID = 2940988443361745531L;
    /**
     * setEntity stamps this entity with getInstanceTag(); cancelLoading and onResume read it
     * without a null check.
     */
    private SDMEntity entity = null;
    /**
     * onCreate creates an empty placeholder when none was restored; onDestroy sets it to null.
     */
    private SDMAdvertise advertise = null;
    private View view = null;
    private View statusView = null;
    private View advertiseView = null;

    /**
     * Set from setEntity's load argument; a fresh fragment with this flag starts a full load in
     * onCreate.
     */
    private boolean LoadOnCreate = false;
    /**
     * Full or teaser choice of the last loadEntity call, reused by the retry, by onResume and by
     * restoration.
     */
    private boolean loadFull = false;
    /**
     * Set once any entity reply arrives; onResume re-requests the advertise only after that.
     */
    private boolean LoadingExperienced = false;
    /**
     * True from loadEntity until a reply arrives or cancelLoading(false) runs; onCreate and
     * onResume restart the load while it is set.
     */
    private boolean MiddleOfLoading = false;
    private boolean Trackable = false;
    private boolean LoadAdvertise = false;
    /**
     * Set after a successful updateUI and cleared by setView, so createView draws early at most
     * once per inflated view.
     */
    private boolean UIUpdateExperienced = false;
    /**
     * True only right after an automatic retry, so two failures in a row trigger one retry and not
     * an endless loop.
     */
    private boolean Retried = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(getClass().getSimpleName(), "onCreate");
        // Paired with unregister in onDestroy; the @SDMSubscribe methods below are the handlers
        // this fragment offers the dispatcher.
        SDMApp.getDispatcher().register(this);

        if (savedInstanceState != null) {

            // The false arguments are overwritten by the saved LoadOnCreate and Trackable just
            // below, so this call mainly restores the entity and re-stamps its tag.
            setEntity((SDMEntity) savedInstanceState.getSerializable("Entity"), false, false);
            LoadOnCreate = savedInstanceState.getBoolean("LoadOnCreate", false);
            loadFull = savedInstanceState.getBoolean("LoadFull", false);
            LoadingExperienced = savedInstanceState.getBoolean("LoadingExperienced", false);
            MiddleOfLoading = savedInstanceState.getBoolean("MiddleOfLoading", false);
            Trackable = savedInstanceState.getBoolean("Trackable", false);
            advertise = (SDMAdvertise) savedInstanceState.getSerializable("Advertise");
            LoadAdvertise = savedInstanceState.getBoolean("LoadAdvertise", false);
            UIUpdateExperienced = savedInstanceState.getBoolean("UIUpdateExperienced");

            // Safe to call getEntity() here because onSaveInstanceState writes the keys only when
            // an entity exists; otherwise MiddleOfLoading defaults to false.
            if (MiddleOfLoading) {
                Log.d(getClass().getSimpleName(), "Previously, in middle of loading...");
                loadEntity(getEntity().copy().setFull(loadFull));
            }
            Log.d(getClass().getSimpleName(), "Previously, loading is " +
                    (LoadingExperienced ? "" : "NOT") + " experienced");
        } else if (LoadOnCreate) {
            // The copy with setFull(true) is only the request template; the load still runs on the
            // current entity in loadEntity.
            loadEntity(getEntity().copy().setFull(true));
        }

        if (advertise == null) {
            // Gives setTag, isLoading and cancelLoading an object even when no advertise has been
            // loaded.
            advertise = new SDMAdvertise(null);
        }
        if (LoadAdvertise) {
            // The tag lets onResponseDispatched pick this instance's advertise reply out of all
            // dispatched responses.
            advertise.setTag(getInstanceTag());
            advertise.load(null, advertise.getTag());
        }

        // Tracking runs only on first creation, not after a restore; the id becomes "null" when no
        // entity is set.
        if (savedInstanceState == null && isTrackable() && getHostActivity() != null) {
            String id = getEntity() != null ? Integer.toString(getEntity().getId()) : "null";
            Tracker.trackEvent(getFragmentName(), getFragmentName() + ":" + id);
        }
    }

    /**
     * For subclasses to call with their layout. It inflates only when no view is stored
     * (openEntityInternal clears it), finds the status and advertise slots, and starts the loading
     * animation. It then draws at once if check accepts the current entity, which may be null, and
     * this view has not been drawn yet.
     */
    public View createView(LayoutInflater inflater, ViewGroup container,
                           int layout, SDMEntityCheck check) {
        if (getView() == null) {
            setView(inflater.inflate(layout, container, false));
            setStatusView(getView().findViewById(R.id.sdm_status));
            setAdvertiseView(getView().findViewById(R.id.advertise));
            startLoading();
        }
        if (check.compute(getEntity()) && !isUIUpdateExperienced()) {
            Log.d(getClass().getSimpleName(), "onCreateView: UI firstTime");
            updateUI(); // something is loaded|dispatched... show them immediately
        } else {
            Log.d(getClass().getSimpleName(), "onCreateView: cannot update UI");
        }
        return getView();
    }

    /**
     * Synchronized on the fragment like onResponse and loadEntity. It returns false when the view
     * or entity is missing or updateView rejects, and it fills the advertise in either case.
     */
    public final boolean updateUI() {
        synchronized (this) {

            boolean ret = true;
            // Restarts nothing when the animation already runs, because startLoadingAnimation
            // requires an image with no animation.
            startLoading();
            long start = System.currentTimeMillis();
            if (getView() == null || getEntity() == null ||
                    !updateView(getView(), getEntity()) ) {
                ret = false;
            }
            if (ret) {
                setUIUpdateExperienced(true);
                Log.d(getClass().getSimpleName(), "updateUI " +
                        (System.currentTimeMillis() - start) + "ms");
            } else {
                Log.d(getClass().getSimpleName(), "updateUI rejected");
            }
            fillAdvertise(advertise);
            return ret;
        }
    }

    /**
     * Acts only when advertising is enabled and the slot exists. An ImageView slot gets the
     * advertise image without fade and a click listener from the advertise; any other slot is cast
     * to SDMAdvertiseWidget, so the layout's advertise view must be one of these two types.
     */
    public void fillAdvertise(SDMAdvertise advertise) {
        if (LoadAdvertise && advertiseView != null && advertise != null) {
            if (advertiseView instanceof ImageView) {
                advertise.setDoFadeIn(false);
                EntityImageLoader.loadImage(advertise, (ImageView) advertiseView, false);
                advertiseView.setVisibility(View.VISIBLE);
                advertiseView.setOnClickListener(advertise.createClickListener(getContext()));
                Log.d(getClass().getSimpleName(), "fillAdvertise");
            } else {
                SDMAdvertiseWidget v = (SDMAdvertiseWidget) advertiseView;
                v.setAdvertise(advertise);
                advertiseView.setVisibility(View.VISIBLE);
                Log.d(getClass().getSimpleName(), "fillAdvertise [" + advertise.getViewType() + "]");
            }
        }
    }

    public void clearLoadingStatus() {
        stopLoadingAnimation(statusView);
    }

    /**
     * Does nothing when the status view or its loading_image is missing or the image is already
     * hidden; otherwise it hides both the image and the whole status view.
     */
    public static synchronized void stopLoadingAnimation(View statusView) {


        View loading_image = statusView == null ?
                null : statusView.findViewById(R.id.loading_image);
        if (loading_image == null) {
            return;
        }
        if (loading_image.getVisibility() == View.VISIBLE) {
            loading_image.clearAnimation();
            loading_image.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the fade only when the image is visible and not yet animated. Once
     * stopLoadingAnimation has hidden the image, later calls return false until the image is made
     * visible again.
     */
    public static synchronized boolean startLoadingAnimation(View statusView) {
        if (statusView != null) {
            View loading_image = statusView.findViewById(R.id.loading_image);
            if (loading_image.getVisibility() == View.VISIBLE &&
                    loading_image.getAnimation() == null) {
                // Resets the status view first; the next lines show it again with the text card
                // hidden and the image fading.
                stopLoadingAnimation(statusView);
                statusView.setVisibility(View.VISIBLE);
                statusView.findViewById(R.id.loading_text_card).setVisibility(View.GONE);
                loading_image.setVisibility(View.VISIBLE);
                loading_image.startAnimation(new FadeAnimator().createAnimation());
                return true;
            }
        }
        return false;
    }

    private void startLoading() {
        if (startLoadingAnimation(statusView)) {
            Log.d(getClass().getSimpleName(), "startLoadingAnimation");
        }
    }

    /**
     * Empty hooks for subclasses: onViewBound gets the previous view from setView, onContentReady
     * follows a drawn load, onLoadFinished follows each reply or cancelled load, and onErrorShown
     * follows the error text.
     */
    public void onViewBound(View oldView) {}
    public void onContentReady() {}
    public void onLoadFinished() {}
    public void onErrorShown(int code, TextView loading_text) {}
    @Override
    public void onPreExecute() {}

    /**
     * applyEntity dispatches every applied entity; the base class ignores it.
     */
    @SDMSubscribe(type = SDMEntity.class)
    public void onEntityDispatched(SDMEntity entity) {}

    /**
     * Writes the error only while the status view is visible and has both children. onErrorShown
     * is still called in every case, possibly with a null text view.
     */
    public void onLoadingError(int errorCode) {

        View statusView = getStatusView();

        SDMTextView loading_text = null;
        ImageView loading_image = null;
        View loading_text_card = null;
        loading_text = statusView != null ?
                (SDMTextView) statusView.findViewById(R.id.loading_text) : null;

        if (statusView != null && statusView.getVisibility() == View.VISIBLE) {
            loading_image = (ImageView) statusView.findViewById(R.id.loading_image);
            loading_text_card = statusView.findViewById(R.id.loading_text_card);

            if (loading_image != null && loading_text_card != null) {
                clearLoadingStatus();
                // clearLoadingStatus also hid the status view, so it is shown again here with only
                // the text card.
                statusView.setVisibility(View.VISIBLE);
                loading_text_card.setVisibility(View.VISIBLE);

                int resId = HttpClient.getMessageId(errorCode);
                // -1 means HttpClient has no message for this code. 123455 is the "no entity" code
                // passed from onResponse.
                if (resId != -1) {
                    // When neither branch matches, the text keeps whatever it showed before.
                    loading_text.setText(getHostActivity().getResources().getString(resId));
                } else if (errorCode == 123455) { // no entity found
                    loading_text.setText(getHostActivity().getResources().getString(R.string.sdm_no_entity));
                }
            } else {
                Log.d(SDMEntityFragment.class.getSimpleName(),
                        "onLoadingProblem(): statusView must have loading_image & loading_text_card");
            }
        }
        Log.d(getClass().getSimpleName(), "Error Loading (" + errorCode + ")!");
        onErrorShown(errorCode, loading_text);
    }

    /**
     * Hides the status view and error card only when both children exist; the loading image's own
     * visibility is left as is.
     */
    public void hideStatusView() {
        View statusView = getStatusView();

        if (statusView != null &&
                statusView.getVisibility() == View.VISIBLE) {
            ImageView loading_image = (ImageView) statusView.findViewById(R.id.loading_image);
            View loading_text_card = statusView.findViewById(R.id.loading_text_card);

            if (loading_image != null && loading_text_card != null) {
                statusView.setVisibility(View.GONE);
                loading_text_card.setVisibility(View.GONE);
                Log.d(getClass().getSimpleName(),
                        "onLoadingProblem(): statusView GONE");
            } else {
                Log.d(getClass().getSimpleName(),
                        "onLoadingProblem(): statusView must have loading_image & loading_text_card");
            }
        }
    }

    @SDMSubscribe(type = Response.class)
    synchronized public void onResponseDispatched(Response response) {

        if (getInstanceTag().equals(response.getTag()) &&
                response.getObject() instanceof SDMAdvertise) {
            if (response.getCode() == HttpURLConnection.HTTP_OK) {
                advertise.attachTo((SDMEntity) response.getObject());
                updateUI();
            } else {
                Log.d(getClass().getSimpleName(), "Advertise loading failed");
            }
            advertise.cancelLoading();
        }
    }

    /**
     * Subclass draws e into v and returns false to reject; a rejection leaves UIUpdateExperienced
     * unset so createView can try again.
     */
    public abstract boolean updateView(View v, SDMEntity e);


    @Override
    synchronized public void onResponse(Object content) {
        Log.d(getClass().getSimpleName(), "onPostExecute");
        if (getContext() == null || getEntity() == null) {
            Log.d(getClass().getSimpleName(), getContext() == null ? "Null activity" : "Null entity");
            return;
        }

        Response res = (Response) content;

        if (res.getObject() instanceof SDMEntity) {
            LoadingExperienced = true;
            MiddleOfLoading = false;

            switch (res.getCode()) {
                case HttpURLConnection.HTTP_OK:
                    SDMEntity entity = (SDMEntity) res.getObject();

                    // An OK reply with a null or empty entity shows the no-entity message instead
                    // of drawing.
                    if (entity == null || entity.isEmpty()) {
                        onLoadingError(123455); // no entity found
                    } else {
                        // Order: hide the status, store and dispatch the new entity, draw it, then
                        // tell the subclass.
                        hideStatusView();
                        applyEntity(entity);
                        updateUI();
                        onContentReady();
                    }
                    break;

                default:
                    // Every non-OK code is shown with the HTTP 500 message; the real code is only
                    // logged.
                    onLoadingError(HttpURLConnection.HTTP_INTERNAL_ERROR);
                    Log.d(getClass().getSimpleName(), "Response (" + res.getCode() + ", "
                            + res.getMessage() + ")");
                    break;
            }
            onLoadFinished();

            // A non-OK reply restarts the load once with the same full/teaser choice; a second
            // failure in a row stays shown.
            Retried = res.getCode() != HttpURLConnection.HTTP_OK && !Retried;
            // Trace: fail with Retried false gives true and reloads; a second fail gives false and
            // stops; any OK reply resets it to false.
            if (Retried) {
                loadEntity(getEntity().copy().setFull(loadFull));
            }

        } else {
            // Error of load request
            onLoadFinished();
            onLoadingError(res.getCodeInternal());
            MiddleOfLoading = false;
        }
    }

    @Override
    public void onDestroy() {
        Log.d(getClass().getSimpleName(), "onDestroy");
        super.onDestroy();
        clearLoadingStatus();
        SDMApp.getDispatcher().unregister(this);
        // Must run before entity is set to null below, since cancelLoading calls
        // getEntity().isLoading().
        cancelLoading(false);

        entity = null;
        advertise = null;
        view = null;
        statusView = null;
    }


    @Override
    public void onStop() {
        Log.d(getClass().getSimpleName(), "onStop");
        super.onStop();
        // Keeps MiddleOfLoading set so onResume can restart the cancelled load.
        cancelLoading(true);
    }

    @Override
    public void onResume() {

        super.onResume();

        // A load that onStop cancelled is still marked but no longer running, so it is sent again
        // with the saved full or teaser choice.
        if (isMiddleOfLoading() && !getEntity().isLoading()) {
            Log.d(getClass().getSimpleName(), "onResume: Redo loading");
            loadEntity(getEntity().copy().setFull(loadFull));
        } else if (getEntity() != null) {
            Log.d(getClass().getSimpleName(), "onResume: nothing (loading:" + isMiddleOfLoading()
                    + ",noTask:" + !getEntity().isLoading() + ") ");
        }


        // The advertise is re-requested only after an entity reply has been seen and advertising
        // is enabled.
        if (isLoadingExperienced() && LoadAdvertise && !advertise.isLoading()) {
            Log.d(getClass().getSimpleName(), "onResume Ad: Redo loading");
            advertise.load(null, advertise.getTag());
        } else if (advertise != null) {
            Log.d(getClass().getSimpleName(), "onResume Ad: nothing (LoadedOnce:" + isLoadingExperienced()
                    + ",Ads:" + LoadAdvertise + ",noTask:" + !advertise.isLoading() + ") ");
        }
    }

    /**
     * Each click builds a new fragment of fragmentClass through its no-arg constructor and opens
     * entity in it. Instantiation failures are only printed, so the click then does nothing; the
     * class must extend SDMEntityFragment.
     */
    synchronized public static View.OnClickListener createOpenListener(Class<?> fragmentClass,
                                                                       SDMEntity entity) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    SDMEntityFragment fragment = (SDMEntityFragment) fragmentClass.newInstance();
                    fragment.openEntity(entity);
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public void openEntity(SDMEntity entity) {

        openEntityWithLoad(entity, true);
    }

    public void openEntityWithLoad(SDMEntity entity, boolean load) {

        openEntityInternal(entity, load, true);
    }

    /**
     * Meant to run before the fragment is added. It drops any old view so createView re-inflates,
     * stores the entity with load as LoadOnCreate and tracking on, and then hands the fragment to
     * the main activity.
     */
    public void openEntityInternal(SDMEntity entity, boolean load, boolean clearOverlays) {

        Log.d("SDM", entity.getClass().getSimpleName() + " " + entity.getId() + " is clicked");
        setView(null);
        setEntity(entity, load, true);
        setLoadAdvertise(SDMApp.isAdvertiseByDefault());
        if (clearOverlays) {
            SDMApp.getMainActivity().clearOverlays();
        }
        SDMApp.getMainActivity().addFragment(this, true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Nothing is saved without an entity, so onCreate's defaults then leave every flag false.
        if (getEntity() != null) {
            outState.putSerializable("Entity", getEntity());
            outState.putBoolean("LoadOnCreate", LoadOnCreate);
            outState.putBoolean("LoadFull", loadFull);
            outState.putBoolean("LoadingExperienced", LoadingExperienced);
            outState.putBoolean("MiddleOfLoading", MiddleOfLoading);
            outState.putBoolean("Trackable", Trackable);

            outState.putSerializable("Advertise", advertise);
            outState.putBoolean("LoadAdvertise", LoadAdvertise);

            outState.putBoolean("UIUpdateExperienced", UIUpdateExperienced);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(getClass().getSimpleName(), "-> attached");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        Log.d(getClass().getSimpleName(), "visible:" + isVisibleToUser);
        if (!isVisibleToUser) {
            onStop();
        } else {
            onResume();
            updateUI();
        }
    }

    public void setEntity(SDMEntity entity, boolean load, boolean trackable) {

        this.entity = entity;
        LoadOnCreate = load;
        Trackable = trackable;
        if (entity == null) {
            Log.d(getClass().getSimpleName(), "setEntity(): entity is null!");
        } else {
            // Lets replies and dispatches be matched to this instance.
            entity.setTag(getInstanceTag());
        }
    }

    public void setLoadAdvertise(boolean enable) {

        LoadAdvertise = enable;
    }

    /**
     * @return the entity
     */
    public SDMEntity getEntity() {
        return entity;
    }

    /**
     * @return the loadingExperienced
     */
    public boolean isLoadingExperienced() {
        return LoadingExperienced;
    }

    /**
     * @return the middleOfLoading
     */
    public boolean isMiddleOfLoading() {
        return MiddleOfLoading;
    }

    /**
     * @return Trackable
     */
    public boolean isTrackable() {
        return Trackable;
    }

    /**
     * @param view the view to set
     */
    protected void setView(View view) {
        // Acts only on a real change: it clears the drawn flag so createView draws again and
        // passes the old view to onViewBound.
        if (view != this.view) {
            View old = this.view;
            this.view = view;
            setUIUpdateExperienced(false);
            onViewBound(old);
        }
    }

    public String getInstanceTag() {
        // For a class named Foo whose hashCode is 42 this gives "Foo-42".
        return getClass().getSimpleName() + "-" + hashCode();
    }

    public String getFragmentName() {
        return getClass().getSimpleName();
    }

    /**
     * @return the view
     */
    @Override
    public View getView() {
        // Returns the view stored by setView rather than the framework's, so createView's null
        // check follows setView.
        return view;
    }

    /**
     * @param v the statusView to set
     */
    public void setStatusView(View v) {
        statusView = v;
    }

    public void setAdvertiseView(View v) {
        advertiseView = v;
    }

    public View getAdvertiseView() {
        // Gives null while advertising is off, even when the slot exists.
        return LoadAdvertise ? advertiseView : null;
    }

    /**
     * @return the statusView
     */
    public View getStatusView() {
        return statusView;
    }

    /**
     * @param uIUpdateExperienced the uIUpdateExperienced to set
     */
    private void setUIUpdateExperienced(boolean uIUpdateExperienced) {
        UIUpdateExperienced = uIUpdateExperienced;
    }

    /**
     * @return the uIUpdateExperienced
     */
    public boolean isUIUpdateExperienced() {
        return UIUpdateExperienced;
    }

    /**
     * Needs a non-null entity. It fires onLoadFinished only if an entity load was really running
     * and always cancels the advertise. keepMiddleOfLoading true (onStop) lets onResume reload;
     * false (onDestroy) drops the mark.
     */
    public void cancelLoading(boolean keepMiddleOfLoading) {

        if (getEntity().isLoading()) {
            getEntity().cancelLoading();
            onLoadFinished();
        }

        if (advertise != null) {
            advertise.cancelLoading();
        }

        if (!keepMiddleOfLoading) {
            MiddleOfLoading = false;
        }

    }

    public FragmentActivity getHostActivity() {

        return getActivity();
    }

    synchronized public void applyEntity(SDMEntity entity) {

        // Keeps the current load and tracking flags and re-stamps the new entity's tag.
        setEntity(entity, LoadOnCreate, isTrackable());
        if (entity != null) {
            SDMApp.getDispatcher().dispatch(entity, entity.getClass(), true);
        }
    }

    /**
     * The argument is only a request template carrying the full flag; the current entity does the
     * loading with this fragment as listener. A new request is refused only while a load is both
     * marked and still running, so a load cancelled by onStop can be restarted.
     */
    synchronized public boolean loadEntity(SDMEntity entity) {

        if (isMiddleOfLoading() && getEntity().isLoading()) {

            Log.d(getClass().getSimpleName(), "Multiple loading blocked!");
            return false;
        }
        startLoading();

        boolean load_all = entity.isFull();

        MiddleOfLoading = true;
        loadFull = load_all;
        getEntity().load(entity, this);

        Log.d(getClass().getSimpleName(), "loadEntity" +
                "[" + getEntity().getId() + "] " +
                (load_all ? "Full" : "Teaser") + " (depth: " + SDMApp.getFragmentDepth() + ")");
        return true;
    }
}
