// Part of the stand-in for the app's backend server (not the real one): replaces the Places
// service's autocomplete and place details (under /places, the app's places_api_url), answering
// from the places of seed.json.
package ie.valdenia.stubserver;

import ie.valdenia.stubserver.Http.Req;
import ie.valdenia.stubserver.Model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static ie.valdenia.stubserver.Http.obj;
import static ie.valdenia.stubserver.MoneyServer.Auth.NONE;

public final class PlacesApi {

    /** At most this many predictions are answered, in seed order. */
    static final int MAX_PREDICTIONS = 5;

    private final Store st;

    PlacesApi(Store st) { this.st = st; }

    void register(MoneyServer s) {
        s.route("GET", "/places/autocomplete", NONE, this::autocomplete);
        s.route("GET", "/places/{placeId}", NONE, this::details);
    }

    /**
     * The places in the given country (any, when none is given) where every word typed starts a
     * word of the place's name or address, ignoring case: "sule pag" finds Sule Pagoda.
     */
    private Object autocomplete(Req r) {
        String input = r.q("input");
        if (input == null || input.trim().isEmpty()) throw Http.empty("input");
        String country = r.q("country");
        List<String> typed = words(input);
        List<Map<String, Object>> predictions = new ArrayList<>();
        for (Place p : st.cfg.places) {
            if (typed.isEmpty() || predictions.size() == MAX_PREDICTIONS) break;
            if (country != null && !country.isEmpty() && !country.equalsIgnoreCase(p.country)) continue;
            List<String> own = words(p.name + " " + p.address);
            if (typed.stream().allMatch(t -> own.stream().anyMatch(w -> w.startsWith(t))))
                predictions.add(obj("placeId", p.id, "fullText", p.name + ", " + p.address));
        }
        return obj("predictions", predictions);
    }

    /** One place's id, name and coordinates; an unknown id is answered 404. */
    private Object details(Req r) {
        String id = r.var("placeId");
        Place p = st.cfg.places.stream().filter(x -> x.id.equals(id)).findFirst()
                .orElseThrow(() -> Http.notFound("placeId", "No place " + id));
        return obj("id", p.id, "name", p.name, "latLng", obj("latitude", p.latitude, "longitude", p.longitude));
    }

    private static List<String> words(String text) {
        List<String> out = new ArrayList<>();
        for (String w : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
            if (!w.isEmpty()) out.add(w);
        return out;
    }
}
