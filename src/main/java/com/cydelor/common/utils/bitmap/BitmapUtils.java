/*
 * Decodes a file path or a content uri in two passes. The first pass reads only the image size.
 * sampleSize picks a power-of-two subsample from that size and the bounds. The second pass decodes
 * at that subsample, and fit scales the result down to the bounds. All the path methods lead to
 * decodeFile.
 */
package com.cydelor.common.utils.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images to fit within a maximum width and height: subsampled by a power of two while
 * decoding, then scaled down to the bounds, keeping the aspect ratio. Null when the source can't
 * be decoded.
 */
public class BitmapUtils {

    public static Bitmap decodeFile(String path, int maxWidth, int maxHeight) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so outWidth and outHeight are filled without allocating pixels,
        // and decodeFile returns null.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Non-positive sizes mean the file is missing or is not a decodable image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
        // Without this reset, the second decode would again return only the bounds and a null
        // bitmap.
        options.inJustDecodeBounds = false;
        return fit(BitmapFactory.decodeFile(path, options), maxWidth, maxHeight);
    }

    public static Bitmap decodeSampled(String path, int maxWidth, int maxHeight) {
        return decodeFile(path, maxWidth, maxHeight);
    }

    public static Bitmap decodeSampledBitmap(String path, int maxWidth, int maxHeight) {
        return decodeFile(path, maxWidth, maxHeight);
    }

    public static Bitmap decodeScaledBitmap(String path, int maxWidth, int maxHeight) {
        return decodeFile(path, maxWidth, maxHeight);
    }

    /**
     * Reads the image through the content resolver (content:// or file:// uris).
     */
    public static Bitmap decodeBitmap(Uri uri, Context context, int maxWidth, int maxHeight) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The uri is opened twice because the bounds pass consumes the stream, and it cannot
            // be rewound for the real decode.
            decodeStream(context, uri, options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                return null;
            }
            options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
            options.inJustDecodeBounds = false;
            return fit(decodeStream(context, uri, options), maxWidth, maxHeight);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // A null stream becomes FileNotFoundException, so the caller handles it like any other
        // read failure.
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * The largest power of two that keeps the decoded image at least as large as it has to be to
     * fill the bounds after scaling.
     */
    private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
        // For example, 4000x3000 into 800x800 gives scale 0.2. The loop doubles the sample while
        // 0.4 and 0.8 stay at or below 1, then stops at 4, which decodes 1000x750; fit then scales
        // that by 0.8 to 800x600.
        float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
        int sample = 1;
        while (scale * sample * 2 <= 1f) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap fit(Bitmap bitmap, int maxWidth, int maxHeight) {
        if (bitmap == null || (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight)) {
            return bitmap;
        }
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        // The size is clamped to at least 1 because createScaledBitmap rejects a zero width or
        // height.
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        // The source is recycled only when a new bitmap replaced it; the caller owns the returned
        // one.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
