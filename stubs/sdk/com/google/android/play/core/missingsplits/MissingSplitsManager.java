// Stand-in for Play Core's MissingSplitsManager: checks for split APKs missing from the install.
package com.google.android.play.core.missingsplits;

public interface MissingSplitsManager {

    /** True (and the app disabled) when required splits are missing. */
    boolean disableAppIfMissingRequiredSplits();
}
