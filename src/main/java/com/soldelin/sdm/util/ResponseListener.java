package com.soldelin.sdm.util;

/**
 * Receives the start and the result of an asynchronous request. The result is the Response of
 * the request, passed as Object.
 */
public interface ResponseListener {

    /**
     * Runs on the UI thread before the request starts.
     */
    void onPreExecute();

    /**
     * Runs on the UI thread with the Response of the request.
     *
     * @param response the Response of the request
     */
    void onResponse(Object response);
}
