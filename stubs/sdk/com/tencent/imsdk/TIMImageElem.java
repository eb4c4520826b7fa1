// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

/**
 * An image: the sender sets the local path; sending uploads the file, and the server answers the
 * stored images (Original and a Thumb whose shorter side is at most 198 px). A received image has
 * no path ("").
 */
public class TIMImageElem extends TIMElem {
    private String path = "";
    /** File id given by the upload, sent to the server with the message. */
    String uuid;
    ArrayList<TIMImage> images = new ArrayList<>();

    @Override
    public TIMElemType getType() {
        return TIMElemType.Image;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public ArrayList<TIMImage> getImageList() {
        return images;
    }
}
