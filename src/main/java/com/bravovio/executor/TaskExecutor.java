/*
 * Runs AsyncTasks on one shared ThreadPoolExecutor instead of AsyncTask's built-in executor. The
 * pool keeps 5 core threads, queues up to 10 more tasks, then adds threads up to 128. Threads
 * above the core count die after 1 second idle. Counting all of these, 5 + 10 + 123 = 138 tasks
 * can be held at once, and under the default policy the 139th is rejected with
 * RejectedExecutionException.
 */
package com.bravovio.executor;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 在自定义线程池上执行AsyncTask
 */
public class TaskExecutor {
    /**
     * 核心线程数
     */
    private static final int corePoolSize = 5;
    /**
     * 最大线程数
     */
    private static final int maxPoolSize = 128;
    /**
     * 超出核心线程数的空闲线程的存活时间
     */
    private static final int keepAliveSeconds = 1;
    /**
     * 存活时间的单位
     */
    private static final TimeUnit timeUnit = TimeUnit.SECONDS;

    /**
     * 线程池中的核心线程放不下，放入此队列中等待，同时注意，当指定的最大线程
     * 数已经不能再满足当前需求的时候，任务将会驳回
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);

    /**
     * 按序号给线程命名的线程工厂
     */
    private static final ThreadFactory threadFactory = new NamedThreadFactory();

    /**
     * 执行任务的线程池
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            corePoolSize,
            maxPoolSize,
            keepAliveSeconds,
            timeUnit,
            workQueue,
            threadFactory
    );

    /**
     * 此处是实现的默认线程工厂，按照标号给线程命名
     */
    private static class NamedThreadFactory implements ThreadFactory { // 针对线程名字实现的创建类

        /**
         * There is one factory instance, so thread numbers run from 1 upward across the whole
         * pool: "AsyncTask #1", "AsyncTask #2", and so on.
         */
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "AsyncTask #" + threadCount.getAndIncrement());
        }
    }

    /**
     * API 11及以上在本线程池中执行，否则使用AsyncTask默认的execute()
     */
    @SuppressLint("NewApi")
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeTask(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        // executeOnExecutor exists from API 11 (HONEYCOMB).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(executor, params);
        } else {
            // On older versions the task runs on AsyncTask's own default executor, not the pool
            // above.
            task.execute(params);
        }

        // Returns the same task instance so callers can keep a reference to it. AsyncTask allows
        // each instance to be executed only once.
        return task;
    }
}
