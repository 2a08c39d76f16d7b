/*
 * Converts the maps of decoded service answers into model objects, reading each field by its
 * contract key through Json.str, Json.num, Json.lng and Json.list. Every method is static and
 * keeps no state, so calls can come in any order. The composite builders call the smaller ones:
 * show walks its images, seasons and episodes, hands each episode to episode and the cast to
 * castList, so a change to either of those shapes every show. A model that needs a field its
 * constructor lacks gets it through a setter right after construction.
 */
package app.network;

import com.solnelix.models.Cast;
import com.solnelix.models.Episode;
import com.solnelix.models.GuideListing;
import com.solnelix.models.Headend;
import com.solnelix.models.Image;
import com.solnelix.models.Program;
import com.solnelix.models.ProgramFull;
import com.solnelix.models.Season;
import com.solnelix.models.Show;
import com.solnelix.models.Station;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns the objects of the listings service's answers (read by {@link Json}) into the app's
 * models, one method per model. The field names are those of the service's contract.
 */
public final class Parsers {

    /**
     * Private so the class only holds static methods.
     */
    private Parsers() {
    }

    /** A station from the service's S object. */
    public static Station station(Map<String, Object> s) {
        // Most numeric fields are narrowed with an int cast, but stationNumber is passed as
        // Json.num returns it, so a number with a fraction keeps it. The two literal zeros fill
        // constructor slots that the answer does not supply.
        return new Station(Json.str(s, "stationId"), (int) Json.num(s, "stationFilterNumber"),
                Json.str(s, "stationFullName"), Json.str(s, "stationCallSign"), Json.num(s, "stationNumber"),
                (int) Json.num(s, "stationIsHD"), Json.str(s, "stationImgDir"), Json.str(s, "stationImgName"),
                (int) Json.num(s, "stationPopular"), (int) Json.num(s, "stationSponsored"),
                (int) Json.num(s, "stationOrder"), 0, 0, (int) Json.num(s, "stationActive"));
    }

    /** A headend (provider) from the service's H object. */
    public static Headend headend(Map<String, Object> h) {
        return new Headend(Json.str(h, "headendId"), Json.str(h, "deviceFlag"), Json.str(h, "deviceName"),
                Json.str(h, "name"), Json.num(h, "primeTime"), Json.str(h, "headendType"));
    }

    /**
     * A program from the service's L listing object. The description is the episode title, or the
     * synopsis when there is none. The listing carries no station: the caller sets it from the
     * answer around it.
     */
    public static Program program(Map<String, Object> l) {
        // Only an empty subtitle falls back to copyText: with subtitle "" and copyText "Storm at
        // sea" the description is "Storm at sea", while a subtitle of spaces is kept as it is.
        String subtitle = Json.str(l, "subtitle");
        // Times and autoId go through Json.lng rather than Json.num, so they are not narrowed to
        // int.
        return new Program(Json.str(l, "programId"), Json.str(l, "title"),
                subtitle.isEmpty() ? Json.str(l, "copyText") : subtitle, Json.str(l, "airingType"),
                Json.str(l, "category"), Json.str(l, "rating"), (int) Json.num(l, "seasonNumber"),
                (int) Json.num(l, "episodeNumber"), Json.lng(l, "startTimeUTC"), Json.lng(l, "endTimeUTC"),
                Json.str(l, "tvObjectId"), "", Json.str(l, "parentProgramId"), Json.lng(l, "autoId"));
    }

    /** A program with its station and show, from the service's P object. */
    public static ProgramFull programFull(Map<String, Object> p) {
        // The keys differ from those of program, for example programTitle and startTime instead of
        // title and startTimeUTC, so the two methods cannot share their parsing.
        ProgramFull program = new ProgramFull(Json.str(p, "programId"), Json.str(p, "programTitle"),
                Json.str(p, "programSubtitle"), Json.str(p, "programAiringType"), Json.str(p, "programCategory"),
                Json.str(p, "programRating"), (int) Json.num(p, "season"), (int) Json.num(p, "episode"),
                Json.lng(p, "startTime"), Json.lng(p, "endTime"), Json.str(p, "tvObjectId"),
                Json.str(p, "stationId"), Json.str(p, "parentProgramId"), Json.lng(p, "programAutoId"),
                Json.num(p, "stationNumber"), Json.str(p, "onScreenCallSign"), Json.str(p, "stationImageDir"),
                Json.str(p, "stationImageName"), Json.str(p, "stype"), Json.str(p, "network"),
                (int) Json.num(p, "sduration"), Json.str(p, "showImageDir"), Json.str(p, "showImageName"));
        // Genres have no constructor slot and are set right after construction, before the object
        // is returned.
        program.setGenres(Json.str(p, "genres"));
        return program;
    }

