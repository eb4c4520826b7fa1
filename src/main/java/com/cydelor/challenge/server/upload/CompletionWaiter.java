/*
 * A Runnable that blocks until a CountDownLatch reaches zero and then reports on the same worker
 * thread. It reports onAllDone when the count reaches zero, or onInterrupted if the wait is
 * interrupted.
 */
package com.cydelor.challenge.server.upload;

import java.util.concurrent.CountDownLatch;

public class CompletionWaiter implements Runnable {
    private CountDownLatch latch;
    private CompletionCallback callback;

    CompletionWaiter(CountDownLatch latch, CompletionCallback callback) {
        this.latch = latch;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            // Returns at once if the count is already zero.
            latch.await();
            //当前子线程
            if (callback != null) {
                callback.onAllDone();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onInterrupted();
            }
        }
    }

    public interface CompletionCallback {
        /**
         * 多个子线程执行完毕时回调
         */
        void onAllDone();

        /**
         * 子线程被 interrupt 时回调
         */
        void onInterrupted();
    }
}
