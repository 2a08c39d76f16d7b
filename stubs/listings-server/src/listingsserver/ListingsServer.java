// Stand-in for the listings service: a small server on the JDK's com.sun.net.httpserver that answers
// every endpoint the app calls from the data files in stubs/listings-server/data.
//
// Run, from the project root (binds 127.0.0.1; dataDir defaults to stubs/listings-server/data,
// or -Dlistings.data=DIR):
//   java -cp ~/.m2/repository/com/fasterxml/jackson/core/jackson-core/2.17.2/jackson-core-2.17.2.jar \
//        stubs/listings-server/src/listingsserver/ListingsServer.java <port> [dataDir]
// Tests: ListingsServer s = ListingsServer.start(0); ... s.baseUrl() ... s.stop();
//
// ---------------------------------------------------------------------------------------------
// CONTRACT. Paths are relative to the base URL B (app.data.ServiceUrls; the ServiceURL name is
// given for each). Every service endpoint takes GET query parameters or a POST form body
// (application/x-www-form-urlencoded), or both; unknown parameters are ignored and "token" is
// accepted with any value (also "none") and not checked (its key pair: res/raw/rsakeydata and
// data/rsa-private.der, PKCS#8 DER). Every JSON answer is one object with HTTP 200 that starts
//   "success": true|false, "UTC": <server now, epoch s>
// and on false carries "error": "<text>" (a required parameter is missing or unknown) and nothing
// else. Times are epoch seconds. A list parameter "stationIds" is comma separated. The daily
// schedule repeats in the server's default time zone and covers midnight yesterday to midnight
// eight days on; nothing is answered outside that span. A station's airings neither overlap nor
// leave gaps. Unknown paths give 404.
//
// Objects used below (all flat unless shown):
//  S station  {stationId, stationCallSign, stationFullName, stationNumber (double; the lineup's
//             number, else the station's own), stationFilterNumber (int part of the number),
//             stationIsHD, stationImgDir (= stationId), stationImgName ("logo.png"), stationPopular,
//             stationSponsored (0), stationOrder (1-based position in the answer), stationActive (1),
//             genre, timeZone ("East"|"West")}
//  L listing  {programId, title, subtitle (episode title or ""), copyText (synopsis), seasonNumber,
//             episodeNumber (0 when not a series episode), startTimeUTC, endTimeUTC, airingType
//             ("NEW"|"LIVE"|""), category, rating ("none" = no badge), tvObjectId, autoId
//             (unique per airing, the same in every answer), parentProgramId ("")}
//  P program  (ProgramFull) {programId, programTitle, programSubtitle, programAiringType,
//             programCategory, programRating, season, episode, startTime, endTime, tvObjectId,
//             stationId, parentProgramId (""), programAutoId, stationNumber, onScreenCallSign,
//             stationImageDir, stationImageName, stype ("series"|"show"|"movie"), network,
//             sduration (minutes), showImageDir (= tvObjectId), showImageName ("poster.png"), genres}
//  E episode  {tvObjectId (the show's), programId, title, duration, longSynopsis, originalAirDate,
//             seasonNumber, episodeNumber, autoId}
//  SH show    {programId, title, releaseYear, longSynopsis, duration, stype, status, rating,
//             subTitle, endYear (0 = none), tvObjectId, autoId, imgDir, imgName, network, genres,
//             cast: [{name, role}], images: [{imgDir, imgName, imgWidth, imgHeight, vhType ("v"|"h")}],
//             seasons: [{seasonNumber, episodes: [E]}] (ascending; [] unless a series)}
//  H headend  {headendId, deviceFlag, deviceName, name, primeTime (hour, double),
//             headendType ("cable"|"satellite"|"broadcast")}
//
// POST listings                      LISTING_SERVICE_URL
//   in:  station ids as keys: every key but currentTime, numberNextDays, numberNextHours, token,
//        forceUpdate, stationIds, headendId names a station after a leading "MINTIME_CH",
//        "MAXTIME_CH" or "CH" is removed (the values are not used); stationIds also adds ids.
//        currentTime (default now), numberNextDays, numberNextHours: window [currentTime,
//        currentTime + 86400*days + 3600*hours), 24 h when that sum is <= 0. headendId
//        (optional): the lineup the stations are shown in.
//   out: lineupVersion (headendId's lineup version; 0 when none or unknown),
//        stations: [{stationId, version, minDate, listings: [L]}] one per known requested station
//        (data order), stationId first; listings = airings overlapping the window by start;
//        version = the schedule's day number (grows daily); minDate = start of the first listing
//        (currentTime when none): the client replaces its programs starting at or after minDate.
// lineup                             STATION_SERVICE_URL
//   in:  headendId (required), deviceFlag (ignored).
//   out: headendId, deviceFlag, name, version (lineup version), total, stations: [S] in lineup
//        order. Unknown headend: version 0, total 0, stations [].
// headends                           HEADEND_SERVICE_URL
//   in:  zip; when zip is blank, cityId.
//   out: location: {zipCode, cityId (int), city, state, countryId (int)} | null,
//        headends: [H] (empty for an unknown zip/city).
// cities                             CITIES_SERVICE_URL
//   in:  countryId (optional filter).
//   out: countries: [{id, name, states: [{state, cities: [{cityId, cityName}]}]}].
// stations/search                    STATION_SEARCH_SERVICE_URL
//   in:  query (blank gives []), expandTimeZone ("true" = every feed), timeZone (the feed searched
//        otherwise, default "East").
//   out: stations: [S] whose call sign, full name or id contains query (any case), data order.
// custom/stations                    CUSTOM_UPDATE_STATION_SERVICE_URL
//   in:  stationIds (required).   out: stations: [S] for the known ids, in the order given.
// upgrade                            V2UPGRADE_SERVICE_URL
//   in:  headendId (required; a legacy id of 1-9 characters or a current one); stationIds
//        (optional, legacy station ids: answer those instead of the headend's lineup).
//   out: headendId (current id), deviceFlag, name, version, stations: [S + legacyStationId].
//        Unknown headend: success false.
// program                            PROGRAM_SERVICE_URL  (one airing, for the program detail)
//   in:  stationId (required), programId (an airing's programId, or a show's tvObjectId to take
//        any airing of it; tvObjectId is used when programId is blank), eprogramId (ignored),
//        requestStartTime (default now).
//   out: listing: L + {stationId, onScreenCallSign, stationImageDir, stationImageName,
//        stationNumber} for the station's airing of that program starting nearest requestStartTime
//        (within a day) | null; airings: [{startTimeUTC, endTimeUTC, airingType, stationId,
//        autoId, onScreenCallSign}] = the same programId on any station from now for 7 days, but
//        not that one; show: SH when the program is a series | null; cast: [{name, role}].
// show                               SHOW_SERVICE_URL
//   in:  tvObjectId (required).   out: show: SH | null.
// episode                            EPISODE_SERVICE_URL
//   in:  eprogramId or programId (one episode), else tvObjectId [+ seasonNumber].
//   out: episodes: [E].
// programs/search                    PROGRAM_SEARCH_SERVICE_URL
// custom/programs/search             CUSTOM_PROGRAM_SEARCH_SERVICE_URL
//   in:  query (blank gives []); stations: stationIds, else the lineup of headendId, else all;
//        currentTime (default now), numberNextDays (default 7).
//   out: programs: [P] airing after currentTime and starting before currentTime + days, whose
//        title or episode title contains query (any case); by start, then station number; <= 200.
// tonight                            TRENDING_SERVICE_URL
// custom/tonight                     CUSTOM_TRENDING_SERVICE_URL
//   in:  stations as for search; category ("movie" = movies, anything else = all but movies;
//        default "movie"); primeTime (epoch s; default today at the headend's prime-time hour,
//        else 19:00).
//   out: category, programs: [P] overlapping [primeTime, primeTime + 3 h), grouped by station in
//        lineup (or given) order, by start within a station.
// reminders                          REMINDER_SERVICE_URL
//   in:  shows = "tvObjectId:stationId,..." (required), currentTime (default now),
//        numberNextDays (default 7).
//   out: shows: [{tvObjectId, stationId, showImgDir, showImgName, listings: [L]}] one per pair in
//        the order given; listings = that show's airings on that station starting in
//        [currentTime, currentTime + days).
// info                               SERVER_INFO_URL
//   out: name, stations (count), firstTime, lastTime (the span the schedule covers).
// help/sections.json                 (HELP_URL_DIRECTORY + "sections.json")
//   out: sections: [{name, items: [{name: help id, value: page title}]}].
// help/<id>.json                     (HELP_URL_DIRECTORY + id + ".json")
//   out: section: {name: id, title, entries: [{name: caption, values: [image file under help/]}]}
//        | null.
// help/index.html (HELP_URL), help/<id>.html, privacy.html (PRIVACY_URL): HTML pages.
// images/<dir>/<name> (RESOURCE_URL), thumbs/<dir>/thumb150x200_<name> (THUMB_RESOURCE_URL),
// logos/<stationId>/<name> (STATION_RESOURCE_URL), help/<name>.png|.jpg|.gif: one plain grey
//   placeholder PNG (150x200, data/placeholder.png) for any such path.
// ---------------------------------------------------------------------------------------------
package listingsserver;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import listingsserver.ListingsServer.ListingsData.Airing;
import listingsserver.ListingsServer.ListingsData.Episode;
import listingsserver.ListingsServer.ListingsData.Headend;
import listingsserver.ListingsServer.ListingsData.HelpEntry;
import listingsserver.ListingsServer.ListingsData.Show;
import listingsserver.ListingsServer.ListingsData.Station;
import listingsserver.ListingsServer.ListingsData.Zip;

