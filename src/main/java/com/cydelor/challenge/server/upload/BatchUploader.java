/*
 * Uploads a list of local files through a fixed pool of two threads and delivers each result and a
 * final completion signal to an UploadCallback on the main thread. One FileUploadTask is submitted
 * per file, and each counts down a shared CountDownLatch. A CompletionWaiter blocks on that latch
 * and then sends the completion message. Results travel as Message objects to a main-looper
 * handler, which calls the callback. setCallback must be called before startUploads, because the
 * handler calls the callback without a null check.
 */
package com.cydelor.challenge.server.upload;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BatchUploader {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    private ExecutorService executor;
    private UploadCallback callback;

    private ResultHandler handler;
    private int fileCount = 0;
    /**
     * The waiter is submitted first and holds one of these two threads until the latch opens, so
     * files upload one at a time on the other thread.
     */
    private int threadCount = 2;
    private CountDownLatch latch;


    public BatchUploader() {
        initHandler();
    }

    public void setCallback(UploadCallback callback) {
        this.callback = callback;
    }

    public void initHandler() {
        handler = new ResultHandler(this);
    }

    /**
     * shutdownNow interrupts the waiter, which then sends the same completion message as a normal
     * finish.
     */
    public void cancelUploads() {
        if (executor != null) {
            executor.shutdownNow();
        }
    }

    public void startUploads(List<String> localFiles) {
        fileCount = localFiles.size();
        // One count per file. An empty list gives a zero count, so the waiter finishes at once and
        // onAllComplete still fires.
        latch = new CountDownLatch(fileCount);
        executor = Executors.newFixedThreadPool(threadCount);

        executor.submit(new CompletionWaiter(latch, new CompletionWaiter.CompletionCallback() {
            @Override
            public void onAllDone() {
                // Both the finished and the interrupted paths send 103, so onAllComplete cannot
                // tell them apart.
                handler.sendEmptyMessage(103);
            }

            @Override
            public void onInterrupted() {
                handler.sendEmptyMessage(103);
            }
        }));

        for (int i = 0; i < fileCount; i++) {
            final String localFile = localFiles.get(i);
            final int pos = i;
            // Each file has its own Bundle, which carries its list position and source path to the
            // handler.
            final Bundle bundle = new Bundle();
            bundle.putInt("thread_position", pos);
            bundle.putString("thread_src_file", localFile);
            executor.submit(new FileUploadTask(latch, localFile, new FileUploadCallback() {
                @Override
                public void onSuccess(String url) {
                    bundle.putString("thread_result_file", url);
                    // Message 101 carries the bundle. A failed upload sends no message, so its
                    // position is never reported.
                    Message.obtain(handler, 101, bundle).sendToTarget();
                }

                @Override
                public void onFailure() {

                }
            }));
        }
        // Queued tasks still run, but the pool accepts no new ones and its threads end after the
        // last task.
        executor.shutdown();
    }

    public interface UploadCallback {
        void onFileUploaded(int pos, String url);

        void onAllComplete();
    }

    /**
     * A static class holding a weak reference keeps pending messages from retaining the uploader.
     * Once the uploader is collected, messages are dropped.
     */
    private static class ResultHandler extends Handler {

        private WeakReference<BatchUploader> outerRef;

        private ResultHandler(BatchUploader outer) {
            super(Looper.getMainLooper());
            this.outerRef = new WeakReference<>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            BatchUploader outer = outerRef.get();
            if (outer != null) {
                // The bundle is null for message 103, which was sent empty. Only case 101 reads
                // it.
                Bundle bundle = (Bundle) msg.obj;
                switch (msg.what) {
                    case 101:
                        int pos = bundle.getInt("thread_position");
                        String url = bundle.getString("thread_result_file");
                        outer.callback.onFileUploaded(pos, url);
                        break;
                    case 103:
                        outer.callback.onAllComplete();
                        break;
                }
            }
        }
    }
}
