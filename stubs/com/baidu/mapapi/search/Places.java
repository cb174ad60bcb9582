// Stands in for the place data of the Baidu search server (and of the device's geocoding service,
// which tests answer from it): a small table of places, and the lookups made on it.
package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Places {

    public static final class Place {
        public final String name;
        public final String city;
        public final String district;
        public final double latitude;
        public final double longitude;

        Place(String row) {
            String[] f = row.split("\\|");
            name = f[0];
            city = f[1];
            district = f[2];
            latitude = Double.parseDouble(f[3]);
            longitude = Double.parseDouble(f[4]);
        }
    }

    /** name | city | district | latitude | longitude */
    private static final String[] TABLE = {
        "Tiananmen Square|Beijing|Dongcheng|39.905500|116.397700",
        "Forbidden City|Beijing|Dongcheng|39.916300|116.397200",
        "Temple of Heaven|Beijing|Dongcheng|39.882200|116.406600",
        "Beihai Park|Beijing|Xicheng|39.925400|116.383100",
        "Summer Palace|Beijing|Haidian|39.999900|116.275500",
        "The Bund|Shanghai|Huangpu|31.240000|121.490000",
        "Oriental Pearl Tower|Shanghai|Pudong|31.239700|121.499800",
        "Yu Garden|Shanghai|Huangpu|31.227200|121.492100",
        "West Lake|Hangzhou|Xihu|30.246000|120.146600",
        "Canton Tower|Guangzhou|Haizhu|23.106400|113.324500",
        "Victoria Peak|Hong Kong|Central and Western|22.271000|114.150000",
        "Taipei 101|Taipei|Xinyi|25.034000|121.564500",
        "Ueno Park|Tokyo|Taito|35.715600|139.774000",
        "Eiffel Tower|Paris|7th arrondissement|48.858400|2.294500",
        "Hyde Park|London|Westminster|51.507300|-0.165700",
        "Big Ben|London|Westminster|51.500700|-0.124600",
        "Central Park|New York|Manhattan|40.782900|-73.965400",
        "Golden Gate Bridge|San Francisco|Presidio|37.819900|-122.478300",
        "Sydney Opera House|Sydney|Sydney CBD|-33.856800|151.215300",
        "Christ the Redeemer|Rio de Janeiro|Alto da Boa Vista|-22.951900|-43.210500",
    };

    private Places() {
    }

    private static String fold(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    /** Places whose name holds the query, or in the city the query names. */
    public static List<Place> search(String query) {
        List<Place> found = new ArrayList<Place>();
        String q = fold(query);
        if (q.length() == 0) {
            return found;
        }
        for (String row : TABLE) {
            Place p = new Place(row);
            if (fold(p.name).contains(q) || fold(p.city).equals(q)) {
                found.add(p);
            }
        }
        return found;
    }

    /** The place in the city (any city when empty) whose name the address names, or null. */
    public static Place geocode(String address, String city) {
        String a = fold(address);
        for (String row : TABLE) {
            Place p = new Place(row);
            if ((fold(city).length() == 0 || fold(p.city).equals(fold(city))) && a.length() > 0
                    && (a.contains(fold(p.name)) || fold(p.name).contains(a))) {
                return p;
            }
        }
        return null;
    }
}