public final class ListingsServer {

    private interface Answer {
        void write(Map<String, String> p, JsonGenerator g) throws IOException;
    }

    /** A required parameter is missing or names nothing known; answered with success false. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Fail(String message) {
            super(message);
        }
    }

    private static final Set<String> LISTING_KEYS =
            Set.of("currentTime", "numberNextDays", "numberNextHours", "token", "forceUpdate", "stationIds", "headendId");

    private final ListingsData data;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Answer> answers = new LinkedHashMap<>();

    private ListingsServer(int port, Path dataDir) throws IOException {
        data = new ListingsData(dataDir);
        answers.put("listings", this::listings);
        answers.put("lineup", this::lineup);
        answers.put("headends", this::headends);
        answers.put("cities", this::cities);
        answers.put("stations/search", this::stationSearch);
        answers.put("custom/stations", this::customStations);
        answers.put("upgrade", this::upgrade);
        answers.put("program", this::program);
        answers.put("show", this::show);
        answers.put("episode", this::episode);
        answers.put("programs/search", this::programSearch);
        answers.put("custom/programs/search", this::programSearch);
        answers.put("tonight", this::tonight);
        answers.put("custom/tonight", this::tonight);
        answers.put("reminders", this::reminders);
        answers.put("info", this::info);
        answers.put("help/sections.json", this::helpSections);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = a free port) with the default data directory. */
    public static ListingsServer start(int port) throws IOException {
        return start(port, Paths.get(System.getProperty("listings.data", "stubs/listings-server/data")));
    }

