/*
 * Response body of the update check: the envelope fields plus data, which UpdateDialog reads to
 * compare version codes.
 */
package com.cydelor.common.network.update;

import com.cydelor.common.network.BaseModel;

/**
 * The newest published version of the app.
 */
public class UpdateInfo extends BaseModel {
    private static final long serialVersionUID = 1L;

    public Data data;

    /**
     * Any of these fields may be missing from the server answer and left at its default value.
     */
    public static class Data {
        public int versionCode;

        public String versionName;

        public String description;
    }
}
