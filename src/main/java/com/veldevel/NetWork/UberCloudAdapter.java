/*
 * Declares the app-level cloud operations in one interface: fetching and sending messages for pubs
 * and user pairs, sharing places, reporting locations and nearby beacons, checking whitelists and
 * pub activity, clearing maps, logging actions and handing out identity and REST objects. Thirteen
 * of its nineteen methods declare NetworkErrorException; the rest, such as getMyRestToken and
 * updateMqttSubscriptions, declare no checked exception.
 */
package com.veldevel.NetWork;

import android.accounts.NetworkErrorException;
import android.location.Location;

import com.veldevel.Entities.Base.MessageContent;
import com.veldevel.Entities.Message;
import com.veldevel.Entities.Pubs.Beacon;
import com.veldevel.Entities.Pubs.Pub;
import com.veldevel.Entities.Pubs.User;
import com.veldevel.Entities.SharePlaceIntent;
import com.veldevel.NetWork.REST.RestApi;
import com.veldevel.UI.Common.ClickableIconWithLocation;

import java.util.Collection;
import java.util.List;

public interface UberCloudAdapter {
    /**
     * Overloaded with the User-pair version below; each takes a long time value, named here as a
     * starting timestamp and there as a last refresh time in milliseconds.
     */
    List<Message> getAllMessages(Pub pub, long sinceTimeStamp) throws NetworkErrorException;

    SharePlaceIntent sharePlace(User user, User sharedWithUser, Pub pub, MessageContent isNowAtDescription) throws NetworkErrorException;

    String getMyRestToken();

    List<SharePlaceIntent> getAllIncomingSharedPlaces(User user) throws NetworkErrorException;

    List<Message> getAllMessages(User user, User sharedWithUser, long lastRefreshTimeMs) throws NetworkErrorException;

    /**
     * Overloaded by recipient type, a User or a Pub; both return a Message.
     */
    Message sendMessage(User fromUser, User toUser, MessageContent message) throws NetworkErrorException;

    Message sendMessage(User fromUser, Pub toPub, MessageContent message) throws NetworkErrorException;

    Location getPubLocation(Pub atPub) throws NetworkErrorException;

    void setWhitelistedUsers() throws NetworkErrorException;

    boolean isWhitelisted(String userId) throws NetworkErrorException;

    long checkGlobalPubActivity(Pub pub) throws NetworkErrorException;

    void updateMqttSubscriptions();

    void reportSelfLocation(User user, Location location) throws NetworkErrorException;

    void reportNearByBeacons(final Pub user, final Location location, Collection<Beacon> nearestBeacons) throws NetworkErrorException;

    void clearMap(String mapId) throws NetworkErrorException;

    void logActionWithDetails(String action);

    String getMyUuid();

    RestApi getLoggedInConnectedRestApi();

    void publishCollection(List<ClickableIconWithLocation> selectedItems);
}