    public static ListingsServer start(int port, Path dataDir) throws IOException {
        return new ListingsServer(port, dataDir);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL, ending in '/', to store as the app's service base URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ListingsServer s = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("Listings stand-in serving " + s.baseUrl());
    }

    // ----------------------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> p = params(ex);
            Answer answer = answers.get(path);
            if (answer != null) {
                send(ex, 200, "application/json; charset=utf-8", json(p, answer));
            } else if (path.matches("(images|thumbs|logos)/.+|help/.+\\.(png|jpg|gif)")) {
                send(ex, 200, "image/png", data.placeholder);
            } else if (path.equals("privacy.html")) {
                send(ex, 200, "text/html; charset=utf-8", data.privacyPage.getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("help/[^/]+\\.json")) {
                String id = path.substring(5, path.length() - 5);
                send(ex, 200, "application/json; charset=utf-8", json(p, (q, g) -> helpDetail(id, g)));
            } else if (path.matches("help/[^/]+\\.html") && helpPage(path.substring(5, path.length() - 5)) != null) {
                send(ex, 200, "text/html; charset=utf-8", helpPage(path.substring(5, path.length() - 5)).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", ("No such path: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        return p;
    }

    private static void decode(String form, Map<String, String> p) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] json(Map<String, String> p, Answer answer) throws IOException {
        try {
            return json(true, null, p, answer);
        } catch (Fail f) {
            return json(false, f.getMessage(), p, null);
        }
    }

    private static byte[] json(boolean ok, String error, Map<String, String> p, Answer answer) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JsonGenerator g = new JsonFactory().createGenerator(out, JsonEncoding.UTF8)) {
            g.writeStartObject();
            g.writeBooleanField("success", ok);
            g.writeNumberField("UTC", now());
            if (ok) {
                answer.write(p, g);
            } else {
                g.writeStringField("error", error);
            }
            g.writeEndObject();
        }
        return out.toByteArray();
    }

    // ----------------------------------------------------------------------------- parameters

    private static String text(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static String required(Map<String, String> p, String key) {
        String v = text(p, key);
        if (v.isEmpty()) {
            throw new Fail("missing " + key);
        }
        return v;
    }

    private static long number(Map<String, String> p, String key, long fallback) {
        try {
            return (long) Double.parseDouble(text(p, key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        for (String s : csv.split(",")) {
            if (!s.isBlank()) {
                out.add(s.trim());
            }
        }
        return out;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static ZoneId zone() {
        return ZoneId.systemDefault();
    }

    /** Stations and the numbers to show: stationIds in the order given, else headendId's lineup, else all. */
    private Map<Station, Double> stationsFor(Map<String, String> p) {
        Map<Station, Double> out = new LinkedHashMap<>();
        if (!text(p, "stationIds").isEmpty()) {
            for (String id : list(text(p, "stationIds"))) {
                Station s = data.stations.get(id);
                if (s != null) {
                    out.put(s, s.number);
                }
            }
        } else if (!text(p, "headendId").isEmpty()) {
            Headend h = data.headends.get(text(p, "headendId"));
            if (h != null) {
                h.channels.forEach((id, n) -> out.put(data.stations.get(id), n));
            }
        } else {
            data.stations.values().forEach(s -> out.put(s, s.number));
        }
        return out;
    }

    // ----------------------------------------------------------------------------- endpoints

    private void listings(Map<String, String> p, JsonGenerator g) throws IOException {
        List<String> ids = list(text(p, "stationIds"));
        for (String key : p.keySet()) {
            if (!LISTING_KEYS.contains(key)) {
                ids.add(key.replaceFirst("^(MINTIME_CH|MAXTIME_CH|CH)", ""));
            }
        }
        long from = number(p, "currentTime", now());
        long span = 86400 * Math.max(0, number(p, "numberNextDays", 0)) + 3600 * number(p, "numberNextHours", 0);
        long to = from + (span > 0 ? span : 86400);
        Headend h = data.headends.get(text(p, "headendId"));
        fields(g, "lineupVersion", h == null ? 0 : h.version);
        g.writeArrayFieldStart("stations");
        for (Station s : data.stations.values()) {
            if (!ids.contains(s.id)) {
                continue;
            }
            List<Airing> airings = data.airings(s, from, to, zone());
            g.writeStartObject();
            fields(g, "stationId", s.id, "version", LocalDate.now(zone()).toEpochDay(),
                    "minDate", airings.isEmpty() ? from : airings.get(0).start);
            g.writeArrayFieldStart("listings");
            for (Airing a : airings) {
                g.writeStartObject();
                listing(g, a);
                g.writeEndObject();
            }
            g.writeEndArray();
            g.writeEndObject();
        }
        g.writeEndArray();
    }

    private void lineup(Map<String, String> p, JsonGenerator g) throws IOException {
        Headend h = data.headends.get(required(p, "headendId"));
        fields(g, "headendId", h == null ? text(p, "headendId") : h.id,
                "deviceFlag", h == null ? text(p, "deviceFlag") : h.deviceFlag,
                "name", h == null ? "" : h.name, "version", h == null ? 0 : h.version,
                "total", h == null ? 0 : h.channels.size());
        stations(g, h == null ? Map.of() : stationsFor(Map.of("headendId", h.id)), false);
    }

    private void headends(Map<String, String> p, JsonGenerator g) throws IOException {
        String zip = text(p, "zip");
        String cityId = text(p, "cityId");
        List<Zip> found = new ArrayList<>();
        for (Zip z : data.zips) {
            if (zip.isEmpty() ? String.valueOf(z.cityId).equals(cityId) : z.zip.equalsIgnoreCase(zip)) {
                found.add(z);
            }
        }
        if (found.isEmpty()) {
            g.writeNullField("location");
        } else {
            Zip z = found.get(0);
            g.writeObjectFieldStart("location");
            fields(g, "zipCode", z.zip, "cityId", z.cityId, "city", z.city, "state", z.state,
                    "countryId", z.countryId);
            g.writeEndObject();
        }
        g.writeArrayFieldStart("headends");
        for (Headend h : data.headends.values()) {
            if (found.stream().anyMatch(z -> z.headendIds.contains(h.id))) {
                g.writeStartObject();
                fields(g, "headendId", h.id, "deviceFlag", h.deviceFlag, "deviceName", h.deviceName,
                        "name", h.name, "primeTime", h.primeTime, "headendType", h.type);
                g.writeEndObject();
            }
        }
        g.writeEndArray();
    }

    private void cities(Map<String, String> p, JsonGenerator g) throws IOException {
        // country id -> state -> city id -> name
        Map<Integer, Map<String, Map<Integer, String>>> tree = new TreeMap<>();
        Map<Integer, String> countries = new TreeMap<>();
        for (Zip z : data.zips) {
            if (text(p, "countryId").isEmpty() || number(p, "countryId", -1) == z.countryId) {
                countries.put(z.countryId, z.country);
                tree.computeIfAbsent(z.countryId, k -> new TreeMap<>())
                        .computeIfAbsent(z.state, k -> new TreeMap<>()).put(z.cityId, z.city);
            }
        }
        g.writeArrayFieldStart("countries");
        for (Map.Entry<Integer, Map<String, Map<Integer, String>>> c : tree.entrySet()) {
            g.writeStartObject();
            fields(g, "id", c.getKey(), "name", countries.get(c.getKey()));
            g.writeArrayFieldStart("states");
            for (Map.Entry<String, Map<Integer, String>> s : c.getValue().entrySet()) {
                g.writeStartObject();
                g.writeStringField("state", s.getKey());
                g.writeArrayFieldStart("cities");
                for (Map.Entry<Integer, String> city : s.getValue().entrySet()) {
                    g.writeStartObject();
                    fields(g, "cityId", city.getKey(), "cityName", city.getValue());
                    g.writeEndObject();
                }
                g.writeEndArray();
                g.writeEndObject();
            }
            g.writeEndArray();
            g.writeEndObject();
        }
        g.writeEndArray();
    }

    private void stationSearch(Map<String, String> p, JsonGenerator g) throws IOException {
        String query = text(p, "query").toLowerCase(Locale.US);
        boolean everyFeed = "true".equalsIgnoreCase(text(p, "expandTimeZone"));
        String feed = text(p, "timeZone").isEmpty() ? "East" : text(p, "timeZone");
        Map<Station, Double> found = new LinkedHashMap<>();
        for (Station s : data.stations.values()) {
            if (!query.isEmpty() && (everyFeed || s.timeZone.equalsIgnoreCase(feed))
                    && (s.callSign + "\n" + s.fullName + "\n" + s.id).toLowerCase(Locale.US).contains(query)) {
                found.put(s, s.number);
            }
        }
        stations(g, found, false);
    }

    private void customStations(Map<String, String> p, JsonGenerator g) throws IOException {
        required(p, "stationIds");
        stations(g, stationsFor(p), false);
    }

    private void upgrade(Map<String, String> p, JsonGenerator g) throws IOException {
        String id = required(p, "headendId");
        Headend h = data.headends.values().stream()
                .filter(x -> x.id.equals(id) || x.legacyId.equals(id)).findFirst()
                .orElseThrow(() -> new Fail("unknown headend " + id));
        Map<Station, Double> found = new LinkedHashMap<>();
        if (text(p, "stationIds").isEmpty()) {
            found = stationsFor(Map.of("headendId", h.id));
        } else {
            List<String> legacy = list(text(p, "stationIds"));
            for (Station s : data.stations.values()) {
                if (legacy.contains(s.legacyId)) {
                    found.put(s, h.channels.getOrDefault(s.id, s.number));
                }
            }
        }
        fields(g, "headendId", h.id, "deviceFlag", h.deviceFlag, "name", h.name, "version", h.version);
        stations(g, found, true);
    }

    private void program(Map<String, String> p, JsonGenerator g) throws IOException {
        Station st = data.stations.get(required(p, "stationId"));
        if (st == null) {
            throw new Fail("unknown station " + text(p, "stationId"));
        }
        String programId = text(p, "programId");
        String tvObjectId = text(p, "tvObjectId");
        long at = number(p, "requestStartTime", now());
        Airing found = null;
        for (Airing a : data.airings(st, at - 86400, at + 86400, zone())) {
            boolean same = a.programId().equals(programId) || a.show.id.equals(programId.isEmpty() ? tvObjectId : programId);
            if (same && (found == null || Math.abs(a.start - at) < Math.abs(found.start - at))) {
                found = a;
            }
        }
        if (found == null) {
            g.writeNullField("listing");
        } else {
            g.writeObjectFieldStart("listing");
            listing(g, found);
            fields(g, "stationId", st.id, "onScreenCallSign", st.callSign, "stationImageDir", st.id,
                    "stationImageName", "logo.png", "stationNumber", st.number);
            g.writeEndObject();
        }
        g.writeArrayFieldStart("airings");
        if (found != null) {
            List<Airing> others = new ArrayList<>();
            for (Station s : data.stations.values()) {
                for (Airing a : data.airings(s, now(), now() + 7 * 86400, zone())) {
                    if (a.programId().equals(found.programId()) && a.autoId != found.autoId) {
                        others.add(a);
                    }
                }
            }
            others.sort(Comparator.comparingLong(a -> a.start));
            for (Airing a : others) {
                g.writeStartObject();
                fields(g, "startTimeUTC", a.start, "endTimeUTC", a.end, "airingType", a.airingType,
                        "stationId", a.station.id, "autoId", a.autoId,
                        "onScreenCallSign", a.station.callSign);
                g.writeEndObject();
            }
        }
        g.writeEndArray();
        Show show = found != null ? found.show : data.shows.get(tvObjectId);
        if (show != null && "series".equals(show.stype)) {
            g.writeFieldName("show");
            show(g, show);
        } else {
            g.writeNullField("show");
        }
        g.writeArrayFieldStart("cast");
        if (show != null) {
            cast(g, show);
        }
        g.writeEndArray();
    }

    private void show(Map<String, String> p, JsonGenerator g) throws IOException {
        Show show = data.shows.get(required(p, "tvObjectId"));
        g.writeFieldName("show");
        if (show == null) {
            g.writeNull();
        } else {
            show(g, show);
        }
    }

    private void episode(Map<String, String> p, JsonGenerator g) throws IOException {
        String programId = text(p, "eprogramId").isEmpty() ? text(p, "programId") : text(p, "eprogramId");
        String tvObjectId = text(p, "tvObjectId");
        if (programId.isEmpty() && tvObjectId.isEmpty()) {
            throw new Fail("missing eprogramId, programId or tvObjectId");
        }
        g.writeArrayFieldStart("episodes");
        for (Show s : data.shows.values()) {
            for (Episode e : s.episodes) {
                boolean wanted = !programId.isEmpty() ? e.programId().equals(programId)
                        : s.id.equals(tvObjectId) && (text(p, "seasonNumber").isEmpty() || number(p, "seasonNumber", 0) == e.season);
                if (wanted) {
                    episode(g, e);
                }
            }
        }
        g.writeEndArray();
    }

    private void programSearch(Map<String, String> p, JsonGenerator g) throws IOException {
        String query = text(p, "query").toLowerCase(Locale.US);
        long from = number(p, "currentTime", now());
        long to = from + 86400 * number(p, "numberNextDays", 7);
        Map<Station, Double> stations = stationsFor(p);
        List<Airing> found = new ArrayList<>();
        if (!query.isEmpty()) {
            for (Station s : stations.keySet()) {
                for (Airing a : data.airings(s, from, to, zone())) {
                    String title = a.show.title + (a.episode == null ? "" : "\n" + a.episode.title);
                    if (title.toLowerCase(Locale.US).contains(query)) {
                        found.add(a);
                    }
                }
            }
        }
        found.sort(Comparator.<Airing>comparingLong(a -> a.start).thenComparingDouble(a -> stations.get(a.station)));
        g.writeArrayFieldStart("programs");
        for (Airing a : found.subList(0, Math.min(200, found.size()))) {
            program(g, a, stations.get(a.station));
        }
        g.writeEndArray();
    }

    private void tonight(Map<String, String> p, JsonGenerator g) throws IOException {
        String category = text(p, "category").isEmpty() ? "movie" : text(p, "category");
        Headend h = data.headends.get(text(p, "headendId"));
        double hour = h != null && text(p, "stationIds").isEmpty() ? h.primeTime : 19;
        long at = number(p, "primeTime",
                LocalDate.now(zone()).atStartOfDay().plusMinutes(Math.round(hour * 60)).atZone(zone()).toEpochSecond());
        Map<Station, Double> stations = stationsFor(p);
        g.writeStringField("category", category);
        g.writeArrayFieldStart("programs");
        for (Map.Entry<Station, Double> s : stations.entrySet()) {
            for (Airing a : data.airings(s.getKey(), at, at + 3 * 3600, zone())) {
                if ("movie".equalsIgnoreCase(category) == "movie".equals(a.show.stype)) {
                    program(g, a, s.getValue());
                }
            }
        }
        g.writeEndArray();
    }

    private void reminders(Map<String, String> p, JsonGenerator g) throws IOException {
        List<String> pairs = list(required(p, "shows"));
        long from = number(p, "currentTime", now());
        long to = from + 86400 * number(p, "numberNextDays", 7);
        g.writeArrayFieldStart("shows");
        for (String pair : pairs) {
            String[] ids = pair.split(":", 2);
            String stationId = ids.length > 1 ? ids[1] : "";
            Station st = data.stations.get(stationId);
            g.writeStartObject();
            fields(g, "tvObjectId", ids[0], "stationId", stationId, "showImgDir", ids[0],
                    "showImgName", "poster.png");
            g.writeArrayFieldStart("listings");
            if (st != null) {
                for (Airing a : data.airings(st, from, to, zone())) {
                    if (a.show.id.equals(ids[0]) && a.start >= from) {
                        g.writeStartObject();
                        listing(g, a);
                        g.writeEndObject();
                    }
                }
            }
            g.writeEndArray();
            g.writeEndObject();
        }
        g.writeEndArray();
    }

    private void info(Map<String, String> p, JsonGenerator g) throws IOException {
        long[] cover = ListingsData.coverage(zone());
        fields(g, "name", "listings stand-in", "stations", data.stations.size(), "firstTime", cover[0],
                "lastTime", cover[1]);
    }

    private void helpSections(Map<String, String> p, JsonGenerator g) throws IOException {
        Map<String, Map<String, String>> sections = new LinkedHashMap<>();
        for (HelpEntry h : data.help) {
            sections.computeIfAbsent(h.section, k -> new LinkedHashMap<>()).put(h.id, h.title);
        }
        g.writeArrayFieldStart("sections");
        for (Map.Entry<String, Map<String, String>> s : sections.entrySet()) {
            g.writeStartObject();
            g.writeStringField("name", s.getKey());
            g.writeArrayFieldStart("items");
            for (Map.Entry<String, String> item : s.getValue().entrySet()) {
                g.writeStartObject();
                fields(g, "name", item.getKey(), "value", item.getValue());
                g.writeEndObject();
            }
            g.writeEndArray();
            g.writeEndObject();
        }
        g.writeEndArray();
    }

    private void helpDetail(String id, JsonGenerator g) throws IOException {
        List<HelpEntry> entries = data.help.stream().filter(h -> h.id.equals(id)).toList();
        if (entries.isEmpty()) {
            g.writeNullField("section");
            return;
        }
        g.writeObjectFieldStart("section");
        fields(g, "name", id, "title", entries.get(0).title);
        g.writeArrayFieldStart("entries");
        for (HelpEntry h : entries) {
            g.writeStartObject();
            g.writeStringField("name", h.caption);
            g.writeArrayFieldStart("values");
            for (String image : h.images) {
                g.writeString(image);
            }
            g.writeEndArray();
            g.writeEndObject();
        }
        g.writeEndArray();
        g.writeEndObject();
    }

    /** help/index.html for "index", help/<id>.html for a help id, else null. */
    private String helpPage(String id) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Help</title></head><body>\n");
        String section = null;
        String lastId = null;
        for (HelpEntry h : data.help) {
            if (id.equals("index")) {
                if (!h.section.equals(section)) {
                    html.append("<h2>").append(esc(section = h.section)).append("</h2>\n");
                }
                if (!h.id.equals(lastId)) {
                    html.append("<p><a href=\"").append(esc(lastId = h.id)).append(".html\">").append(esc(h.title)).append("</a></p>\n");
                }
            } else if (h.id.equals(id)) {
                if (lastId == null) {
                    html.append("<h1>").append(esc(lastId = h.title)).append("</h1>\n");
                }
                html.append("<p>").append(esc(h.caption)).append("</p>\n");
                for (String image : h.images) {
                    html.append("<img src=\"").append(esc(image)).append("\" alt=\"\">\n");
                }
            }
        }
        return id.equals("index") || lastId != null ? html.append("</body></html>\n").toString() : null;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ----------------------------------------------------------------------------- JSON objects

    /** Writes key, value pairs: a String as text, a Double or other Number as a number, null as null. */
    private static void fields(JsonGenerator g, Object... pairs) throws IOException {
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            Object v = pairs[i + 1];
            if (v instanceof String) {
                g.writeStringField(key, (String) v);
            } else if (v instanceof Double) {
                g.writeNumberField(key, (Double) v);
            } else if (v instanceof Number) {
                g.writeNumberField(key, ((Number) v).longValue());
            } else {
                g.writeNullField(key);
            }
        }
    }

    private static void stations(JsonGenerator g, Map<Station, Double> stations, boolean legacy) throws IOException {
        g.writeArrayFieldStart("stations");
        int order = 0;
        for (Map.Entry<Station, Double> e : stations.entrySet()) {
            Station s = e.getKey();
            g.writeStartObject();
            fields(g, "stationId", s.id, "stationCallSign", s.callSign, "stationFullName", s.fullName,
                    "stationNumber", e.getValue(), "stationFilterNumber", e.getValue().intValue(),
                    "stationIsHD", s.hd, "stationImgDir", s.id, "stationImgName", "logo.png",
                    "stationPopular", s.popular, "stationSponsored", 0, "stationOrder", ++order,
                    "stationActive", 1, "genre", s.genre, "timeZone", s.timeZone);
            if (legacy) {
                g.writeStringField("legacyStationId", s.legacyId);
            }
            g.writeEndObject();
        }
        g.writeEndArray();
    }

    /** The fields of L, into an object already started. */
    private static void listing(JsonGenerator g, Airing a) throws IOException {
        fields(g, "programId", a.programId(), "title", a.show.title,
                "subtitle", a.episode == null ? "" : a.episode.title,
                "copyText", a.episode == null ? a.show.synopsis : a.episode.synopsis,
                "seasonNumber", a.episode == null ? 0 : a.episode.season,
                "episodeNumber", a.episode == null ? 0 : a.episode.number, "startTimeUTC", a.start,
                "endTimeUTC", a.end, "airingType", a.airingType, "category", a.show.category,
                "rating", a.show.rating, "tvObjectId", a.show.id, "autoId", a.autoId,
                "parentProgramId", "");
    }

    private static void program(JsonGenerator g, Airing a, double stationNumber) throws IOException {
        g.writeStartObject();
        fields(g, "programId", a.programId(), "programTitle", a.show.title,
                "programSubtitle", a.episode == null ? "" : a.episode.title,
                "programAiringType", a.airingType, "programCategory", a.show.category,
                "programRating", a.show.rating, "season", a.episode == null ? 0 : a.episode.season,
                "episode", a.episode == null ? 0 : a.episode.number, "startTime", a.start,
                "endTime", a.end, "tvObjectId", a.show.id, "stationId", a.station.id,
                "parentProgramId", "", "programAutoId", a.autoId, "stationNumber", stationNumber,
                "onScreenCallSign", a.station.callSign, "stationImageDir", a.station.id,
                "stationImageName", "logo.png", "stype", a.show.stype, "network", a.show.network,
                "sduration", (a.end - a.start) / 60, "showImageDir", a.show.id,
                "showImageName", "poster.png", "genres", a.show.genres);
        g.writeEndObject();
    }

    private static void show(JsonGenerator g, Show s) throws IOException {
        g.writeStartObject();
        fields(g, "programId", s.id, "title", s.title, "releaseYear", s.releaseYear,
                "longSynopsis", s.synopsis, "duration", s.duration, "stype", s.stype,
                "status", s.status, "rating", s.rating, "subTitle", "", "endYear", s.endYear,
                "tvObjectId", s.id, "autoId", s.index, "imgDir", s.id, "imgName", "poster.png",
                "network", s.network, "genres", s.genres);
        g.writeArrayFieldStart("cast");
        cast(g, s);
        g.writeEndArray();
        g.writeArrayFieldStart("images");
        for (String[] image : new String[][] {{"poster.png", "300", "400", "v"}, {"banner.png", "800", "450", "h"}}) {
            g.writeStartObject();
            fields(g, "imgDir", s.id, "imgName", image[0], "imgWidth", Integer.parseInt(image[1]),
                    "imgHeight", Integer.parseInt(image[2]), "vhType", image[3]);
            g.writeEndObject();
        }
        g.writeEndArray();
        Map<Integer, List<Episode>> seasons = new TreeMap<>();
        for (Episode e : s.episodes) {
            seasons.computeIfAbsent(e.season, k -> new ArrayList<>()).add(e);
        }
        g.writeArrayFieldStart("seasons");
        for (Map.Entry<Integer, List<Episode>> season : seasons.entrySet()) {
            g.writeStartObject();
            g.writeNumberField("seasonNumber", season.getKey());
            g.writeArrayFieldStart("episodes");
            season.getValue().sort(Comparator.comparingInt(e -> e.number));
            for (Episode e : season.getValue()) {
                episode(g, e);
            }
            g.writeEndArray();
            g.writeEndObject();
        }
        g.writeEndArray();
        g.writeEndObject();
    }

    private static void cast(JsonGenerator g, Show s) throws IOException {
        for (String[] c : s.cast) {
            g.writeStartObject();
            fields(g, "name", c[0], "role", c.length > 1 ? c[1] : "");
            g.writeEndObject();
        }
    }

    private static void episode(JsonGenerator g, Episode e) throws IOException {
        g.writeStartObject();
        fields(g, "tvObjectId", e.show.id, "programId", e.programId(), "title", e.title,
                "duration", e.show.duration, "longSynopsis", e.synopsis, "originalAirDate", e.airDate,
                "seasonNumber", e.season, "episodeNumber", e.number, "autoId", e.autoId());
        g.writeEndObject();
    }

    // The data behind ListingsServer, read from the plain text files in the data directory, and the
    // airings that the daily schedule yields around the current time.
    static final class ListingsData {

        static final class Zip {
            String zip, city, state, country;
            int cityId, countryId;
            List<String> headendIds;
        }

        static final class Headend {
            String id, legacyId, deviceFlag, deviceName, name, type;
            double primeTime;
            int version;
            final Map<String, Double> channels = new LinkedHashMap<>(); // stationId -> number, lineup order
        }

        static final class Station {
            int index;
            String id, legacyId, callSign, fullName, timeZone, genre;
            double number;
            int hd, popular;
            final List<Slot> slots = new ArrayList<>();
        }

        static final class Slot {
            int minute;
            String showId, airingType;
        }

        static final class Show {
            int index;
            String id, stype, title, category, rating, status, network, genres, synopsis;
            int duration, releaseYear, endYear;
            final List<String[]> cast = new ArrayList<>();
            final List<Episode> episodes = new ArrayList<>();
        }

        static final class Episode {
            Show show;
            int season, number;
            String title, synopsis;
            long airDate;

            String programId() {
                return String.format("EP%s%02d%02d", show.id.substring(2), season, number);
            }

            long autoId() {
                return show.index * 10000L + season * 100L + number;
            }
        }

        static final class Airing {
            Station station;
            Show show;
            Episode episode; // null unless the show is a series
            long start, end, autoId;
            String airingType;

            String programId() {
                return episode != null ? episode.programId() : show.id;
            }
        }

        static final class HelpEntry {
            String section, id, title, caption;
            List<String> images;
        }

        final List<Zip> zips = new ArrayList<>();
        final Map<String, Headend> headends = new LinkedHashMap<>();
        final Map<String, Station> stations = new LinkedHashMap<>();
        final Map<String, Show> shows = new LinkedHashMap<>();
        final List<HelpEntry> help = new ArrayList<>();
        final String privacyPage;
        final byte[] placeholder;

        ListingsData(Path dir) throws IOException {
            for (String[] f : rows(dir, "zips.txt")) {
                Zip z = new Zip();
                z.zip = f[0];
                z.cityId = Integer.parseInt(f[1]);
                z.city = f[2];
                z.state = f[3];
                z.countryId = Integer.parseInt(f[4]);
                z.country = f[5];
                z.headendIds = Arrays.asList(f[6].split(","));
                zips.add(z);
            }
            for (String[] f : rows(dir, "headends.txt")) {
                Headend h = new Headend();
                h.id = f[0];
                h.legacyId = f[1];
                h.deviceFlag = f[2];
                h.deviceName = f[3];
                h.name = f[4];
                h.primeTime = Double.parseDouble(f[5]);
                h.type = f[6];
                h.version = Integer.parseInt(f[7]);
                for (String c : f[8].split(",")) {
                    String[] kv = c.split("=");
                    h.channels.put(kv[0], Double.parseDouble(kv[1]));
                }
                headends.put(h.id, h);
            }
            for (String[] f : rows(dir, "stations.txt")) {
                Station s = new Station();
                s.index = stations.size();
                s.id = f[0];
                s.legacyId = f[1];
                s.callSign = f[2];
                s.fullName = f[3];
                s.number = Double.parseDouble(f[4]);
                s.hd = Integer.parseInt(f[5]);
                s.popular = Integer.parseInt(f[6]);
                s.timeZone = f[7];
                s.genre = f[8];
                stations.put(s.id, s);
            }
            for (String[] f : rows(dir, "shows.txt")) {
                Show s = new Show();
                s.index = shows.size() + 1;
                s.id = f[0];
                s.stype = f[1];
                s.title = f[2];
                s.category = f[3];
                s.rating = f[4];
                s.duration = Integer.parseInt(f[5]);
                s.releaseYear = Integer.parseInt(f[6]);
                s.endYear = Integer.parseInt(f[7]);
                s.status = f[8];
                s.network = f[9];
                s.genres = f[10];
                s.synopsis = f[11];
                for (String c : f[12].split(";")) {
                    s.cast.add(c.split(":", 2));
                }
                shows.put(s.id, s);
            }
            for (String[] f : rows(dir, "episodes.txt")) {
                Episode e = new Episode();
                e.show = shows.get(f[0]);
                e.season = Integer.parseInt(f[1]);
                e.number = Integer.parseInt(f[2]);
                e.title = f[3];
                e.airDate = LocalDate.parse(f[4]).toEpochDay() * 86400L;
                e.synopsis = f[5];
                e.show.episodes.add(e);
            }
            for (String[] f : rows(dir, "schedule.txt")) {
                Station st = stations.get(f[0]);
                for (int i = 1; i < f.length; i++) {
                    String[] p = f[i].trim().split(" ");
                    Slot slot = new Slot();
                    slot.minute = Integer.parseInt(p[0].substring(0, 2)) * 60 + Integer.parseInt(p[0].substring(2));
                    slot.showId = p[1];
                    slot.airingType = p.length > 2 ? p[2] : "";
                    st.slots.add(slot);
                }
                st.slots.sort(Comparator.comparingInt(s -> s.minute));
            }
            for (String[] f : rows(dir, "help.txt")) {
                HelpEntry h = new HelpEntry();
                h.section = f[0];
                h.id = f[1];
                h.title = f[2];
                h.caption = f[3];
                h.images = f.length > 4 && !f[4].isEmpty() ? Arrays.asList(f[4].split(",")) : List.of();
                help.add(h);
            }
            privacyPage = Files.readString(dir.resolve("privacy.html"));
            placeholder = Files.readAllBytes(dir.resolve("placeholder.png"));
        }

        /** Lines of a data file split on '|', without blank and '#' comment lines. */
        private static List<String[]> rows(Path dir, String name) throws IOException {
            List<String[]> out = new ArrayList<>();
            for (String line : Files.readAllLines(dir.resolve(name), StandardCharsets.UTF_8)) {
                if (!line.isBlank() && !line.startsWith("#")) {
                    out.add(line.split("\\|", -1));
                }
            }
            return out;
        }

        /** First and last second the schedule covers: midnight yesterday to midnight eight days on. */
        static long[] coverage(ZoneId zone) {
            LocalDate today = LocalDate.now(zone);
            return new long[] {today.minusDays(1).atStartOfDay(zone).toEpochSecond(),
                    today.plusDays(8).atStartOfDay(zone).toEpochSecond()};
        }

        /**
         * The station's airings that overlap [from, to), by start time. Each day repeats the station's
         * slots in the given zone; a slot runs its show back to back, one airing per show length (the
         * last one runs to the slot's end), and a series airing shows the episode picked by the day
         * and the airing's place in it, so the episodes rotate through the week. autoId is fixed by
         * day, station and place in the day.
         */
        List<Airing> airings(Station st, long from, long to, ZoneId zone) {
            long[] cover = coverage(zone);
            from = Math.max(from, cover[0]);
            to = Math.min(to, cover[1]);
            List<Airing> out = new ArrayList<>();
            if (from >= to || st.slots.isEmpty()) {
                return out;
            }
            LocalDate last = Instant.ofEpochSecond(to).atZone(zone).toLocalDate();
            for (LocalDate d = Instant.ofEpochSecond(from).atZone(zone).toLocalDate().minusDays(1);
                    !d.isAfter(last); d = d.plusDays(1)) {
                int n = st.slots.size();
                int place = 0;
                for (int i = 0; i < n; i++) {
                    Slot slot = st.slots.get(i);
                    Show show = shows.get(slot.showId);
                    long slotStart = at(d, slot.minute, zone);
                    long slotEnd = i + 1 < n ? at(d, st.slots.get(i + 1).minute, zone)
                            : at(d.plusDays(1), st.slots.get(0).minute, zone);
                    long length = show.duration * 60L;
                    long pieces = Math.max(1, (slotEnd - slotStart) / length);
                    for (long k = 0; k < pieces; k++, place++) {
                        long start = slotStart + k * length;
                        long end = k == pieces - 1 ? slotEnd : start + length;
                        if (end <= from || start >= to) {
                            continue;
                        }
                        Airing a = new Airing();
                        a.station = st;
                        a.show = show;
                        List<Episode> eps = show.episodes;
                        a.episode = eps.isEmpty() ? null : eps.get((int) Math.floorMod(d.toEpochDay() + place, (long) eps.size()));
                        a.start = start;
                        a.end = end;
                        a.autoId = d.toEpochDay() * 1000000L + st.index * 1000L + place;
                        a.airingType = slot.airingType;
                        out.add(a);
                    }
                }
            }
            return out;
        }

        private static long at(LocalDate d, int minute, ZoneId zone) {
            return d.atStartOfDay().plusMinutes(minute).atZone(zone).toEpochSecond();
        }
    }
}
