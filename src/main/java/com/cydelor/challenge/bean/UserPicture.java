package com.cydelor.challenge.bean;

import java.io.Serializable;

/**
 * A picture uploaded by the user: its url on the server and its pixel size.
 */
public class UserPicture implements Serializable {

    private static final long serialVersionUID = 1L;

    private String url;
    private int width;
    private int height;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
