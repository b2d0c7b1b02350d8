/*
 * Base class for tasks that TaskQueueRegistry runs. run() calls the subclass's runTask() only
 * while the task is not cancelled, then onComplete() on success or onError() on any Throwable.
 * Each task takes a serial number from a counter shared by all subclasses. The queue flips the
 * scheduled flag through setScheduled as it takes and finishes tasks.
 */
package com.bravovio.executor;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 1.队列中待执行的任务需要从此类继承
 * 2.子类覆写runTask()来实现任务逻辑，而不是覆写run()
 */
public abstract class BaseTask implements Runnable {
    /**
     * One counter for every BaseTask subclass, so serials are unique across task types. They start
     * at 0 and wrap to negative after Integer.MAX_VALUE.
     */
    private static AtomicInteger idCounter = new AtomicInteger();
    /**
     * 任务序号，按创建顺序递增
     */
    protected final int    serial;

    protected Context context;

    /**
     * 任务是否已从队列中取出并正在执行
     */
    private boolean scheduled;
    /**
     * 任务是否已经被取消，取消后尝试再次运行会直接忽略
     */
    private boolean cancelled;


    /**
     * 不带Context的构造函数
     */
    public BaseTask() {
        this.context = null;
        // The first task created gets 0, the next gets 1, and so on.
        this.serial = idCounter.getAndAdd(1);
        this.scheduled = false;
        this.cancelled = false;
    }

    public BaseTask(Context context) {
        this.context = context;
        this.serial = idCounter.getAndAdd(1);
        this.scheduled = false;
        this.cancelled = false;
    }

    /**
     * 任务的具体逻辑，子类必须覆写
     */
    protected abstract void runTask();

    /**
     * 由队列在取出任务和任务执行完毕时调用
     * @param scheduled 是否正在执行
     */
    final void setScheduled(boolean scheduled) {
        // Package-private and final, so only code in this package, such as TaskQueue, can change
        // the flag.
        this.scheduled = scheduled;
    }

    /**
     * 可选覆写，runTask()抛出异常时调用
     */
    protected void onError() { }

    /**
     * 可选覆写，runTask()完成之后调用
     */
    protected void onComplete() { }

    /**
     * 供队列判断任务是否已被取消
     */
    public final boolean isCancelled() { return cancelled; }

    /**
     * 未取消时执行runTask()，成功后调用onComplete()，出现异常时调用onError()
     */
    @Override
    public void run() {
        if (!cancelled) {
            // onComplete() sits inside the try, so a Throwable it throws also triggers onError().
            // No error leaves run(), so a queue runner moves on to the next task.
            try { runTask(); onComplete(); }
            catch (Throwable e) { onError(); }
        }
    }
}
