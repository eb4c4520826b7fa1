/*
 * Detects the soft keyboard showing or hiding by watching for large height changes of this layout,
 * and reports them to a registered listener. Each constructor sets the threshold to one third of
 * the screen height. Height checks run only while a listener is set. The first such size change
 * with a height above the threshold sets keyboardShown. After that, any height change larger than
 * the threshold is posted to the listener, with a shrink reported as shown.
 */
package com.cydelor.challenge.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.cydelor.common.utils.DisplayUtils;

public class FrameLayoutWithImmListener extends FrameLayout {
    private int threshold = 0;
    private boolean firstSizeChange = true;
    private boolean keyboardShown = false;
    private ImmStateListener listener;

    public FrameLayoutWithImmListener(Context context) {
        super(context);
        initThreshold(context);
    }

    public FrameLayoutWithImmListener(Context context, AttributeSet attrs) {
        super(context, attrs);
        initThreshold(context);
    }

    private void initThreshold(Context context) {
        int screenHeight = DisplayUtils.getScreenHeight(context);
        // For example, a 1920 px screen gives a threshold of 640, so only height changes of more
        // than 640 px are reported.
        threshold = screenHeight / 3;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            // The first-size check happens on the first size change after a listener is set, not
            // necessarily the layout's first measure.
            if (firstSizeChange) {
                if (h > threshold) {
                    keyboardShown = true;
                }
                firstSizeChange = false;
            }

            // For example, oldh 1800 and h 1000 give a diff of -800; since 800 > 640, the listener
            // receives true.
            final int diff = h - oldh;

            if (Math.abs(diff) > threshold) {
                if (keyboardShown) {
                    // Posting queues the callback on the view's message queue, so the listener
                    // runs after onSizeChanged returns rather than inside it.
                    this.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onImmStateChanged(diff < 0);
                        }
                    });
                }
            }
        }
    }

    public void setOnImmListener(ImmStateListener listener) {
        this.listener = listener;
    }

    public interface ImmStateListener {
        void onImmStateChanged(boolean shown);
    }
}
