/*
 * Holds a user's profile (description, education and work entries, likes with their tag states,
 * hobby tags, hometown and a reward count) as a serializable bean that Gson maps from JSON.
 * isUserInfoMiss reports whether key parts of the profile are missing. equals compares the
 * list-valued fields and the reward count. copy builds a deep copy in which every list and every
 * education, work and hobby entry is a new object.
 */
package com.cydelor.challenge.user;

import com.google.gson.annotations.SerializedName;
import com.cydelor.challenge.data.UserManager;
import com.cydelor.challenge.util.CompareUtils;
import com.cydelor.common.utils.CollectionUtils;
import com.cydelor.common.utils.JsonUtils;
import com.cydelor.common.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UserProfileInfo implements Serializable {
    public String uid="";
    public String description="";
    public List<Education> educations;
    public List<Work> works;
    public List<String> likes;
    public List<Integer> likeTagStatus;
    public String hometown="";
    public int receiveRewards;

    /**
     * 如果交友宣言为null或"" 或 工作或教育或likes列表为空则返回true
     * */
    public boolean isUserInfoMiss(){
        // The description checked here is the current user's, read from UserManager, not this
        // object's own description field. The list checks then use this object's works, educations
        // and likes, and any one that is missing or empty makes the result true.
        if (StringUtils.isEmpty(UserManager.getInstance().getCurrentUser().description)){
            return true;
        }
        if (CollectionUtils.isEmpty(works)){
            return true;
        }
        if (CollectionUtils.isEmpty(educations)){
            return true;
        }
        if (CollectionUtils.isEmpty(likes)){
            return true;
        }
        return false;
    }

    /**
     * Gson reads and writes this field under the JSON key categoryTags instead of its Java name.
     */
    @SerializedName("categoryTags")
    public List<Hobbies> mHobbies;

    private static long versionCode = 1;

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserProfileInfo)) {
            return false;
        }
        UserProfileInfo info = (UserProfileInfo) obj;
        // Hobby lists are compared through their JSON text, so two lists match when they serialize
        // identically. uid, description and hometown are not part of the comparison.
        String otherHobbies = JsonUtils.toJson(info.mHobbies);
        String mHobbies1 = JsonUtils.toJson(mHobbies);

        return CompareUtils.objectsEqual(info.educations, educations)
                && CompareUtils.objectsEqual(info.works, works)
                && CompareUtils.stringsEqual(otherHobbies, mHobbies1)
                && CompareUtils.stringListsEqual(info.likes, likes)
                && CompareUtils.integerListsEqual(info.likeTagStatus, likeTagStatus)
                && CompareUtils.intsEqual(info.receiveRewards, receiveRewards);
    }

    public UserProfileInfo copy() {
        UserProfileInfo info = new UserProfileInfo();
        info.uid = uid;
        info.receiveRewards = receiveRewards;
        info.description = description;
        // Each list is rebuilt with copied elements so that edits to the copy's entries do not
        // reach this object. A null list stays null in the copy rather than becoming empty.
        if (educations != null) {
            info.educations = new ArrayList<>();
            for (Education education : educations) {
                info.educations.add(education.copy());
            }
        }
        if (works != null) {
            info.works = new ArrayList<>();
            for (Work work : works) {
                info.works.add(work.copy());
            }
        }
        // likes and likeTagStatus hold immutable String and Integer values, so copying the
        // references into a new list is enough.
        if (likes != null) {
            info.likes = new ArrayList<>();
            info.likes.addAll(likes);
        }
        if (likeTagStatus != null) {
            info.likeTagStatus = new ArrayList<>();
            info.likeTagStatus.addAll(likeTagStatus);
        }
        info.hometown = hometown;
        if (mHobbies!=null){
            info.mHobbies = new ArrayList<>();
            for (Hobbies hobbie : mHobbies) {
                // Hobby entries are duplicated through their own clone method.
                info.mHobbies.add(hobbie.clone());
            }
        }
        return info;
    }

    /**
     * An education entry whose equality uses all three of its fields, the same three that copy
     * carries over.
     */
    public static class Education implements Serializable {

        private static final long serialVersionUID = 1L;
        public String id;
        public String school;
        public String type;

        public Education copy() {
            Education education = new Education();
            education.id = id;
            education.school = school;
            education.type = type;
            return education;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Education)) {
                return false;
            }
            Education education = (Education) obj;
            return CompareUtils.stringsEqual(education.id, id)
                    && CompareUtils.stringsEqual(education.school, school)
                    && CompareUtils.stringsEqual(education.type, type);
        }
    }

    public static class Work implements Serializable {

        private static final long serialVersionUID = 1L;
        public String id;
        public String employer;
        public String position;

        public Work copy() {
            Work work = new Work();
            work.id = id;
            work.position = position;
            work.employer = employer;
            return work;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Work)) {
                return false;
            }
            Work work = (Work) obj;
            return CompareUtils.stringsEqual(work.id, id)
                    && CompareUtils.stringsEqual(work.position, position)
                    && CompareUtils.stringsEqual(work.employer, employer);
        }
    }
}
