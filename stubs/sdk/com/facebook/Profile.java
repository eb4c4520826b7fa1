// Stand-in for the Facebook SDK's Profile: the signed-in user's public profile.
package com.facebook;

import android.net.Uri;

public final class Profile {

    private static Profile current;

    private final String id;
    private final String name;
    private final Uri pictureUri;

    public Profile(String id, String name, Uri pictureUri) {
        this.id = id;
        this.name = name;
        this.pictureUri = pictureUri;
    }

    public static Profile getCurrentProfile() {
        return current;
    }

    /**
     * Profile trackers hear of every change, not of setting the same profile again.
     */
    public static void setCurrentProfile(Profile profile) {
        Profile old = current;
        current = profile;
        if (old != profile) {
            ProfileTracker.notifyChange(old, profile);
        }
    }

    /**
     * The account's picture if the sign-in settings give one; an empty Uri otherwise.
     */
    public Uri getProfilePictureUri(int width, int height) {
        if (pictureUri == null) {
            return Uri.EMPTY;
        }
        return pictureUri.buildUpon()
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build();
    }
}
