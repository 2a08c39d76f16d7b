/*
 * Wraps HttpURLConnection for single requests. It builds a form string from the parameters, sends
 * it in the query string or as a body, and returns the open response stream only for an HTTP 200.
 * Every failure is logged and turned into null, so callers must check for null. The static helpers
 * read the active network from ConnectivityManager.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Opens requests to the listings service. Method 1 is GET (the parameters go in the query
 * string), method 2 is POST (the parameters go in a form-encoded body).
 */
public class HttpClient {
    public static final int GET = 1;
    public static final int POST = 2;

    /**
     * Connecting waits up to 15 seconds and each read up to 30; a timeout surfaces as an
     * IOException and so ends as null.
     */
    private static final int CONNECT_TIMEOUT_MS = 15000;
    private static final int READ_TIMEOUT_MS = 30000;

    public HttpClient() {
    }

    /**
     * Sends the request and returns the response body, or null when the server cannot be reached
     * or does not answer 200.
     */
    public InputStream openStream(String url, int method, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            String form = encode(params);
            if (method != POST && !form.isEmpty()) {
                // Any method other than POST appends the form, using "&" when the URL already has
                // a query; e.g. a URL with no "?" and params {q: "x y"} gets "?q=x+y" appended.
                url += (url.indexOf('?') < 0 ? "?" : "&") + form;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (method == POST) {
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // The body is fully built first, so its exact length is known and is streamed
                // without the connection buffering it.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // On success the connection stays open, and the caller closes the returned stream.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("HttpClient", "HTTP " + connection.getResponseCode() + " from " + url);
                connection.disconnect();
                return null;
            }
            return connection.getInputStream();
        } catch (IOException | RuntimeException e) {
            Log.e("HttpClient", "Request failed: " + url, e);
            if (connection != null) {
                connection.disconnect();
            }
            return null;
        }
    }

    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            // Pairs follow the map's iteration order and are joined by "&"; a null value is sent
            // as an empty one, e.g. "key=".
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        }
        return form.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork(Context context) {
        // A null context reads as no network, so both checks return false.
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
