package com.cydelor.challenge.util;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtils {

    /**
     * A null stream is skipped; an IOException from close() is printed, not thrown.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
