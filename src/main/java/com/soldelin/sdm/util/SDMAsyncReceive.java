package com.soldelin.sdm.util;

import android.os.AsyncTask;
import android.util.Log;

import com.soldelin.sdm.SDMApp;

import java.io.Serializable;

/**
 * receive data in asynchronous way
 *
 */
@SuppressWarnings("unchecked")
public class SDMAsyncReceive<INPUT> extends AsyncTask<Void, Void, Response> implements Serializable {

    /**
     * Interface for processing actions, e.g. refresh the display
     */
    private transient ResponseListener listener;

    /**
     * There is no setter, so logging is always on.
     */
    private boolean logEnabled = true;
    /**
     * Only used to tell tasks apart in log lines. It ranges from 0 to 999999, and two tasks can
     * draw the same number.
     */
    private long uniqueId;
    /**
     * Transient like listener, so both are null after deserialization and results go to the
     * dispatcher.
     */
    private transient ResponseListener fallbackListener;
    private String initiatorTag;
    /**
     * functional interface to retrieve the data
     */
    private SDMFunction<INPUT, Response> receiveAction;

    @Override
    protected Response doInBackground(Void... params) {
        return runReceiveAction(params);
    }

    @Override
    protected void onPostExecute(Response data) {
        deliverResult(data);
    }

    /**
     * construct a asynchronous receiver with a functional interface for receiving data and a response listener
     *
     * @param receiveAction functional interface for receiving data
     * @param listener response listener
     */
    public SDMAsyncReceive(SDMFunction<INPUT, Response> receiveAction, ResponseListener listener) {
        setReceiveAction(receiveAction);
        setListener(listener);
        setInitiatorTag("");
        this.uniqueId = (long) (Math.random() * 1000000);
    }

    /**
     * construct a asynchronous receiver with a functional interface for receiving data and an identifier for the requesting endpoint
     *
     * @param receiveAction functional interface for receiving data
     * @param tag identifier for the requesting endpoint
     */
    public SDMAsyncReceive(SDMFunction<INPUT, Response> receiveAction, String tag) {
        // No listener is set here, so the result goes to the fallback listener or to the
        // dispatcher under this tag.
        setReceiveAction(receiveAction);
        setInitiatorTag(tag);
        this.uniqueId = (long) (Math.random() * 1000000);
        logMessage(getClass().getSimpleName(), "task #" + this.uniqueId + " initiated by " + tag);
    }

    /**
     * run the functional interface for receiving data
     *
     * @param params receiver parameters
     * @return receive response
     */
    protected Response runReceiveAction(Void... params) {
        logMessage(getClass().getSimpleName(), "task #"+uniqueId+" doInBackground ...");
        // The raised priority stays on the pooled thread after this task returns.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        // computeInput is synchronized on the function, so tasks sharing one function run it one
        // after another.
        Response response = receiveAction.computeInput();
        logMessage(getClass().getSimpleName(), "task #"+uniqueId+" done ["+initiatorTag+"]");
        return response;
    }

    /**
     * Runs on the UI thread before {@link #runReceiveAction}/{@link #deliverResult}.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before any background work starts.
        if (listener != null) {
            listener.onPreExecute();
        }
    }

    /**
     * deliver the result of receiver using the defined listener, the fallback listener or the dispatcher
     *
     * @param data parsed data form the response
     */
    protected void deliverResult(Response data) {
        logMessage(getClass().getSimpleName(), "task #"+uniqueId+" onPostExecute");
        super.onPostExecute(data);

        // A cancelled task delivers nothing to any listener or the dispatcher.
        if (isCancelled()) {
            // The load was canceled before it was finished so do nothing.
        } else {
            // Listeners never receive null: a missing result becomes 404, and a 200 without an
            // object becomes 405.
            if (data == null) {
                data = new Response(404);
            } else if (data.getCode() == 200 && data.getObject() == null) {
                data.setCode(405);
            }

            // Exactly one receiver is used, checked in this order: the listener, then the fallback
            // listener, then the global dispatcher.
            if (listener != null) {
                listener.onResponse(data);
            } else {
                if (fallbackListener != null) {
                    fallbackListener.onResponse(data);
                } else {
                    // The tag is set only on the dispatcher path so subscribers can match the
                    // result to its initiator.
                    data.setTag(getInitiatorTag());
                    SDMApp.getDispatcher().dispatch(data, Response.class, false);
                }
            }
        }
    }

    /**
     * Runs on the UI thread after {@link #cancel(boolean)} is invoked and
     * {@link #doInBackground} has finished.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        logMessage(getClass().getSimpleName(), "task #" + uniqueId + " cancelled");
    }

    /**
     * show messages in debug mode with a defined tag
     * @param tag of the message
     * @param msg text to be displayed
     */
    private void logMessage(String tag, String msg) {
        if (logEnabled) {
            Log.d(tag, msg);
        }
    }

    /**
     * start the asynchronous receiver
     *
     * @return the asynchronous receiver itself
     */
    public SDMAsyncReceive<INPUT> start() {
        // Runs on the shared pool, so tasks run in parallel rather than on the serial default
        // executor. An AsyncTask can be started only once.
        this.executeOnExecutor(THREAD_POOL_EXECUTOR);
        return this;
    }


    /**
     * set the asynchronous data receiver
     *
     * @param receiveAction function which receives the data
     */
    public void setReceiveAction(SDMFunction<INPUT, Response> receiveAction) {
        this.receiveAction = receiveAction;
    }

    /**
     * set the listener to notify the UI about updates
     *
     * @param listener response listener, which will be notified with new updates
     */
    public void setListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * define an identifier for the UI updater
     *
     * @param initiatorTag identifier for the UI updater
     */
    public void setInitiatorTag(String initiatorTag) {
        this.initiatorTag = initiatorTag;
    }

    /**
     * get the identifier for the UI updater
     *
     * @return identifier for the UI updater
     */
    public String getInitiatorTag() {
        return initiatorTag;
    }
}
