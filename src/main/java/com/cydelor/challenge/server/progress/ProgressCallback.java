/*
 * Callback that receives a completion flag, a percentage and byte counts.
 */
package com.cydelor.challenge.server.progress;

public interface ProgressCallback {
    void onProgress(boolean isComplete, int progress, long current, long total);
}
