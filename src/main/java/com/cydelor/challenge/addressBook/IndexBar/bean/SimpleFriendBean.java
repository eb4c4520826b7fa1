package com.cydelor.challenge.addressBook.IndexBar.bean;

import android.text.TextUtils;

/**
 * A friend as the address book lists it. The index tag is the upper-case first letter of the
 * name, or "#" for a name that does not start with a letter from A to Z.
 */
public class SimpleFriendBean {

    public static final String OTHER_TAG = "#";

    public String uid;
    public String userName;
    public String headImage;

    public String getIndexTag() {
        String name = userName == null ? "" : userName.trim();
        if (TextUtils.isEmpty(name)) {
            return OTHER_TAG;
        }
        char first = Character.toUpperCase(name.charAt(0));
        if (first >= 'A' && first <= 'Z') {
            return String.valueOf(first);
        }
        return OTHER_TAG;
    }
}
