package org.bradetia.util.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The shared thread pool for background tasks (e.g. asynchronous event dispatch). Its threads
 * are daemon threads, so the pool does not keep the application alive.
 */
public final class TaskThreadPool {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "task-pool-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private TaskThreadPool() {
    }

    public static ExecutorService getInstance() {
        return POOL;
    }
}