    /**
     * An airing for the program detail: the program answer's listing (L with its station fields)
     * or one of its other airings, whose absent fields are left empty.
     */
    public static GuideListing guideListing(Map<String, Object> l) {
        GuideListing listing = new GuideListing(Json.str(l, "parentProgramId"), Json.str(l, "programId"),
                Json.str(l, "title"), Json.str(l, "subtitle"), Json.str(l, "copyText"),
                (int) Json.num(l, "seasonNumber"), (int) Json.num(l, "episodeNumber"), Json.lng(l, "startTimeUTC"),
                Json.lng(l, "endTimeUTC"), Json.str(l, "airingType"), Json.str(l, "category"),
                Json.str(l, "tvObjectId"), Json.str(l, "rating"), Json.str(l, "stationId"), Json.lng(l, "autoId"),
                Json.str(l, "onScreenCallSign"), Json.str(l, "stationImageDir"), Json.str(l, "stationImageName"));
        // The station number is likewise set afterwards and kept uncast.
        listing.setStationNumber(Json.num(l, "stationNumber"));
        return listing;
    }

    /** A show with its genres, cast, images and seasons (in the answer's order), from SH. */
    public static Show show(Map<String, Object> s) {
        Show show = new Show(Json.str(s, "programId"), Json.str(s, "title"), (int) Json.num(s, "releaseYear"),
                Json.str(s, "longSynopsis"), (int) Json.num(s, "duration"), Json.str(s, "stype"),
                Json.str(s, "status"), Json.str(s, "rating"), Json.str(s, "subTitle"), (int) Json.num(s, "endYear"),
                Json.str(s, "tvObjectId"), Json.lng(s, "autoId"), Json.str(s, "imgDir"), Json.str(s, "imgName"),
                Json.str(s, "network"));
        // Genres and cast are set before the lists are built, and each list is a new ArrayList
        // handed to the show.
        show.setGenres(Json.str(s, "genres"));
        show.setCast(castList(s));
        List<Image> images = new ArrayList<>();
        // Images are appended in answer order, and each dimension is narrowed to int.
        for (Map<String, Object> i : Json.list(s, "images")) {
            images.add(new Image(Json.str(i, "imgDir"), Json.str(i, "imgName"), (int) Json.num(i, "imgWidth"),
                    (int) Json.num(i, "imgHeight"), Json.str(i, "vhType")));
        }
        show.setImageList(images);
        List<Season> seasons = new ArrayList<>();
        // Each season gets its own episode list, so an empty episodes array yields a Season with
        // an empty list rather than being skipped.
        for (Map<String, Object> season : Json.list(s, "seasons")) {
            List<Episode> episodes = new ArrayList<>();
            for (Map<String, Object> e : Json.list(season, "episodes")) {
                episodes.add(episode(e));
            }
            seasons.add(new Season((int) Json.num(season, "seasonNumber"), episodes));
        }
        show.setSeasons(seasons);
        return show;
    }

    /** An episode from E; its tvObjectId is the show's. */
    public static Episode episode(Map<String, Object> e) {
        // Air date and autoId are longs, while duration, season and episode numbers are narrowed
        // to int.
        return new Episode(Json.str(e, "tvObjectId"), Json.str(e, "programId"), Json.str(e, "title"),
                (int) Json.num(e, "duration"), Json.str(e, "longSynopsis"), Json.lng(e, "originalAirDate"),
                (int) Json.num(e, "seasonNumber"), (int) Json.num(e, "episodeNumber"), Json.lng(e, "autoId"));
    }

    /** The cast listed under the answer's "cast" key. */
    public static List<Cast> castList(Map<String, Object> answer) {
        // Builds a fresh list on every call and keeps the answer's order, so a cast array with
        // duplicate names yields duplicate entries.
        List<Cast> cast = new ArrayList<>();
        for (Map<String, Object> c : Json.list(answer, "cast")) {
            cast.add(new Cast(Json.str(c, "name"), Json.str(c, "role")));
        }
        return cast;
    }
}
