package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the countries list server (GET https://countries.example/countrytype) and for the
 * IP-to-country service (GET https://api.ipinfodb.com/v3/ip-country/?key=&format=json), as
 * com.lanrodex.bobsled.country.DefaultCountryInfoManager reads them. It holds a small list of
 * countries, and every caller is in the US; a run or a test changes the list with putCountry and
 * removeCountry. The app takes flags from its assets, so the icon_url given is never fetched.
 */
public final class CountriesServer implements HttpHandler {

    /** One entry of the list, with the fields the app reads. */
    public static final class Country {
        public final String ch2;
        public final String name;
        public final String prefix;
        public final boolean supported;
        public final boolean purchase;
        public final boolean promo;
        public final boolean free;

        public Country(String ch2, String name, String prefix, boolean supported, boolean purchase,
                boolean promo, boolean free) {
            this.ch2 = ch2.toUpperCase(Locale.ROOT);
            this.name = name;
            this.prefix = prefix;
            this.supported = supported;
            this.purchase = purchase;
            this.promo = promo;
            this.free = free;
        }
    }

    private static final Map<String, Country> COUNTRIES = new LinkedHashMap<String, Country>();
    /** The country of every caller. */
    private static final String CALLER_COUNTRY = "US";

    static {
        reset();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/countrytype")) {
            StandInHttp.reply(exchange, 200, "application/json", countries().toString());
        } else if (path.startsWith("/v3/ip-country")) {
            ipCountry(exchange);
        } else {
            StandInHttp.reply(exchange, 404, "text/plain", "not found");
        }
    }

    private static synchronized JsonArray countries() {
        JsonArray list = new JsonArray();
        for (Country country : COUNTRIES.values()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("country", country.name);
            entry.addProperty("ch2", country.ch2);
            entry.addProperty("prefix", country.prefix);
            entry.addProperty("icon_url", "https://countries.example/icons/" + country.ch2.toLowerCase(Locale.ROOT) + ".png");
            entry.addProperty("supported", country.supported);
            entry.addProperty("purchase", country.purchase);
            entry.addProperty("promo", country.promo);
            entry.addProperty("free", country.free);
            list.add(entry);
        }
        return list;
    }

    /** The caller's country, in the service's JSON (format=json). */
    private static void ipCountry(HttpExchange exchange) throws IOException {
        Form query = Form.query(exchange);
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        JsonObject answer = new JsonObject();
        if (!query.has("key")) {
            answer.addProperty("statusCode", "ERROR");
            answer.addProperty("statusMessage", "Invalid API key.");
        } else {
            String name;
            synchronized (CountriesServer.class) {
                Country country = COUNTRIES.get(CALLER_COUNTRY);
                name = country != null ? country.name : CALLER_COUNTRY;
            }
            answer.addProperty("statusCode", "OK");
            answer.addProperty("statusMessage", "");
            answer.addProperty("ipAddress", address);
            answer.addProperty("countryCode", CALLER_COUNTRY);
            answer.addProperty("countryName", name);
        }
        StandInHttp.reply(exchange, 200, "application/json", answer.toString());
    }

    // For runs and tests

    /** Adds a country to the list, or replaces the one with the same ch2. */
    public static synchronized void putCountry(Country country) {
        COUNTRIES.put(country.ch2, country);
    }

    public static synchronized void removeCountry(String ch2) {
        COUNTRIES.remove(ch2.toUpperCase(Locale.ROOT));
    }

    /** Back to the list below, with every caller in the US. */
    public static synchronized void reset() {
        COUNTRIES.clear();
        putCountry(new Country("US", "United States", "1", true, true, false, true));
        putCountry(new Country("CA", "Canada", "1", true, true, false, true));
        putCountry(new Country("GB", "United Kingdom", "44", true, true, true, false));
        putCountry(new Country("DE", "Germany", "49", true, true, false, false));
        putCountry(new Country("FR", "France", "33", true, false, false, false));
        putCountry(new Country("MX", "Mexico", "52", true, false, true, false));
        putCountry(new Country("IN", "India", "91", true, false, false, false));
        putCountry(new Country("CU", "Cuba", "53", false, false, false, false));
    }
}
