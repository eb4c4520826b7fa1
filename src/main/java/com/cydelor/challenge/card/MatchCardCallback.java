/*
 * Declares callbacks for match-card events (item click, left or right swipe, cards used up), plus
 * access to the match users and a swipe on/off switch.
 */
package com.cydelor.challenge.card;

import com.cydelor.challenge.user.UserMatchModel;

import java.util.List;

public interface MatchCardCallback {
    void onMatchItemClick(UserMatchModel userMatchModel, int pos, boolean showAds);

    void onCardSwipeLeft();

    void onCardSwipeRight();

    void onCardsExhausted();

    List<UserMatchModel> getMatchUsers();

    void setSwipeEnabled(boolean enabled);
}
