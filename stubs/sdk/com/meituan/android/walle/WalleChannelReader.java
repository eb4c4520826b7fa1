// Stand-in for Walle's WalleChannelReader: this build's package carries no channel block.
package com.meituan.android.walle;

import android.content.Context;

public final class WalleChannelReader {

    private WalleChannelReader() {
    }

    /** Null: no channel was written into this build. */
    public static ChannelInfo getChannelInfo(Context context) {
        return null;
    }
}
