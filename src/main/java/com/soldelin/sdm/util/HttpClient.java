package com.soldelin.sdm.util;

import android.util.Log;

import com.soldelin.sdm.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Sends the app's HTTP requests. Every URL goes through {@link #mapUrl}, so with the system
 * property "sdm.server" set, all requests go to that server. The user token goes as the header
 * "Authorization: Bearer token". A request never returns null: a network failure gives code -1.
 */
public class HttpClient {

    /**
     * map key that asks post for a multipart body
     */
    private static final String CONTENT_TYPE = "Content-Type";

    /**
     * map key prefix of a file to upload, e.g. "file:picture" uploads the file at the value as
     * field "picture"
     */
    private static final String FILE_PREFIX = "file:";

    /**
     * send a GET request
     *
     * @param url address
     * @param data query parameters to add, may be null
     * @param token user token, none when null or ""
     * @param timeout timeout in seconds
     * @return the response with the HTTP status and the body text
     */
    public static Response request(String url, Map<String, String> data, String token, int timeout) {
        if (data != null && !data.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + encodeForm(data);
        }
        return send(url, "GET", token, timeout, null, null);
    }

    /**
     * send a POST request: a form, or a multipart body when data maps "Content-Type" to
     * "multipart/form-data" (then "file:name" entries upload the file at their value)
     *
     * @return the response with the HTTP status and the body text
     */
    public static Response post(String url, HashMap<String, String> data, String token, int timeout) {
        Map<String, String> fields = new HashMap<>(data);
        boolean multipart = "multipart/form-data".equals(fields.remove(CONTENT_TYPE));
        try {
            if (multipart) {
                String boundary = "sdm" + UUID.randomUUID().toString().replace("-", "");
                return send(url, "POST", token, timeout, "multipart/form-data; boundary=" + boundary,
                        buildMultipart(fields, boundary));
            }
            return send(url, "POST", token, timeout, "application/x-www-form-urlencoded",
                    encodeForm(fields).getBytes("UTF-8"));
        } catch (IOException e) {
            // e.g. the file to upload cannot be read
            Log.d("HttpClient", "POST " + url + " failed: " + e);
            Response response = new Response(-1, null);
            response.setEndpoint(url);
            return response;
        }
    }

    /**
     * the text for an error code of a response
     *
     * @param code HTTP or internal response code
     * @return a string resource id, or -1 when there is no text for the code
     */
    public static int getMessageId(int code) {
        if (code <= 0) {
            return R.string.sdm_http_error_connection;
        } else if (code == 3) {
            return R.string.sdm_http_error_auth;
        } else if (code == 404) {
            return R.string.sdm_http_error_not_found;
        } else if (code == 405) {
            return R.string.sdm_http_error_no_data;
        } else if (code >= 500 && code < 600) {
            return R.string.sdm_http_error_server;
        }
        return -1;
    }

    /**
     * With the system property "sdm.server" set (e.g. "http://127.0.0.1:8586"), replace the scheme,
     * host and port of a URL by it, keeping path and query ("//api" becomes "/api"). Otherwise the
     * URL is returned as it is.
     */
    public static String mapUrl(String url) {
        String server = System.getProperty("sdm.server");
        if (server == null || server.length() == 0 || url == null) {
            return url;
        }
        int hostStart = url.indexOf("://");
        if (hostStart < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', hostStart + 3);
        String path = pathStart < 0 ? "/" : url.substring(pathStart);
        while (path.startsWith("//")) {
            path = path.substring(1);
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + path;
    }

    private static Response send(String url, String method, String token, int timeout, String contentType, byte[] body) {
        String address = mapUrl(url);
        HttpURLConnection connection = null;
        Response response;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeout * 1000);
            connection.setReadTimeout(timeout * 1000);
            if (token != null && token.length() > 0) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty(CONTENT_TYPE, contentType);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response = new Response(status, in == null ? "" : readText(in));
        } catch (IOException e) {
            Log.d("HttpClient", method + " " + address + " failed: " + e);
            response = new Response(-1, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        response.setEndpoint(url);
        return response;
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return new String(bytes.toByteArray(), "UTF-8");
    }

    private static String encodeForm(Map<String, String> data) {
        StringBuilder form = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    private static byte[] buildMultipart(Map<String, String> fields, String boundary) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<String, String> entry : fields.entrySet()) {
            String name = entry.getKey();
            String value = entry.getValue() == null ? "" : entry.getValue();
            body.write(("--" + boundary + "\r\n").getBytes("UTF-8"));
            if (name.startsWith(FILE_PREFIX)) {
                File file = new File(value);
                body.write(("Content-Disposition: form-data; name=\"" + name.substring(FILE_PREFIX.length()) +
                        "\"; filename=\"" + file.getName() + "\"\r\n" +
                        "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                FileInputStream in = new FileInputStream(file);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                in.close();
            } else {
                body.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value).getBytes("UTF-8"));
            }
            body.write("\r\n".getBytes("UTF-8"));
        }
        body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        return body.toByteArray();
    }
}
