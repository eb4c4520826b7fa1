package com.cydelor.common.utils.bitmap;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmaps stored as compressed files in one directory under their key. After each put the
 * oldest files are removed until the directory is within its size limit.
 */
public class BitmapDiskCache {

    private final File directory;

    private final long maxSize;

    private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;

    private int quality = 100;

    private BitmapDiskCache(File directory, long maxSize) {
        this.directory = directory;
        this.maxSize = maxSize;
    }

    /**
     * Null when the directory can't be created.
     */
    public static BitmapDiskCache open(Context context, File directory, long maxSize) {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        return new BitmapDiskCache(directory, maxSize);
    }

    public void setCompressParams(Bitmap.CompressFormat format, int quality) {
        this.format = format;
        this.quality = quality;
    }

    public void put(String key, Bitmap bitmap) {
        File file = new File(directory, key);
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(file));
            bitmap.compress(format, quality, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        trimToSize();
    }

    private void trimToSize() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        long size = 0;
        for (File file : files) {
            size += file.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && size > maxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
