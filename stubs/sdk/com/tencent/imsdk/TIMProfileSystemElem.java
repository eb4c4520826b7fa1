// Stands in for the Tencent IM SDK (com.tencent.imsdk): messages go through the backend stand-in's /im endpoints.
package com.tencent.imsdk;

import java.util.HashMap;
import java.util.Map;

/** A profile-change notice (named by the converter; the stand-in's server sends none). */
public class TIMProfileSystemElem extends TIMElem {
    private final Map<String, String> itemMap = new HashMap<>();

    @Override
    public TIMElemType getType() {
        return TIMElemType.ProfileTips;
    }

    public Map<String, String> getItemMap() {
        return itemMap;
    }
}
