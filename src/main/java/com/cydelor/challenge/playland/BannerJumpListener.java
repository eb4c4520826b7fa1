package com.cydelor.challenge.playland;

/**
 * What the Wink and Ring banners ask of the screen that hosts them.
 */
public interface BannerJumpListener {

    /**
     * The user chose to fill in the missing basic profile.
     */
    void onCompleteProfile();

    /**
     * The server refused the join for the profile (code 1004): open the user's own profile.
     */
    void onEditProfile();

    /**
     * Show the banner's rules.
     */
    void onShowHelp();

    /**
     * True when the host is gone or finishing, so late results are dropped.
     */
    boolean isHostInvalid();

    /**
     * Joining costs coins the user does not have.
     */
    void onGenderFilterLocked();

    /**
     * The token is no longer valid.
     */
    void onLoginRequired();

    /**
     * A join was tapped; reported before any check.
     */
    void onJump();
}
