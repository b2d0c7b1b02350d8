/*
 * Keeps one task queue per tag and caps how many runners drain each queue at once, with all
 * runners sharing a cached thread pool. Adding a task puts it at the head of the queue and starts
 * a QueueRunner if the count of active runners is below the limit. Each runner takes tasks one by
 * one until the queue is empty, then lowers the count. Queue state is changed only inside the
 * queue's synchronized methods.
 */
package com.bravovio.executor;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 按tag管理任务队列，每个队列限制同时执行的任务数，任务在共享的缓存线程池中执行
 */
public class TaskQueueRegistry {
    /**
     * A cached pool creates threads on demand, so the per-queue limits are the only bound on how
     * many tasks run at once.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    private static ConcurrentHashMap<String, TaskQueue> queues = new ConcurrentHashMap<String, TaskQueue>();

    /**
     * 按tag获取队列，不存在时新建
     */
    private static TaskQueue getQueue(String tag) {
        // An unknown tag gets a new queue with the default limit of 2.
        TaskQueue q = queues.get(tag);
        if (q == null) {
            q = new TaskQueue();
            queues.put(tag, q);
        }
        return q;
    }

    /**
     * 将任务加入默认队列
     * @param task 要执行的任务
     */
    public static void enqueueDefault(BaseTask task) { enqueue("default_tag", task); }

    /**
     * 设置队列同时执行的最大任务数，负数表示不限制；队列不存在时新建
     * @param tag 队列的tag
     * @param maxConcurrent 最多几个任务同时执行
     */
    public static void registerQueue(String tag, int maxConcurrent) {
        // An existing queue keeps its pending tasks and only takes the new limit; otherwise an
        // empty queue is created with that limit.
        TaskQueue queue = queues.get(tag);
        if (queue != null) queue.setLimit(maxConcurrent);
        else queues.put(tag, new TaskQueue(maxConcurrent));
    }

    /**
     * 将任务加入指定tag的队列
     * @param tag 队列的tag
     * @param task 要执行的任务
     */
    public static void enqueue(String tag, BaseTask task) { getQueue(tag).offerTask(task); }

    /**
     * 依次取出队列中的任务并执行，直到队列为空
     */
    private static class QueueRunner implements Runnable {
        private TaskQueue q;

        QueueRunner(TaskQueue q) { this.q = q; }

        @Override
        public void run() {
            if (q != null) {
                // r starts as null so the first takeNext call has no previous task to mark as
                // finished.
                BaseTask r = null;
                while ((r = q.takeNext(r)) != null) r.run();
            }
        }
    }

    @SuppressWarnings("serial")
    private static class TaskQueue extends LinkedList<BaseTask> {
        /**
         * At most this many runners drain the queue at once. A negative value means no limit.
         */
        private int maxConcurrent = 2;
        /**
         * Counts runners submitted and not yet finished. It goes up when a runner is submitted and
         * down in takeNext when the queue is found empty.
         */
        private int running = 0;

        TaskQueue() { this.maxConcurrent = 2; this.running = 0; }
        /**
         * 指定同时执行的最大任务数
         * @param maxConcurrent 最大任务数，负数表示不限制
         */
        TaskQueue(int maxConcurrent) { this.maxConcurrent = maxConcurrent; this.running = 0; }

        /**
         * 设置同时执行的最大任务数，并按需为已有任务启动新的执行线程
         * @param limit 最大任务数，负数表示不限制
         */
        synchronized void setLimit(int limit) {
            maxConcurrent = limit;
            // Starts at most one new runner per queued task, stopping once running reaches the
            // limit. Example: limit raised to 4 with 2 runners and 5 tasks queued, i=0 makes
            // running 3, i=1 makes it 4, and i=2 breaks, so 2 runners start. Lowering the limit
            // starts none and stops none.
            for (int i = 0, size = size(); i <  size; ++i) {
                if (limit < 0 || running < limit) { ++running; executor.execute(new QueueRunner(this)); } // 一轮循环中挨个放入线程池中
                else								{ break;                                                }
            }
        }

        /**
         * 任务加入队列头部，未达到上限时启动新的执行线程
         * @param task 要向队列中添加的任务
         */
        synchronized void offerTask(BaseTask task) {
            if (task != null) {
                // addFirst here and poll in takeNext both work on the head, so the most recently
                // added task runs first.
                addFirst(task);
                // Example: with limit 2 and 2 runners active, a third task is only queued, and one
                // of the active runners picks it up later.
                if (maxConcurrent < 0 || running < maxConcurrent) { ++running; executor.execute(new QueueRunner(this)); }
            }
        }

        /**
         * 上一个任务执行完毕后取出下一个任务；队列为空时执行中的计数减一
         * @param preTask 刚执行完的任务，首次调用时为null
         * @return 下一个要执行的任务，没有时返回null
         */
        synchronized BaseTask takeNext(BaseTask preTask) {
            if (preTask != null) {
                preTask.setScheduled(false);
                // Returning null ends that runner's loop even when tasks are still queued.
                if (preTask.isCancelled()) { return null; } // 上一个任务已被取消时，结束本次运行
            }

            // poll returns null on an empty queue. The count is then lowered inside the same lock,
            // so an offerTask cannot add a task between the empty check and the decrement without
            // starting a new runner.
            BaseTask nextTask = poll(); // 取出队列头部的任务
            if (nextTask != null) nextTask.setScheduled(true);
            else --running;

            return nextTask;
        }
    }
}
