package com.veldevel.Services.Location;

import android.location.Address;
import android.location.Location;

import com.veldevel.Common.Utils;

import java.util.Locale;

public class PlaceLocation {
    private Location location;
    private Address address;

    /**
     * Keeps the caller's Location object and sets its time to now, so the caller's instance
     * changes too.
     */
    public PlaceLocation(Location location, Address address){
        this.location = location;
        this.location.setTime(Utils.currentTimestamp());
        this.address = address;
    }

    public PlaceLocation(double lat, double lon, String street, String city, String country){
        this.location = new Location("");
        this.location.setLatitude(lat);
        this.location.setLongitude(lon);
        this.location.setTime(Utils.currentTimestamp());
        this.address = new Address(new Locale("EN"));
        if(street != null) this.address.setAddressLine(0, street);
        if(city != null) this.address.setAddressLine(1, city);
        if(country != null) this.address.setAddressLine(2, country);
    }


    public Address getAddress() {
        return address;
    }

    public Location getLocation() {
        return location;
    }
}
