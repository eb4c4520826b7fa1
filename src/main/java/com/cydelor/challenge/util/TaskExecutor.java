package com.cydelor.challenge.util;

import com.cydelor.common.utils.DisplayUtils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Retrofit;

/**
 * Runs background work on one shared thread pool, built when the class loads, either at once or
 * after a delay routed through DisplayUtils.postDelayed. executeSafely logs errors instead of
 * throwing them, which also covers rejection when both the queue and the pool are full.
 */
public class TaskExecutor {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static int QUEUE_CAPACITY = 512;
    /**
     * Core size is the CPU count minus one, held between 2 and 4; e.g. 8 CPUs give core 4 and max
     * 17.
     */
    private static int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
    private static BlockingQueue<Runnable> workQueue;
    private static Executor executor;
    private static Retrofit retrofit = null;

    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            // A shared counter gives each new thread a distinct number in its name.
            return new Thread(runnable, "ufoto_async_task #" + threadCounter.getAndIncrement());
        }
    };


    static {
        if (executor == null) {
            synchronized (ThreadPoolExecutor.class) {
                workQueue = new LinkedBlockingQueue<>(QUEUE_CAPACITY);
                // Because the queue is bounded at 512, threads beyond the core start only when the
                // queue is full, and idle extra threads stop after one second.
                executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAX_POOL_SIZE, 1, TimeUnit.SECONDS,
                        workQueue, threadFactory);
            }
        }
    }


    public static void executeSafely(final Runnable task) {
        try {
            execute(task, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void execute(final Runnable task) {
        execute(task, 0);
    }

    public static void execute(final Runnable task, long delay) {
        if (delay == 0) {
            executor.execute(task);
        } else {
            DisplayUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    executor.execute(task);
                }
            }, delay);
        }
    }

}
