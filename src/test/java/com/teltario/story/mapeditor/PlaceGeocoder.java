package com.teltario.story.mapeditor;

import android.location.Address;
import android.location.Geocoder;

import com.baidu.mapapi.search.Places;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The device's geocoding service for tests, @Config(shadows = PlaceGeocoder.class): it answers
 * getFromLocationName(String, int), which Robolectric's own Geocoder shadow leaves to a service it
 * does not have, from the same place table as the Baidu search stand-in.
 */
@Implements(Geocoder.class)
public class PlaceGeocoder {

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> addresses = new ArrayList<Address>();
        for (Places.Place place : Places.search(locationName)) {
            if (addresses.size() == maxResults) {
                break;
            }
            Address address = new Address(Locale.US);
            address.setFeatureName(place.name);
            address.setSubLocality(place.district);
            address.setLocality(place.city);
            address.setAddressLine(0, place.name);
            address.setAddressLine(1, place.district + ", " + place.city);
            address.setLatitude(place.latitude);
            address.setLongitude(place.longitude);
            addresses.add(address);
        }
        return addresses;
    }
}
