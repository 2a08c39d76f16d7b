/*
 * Turns one service request into plain Java values. post sends the form through HttpClient, parses
 * the whole answer with a Jackson streaming parser into nested LinkedHashMaps and ArrayLists, and
 * throws FetchException unless the top value is an object whose success is true. The str, num,
 * lng, obj and list helpers then read fields from those maps without throwing, falling back to
 * empty, 0 or null when a key is missing or has the wrong type.
 */
package app.network;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.solnelix.constants.ServiceURL;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.data.ServiceUrls;

/**
 * Fetches one answer of the listings service and reads its JSON into maps, lists, strings, numbers
 * and booleans, for the view models and sync tasks that turn it into models.
 */
public final class Json {

    /**
     * A single factory shared by all calls; Jackson factories can be shared once configured, and
     * this one only creates parsers.
     */
    private static final JsonFactory FACTORY = new JsonFactory();

    /** A fetch that failed, with the status the screens show: 1 no network, 2 server error. */
    public static class FetchException extends IOException {
        public final int status;

        FetchException(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private Json() {
    }

    /**
     * Posts params to the service's url and returns its answer, an object whose "success" is true.
     *
     * @throws FetchException status 1 when the network is down, 2 when the server fails or
     *                        answers success false.
     */
    public static Map<String, Object> post(Context context, ServiceURL url, Map<String, String> params)
            throws FetchException {
        return post(context, ServiceUrls.buildUrl(url, context), params);
    }

    /** The same for a full URL, such as a file under HELP_URL_DIRECTORY. */
    public static Map<String, Object> post(Context context, String url, Map<String, String> params)
            throws FetchException {
        InputStream in = new HttpClient().openStream(url, HttpClient.POST, params);
        if (in == null) {
            // With no response, the status depends on connectivity: a connected device means the
            // server failed (2), otherwise there is no network (1).
            throw new FetchException(HttpClient.isNetworkAvailable(context) ? 2 : 1, "no answer");
        }
        try (InputStream stream = in; JsonParser parser = FACTORY.createParser(stream)) {
            // Moves the parser onto the first token, which read expects to be current.
            parser.nextToken();
            Object value = read(parser);
            if (!(value instanceof Map) || !Boolean.TRUE.equals(((Map<?, ?>) value).get("success"))) {
                throw new FetchException(2, value instanceof Map ? str((Map<String, Object>) value, "error") : "not an object");
            }
            return (Map<String, Object>) value;
        } catch (FetchException e) {
            throw e;
        } catch (IOException | RuntimeException e) {
            // Parse errors and unexpected runtime failures both become status 2.
            throw new FetchException(2, String.valueOf(e.getMessage()));
        }
    }

    /** Reads the value at the parser's current token. */
    private static Object read(JsonParser parser) throws IOException {
        JsonToken token = parser.currentToken();
        if (token == JsonToken.START_OBJECT) {
            Map<String, Object> map = new LinkedHashMap<>();
            // Each nested read consumes its value up to its own end token, so the next nextToken
            // lands on the next field name or on END_OBJECT.
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                parser.nextToken();
                map.put(name, read(parser));
            }
            return map;
        }
        if (token == JsonToken.START_ARRAY) {
            List<Object> list = new ArrayList<>();
            while (parser.nextToken() != JsonToken.END_ARRAY) {
                list.add(read(parser));
            }
            return list;
        }
        if (token == JsonToken.VALUE_NUMBER_INT || token == JsonToken.VALUE_NUMBER_FLOAT) {
            // Numbers keep the type Jackson chose, e.g. Integer, Long or Double, which num and lng
            // convert through Number.
            return parser.getNumberValue();
        }
        if (token == JsonToken.VALUE_TRUE || token == JsonToken.VALUE_FALSE) {
            return parser.getBooleanValue();
        }
        if (token == JsonToken.VALUE_STRING) {
            return parser.getText();
        }
        // A JSON null, or any other token, reads as null; as a map value it is still stored, so
        // str of that key gives "".
        return null;
    }

    /** The text of map's key, "" when absent or null. */
    public static String str(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        // Any non-null value is turned into text, so a number such as 3 gives "3".
        return value == null ? "" : value.toString();
    }

    /** The number of map's key, 0 when absent or not a number. */
    public static double num(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    /** The long of map's key, 0 when absent or not a number. */
    public static long lng(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        // longValue truncates a fractional number, e.g. 2.9 gives 2.
        return value instanceof Number ? ((Number) value).longValue() : 0;
    }

    /** The object of map's key, null when absent or not an object. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> obj(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    /** The objects listed under map's key, empty when absent. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> list(Map<String, Object> map, String key) {
        Object value = map == null ? null : map.get(key);
        if (!(value instanceof List)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> objects = new ArrayList<>();
        for (Object item : (List<Object>) value) {
            // Items that are not objects, such as strings or nulls, are dropped, so the result may
            // be shorter than the array.
            if (item instanceof Map) {
                objects.add((Map<String, Object>) item);
            }
        }
        return objects;
    }
}
