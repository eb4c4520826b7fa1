/*
 * Maps a hobby category index (0 to 5) to its code-to-name tag table and its hint text, reading
 * both from string-array resources. The two int arrays are parallel: the same index selects the
 * code array and the name array for one category. The instance is a lazily created singleton that
 * holds no state beyond these resource ids.
 */
package com.cydelor.challenge.util;

import android.content.Context;
import android.content.res.Resources;

import com.cydelor.challenge.R;

import java.util.HashMap;

public class HobbyTagHelper {
    private  static HobbyTagHelper instance;

    /**
     * Indexes 0 to 5 match tagNames and the entries of the hint array read in getCategoryHint.
     */
    private int[] tagIds={
            R.array.sc_hobbies_tag_sports_id,
            R.array.sc_hobbies_tag_music_id,
            R.array.sc_hobbies_tag_food_id,
            R.array.sc_hobbies_tag_movies_id,
            R.array.sc_hobbies_tag_books_id,
            R.array.sc_hobbies_tag_travel_id,
    };

    private int[] tagNames={
            R.array.sc_hobbies_tag_sports,
            R.array.sc_hobbies_tag_music,
            R.array.sc_hobbies_tag_food,
            R.array.sc_hobbies_tag_movies,
            R.array.sc_hobbies_tag_books,
            R.array.sc_hobbies_tag_travel,
    };


    private HobbyTagHelper(){

    }


    /**
     * Double-checked creation under the class lock, so concurrent first calls still share one
     * instance.
     */
    public static HobbyTagHelper getInstance() {
        if(instance==null){
            synchronized(HobbyTagHelper.class){
                if(instance==null){
                    instance=new HobbyTagHelper();
                }
            }
        }
        return instance;
    }



    /**
     * Pairs the i-th code with the i-th name of the category, e.g. codes {"s1","s2"} and names
     * {"Run","Swim"} give {s1=Run, s2=Swim}; an out-of-range category or a missing resource gives
     * an empty map.
     */
    public HashMap<String, String> getTagMap(Context context, int category){

        HashMap<String, String> map = new HashMap<>();
        if (category<0 || category >= tagIds.length){
            return  map;
        }
        try {
            String[] tagCodes = context.getResources().getStringArray(tagIds[category]);
            String[] tagNamess = context.getResources().getStringArray(tagNames[category]);

            for (int i = 0; i< tagCodes.length; i++){
                // A repeated code keeps the name from its last position, because put replaces the
                // earlier value.
                map.put(tagCodes[i], tagNamess[i]);
            }

        } catch (Resources.NotFoundException ex){
            ex.printStackTrace();
        }

        return  map;

    }

    /**
     * The category is checked against the six tag categories before the hint array is indexed; a
     * negative or too-large value returns an empty string.
     */
    public String getCategoryHint(Context context, int category){

        String[] hints = context.getResources().getStringArray(R.array.sc_hobbies_category_hint);
        if (category<0 || category >= tagIds.length){
            return  "";
        }

        return hints[category];

    }

}
