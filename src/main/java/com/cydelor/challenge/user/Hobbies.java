/*
 * Holds one hobby category read through Gson, with its list of tags; each tag carries its own
 * selected flag. The helpers read that selection as a comma-joined string, as a per-tag snapshot,
 * or as a check for any selected tag. clone copies the tags deeply so that selection can be edited
 * on the copy.
 */
package com.cydelor.challenge.user;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Hobbies implements Serializable {

    private static final long serialVersionUID = 7012009478476520792L;

    @SerializedName("categoryName")
    public String category;

    @SerializedName("categoryFullname")
    public String categoryFullName;

    @SerializedName("id")
    public int id;


    @SerializedName("tags")
    public List<Tags> mTagsList;

    @Override
    public Hobbies clone() {
        // Each tag is cloned, so toggling selected on the copy leaves the original unchanged. A
        // null tag list stays null.
        Hobbies instance = new Hobbies();
        instance.id = this.id;
        instance.category = this.category;
        instance.categoryFullName = this.categoryFullName;
        if (mTagsList != null) {
            instance.mTagsList = new ArrayList<>();
            for (Tags tag : mTagsList) {
                instance.mTagsList.add(tag.clone());
            }
        }
        return instance;
    }

    public static class Tags implements Serializable {
        private static final long serialVersionUID = -1848180643687588189L;

        @SerializedName("id")
        public int id;

        @SerializedName("tag")
        public String tag;

        @SerializedName("selected")
        public boolean selected = false;

        @Override
        public Tags clone() {
            Tags instance = new Tags();
            instance.id = this.id;
            instance.tag = this.tag;
            instance.selected = this.selected;
            return instance;
        }
    }

    /**
     * Joins the selected tag names in list order. For example, tags a (selected), b and c
     * (selected) give "a,c". The trailing comma is cut only when something was appended, and a
     * null list gives "".
     */
    public String getSelectedHobbies() {
        StringBuilder result = new StringBuilder();
        if (mTagsList != null) {
            for (Tags tag : mTagsList) {
                if (tag.selected) {
                    result.append(tag.tag);
                    result.append(",");
                }
            }
            if (!TextUtils.isEmpty(result)) {
                result = new StringBuilder(result.substring(0, result.length() - 1));
            }
        }

        return result.toString();
    }

    /**
     * Returns one entry per tag in list order, or an empty list when there are no tags. It can be
     * compared later with the tags' current flags to spot changes.
     */
    public List<Boolean> getOriginState() {
        List<Boolean> originStates = new ArrayList<>();
        if (mTagsList != null) {
            for (Tags tag : mTagsList) {
                originStates.add(tag.selected);
            }
        }
        return originStates;
    }

    /**
     * True as soon as one tag is selected; false for a null or all-unselected list.
     */
    public boolean hasValidTag() {
        if(mTagsList != null){
            for (Tags tag : mTagsList) {
                if (tag.selected) {
                    return true;
                }
            }
        }
        return false;
    }
}
