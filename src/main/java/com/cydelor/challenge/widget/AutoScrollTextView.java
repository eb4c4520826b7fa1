/*
 * A TextSwitcher that cycles through a list of strings. Callers fill the list with setTextList and
 * then call startScroll, which shows the current text. A self-reposting task then advances one
 * text every SCROLL_INTERVAL ms, with each new text sliding up in as the old slides up out.
 * Detaching from the window cancels the pending task.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the texts of a list one after another, each rolling in from below every few seconds.
 * A list of one text just shows it.
 */
public class AutoScrollTextView extends TextSwitcher {

    private static final long SCROLL_INTERVAL = 3000;
    private static final long ANIMATION_DURATION = 300;

    private final List<String> textList = new ArrayList<>();
    private int index;

    private final Runnable scrollTask = new Runnable() {
        @Override
        public void run() {
            // The list can be emptied while a tick is pending; returning without reposting ends
            // the loop.
            if (textList.isEmpty()) {
                return;
            }
            // Wraps around: with three texts the index runs 0, 1, 2, 0.
            index = (index + 1) % textList.size();
            setText(textList.get(index));
            postDelayed(this, SCROLL_INTERVAL);
        }
    };

    public AutoScrollTextView(Context context) {
        this(context, null);
    }

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFactory(new ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(getContext());
                textView.setGravity(Gravity.CENTER_VERTICAL);
                textView.setSingleLine(true);
                return textView;
            }
        });
        // The new text moves from one view height below into place, and the old one from place to
        // one height above, so texts roll upward.
        setInAnimation(createAnimation(1f, 0f));
        setOutAnimation(createAnimation(0f, -1f));
    }

    /**
     * Only replaces the data and resets the index; call startScroll afterwards to show the first
     * text. texts must not be null.
     */
    public void setTextList(List<String> texts) {
        textList.clear();
        textList.addAll(texts);
        index = 0;
    }

    /**
     * Shows the first text and, with more than one, starts rolling through them.
     */
    public void startScroll() {
        // Cancels any queued tick first, so repeated calls never run two loops that would advance
        // twice per interval.
        removeCallbacks(scrollTask);
        if (textList.isEmpty()) {
            return;
        }
        setCurrentText(textList.get(index));
        if (textList.size() > 1) {
            postDelayed(scrollTask, SCROLL_INTERVAL);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-reposting task so a detached view does not keep cycling.
        removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }

    private Animation createAnimation(float fromY, float toY) {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(ANIMATION_DURATION);
        return animation;
    }
}
