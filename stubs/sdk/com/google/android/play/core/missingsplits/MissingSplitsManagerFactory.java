// Stand-in for Play Core's MissingSplitsManagerFactory: this build ships as one APK, so no split is ever missing.
package com.google.android.play.core.missingsplits;

import android.content.Context;

public final class MissingSplitsManagerFactory {

    private MissingSplitsManagerFactory() {
    }

    public static MissingSplitsManager create(Context context) {
        return new MissingSplitsManager() {
            @Override
            public boolean disableAppIfMissingRequiredSplits() {
                return false;
            }
        };
    }
}
