package com.cydelor.challenge.push.im.server;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * GIPHY's trending GIFs, the GIF pages of the chat's emoji panel. Only the fields the panel keeps
 * of each GIF (EmotionImageInfo) are read.
 */
public interface GiphyApi {

    String BASE_URL = "https://api.giphy.com/";

    @GET("v1/gifs/trending")
    Call<Trending> trending(@Query("api_key") String apiKey, @Query("limit") int limit);

    class Trending {
        public List<Gif> data;
    }

    class Gif {
        public String type;
        public String id;
        public Images images;
    }

    class Images {
        public Rendition original;
        public Rendition downsized;
        @SerializedName("fixed_width")
        public Rendition fixedWidth;
        @SerializedName("fixed_width_still")
        public Rendition fixedWidthStill;
    }

    /**
     * GIPHY writes width, height and size as strings of digits, which Gson reads as numbers.
     */
    class Rendition {
        public String url;
        public int width;
        public int height;
        public long size;
    }
}
