package com.cydelor.challenge.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Rotates a view about the Y axis through a pivot, moving it in depth at the same time.
 */
public class Flip3DAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float pivotX;
    private final float pivotY;
    private final float depth;
    private final boolean reverse;
    private Camera camera;
    float density;

    /**
     * Creates a new flip animation with the specified parameters
     *
     * @param fromDegrees start angle
     * @param toDegrees   end angle
     * @param pivotX      the X center of rotation for the animation
     * @param pivotY      the Y center of rotation for the animation
     * @param depth       depth z-translation
     * @param reverse     true if the translation should be reversed, false otherwise
     */
    public Flip3DAnimation(Context context, float fromDegrees, float toDegrees,
                         float pivotX, float pivotY, float depth, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.depth = depth;
        this.reverse = reverse;
        this.density = context.getResources().getDisplayMetrics().density;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // A new Camera is made on each initialize, so applyTransformation must not run before it.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = this.fromDegrees;
        // Linear between the two angles. Example: 0 to 90 at time 0.5 gives 45.
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);

        final float centerX = this.pivotX;
        final float centerY = this.pivotY;
        final Camera camera = this.camera;

        final Matrix matrix = t.getMatrix();

        camera.save();

        // reverse moves the depth from 0 out to depth; otherwise from depth in to 0. Example:
        // depth 300 at time 0.25 gives 75 and 225.
        if (this.reverse) {
            camera.translate(0.0f, 0.0f, this.depth * interpolatedTime);
        } else {
            camera.translate(0.0f, 0.0f, this.depth * (1.0f - interpolatedTime));
        }

        camera.rotateY(degrees);

        camera.getMatrix(matrix);
        camera.restore();

        // scale the perspective terms by the screen density
        float[] values = new float[9];
        matrix.getValues(values);

        values[Matrix.MPERSP_0] = values[Matrix.MPERSP_0] / density;
        values[Matrix.MPERSP_1] = values[Matrix.MPERSP_1] / density;

        matrix.setValues(values);
        // Pre- and post-translating by the pivot makes the rotation happen around the pivot, not
        // the view's origin.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);

    }
}
