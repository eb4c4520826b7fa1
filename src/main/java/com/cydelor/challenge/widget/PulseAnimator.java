/*
 * Animation that flips a view around its vertical centre line and switches which of two stacked
 * views is visible; one instance drives both views. Each run lasts 1000 ms and decelerates.
 * flipCount advances after each finished run and wraps after four, so the angle spans 0 to 1440
 * degrees across four runs, and rotation is applied only in the first and third runs. setViews
 * must come before start, because applyTransformation writes alpha to both views.
 */
package com.cydelor.challenge.widget;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class PulseAnimator extends Animation {

    private Camera camera = new Camera();
    private View viewFront;
    private View viewBack;

    private int centerX;
    private int centerY;
    private int flipCount = 0;

    private int flipMode;
    public final int modeEnabled = 1;
    public final int modeDisabled = 0;

    public PulseAnimator() {

    }

    public void setViews(View A, View B) {
        this.viewFront = A;
        this.viewBack = B;
    }


    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        centerX = width / 2;
        centerY = height / 2;
        setDuration(1000);
        setInterpolator(new DecelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final Matrix matrix = t.getMatrix();
        camera.save();

        // Example: flipCount 2 at interpolatedTime 0.75 gives 270 + 720 = 990 degrees. That angle
        // falls in a rotated range, and the back view is still the visible one.
        float rotateDegrees = 360 * interpolatedTime + (flipCount * 360);

        // In mode 1 (modeEnabled), cancel is called on each frame of the first run up to 270
        // degrees and on every frame of the fourth run.
        if (flipMode == 1) {
            if (flipCount == 0 && rotateDegrees <= 270f) {
                cancel();
            }
            if (flipCount == 3) {
                cancel();
            }
        }

        if ((0f < rotateDegrees && rotateDegrees <= 360f)
                || (720f < rotateDegrees && rotateDegrees <= 1080f)) {
            camera.rotateY(rotateDegrees);
        }

        camera.getMatrix(matrix);

        // Moves the pivot from the top-left corner to the view's centre: the centre is shifted to
        // the origin before the camera rotation and shifted back after it.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);

        if (0f <= rotateDegrees && rotateDegrees <= 270f) {
            viewFront.setAlpha(1);
            viewBack.setAlpha(0);
        } else if (rotateDegrees > 270f && rotateDegrees <= 990f) {

            viewFront.setAlpha(0);
            viewBack.setAlpha(1);
        } else if (rotateDegrees > 990f && rotateDegrees <= 1440f) {
            viewFront.setAlpha(1);
            viewBack.setAlpha(0);
        }
        camera.restore();

        // Only the frame at interpolatedTime 1 advances flipCount; after 3 it wraps to 0.
        if (interpolatedTime == 1) {
            flipCount += 1;
            if (flipCount == 4) flipCount = 0;
        }
    }

    public void start(int state) {
        flipMode = state;
        if (viewFront != null && viewBack != null) {
            viewFront.startAnimation(this);
            viewBack.startAnimation(this);
        }
    }
}
