/*
 * Thread factory that gives every thread it makes the priority passed to the constructor and a
 * numbered name.
 */
package com.mellenor.adplay.components.socket.network;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按指定优先级创建线程
 */
public class PriorityThreadFactory implements ThreadFactory {

    private final int priority;
    private final AtomicInteger count = new AtomicInteger(1);

    public PriorityThreadFactory(int priority) {
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        // The atomic counter starts at 1, so threads made concurrently get distinct names
        // priority-1, priority-2 and so on.
        Thread thread = new Thread(r, "priority-" + count.getAndIncrement());
        // setPriority throws IllegalArgumentException outside Thread.MIN_PRIORITY to
        // Thread.MAX_PRIORITY (1 to 10).
        thread.setPriority(priority);
        return thread;
    }
}
