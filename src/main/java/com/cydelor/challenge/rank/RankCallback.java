/*
 * Receives rank results and loading toggles from RankPresenter; null results mean no data.
 */
package com.cydelor.challenge.rank;

public interface RankCallback {

    void onRankLoaded(RankTypeModel rankTypeModel);

    void onStarRankLoaded(RankTypeModel rankTypeModel);

    void showLoading();

    void hideLoading();
}
