/*
 * Supplies four fixed fragment pages to a pager: matching at index 0, playland at 1, chat list at
 * 2 and the menu (held in voteFragment) at 3. The constructor builds all four instances once, and
 * getItem returns those same instances instead of creating new ones. The public fields and the
 * pages therefore stay the same objects until createFragments is called again and replaces them.
 */
package com.cydelor.challenge.card;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.cydelor.challenge.base.BaseFragment;
import com.cydelor.challenge.chat.ChatListFragment;
import com.cydelor.challenge.playland.PlaylandFragment;
import com.cydelor.challenge.vote.MenuFragment;
import com.cydelor.common.utils.LogUtils;

public class MatchPagerAdapter extends FragmentPagerAdapter {
    public MenuFragment voteFragment;
    public MatchFragment matchFragment;
    public ChatListFragment chatFragment;
    public PlaylandFragment playlandFragment;

    public MatchPagerAdapter(FragmentManager fm) {
        super(fm);
        createFragments();
    }

    /**
     * Every page is cast to BaseFragment, so each object getItem returns for 0..3 must extend it;
     * only pages that report hidden are unhidden.
     */
    public void clearSelections() {
        for (int i = 0; i < getCount(); i++) {
            if (((BaseFragment) getItem(i)).isFragmentHidden()) {
                ((BaseFragment) getItem(i)).setHidden(false);
            }
        }
    }

    public void createFragments() {
        voteFragment = new MenuFragment();
        matchFragment = new MatchFragment();
        chatFragment = new ChatListFragment();
        playlandFragment = new PlaylandFragment();
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                return matchFragment;
            case 1:
                return playlandFragment;
            case 2:
                return chatFragment;
            case 3:
                return voteFragment;
            default:
                // Indices outside 0..3 give null; getCount keeps the pager within those four.
                return null;
        }
    }

    public boolean hasDetachedFragment() {
        LogUtils.log("fragment", "isDetached");
        return voteFragment.isDetached() || matchFragment.isDetached() || chatFragment.isDetached() || playlandFragment.isDetached();
    }

    /**
     * Must stay in step with the cases in getItem(int).
     */
    @Override
    public int getCount() {
        return 4;
    }
}
