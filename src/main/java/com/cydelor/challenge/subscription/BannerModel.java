/*
 * Holds the content for one subscription banner: optional avatar, name and tip strings, drawable
 * and string resource ids, color ids, and a type code from the TYPE_ constants. It implements
 * value equality, so two separately built banners with the same content compare and hash as equal.
 * Collections and diffing code can then treat them as the same item.
 */
package com.cydelor.challenge.subscription;

import java.io.Serializable;

public class BannerModel implements Serializable {
    public static final int TYPE_LIKE = 0;
    public static final int TYPE_WHO_LIKE_YOU = 1;
    public static final int TYPE_SUPER_LIKE = 2;
    public static final int TYPE_REWIND = 3;
    public static final int TYPE_VIP_UI = 4;
    public static final int TYPE_OTHER = 5;
    /**
     * Fixed so that Java serialization accepts previously serialized instances as long as this
     * value is unchanged.
     */
    private static final long serialVersionUID = 2686886393721962199L;

    public String avatar;
    public String subsTips;
    public String userName;
    public int titleRes;
    public int descriptionRes;
    public int iconRes;
    /**
     * The three text color ids default to -1 rather than 0, so an instance with no color set does
     * not equal one whose color field was explicitly assigned 0.
     */
    public int titleColorRes = -1;
    public int countdownColorRes = -1;
    public int descriptionColorRes = -1;
    public int iconColorRes;
    public int type;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BannerModel that = (BannerModel) o;
        // Compares all eleven fields; any field added later must also be added here and in
        // hashCode to keep the two in step.
        return iconRes == that.iconRes &&
                iconColorRes == that.iconColorRes &&
                titleRes == that.titleRes &&
                descriptionRes == that.descriptionRes &&
                titleColorRes == that.titleColorRes &&
                countdownColorRes == that.countdownColorRes &&
                descriptionColorRes == that.descriptionColorRes &&
                equalStrings(avatar, that.avatar) &&
                equalStrings(subsTips, that.subsTips) &&
                equalStrings(userName, that.userName) &&
                type == that.type;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, mixed with the usual multiply-by-31 scheme; null strings
        // add 0, so equal objects always produce equal hashes.
        int result = avatar != null ? avatar.hashCode() : 0;
        result = 31 * result + (subsTips != null ? subsTips.hashCode() : 0);
        result = 31 * result + (userName != null ? userName.hashCode() : 0);
        result = 31 * result + titleRes;
        result = 31 * result + descriptionRes;
        result = 31 * result + iconRes;
        result = 31 * result + titleColorRes;
        result = 31 * result + countdownColorRes;
        result = 31 * result + descriptionColorRes;
        result = 31 * result + iconColorRes;
        result = 31 * result + type;
        return result;
    }

    private static boolean equalStrings(String a, String b) {
        // Null-safe comparison: two nulls are equal, and a null never equals a non-null string.
        return a == null ? b == null : a.equals(b);
    }
}
