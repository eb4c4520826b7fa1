/*
 * Pages through a list of ready-made views: each position adds its stored view to the ViewPager,
 * and removing a page detaches that same view.
 */
package com.cydelor.challenge.push.im.emoji;

import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class EmojiPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
    private List<View> pages;

    public EmojiPagerAdapter(List<View> list) {
        this.pages = list;
    }

    @Override
    public int getCount() {
        return this.pages.size();
    }

    View getPage(int page) {
        return pages.get(page);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view has to be free of a parent here; destroyItem removes it so it can be added
        // again.
        View view = pages.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Answering POSITION_NONE makes every notifyDataSetChanged destroy and re-add all pages rather
     * than keep them.
     */
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE
        return -2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
