/*
 * Not a Baidu SDK class: a row of the place table the search stand-ins answer from, and its
 * reader. The table is the file named by the system property "stubs.places" (default
 * stubs/places.tsv): tab-separated name, keywords (comma separated), address, latitude,
 * longitude; lines starting with '#' are comments. A place's uid is its line number.
 */
package com.baidu.mapapi.search.core;

import android.util.Log;

import com.baidu.mapapi.model.LatLng;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class Place {

    public final String uid;
    public final String name;
    public final String address;
    public final LatLng location;
    private final String[] keywords;

    private Place(String uid, String[] columns) {
        this.uid = uid;
        this.name = columns[0];
        this.keywords = columns[1].split(",");
        this.address = columns[2];
        this.location = new LatLng(Double.parseDouble(columns[3]), Double.parseDouble(columns[4]));
    }

    /** True when the name or one of the keywords contains the keyword, ignoring case. */
    public boolean matches(String keyword) {
        String wanted = keyword.toLowerCase(Locale.ROOT);
        boolean found = name.toLowerCase(Locale.ROOT).contains(wanted);
        for (String word : keywords) {
            found |= word.trim().toLowerCase(Locale.ROOT).contains(wanted);
        }
        return found;
    }

    public static List<Place> all() {
        List<Place> places = new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(Paths.get(System.getProperty("stubs.places", "stubs/places.tsv")),
                    StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size(); i++) {
                String[] columns = lines.get(i).split("\t");
                if (!lines.get(i).startsWith("#") && columns.length >= 5) {
                    places.add(new Place(String.valueOf(i + 1), columns));
                }
            }
        } catch (IOException e) {
            Log.w("Place", "no place table", e);
        }
        return places;
    }

    public static List<Place> nearestFirst(final LatLng from) {
        List<Place> places = all();
        places.sort(Comparator.comparingDouble(place -> distance(from, place.location)));
        return places;
    }

    /** Great-circle distance in metres (haversine). */
    public static double distance(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.latitude - a.latitude);
        double dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a.latitude))
                * Math.cos(Math.toRadians(b.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
