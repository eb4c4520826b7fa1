// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

/**
 * A voice clip: the sender sets the local path and duration (s); sending uploads the file and
 * the server answers its url. A received clip has no path ("").
 */
public class TIMSoundElem extends TIMElem {
    private String path = "";
    private long duration;
    String uuid;
    String url;

    @Override
    public TIMElemType getType() {
        return TIMElemType.Sound;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /** The clip's url on the server, known once the message was sent or received (else an error). */
    public void getUrl(TIMValueCallBack<String> cb) {
        if (url == null || url.isEmpty()) {
            cb.onError(TIMManager.ERR_NO_FILE, "sound not uploaded");
        } else {
            cb.onSuccess(url);
        }
    }
}
