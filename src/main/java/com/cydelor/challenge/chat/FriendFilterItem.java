/*
 * Builds a fresh list of chat filter entries on every call, so flag changes on one list do not
 * affect another. Each entry is a TagFilterItem with a string resource, an integer type code and
 * enable and selected flags. The catch-all entry comes first and starts out as the only one that
 * is enabled and selected. One further entry is appended last, and only when a package check
 * passes.
 */
package com.cydelor.challenge.chat;

import com.cydelor.challenge.R;
import com.cydelor.challenge.bean.TagFilterItem;
import com.cydelor.challenge.util.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class FriendFilterItem extends TagFilterItem {

    /**
     * Returns six entries, or seven when the package check passes. List order is display order, so
     * the type codes are not sorted: the optional type 2 entry comes after type 6.
     */
    public static List<FriendFilterItem> getFriendFilterList() {
        List<FriendFilterItem> filterItems = new ArrayList<>();
        FriendFilterItem defaultItem = new FriendFilterItem();
        defaultItem.setNameID(R.string.snap_chat_chat_stranger_filter_all);
        // Type -1 lies outside the positive codes used by every other entry, which sets this entry
        // apart as the catch-all.
        defaultItem.setType(-1);
        defaultItem.setEnable(true);
        defaultItem.setSelected(true);
        filterItems.add(defaultItem);

        FriendFilterItem winkFilterItem = new FriendFilterItem();
        winkFilterItem.setNameID(R.string.snap_chat_chat_stranger_filter_wink);
        winkFilterItem.setType(1);
        winkFilterItem.setEnable(false);
        winkFilterItem.setSelected(false);
        filterItems.add(winkFilterItem);

        FriendFilterItem smsFilterItem = new FriendFilterItem();
        smsFilterItem.setNameID(R.string.snap_chat_chat_stranger_filter_ring);
        smsFilterItem.setType(3);
        smsFilterItem.setEnable(false);
        smsFilterItem.setSelected(false);
        filterItems.add(smsFilterItem);

        FriendFilterItem postOfficeFilterItem = new FriendFilterItem();
        postOfficeFilterItem.setNameID(R.string.snap_chat_chat_stranger_filter_mysterious_post_office);
        postOfficeFilterItem.setType(4);
        postOfficeFilterItem.setEnable(false);
        postOfficeFilterItem.setSelected(false);
        filterItems.add(postOfficeFilterItem);

        FriendFilterItem moneyFilterItem = new FriendFilterItem();
        moneyFilterItem.setNameID(R.string.snap_chat_shake_money_tree_chat_list);
        moneyFilterItem.setType(5);
        moneyFilterItem.setEnable(false);
        moneyFilterItem.setSelected(false);
        filterItems.add(moneyFilterItem);

        FriendFilterItem echoFilterItem = new FriendFilterItem();
        echoFilterItem.setNameID(R.string.sc_text_echo);
        echoFilterItem.setType(6);
        echoFilterItem.setEnable(false);
        echoFilterItem.setSelected(false);
        filterItems.add(echoFilterItem);


        // The check reads PackageHelper at call time, so lists built under different package
        // settings differ in length.
        if (PackageHelper.isDefaultPackage()) {
            FriendFilterItem gameFilterItem = new FriendFilterItem();
            gameFilterItem.setNameID(R.string.sc_dialog_game_name_player);
            gameFilterItem.setType(2);
            gameFilterItem.setEnable(false);
            gameFilterItem.setSelected(false);
            filterItems.add(gameFilterItem);
        }
        return filterItems;
    }
}
