/*
 * An ImageView that creates a GlideBitmapLoader for its own context at construction and keeps it
 * in a field.
 */
package com.cydelor.common.utils.glide;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GlideImageView extends ImageView {

    private int lastWidth = -1;
    private int lastHeight = -1;

    private GlideBitmapLoader imageLoader;

    public GlideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageLoader = GlideBitmapLoader.of(context);
    }
}
