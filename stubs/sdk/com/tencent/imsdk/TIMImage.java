// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

/** One stored size of a sent image: its url, pixel size and file id. */
public class TIMImage {
    private final TIMImageType type;
    private final String url;
    private final long width;
    private final long height;
    private final String uuid;

    TIMImage(TIMImageType type, String url, long width, long height, String uuid) {
        this.type = type;
        this.url = url;
        this.width = width;
        this.height = height;
        this.uuid = uuid;
    }

    public TIMImageType getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public String getUuid() {
        return uuid;
    }
}
