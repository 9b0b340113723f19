/*
 * Supplies the item lists shown by overview screens (nearby items, places, beacons, contacts,
 * photos), adds a contact from a device number, and turns the current location into a new place.
 */
package com.veldevel.UI.Overview;

import com.veldevel.Entities.Pubs.Place;
import com.veldevel.UI.Common.ClickableIconWithLocation;

import java.util.List;

public interface OverviewController {
    List<ClickableIconWithLocation> getNearbyPubsToDisplay();

    List<ClickableIconWithLocation> getPlacesToDisplay();

    List<ClickableIconWithLocation> getBeaconsToDisplay();

    List<ClickableIconWithLocation> getContactsToDisplay();

    List<ClickableIconWithLocation> getPhotosToDisplay(final boolean omitItemsOnMap);

    void addContactFromDevice(final String number, final String origName, final TilesOverviewFragment caller);

    Place getCurrentLocationAsNewPlace();
}
