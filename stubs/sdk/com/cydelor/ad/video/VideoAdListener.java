// Stand-in for the maker's ad SDK VideoAdListener: the stages of a reward video ad.
package com.cydelor.ad.video;

import com.cydelor.ad.AdError;

public interface VideoAdListener {

    void onPreLoadError(AdError error);

    void onVideoAdLoaded();

    void onVideoAdFailedToLoad(String message);

    void onVideoAdFailedToShow(String message);

    void onRewarded(boolean rewarded);

    void onVideoAdClicked();

    void onVideoAdClosed();
}
