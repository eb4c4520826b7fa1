/*
 * A serializable holder with no behaviour for an emotion image. It keeps the image's URLs in
 * several renditions, its type, size in pixels and bytes, and a media id.
 */
package com.cydelor.challenge.push.im.server;

import java.io.Serializable;

public class EmotionImageInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public String url;

    public String type;
    public String stillUrl;
    public String downsizedUrl;
    public String originUrl;

    public int width;
    public int height;
    public long size;
    public String mediaId;
}
