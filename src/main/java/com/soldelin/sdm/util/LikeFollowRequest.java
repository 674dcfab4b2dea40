package com.soldelin.sdm.util;

import com.soldelin.sdm.notification.SDMNotification;

import java.util.Locale;

import org.json.JSONObject;

/**
 * The like/follow request of the like/follow widget, and the reading of the notification
 * service's socket payloads into a Response.
 */
public class LikeFollowRequest {

    private static final String URL_FORMAT =
            "https://api.example/v1/user/likefollow?method=%s&kind=%d&entity_type=%s&entity_id=%d";

    /**
     * Create or delete a like or follow in the background. The listener gets the parsed Response
     * on the UI thread; its object is never null.
     *
     * @param method "create" or "delete"
     * @param kind 1 follow, 2 like
     * @param entityType "team" or "match"
     * @param entityId id of the team or match
     * @param token user token
     */
    public void send(String method, int kind, String entityType, int entityId, final String token, ResponseListener listener) {
        String url = String.format(Locale.US, URL_FORMAT, method, kind, entityType, entityId);
        new SDMAsyncReceive<String>(new SDMFunction<String, Response>(url) {
            @Override
            public Response compute(String address) {
                Response response = HttpClient.request(address, null, token, 5).parseMessage();
                if (response.getObject() == null) {
                    response.setObject("");
                }
                return response;
            }
        }, listener).start();
    }

    /**
     * Hand a socket payload {"event","code","code_internal","data":[notification, ...]} to the
     * listener, on the calling thread, as a Response: code and internal code from the payload,
     * the event name as message and the ArrayList of SDMNotification as object.
     *
     * @param flag has no effect here (the service passes false)
     */
    public void execute(JSONObject payload, ResponseListener listener, boolean flag) {
        Response response = new Response(JsonHelper.getInt(payload, "code"), JsonHelper.getString(payload, "event"));
        response.setCodeInternal(JsonHelper.getInt(payload, "code_internal"));
        response.setObject(new SDMNotification(null).parseNotifications(payload.optJSONArray("data")));
        listener.onPreExecute();
        listener.onResponse(response);
    }
}
