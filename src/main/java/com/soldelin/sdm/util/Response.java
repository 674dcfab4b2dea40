package com.soldelin.sdm.util;

import java.io.Serializable;
import java.net.HttpURLConnection;

/**
 * represents the response of a call to SDM API
 *
 */
@SuppressWarnings("serial")
public class Response implements Serializable {

    /**
     * response object from API
     */
    private Object object;

    /**
     * requested API endpoint
     */
    private String endpoint;

    /**
     * response message from the server
     */
    private String message;

    /**
     * http status code from the response
     */
    private int code;

    /**
     * internal status code of a response
     */
    private int codeInternal;

    /**
     * identifier for a requested API endpoint
     */
    private String tag;

    /**
     * get the response object from API
     *
     * @return response object from API
     */
    public Object getObject() {
        return object;
    }

    /**
     * set the response object from API
     *
     * @param object response object from API
     */
    public void setObject(Object object) {
        this.object = object;
    }

    /**
     * construct a response with a given status code and message
     *
     * @param code http status code of the response
     * @param msg response message from the server
     */
    public Response(int code, String msg) {
        // This constructor leaves object and endpoint null. deliverResult turns a 200 with a null
        // object into 405.
        this.code = code;
        // The internal code mirrors the HTTP code until parseMessage overwrites it from the body.
        this.codeInternal = code;
        this.message = msg;
    }

    /**
     * construct a response with just a status code
     *
     * @param code http status code of the response
     */
    public Response(int code) {
        this.code = code;
        this.codeInternal = code;
        // Unlike the two-argument constructor, object and endpoint start as empty strings and
        // message stays null.
        this.object = "";
        this.endpoint = "";
    }

    /**
     * get the response message from the server
     *
     * @return response message from the server
     */
    public String getMessage() {
        return message;
    }

    /**
     * set the response message from the server
     *
     * @param message response message from the server
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * set the status code of a response
     *
     * @param code status code of a response
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * get the status code of a response
     *
     * @return status code of a response
     */
    public int getCode() {
        return code;
    }

    /**
     * set the internal status code of a response
     *
     * @param codeInternal internal status code of a response
     */
    public void setCodeInternal(int codeInternal) {
        this.codeInternal = codeInternal;
    }

    /**
     * get the internal status code of a response
     *
     * @return internal status code of a response
     */
    public int getCodeInternal() {
        return codeInternal;
    }

    /**
     * set the identifier for a requested API endpoint
     *
     * @param tag identifier for a requested API endpoint
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * set the requested API endpoint
     *
     * @param endpoint requested API endpoint
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * get the requested API endpoint
     *
     * @return requested API endpoint
     */
    public String getEndpoint() {
        return this.endpoint;
    }

    /**
     * get the identifier for a requested API endpoint
     *
     * @return identifier for a requested API endpoint
     */
    public String getTag() {
        return this.tag;
    }

    /**
     * parse the response message from the server and fill the attributes of a new response
     *
     * @return new response instance of a parsed server response
     */
    public Response parseMessage() {
        // Starts as 404, so codeInternal stays 404 unless the body is parsed. Then code is copied
        // from this response, so a non-200 keeps its HTTP code and an empty-string object. Message
        // and endpoint are not carried over.
        final Response ret = new Response(404);
        ret.setCode(this.getCode());
        ret.setTag(this.getTag());

        // Only a 200 body is parsed. Its "code" field then replaces the HTTP code, so an HTTP 200
        // can be reported with another code.
        if (this.getCode() == HttpURLConnection.HTTP_OK) {
            JsonHelper helper = new JsonHelper();
            Object jsonObject = helper.parse(getMessage());
            ret.setCode(JsonHelper.getInt(jsonObject, "code"));
            ret.setCodeInternal(JsonHelper.getInt(jsonObject, "code_internal"));

            ret.setObject(JsonHelper.getValue(jsonObject, "data"));
        }
        return ret;
    }
}
