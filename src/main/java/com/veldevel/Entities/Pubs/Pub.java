package com.veldevel.Entities.Pubs;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;

import com.google.gson.Gson;
import com.veldevel.Common.GsonHelper;
import com.veldevel.Common.JsonAdapter;
import com.veldevel.Common.Utils;
import com.veldevel.Services.Location.CachedFusedLocationProvider;
import com.veldevel.Services.Location.CachedLocation;
import com.veldevel.Storage.CombinedRanking;
import com.veldevel.Storage.UserProfile;
import com.veldevel.UI.Common.ClickableIconWithLocation;
import com.veldevel.UI.Forking.ForkingActivity;
import com.veldevel.UI.Misc.DrawableFactory;
import com.veldevel.UberController.Controller;

import java.util.Objects;

/**
 * Base of the user, beacon, place and landmark pubs: an id, a name, an icon, the uuid of its
 * record on the back end (a temporary one, from Utils.generateTempUuid, until the back end
 * allocates it), the uuid of the user who owns it and its public flag. Every Gson writes it with
 * its concrete class (the annotation covers Gsons that don't register the adapter).
 */
@com.google.gson.annotations.JsonAdapter(JsonAdapter.class)
public abstract class Pub implements ClickableIconWithLocation {
    private PubId id;
    private String name;
    private Icon icon;
    private String uuid;
    private String ownerUuid;
    private boolean isPublic;
    private long creationTimestamp;
    private int globalRanking;

    protected Pub(PubId id, String name, Icon icon, String uuid, String ownerUuid, boolean isPublic) {
        this.id = id;
        this.name = name;
        this.icon = icon;
        this.uuid = uuid;
        this.ownerUuid = ownerUuid;
        this.isPublic = isPublic;
        this.creationTimestamp = Utils.currentTimestamp();
    }

    /**
     * The icon is guessed from the id and the name.
     */
    protected Pub(PubId id, String name, String uuid, String ownerUuid, boolean isPublic) {
        this(id, name, Icon.guessIcon(id, name), uuid, ownerUuid, isPublic);
    }

    public PubId getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public Icon getIcon() {
        return icon;
    }

    public boolean getIsPublic() {
        return isPublic;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public int getGlobalRanking() {
        return globalRanking;
    }

    public void update(String name, Icon icon, boolean isPublic) {
        this.name = name;
        this.icon = icon;
        this.isPublic = isPublic;
    }

    public void setRealUuid(String realUuid) {
        uuid = realUuid;
    }

    public boolean isKnownToBackend() {
        return uuid != null && !uuid.startsWith(Utils.TEMP_UUID_PREFIX);
    }

    /**
     * Owned by the logged-in user.
     */
    public boolean isMine() {
        return Objects.equals(ownerUuid, UserProfile.getInstance().getDbUuid());
    }

    /**
     * The logged-in user's own pub.
     */
    public boolean isMe() {
        return id.equals(UserProfile.getInstance().myUserId());
    }

    public boolean isSaved() {
        return Controller.api().isInPersonalDirectory(this);
    }

    /**
     * Same id, whatever the name, icon or uuid.
     */
    public boolean equivalent(Pub other) {
        return other != null && id.equals(other.id);
    }

    public String toJson() {
        return getGson().toJson(this, Pub.class);
    }

    public static Pub fromJson(String wire) {
        return getGson().fromJson(wire, Pub.class);
    }

    // ClickableIconWithLocation: opens the pub's screen.
    @Override
    public void onClicked(Context context) {
        Intent intent = new Intent(context, ForkingActivity.class);
        intent.putExtra(ForkingActivity.PUB, toJson());
        context.startActivity(intent);
    }

    @Override
    public Drawable getDrawable() {
        return DrawableFactory.getDrawable(icon);
    }

    @Override
    public String getImageSourceUriStr() {
        return null;
    }

    /**
     * A geo pub's own coordinates; for a user or beacon its latest known location (null if none);
     * null for a landmark.
     */
    @Override
    public Double latitude() {
        CachedLocation location = latestLocation();
        return id.isGeoLocation() ? id.getLat() : location == null ? null : location.getLat();
    }

    @Override
    public Double longitude() {
        CachedLocation location = latestLocation();
        return id.isGeoLocation() ? id.getLng() : location == null ? null : location.getLon();
    }

    @Override
    public String getCaption() {
        return name;
    }

    /**
     * The distance from the current fix, or null when either position is unknown.
     */
    @Override
    public String getLocationInfo(boolean fromHere) {
        Double lat = latitude();
        Double lng = longitude();
        Location here = fromHere ? CachedFusedLocationProvider.getInstance().fetchRealTimeLocation() : null;
        return (lat == null || lng == null || here == null) ? null :
                Utils.formatDistance(Utils.computeLatLngDistanceMeters(here.getLatitude(), here.getLongitude(), lat, lng));
    }

    @Override
    public long getPriority() {
        return CombinedRanking.getInstance().getCombinedRanking(this);
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        Pub o = (Pub) other;
        return id.equals(o.id) && Objects.equals(name, o.name) && Objects.equals(icon, o.icon) && Objects.equals(uuid, o.uuid) &&
                Objects.equals(ownerUuid, o.ownerUuid) && isPublic == o.isPublic;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + name + " (" + id + ", uuid: " + uuid + ")";
    }

    private CachedLocation latestLocation() {
        return (id.isUser() || id.isBeacon()) ? Controller.api().getLatestUserOrBeaconLocation(this, true) : null;
    }

    private static Gson getGson() {
        return GsonHelper.getCustomGson();
    }
}
